/*
 * Adapts a BLE transmission state machine to the delegate interface for a legacy service with
 * three input and three output characteristics, a 20-byte MTU and write-without-response. Outgoing
 * messages are zero-padded to a multiple of 60 bytes before the FSM writes them. Incoming chunks
 * do not go straight to the delegate: the inner HS1ResponseManager keeps printable ASCII, CR and
 * LF, checks chunks in groups of three, and delivers the collected text once it ends in CR LF. A
 * first reply starting with "ACK\r" waits for three empty chunks or a 200 ms timer on the main
 * looper. openConnection starts a new response session, and writeMessage clears the per-message
 * buffer before writing.
 */
package com.zalvivan.android.hs2btlib.core.protocol;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Looper;

import com.zalvivan.android.hs2btlib.common.HSBleDevice;
import com.zalvivan.android.hs2btlib.common.IHSLogger;
import com.zalvivan.android.hs2btlib.core.transport.fsm.HSBleTransmissionCallback;
import com.zalvivan.android.hs2btlib.core.transport.fsm.HSBleTransmissionFSM;
import com.zalvivan.android.hs2btlib.core.transport.model.HSBleService;
import com.zalvivan.android.hs2btlib.core.transport.model.HSError;
import com.zalvivan.android.hs2btlib.core.transport.wrapper.HSBleWrapper;
import com.zalvivan.android.hs2btlib.core.utils.ByteArrayHelper;
import com.zalvivan.android.hs2btlib.core.utils.Delayer;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class HS2LegacyBleTransmissionManager implements IHSTransmissionManager {
    private static final String _TAG = HS2LegacyBleTransmissionManager.class.getSimpleName();
    private static final boolean _debugEnabled = false;

    /**
     * Per-characteristic payload size; times the three input characteristics it gives the 60-byte
     * block used for padding and by getMtuMax.
     */
    private static final int HS2_LEGACY_MTU_SIZE = 20;

    private static final int _CHARACTERISTIC_WRITE_TYPE = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
    private static final String HS2_LEGACY_SERVICE_NAME = "HS2 (OldComm) Ble Service";

    private final IHSLogger _mLogger;
    private final HSBleWrapper _mWrapper;

    private HSBleTransmissionFSM _mFsm;

    private HSBleDevice _mCurrentDevice;

    private IHSTransmissionDelegate _mDelegate;

    private final HSBleService _mBleService;

    /**
     * Assembles device replies from read chunks; it is the only caller of _notifyOnMessageRead.
     */
    private HS1ResponseManager _mResponseManager;

    public HS2LegacyBleTransmissionManager(final Context context, final HSBleWrapper wrapper, final IHSLogger logger) {

        _mLogger = logger;
        _mWrapper = wrapper;
        _mFsm = new HSBleTransmissionFSM(wrapper, _CHARACTERISTIC_WRITE_TYPE, logger);
        _mFsm.setOutputCallback(_mMainCallback);
        _mBleService = new HSBleService(HS2_LEGACY_SERVICE_NAME, "34c7ff00-a880-11e4-86e3-0002a5d5c51b");
        _setupService();
        // The Delayer runs on the main looper, so a null context fails here with a
        // NullPointerException.
        _mResponseManager = new HS1ResponseManager(context.getMainLooper());
    }

    private void _setupService() {
        _mBleService.setInputCharacteristicUuidList(new String[] { "0000ff04-0000-1000-8000-00805f9b34fb", "0000ff05-0000-1000-8000-00805f9b34fb", "0000ff06-0000-1000-8000-00805f9b34fb"} );
        _mBleService.setOutputCharacteristicUuidList(new String[] { "0000ff01-0000-1000-8000-00805f9b34fb", "0000ff02-0000-1000-8000-00805f9b34fb", "0000ff03-0000-1000-8000-00805f9b34fb" });
    }

    @Override
    public void setDelegate(IHSTransmissionDelegate delegate) {
        _mDelegate = delegate;
    }

    /**
     * Configures service and handshake procedure of the connected Ble Peripheral.
     *
     */
    @Override
    public void openConnection(final HSBleDevice device) {
        // Clears the ACK-session flags so the first ACK reply on this connection again gets the
        // null-triplet or timer handling.
        _mResponseManager.initSession();
        _mCurrentDevice = device;
        _mFsm.init(_mBleService, HS2_LEGACY_MTU_SIZE);
    }

    /**
     * Write Async to the HS2 protocol's related characteristics.
     * Each characteristic carries 20 bytes, so one block spans all input characteristics
     * (number of characteristics * 20 bytes). The message is zero-padded up to a whole
     * number of blocks.
     * @param message input message to be sent to the Ble Peripheral
     */
    @Override
    public void writeMessage(final byte[] message) {
        byte[] m = message;
        int blockSize = _mBleService.getInputCharacteristicUuidList().size() * HS2_LEGACY_MTU_SIZE;
        // With three input characteristics, blockSize is 60: a 25-byte message has remainder 25,
        // gets 35 zero bytes and becomes 60 long. A 130-byte message becomes 180. A 60-byte or
        // empty message is passed unchanged, and a null message throws at m.length.
        int remainderBytes = (m.length % blockSize);
        if(remainderBytes > 0) {
            int extraPaddingSize = (blockSize - remainderBytes);
            m = Arrays.copyOf(m, m.length + extraPaddingSize);
        }
        // Reset runs before the write, so reply chunks land in an empty buffer and any pending ACK
        // timer from the previous reply is cancelled.
        _mResponseManager.reset();
        _mFsm.writeMessage(m);
    }

    @Override
    public HSBleDevice getConnectedDevice() {
        return _mCurrentDevice;
    }

    @Override
    public void closeConnection() {
        _mFsm.closeConnection();
    }

    /**
     * Maximum message block size: number of input characteristics times 20 bytes.
     */
    @Override
    public int getMtuMax() {
        // Returns 60 with the three input UUIDs set up in _setupService, the same block size
        // writeMessage pads to.
        return _mBleService.getInputCharacteristicUuidList().size() * HS2_LEGACY_MTU_SIZE;
    }

    private final HSBleTransmissionCallback _mMainCallback = new HSBleTransmissionCallback() {
        @Override
        public void onInit() {
            _mFsm.openConnection(_mCurrentDevice);
        }

        @Override
        public void onInitError(final HSError error) {
            _mCurrentDevice = null;
            switch(error.type) {
                case inProgress:
                    _logError("Open Connection", error.message);
                    break;
                default:
                    _notifyOnOpenConnectionError(error);
                    break;
            }
        }

        @Override
        public void onConnectionOpen() {
            _notifyOnConnectionOpen();
        }

        @Override
        public void onOpenConnectionError(final HSError error) {
            _mCurrentDevice = null;
            switch(error.type) {
                case inProgress:
                    _logError("Open Connection", error.message);
                    break;
                default:
                    _notifyOnOpenConnectionError(error);
                    break;
            }
        }

        @Override
        public void onMessageRead(byte[] message) {
            // Reads are buffered, not forwarded; the delegate only sees what the response manager
            // assembles.
            _mResponseManager.feed(message);
        }

        @Override
        public void onMessageWritten(byte[] message) {
            _notifyOnMessageWritten(message);
        }

        @Override
        public void onWriteMessageError(HSError error) {
            _notifyOnWriteMessageError(error);
        }

        @Override
        public void onConnectionClosed() {
            _mCurrentDevice = null;
            _notifyOnConnectionClosedSuccessfully();
        }

        @Override
        public void onCloseConnectionError(HSError error) {
            _logError("Close Connection", error.message);
        }

        @Override
        public void onConnectionLost() {
            _mCurrentDevice = null;

            _mWrapper.discardTransmission();
            // Replaces the FSM with the same write type and callback; the response manager is not
            // reset here, but the next openConnection resets it.
            _mFsm = new HSBleTransmissionFSM(_mWrapper, _CHARACTERISTIC_WRITE_TYPE, _mLogger);
            _mFsm.setOutputCallback(_mMainCallback);
            _notifyOnConnectionClosedUnexpectedly(new HSError("Ble Connection Lost!"));
        }

        @Override
        public void onFatalError(HSError error) {
            _mCurrentDevice = null;
            
            _mWrapper.discardTransmission();
            _mFsm = new HSBleTransmissionFSM(_mWrapper, _CHARACTERISTIC_WRITE_TYPE, _mLogger);
            _mFsm.setOutputCallback(_mMainCallback);
            _notifyOnConnectionClosedUnexpectedly(error);
        }
    };

    private void _notifyOnConnectionOpen() {
        if(_mDelegate == null) return;
        _mDelegate.onConnectionOpen();
    }
    private void _notifyOnOpenConnectionError(final HSError error) {
        if(_mDelegate == null) return;
        _mDelegate.onOpenConnectionError(error);
    }
    private void _notifyOnMessageRead(final byte[] message) {
        if(_mDelegate == null) return;
        _mDelegate.onMessageRead(message);
    }
    private void _notifyOnMessageWritten(final byte[] message) {
        if(_mDelegate == null) return;
        _mDelegate.onMessageWritten(message);
    }
    private void _notifyOnWriteMessageError(final HSError error) {
        if(_mDelegate == null) return;
        _mDelegate.onWriteMessageError(error);
    }
    private void _notifyOnConnectionClosedSuccessfully() {
        if(_mDelegate == null) return;
        _mDelegate.onConnectionClosedSuccessfully();
    }
    private void _notifyOnConnectionClosedUnexpectedly(final HSError error) {
        if(_mDelegate == null) return;
        _mDelegate.onConnectionClosedUnexpectedly(error);
    }

    private void _logError(final String procedure, final String message) {
        if(_mLogger == null) return;

        _mLogger.error(_TAG, procedure, message);
    }

    private void _logDebug(final String procedure, final String message) {
        if(_mLogger == null) return;

        _mLogger.debug(_TAG, procedure, message);
    }

    static boolean _isValidAsciiByte(final byte b) {
        // Accepts printable ASCII 32 to 126 plus CR and LF; bytes are signed, so values above 127
        // are negative and rejected.
        return ((b >= 32 && b <= 126) || (b == 0x0d) || (b == 0x0a));
    }

    @Override
    public int getProtocolId() {
        // Fixed at 3, unlike the 1 and 4 chosen by the HS2BleTransmissionManager factories.
        return 3;
    }

    /**
     * State for one session (initSession) and one reply (reset); each feed call is one received
     * chunk.
     */
    private class HS1ResponseManager implements Delayer.DelayedClosure {
        /**
         * How long an ACK reply that ends in CR LF waits for three empty chunks before it is
         * delivered anyway.
         */
        private static final int NULL_TRIPLET_OBSERVATION_TIME_MS = 200;

        /**
         * Becomes true once the first ACK reply of a session is delivered, either by the null
         * triplet or by the timer.
         */
        private boolean _mIsFirstAckObserved;
        /**
         * Set only when the first ACK was closed by three empty chunks; later ACK replies are then
         * held until their own triplet of empty chunks.
         */
        private boolean _mIsNullTripletExpected;
        private int _mChunkCnt;
        /**
         * Accumulates only accepted bytes and is cleared only by reset, so it spans every chunk
         * since the last write or open.
         */
        private ByteArrayOutputStream _mRcvdBytes;
        private boolean _mIsAck;
        /**
         * Consecutive empty chunks, zeroed after each group of three chunks, so a triplet only
         * counts when it fills one whole group.
         */
        private int _mEmptyChunkCnt;
        private Delayer _mTimer;

        HS1ResponseManager(final Looper looper) {
            _mTimer = new Delayer(looper);
            initSession();
        }

        void initSession() {
            _mIsFirstAckObserved = false;
            _mIsAck = false;
            _mIsNullTripletExpected = false;
            reset();
        }

        void reset() {
            _mRcvdBytes = new ByteArrayOutputStream();
            _mChunkCnt = 0;
            _mEmptyChunkCnt = 0;
            _mTimer.discard();
        }

        @Override
        public void afterDelay() {
            // Fires only if no null triplet closed the first ACK; it delivers the whole buffer and
            // stops later ACK replies from waiting for triplets.
            if(_mIsAck && !_mIsFirstAckObserved) {
                _mIsFirstAckObserved = true;
                _mIsNullTripletExpected = false;
                _notifyOnMessageRead(_mRcvdBytes.toByteArray());
            }
        }

        public void feed(final byte[] data) {
            if(_mChunkCnt == 0) {
                // Checked only on the first chunk after reset, so _mIsAck describes the whole
                // reply to the current write.
                _mIsAck = ByteArrayHelper.startsWithSequence(data, "ACK\r");
            }

            boolean isEmptyChunk = true;

            // An all-zero or zero-length chunk stays empty; a chunk with rejected non-zero bytes
            // counts as non-empty but adds nothing to the buffer.
            for(final byte b : data) {
                if(!_isValidAsciiByte(b)) {
                    if (b != 0) {
                        isEmptyChunk = false;
                    }
                } else {
                    _mRcvdBytes.write(b);
                    isEmptyChunk = false;
                }
            }

            if(isEmptyChunk) {
                ++_mEmptyChunkCnt;
            } else {
                _mEmptyChunkCnt = 0;
            }

            ++_mChunkCnt;

            boolean isNullTripleTerminated = (_mEmptyChunkCnt == 3);

            // Example for the first reply: chunk 1 "ACK\r\n", chunks 2 and 3 all zeros. At chunk 3
            // the empty count is 2, not 3, so the 200 ms timer starts. If chunks 4 to 6 are all
            // zeros, chunk 6 brings the count to 3, the timer is discarded and the buffer is
            // delivered.
            if(_mChunkCnt % 3 == 0) {
                _mEmptyChunkCnt = 0;
                // After an ACK closed by a triplet, the bytes keep accumulating and nothing is
                // delivered until a group of three empty chunks arrives.
                if (_mIsAck && _mIsNullTripletExpected && !isNullTripleTerminated) {
                    // A null triplet is expected after the ACK; this may be a continuation.
                } else {
                    byte[] chunkPacket = _mRcvdBytes.toByteArray();
                    // Without a trailing CR LF nothing is delivered at this group; later groups
                    // retry with the larger buffer.
                    if (ByteArrayHelper.endsWithSequence(chunkPacket, "\r\n")) {
                        if(!_mIsFirstAckObserved && _mIsAck) {
                            if(isNullTripleTerminated) {
                                _mTimer.discard();
                                _mIsNullTripletExpected = true;
                                _mIsFirstAckObserved = true;
                                _notifyOnMessageRead(chunkPacket);
                            } else {
                                // Wait for a closing null triplet before delivering the ACK.
                                _mTimer.executeAfterDelayOf(NULL_TRIPLET_OBSERVATION_TIME_MS, this);
                            }
                        } else {
                            // Non-ACK replies, and ACK replies after the first has been observed,
                            // are delivered whole whenever a group ends with CR LF.
                            _notifyOnMessageRead(chunkPacket);
                        }
                    }
                }
            }
        }
    }
}
