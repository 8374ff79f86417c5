/*
 * Callbacks an app implements to learn the results of opening, writing, reading and closing a
 * connection. Each failure carries an HSError, and a closed connection is reported as either
 * requested or unexpected.
 */
package com.zalvivan.android.hs2btlib.core.protocol;

import com.zalvivan.android.hs2btlib.core.transport.model.HSError;

/**
 * Events of an IHSTransmissionManager, implemented by the app.
 */
public interface IHSTransmissionDelegate {
    void onConnectionOpen();

    void onOpenConnectionError(HSError error);

    void onMessageRead(byte[] message);

    void onMessageWritten(byte[] message);

    void onWriteMessageError(HSError error);

    void onConnectionClosedSuccessfully();

    void onConnectionClosedUnexpectedly(HSError error);
}
