/*
 * Sits between Android's BluetoothGatt and one outside BluetoothGattCallback, forwarding each
 * event it overrides. Only the MTU, descriptor-write and characteristic-write events also release
 * the queue. Requests are lambdas run by _startNext behind a busy flag that only those three
 * events or close reset. Connect and disconnect go straight to the gatt without queueing.
 */
package com.zalvivan.android.hs2btlib.core.transport.wrapper;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;

import com.zalvivan.android.hs2btlib.common.HSBleDevice;

import java.util.ArrayDeque;
import java.util.UUID;

/**
 * Holds the one BluetoothGatt and hands its events on to the callback set last. Android runs one
 * GATT request at a time, so MTU requests, descriptor writes and characteristic writes wait in a
 * queue and each starts when the callback of the one before it arrives. A request that Android
 * refuses to start gets its callback with GATT_FAILURE.
 */
public class HSBleWrapper {
    /**
     * The standard Client Characteristic Configuration descriptor, whose write turns notifications
     * on at the peripheral.
     */
    private static final UUID _CLIENT_CHARACTERISTIC_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context _mContext;
    private final ArrayDeque<Runnable> _mQueue = new ArrayDeque<>();
    /**
     * True from the moment a request starts until its completion event, or close, clears it.
     */
    private boolean _mIsBusy;
    /**
     * Null before connect and after close, and the queued requests and disconnect use it without a
     * check.
     */
    private BluetoothGatt _mGatt;
    private BluetoothGattCallback _mCallback;

    public HSBleWrapper(final Context context) {
        _mContext = context;
    }

    public void setGattCallback(final BluetoothGattCallback callback) {
        _mCallback = callback;
    }

    public void connect(final HSBleDevice device) {
        // autoConnect false asks for a direct connection. The internal callback is the one
        // registered, so queue bookkeeping sees each request's completion.
        _mGatt = device.getBluetoothDevice().connectGatt(_mContext, false, _mGattCallback);
    }

    public void disconnect() {
        // Only starts the disconnect; the gatt object stays until close, which the FSM calls on
        // the disconnect event.
        _mGatt.disconnect();
    }

    public void close() {
        discardTransmission();
        // Busy is reset because the request in flight is abandoned with the queue, and the next
        // connection's first request must start at once.
        _mIsBusy = false;
        if(_mGatt != null) _mGatt.close();
        _mGatt = null;
    }

    public void discardTransmission() {
        // Drops only the requests not yet started, while one already running keeps the busy flag
        // set until its event.
        _mQueue.clear();
    }

    public void requestMtu(final int mtu) {
        _enqueue(() -> {
            // A refused request reports through _mGattCallback rather than _mCallback, so the
            // failure also frees the queue for the next request.
            if(!_mGatt.requestMtu(mtu)) _mGattCallback.onMtuChanged(_mGatt, mtu, BluetoothGatt.GATT_FAILURE);
        });
    }

    /**
     * Turns on notifications locally and writes ENABLE_NOTIFICATION_VALUE to the characteristic's
     * configuration descriptor.
     */
    public void enableNotification(final BluetoothGattCharacteristic characteristic) {
        // The descriptor is looked up at enqueue time, while the lambda runs later, once earlier
        // requests have finished.
        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(_CLIENT_CHARACTERISTIC_CONFIG_UUID);
        _enqueue(() -> {
            // Stops at the first false step: the local enable, a missing descriptor, setValue,
            // then the write. Any of them yields a GATT_FAILURE event with the descriptor, which
            // may be null.
            if(!(_mGatt.setCharacteristicNotification(characteristic, true) && descriptor != null
                    && descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) && _mGatt.writeDescriptor(descriptor))) {
                _mGattCallback.onDescriptorWrite(_mGatt, descriptor, BluetoothGatt.GATT_FAILURE);
            }
        });
    }

    public void writeCharacteristic(final BluetoothGattCharacteristic characteristic, final byte[] value) {
        _enqueue(() -> {
            // The value is stored on the shared characteristic object just before the write rather
            // than at enqueue time, since another queued write to the same characteristic would
            // overwrite it.
            if(!(characteristic.setValue(value) && _mGatt.writeCharacteristic(characteristic))) {
                _mGattCallback.onCharacteristicWrite(_mGatt, characteristic, BluetoothGatt.GATT_FAILURE);
            }
        });
    }

    private void _enqueue(final Runnable request) {
        _mQueue.add(request);
        _startNext();
    }

    private void _startNext() {
        // The flag is set before run, so an enqueue from inside run waits. A refused request
        // clears the flag during run through its synthesized event, and the next request then
        // starts at once.
        while(!_mIsBusy && !_mQueue.isEmpty()) {
            _mIsBusy = true;
            _mQueue.poll().run();
        }
    }

    /**
     * Each queued request ends in its callback: the event goes on first, then the next request
     * starts.
     */
    private void _onRequestDone() {
        _mIsBusy = false;
        _startNext();
    }

    private final BluetoothGattCallback _mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            // Connection and discovery events do not end a queued request, so they leave the busy
            // flag alone.
            _mCallback.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            _mCallback.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onMtuChanged(final BluetoothGatt gatt, final int mtu, final int status) {
            // The event is forwarded before release so the owner reacts first. If the owner closes
            // the wrapper, the queue is already empty and nothing more starts.
            _mCallback.onMtuChanged(gatt, mtu, status);
            _onRequestDone();
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            _mCallback.onDescriptorWrite(gatt, descriptor, status);
            _onRequestDone();
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            _mCallback.onCharacteristicWrite(gatt, characteristic, status);
            _onRequestDone();
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            _mCallback.onCharacteristicChanged(gatt, characteristic);
        }
    };
}
