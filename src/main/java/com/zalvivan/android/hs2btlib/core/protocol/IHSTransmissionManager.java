package com.zalvivan.android.hs2btlib.core.protocol;

import com.zalvivan.android.hs2btlib.common.HSBleDevice;

/**
 * A transport to an HS2 device. Results arrive through the IHSTransmissionDelegate.
 */
public interface IHSTransmissionManager {
    void setDelegate(IHSTransmissionDelegate delegate);

    void openConnection(HSBleDevice device);

    void writeMessage(byte[] message);

    HSBleDevice getConnectedDevice();

    void closeConnection();

    int getProtocolId();

    int getMtuMax();
}
