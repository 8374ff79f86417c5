/*
 * Runs one GATT connection as a state machine whose state gates each public call and each GATT
 * event, so anything arriving in the wrong state is either refused through the callback or
 * dropped. Refusals and init answer synchronously, and everything else answers from GATT events
 * that HSBleWrapper routes here. Opening runs connect, discovery, one queued notification enable
 * per output characteristic and an MTU request, and the state turns open only on the MTU answer.
 * Writes go one chunk at a time, and each next chunk is sent from the previous write's callback. A
 * disconnect or a failed open returns to idle, so init must run again before reopening.
 */
package com.zalvivan.android.hs2btlib.core.transport.fsm;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.zalvivan.android.hs2btlib.common.HSBleDevice;
import com.zalvivan.android.hs2btlib.common.IHSLogger;
import com.zalvivan.android.hs2btlib.core.transport.model.HSBleService;
import com.zalvivan.android.hs2btlib.core.transport.model.HSError;
import com.zalvivan.android.hs2btlib.core.transport.wrapper.HSBleWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * One connection to a BLE service: init, connect, discover the service, enable notifications on
 * its output characteristics, request the MTU, then write messages in chunks of mtu bytes and
 * pass notifications on. The FSM created last on a wrapper receives its GATT events.
 */
public class HSBleTransmissionFSM {
    private static final String _TAG = HSBleTransmissionFSM.class.getSimpleName();

    /** The ATT header that an MTU holds beside the payload of one write. */
    private static final int _ATT_HEADER_SIZE = 3;

    /**
     * Moves from idle to initialized (init), to connecting (openConnection), to open (MTU answer),
     * to closing (closeConnection) and back to idle on the disconnect event. A failed open or any
     * disconnect also goes straight back to idle.
     */
    private enum _State { idle, initialized, connecting, open, closing }

    private final HSBleWrapper _mWrapper;
    /**
     * A nonzero value is applied to the characteristic before every chunk write, not once when the
     * connection opens.
     */
    private final int _mCharacteristicWriteType;
    /**
     * May be null, because the one place that logs checks for null first.
     */
    private final IHSLogger _mLogger;

    /**
     * Must be set before any public call, since each public call may report through it straight
     * away.
     */
    private HSBleTransmissionCallback _mOutputCallback;
    private _State _mState = _State.idle;
    private HSBleService _mService;
    /**
     * The payload per write, so the ATT MTU requested is this value plus the 3-byte header; for
     * example, 64 becomes a request for 67.
     */
    private int _mMtu;
    /**
     * Found at discovery, in the order of the service's input UUID list, and that order decides
     * which characteristic receives which chunk.
     */
    private List<BluetoothGattCharacteristic> _mInputCharacteristics;

    /**
     * Non-null exactly while a message is being written. It blocks a second writeMessage and is
     * cleared on completion, on write failure or on disconnect.
     */
    private byte[] _mMessage;
    /**
     * Index of the chunk in flight, which the write callback uses to find the next slice.
     */
    private int _mChunkIndex;

    /**
     * @param characteristicWriteType 0 keeps each characteristic's own write type
     */
    public HSBleTransmissionFSM(final HSBleWrapper wrapper, final int characteristicWriteType, final IHSLogger logger) {
        _mWrapper = wrapper;
        _mCharacteristicWriteType = characteristicWriteType;
        _mLogger = logger;
        _mWrapper.setGattCallback(_mGattCallback);
    }

    public void setOutputCallback(final HSBleTransmissionCallback callback) {
        _mOutputCallback = callback;
    }

    /**
     * @param mtu payload bytes of one characteristic write
     */
    public void init(final HSBleService service, final int mtu) {
        // Accepted only from idle, which is also the state after every close or failed open.
        if(_mState != _State.idle) {
            _mOutputCallback.onInitError(new HSError(HSError.Types.inProgress, "A connection is already opening or open"));
            return;
        }
        _mService = service;
        _mMtu = mtu;
        _mState = _State.initialized;
        _mOutputCallback.onInit();
    }

