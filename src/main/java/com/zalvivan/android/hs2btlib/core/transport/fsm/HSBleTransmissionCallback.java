/*
 * Reports each outcome of an HSBleTransmissionFSM, often synchronously from the call it refuses.
 * onConnectionLost means the open link dropped with GATT_SUCCESS, and onFatalError means it
 * dropped with any other status.
 */
package com.zalvivan.android.hs2btlib.core.transport.fsm;

import com.zalvivan.android.hs2btlib.core.transport.model.HSError;

/**
 * Events of an HSBleTransmissionFSM.
 */
public interface HSBleTransmissionCallback {
    void onInit();

    void onInitError(HSError error);

    void onConnectionOpen();

    void onOpenConnectionError(HSError error);

    void onMessageRead(byte[] message);

    void onMessageWritten(byte[] message);

    void onWriteMessageError(HSError error);

    void onConnectionClosed();

    void onCloseConnectionError(HSError error);

    void onConnectionLost();

    void onFatalError(HSError error);
}
