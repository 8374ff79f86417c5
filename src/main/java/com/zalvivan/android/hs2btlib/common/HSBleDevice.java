package com.zalvivan.android.hs2btlib.common;

import android.bluetooth.BluetoothDevice;

/**
 * A BLE peripheral that a transport connects to.
 */
public class HSBleDevice {
    private final BluetoothDevice _mBluetoothDevice;

    public HSBleDevice(final BluetoothDevice bluetoothDevice) {
        _mBluetoothDevice = bluetoothDevice;
    }

    public BluetoothDevice getBluetoothDevice() {
        return _mBluetoothDevice;
    }
}