    public void openConnection(final HSBleDevice device) {
        // Only the initialized state proceeds; any other state, including idle after a close, is
        // refused with inProgress.
        if(_mState != _State.initialized) {
            _mOutputCallback.onOpenConnectionError(new HSError(HSError.Types.inProgress, "A connection is already opening or open"));
            return;
        }
        _mState = _State.connecting;
        // Nothing is reported here, because the outcome arrives later through
        // onConnectionStateChange and the discovery, descriptor and MTU events after it.
        _mWrapper.connect(device);
    }

    public void writeMessage(final byte[] message) {
        // Writes are refused until the MTU answer has moved the state to open.
        if(_mState != _State.open) {
            _mOutputCallback.onWriteMessageError(new HSError(HSError.Types.notConnected, "No open connection"));
            return;
        }
        // Only one message can be in flight, so the caller must wait for onMessageWritten or
        // onWriteMessageError before writing again.
        if(_mMessage != null) {
            _mOutputCallback.onWriteMessageError(new HSError(HSError.Types.inProgress, "A message is being written"));
            return;
        }
        _mMessage = message;
        // Only the first chunk is sent here, and onCharacteristicWrite sends each following one.
        _writeChunk(0);
    }

    public void closeConnection() {
        // A connection still being set up cannot be closed this way, and it is refused just like a
        // closed one.
        if(_mState != _State.open) {
            _mOutputCallback.onCloseConnectionError(new HSError(HSError.Types.notConnected, "No open connection"));
            return;
        }
        // The closing state makes the coming disconnect event report onConnectionClosed rather
        // than a lost link.
        _mState = _State.closing;
        _mWrapper.disconnect();
    }

    /**
     * Chunk i goes to input characteristic i modulo their count. An empty message is one
     * zero-length write.
     */
    private void _writeChunk(final int index) {
        _mChunkIndex = index;
        // With three input characteristics, chunks 0, 1, 2 and 3 go to characteristics 0, 1, 2 and
        // 0.
        final BluetoothGattCharacteristic characteristic = _mInputCharacteristics.get(index % _mInputCharacteristics.size());
        if(_mCharacteristicWriteType != 0) characteristic.setWriteType(_mCharacteristicWriteType);
        // With mtu 64 and a 100-byte message, chunk 0 is bytes 0 to 63 and chunk 1 is bytes 64 to
        // 99, which is 36 bytes.
        final int from = index * _mMtu;
        _mWrapper.writeCharacteristic(characteristic, Arrays.copyOfRange(_mMessage, from, Math.min(_mMessage.length, from + _mMtu)));
    }

    private void _failOpen(final HSError error) {
        // Closing the wrapper also empties its request queue, so pending notification or MTU
        // requests never start. Setting idle makes later GATT events of this attempt fall through
        // the state checks.
        _mWrapper.close();
        _mState = _State.idle;
        _mOutputCallback.onOpenConnectionError(error);
    }

    private static HSError _gattError(final String procedure, final int status) {
        return new HSError(HSError.Types.gattError, procedure + " failed with GATT status " + status);
    }

    /**
     * @return the characteristics of the service with the given UUIDs, or null when the service or
     * one of them is missing
     */
    private static List<BluetoothGattCharacteristic> _findCharacteristics(final BluetoothGattService service, final List<String> uuids) {
        if(service == null) return null;
        final List<BluetoothGattCharacteristic> characteristics = new ArrayList<>();
        for(final String uuid : uuids) {
            final BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(uuid));
            // Returns null as soon as one UUID is missing, so a partial match counts the same as a
            // missing service.
            if(characteristic == null) return null;
            characteristics.add(characteristic);
        }
        return characteristics;
    }

    private final BluetoothGattCallback _mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            if(_mLogger != null) _mLogger.debug(_TAG, "Connection State", "state " + newState + ", status " + status);
            // Discovery starts only from the connecting state, and a connected event in any other
            // state is ignored. A false result from discoverServices means discovery never
            // started, so the open fails at once.
            if(newState == BluetoothProfile.STATE_CONNECTED) {
                if(_mState == _State.connecting && !gatt.discoverServices()) {
                    _failOpen(new HSError(HSError.Types.gattError, "Service discovery could not start"));
                }
                return;
            }
            // From here on only disconnects matter, and only when something is set up; an idle FSM
            // has already cleaned up, for example after _failOpen.
            if(newState != BluetoothProfile.STATE_DISCONNECTED || _mState == _State.idle) return;
            // The old state is kept before the reset because it decides which event is reported.
            final _State state = _mState;
            // Cleanup comes before the callback, so a handler that reopens finds an idle FSM with
            // no message pending.
            _mWrapper.close();
            _mState = _State.idle;
            _mMessage = null;
            if(state == _State.closing) {
                _mOutputCallback.onConnectionClosed();
            } else if(state != _State.open) {
                _mOutputCallback.onOpenConnectionError(_gattError("Connect", status));
            } else if(status == BluetoothGatt.GATT_SUCCESS) {
                _mOutputCallback.onConnectionLost();
            } else {
                _mOutputCallback.onFatalError(_gattError("Connection", status));
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            // Discovery results count only while connecting, so after a failed open or a close
            // they are dropped.
            if(_mState != _State.connecting) return;
            if(status != BluetoothGatt.GATT_SUCCESS) {
                _failOpen(_gattError("Service discovery", status));
                return;
            }
            final BluetoothGattService service = gatt.getService(UUID.fromString(_mService.getServiceUuid()));
            final List<BluetoothGattCharacteristic> outputs = _findCharacteristics(service, _mService.getOutputCharacteristicUuidList());
            _mInputCharacteristics = _findCharacteristics(service, _mService.getInputCharacteristicUuidList());
            // Both lists are looked up before this check, and a missing service gives null for
            // both.
            if(outputs == null || _mInputCharacteristics == null) {
                _failOpen(new HSError(HSError.Types.serviceNotFound, _mService.getName() + " not found"));
                return;
            }
            // Each enable is queued in the wrapper and the MTU request is queued after them. The
            // MTU answer therefore arrives only after every descriptor write has had its callback.
            for(final BluetoothGattCharacteristic output : outputs) {
                _mWrapper.enableNotification(output);
            }
            _mWrapper.requestMtu(_mMtu + _ATT_HEADER_SIZE);
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            // A successful descriptor write needs no action. A failed one aborts the open, and the
            // wrapper close drops the MTU request that is still queued.
            if(_mState == _State.connecting && status != BluetoothGatt.GATT_SUCCESS) _failOpen(_gattError("Enable notifications", status));
        }

        @Override
        public void onMtuChanged(final BluetoothGatt gatt, final int mtu, final int status) {
            if(_mState != _State.connecting) return;
            if(status != BluetoothGatt.GATT_SUCCESS) {
                _failOpen(_gattError("MTU request", status));
                return;
            }
            // The granted mtu argument is not read, so the chunk size stays the value given to
            // init.
            _mState = _State.open;
            _mOutputCallback.onConnectionOpen();
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            // Taken as a local copy because the branches below clear _mMessage before passing the
            // message on.
            final byte[] message = _mMessage;
            if(message == null) return;
            // A failed chunk abandons the rest of the message, and chunks already sent stay sent.
            if(status != BluetoothGatt.GATT_SUCCESS) {
                _mMessage = null;
                _mOutputCallback.onWriteMessageError(_gattError("Write", status));
            } else if((_mChunkIndex + 1) * _mMtu < message.length) {
                _writeChunk(_mChunkIndex + 1);
            } else {
                _mMessage = null;
                _mOutputCallback.onMessageWritten(message);
            }
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // Each notification is passed on as its own message holding the characteristic's
            // current value, with no reassembly here.
            if(_mState == _State.open) _mOutputCallback.onMessageRead(characteristic.getValue());
        }
    };
}
