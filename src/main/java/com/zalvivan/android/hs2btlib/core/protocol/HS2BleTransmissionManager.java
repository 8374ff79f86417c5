/*
 * Adapts a BLE transmission state machine to the IHSTransmissionManager delegate interface for a
 * service with one input and one output characteristic and a fixed 64-byte MTU. openConnection
 * stores the device and calls init on the FSM. The FSM's onInit callback then opens the connection
 * with that stored device, so the field must be set before init runs. Every FSM event arrives in
 * _mMainCallback, which clears the current device on failure, close or loss and forwards events
 * through null-checked notify helpers. After a lost connection or fatal error the wrapper's
 * transmission is discarded and a fresh FSM replaces the old one.
 */
package com.zalvivan.android.hs2btlib.core.protocol;

import android.content.Context;
import android.os.Build;

import com.zalvivan.android.hs2btlib.common.HSBleDevice;
import com.zalvivan.android.hs2btlib.common.IHSLogger;
import com.zalvivan.android.hs2btlib.core.transport.fsm.HSBleTransmissionCallback;
import com.zalvivan.android.hs2btlib.core.transport.fsm.HSBleTransmissionFSM;
import com.zalvivan.android.hs2btlib.core.transport.model.HSBleService;
import com.zalvivan.android.hs2btlib.core.transport.model.HSError;
import com.zalvivan.android.hs2btlib.core.transport.wrapper.HSBleWrapper;

public class HS2BleTransmissionManager implements IHSTransmissionManager {
    private static final String _TAG = HS2BleTransmissionManager.class.getSimpleName();

    /**
     * Passed to the FSM at each init and reported unchanged by getMtuMax.
     */
    private static final int HS2_MTU_SIZE = 64;

    /**
     * Given to the first FSM and to every replacement built after a lost connection or fatal
     * error.
     */
    private static final int _CHARACTERISTIC_WRITE_TYPE = 0;
    private static final String HS2_SERVICE_NAME_16 = "HS2 NEWCOMM_16 Service";
    private static final String HS2_SERVICE_NAME_128 = "HS2 NEWCOMM_128 Service";

    /**
     * Either 1 or 4, depending on which factory built the instance; it picks the service
     * definition in the constructor.
     */
    private final int _mProtocolId;

    private final IHSLogger _mLogger;
    private final HSBleWrapper _mWrapper;

    /**
     * Not final because connection loss and fatal errors swap in a new machine; every method reads
     * this field, so calls reach the current one.
     */
    private HSBleTransmissionFSM _mFsm;

    /**
     * Set by openConnection and read by onInit; it is nulled on init, open, loss and fatal
     * failures and on a normal close, so getConnectedDevice then returns null.
     */
    private HSBleDevice _mCurrentDevice;

    private IHSTransmissionDelegate _mDelegate;

    private final HSBleService _mBleService;

    /**
     * Only the two factories call this, with 1 or 4, so the null-service branch is not reached
     * through them.
     */
    private HS2BleTransmissionManager(final Context context, final HSBleWrapper wrapper, final int protocolId, final IHSLogger logger) {
        _mLogger = logger;
        _mWrapper = wrapper;
        _mFsm = new HSBleTransmissionFSM(wrapper, _CHARACTERISTIC_WRITE_TYPE, logger);
        // Instance field initializers run before the constructor body, so _mMainCallback, declared
        // further down, is already assigned here.
        _mFsm.setOutputCallback(_mMainCallback);
        _mProtocolId = protocolId;
        // Both branches use the same service UUID; they differ only in service name and
        // characteristic UUIDs.
        if(protocolId == 4) {
            _mBleService = new HSBleService(HS2_SERVICE_NAME_128, "aedaf67a-2ff1-11e7-93ae-92361f002671");
            _mBleService.setInputCharacteristicUuidList(new String[] { "54a7aa98-5c0d-11e7-907b-a6006ad3dba0" });
            _mBleService.setOutputCharacteristicUuidList(new String[] { "54a7a8cc-5c0d-11e7-907b-a6006ad3dba0" });
        } else if(protocolId == 1) {
            _mBleService = new HSBleService(HS2_SERVICE_NAME_16, "aedaf67a-2ff1-11e7-93ae-92361f002671");
            _mBleService.setInputCharacteristicUuidList(new String[] { "0000ff02-0000-1000-8000-00805f9b34fb" } );
            _mBleService.setOutputCharacteristicUuidList(new String[] { "0000ff01-0000-1000-8000-00805f9b34fb" } );
        } else {
            _mBleService = null;
        }

    }

    public static HS2BleTransmissionManager createHS2BleTransmissionManagerUuid16(final Context context, final HSBleWrapper wrapper, final IHSLogger logger) {
        return new HS2BleTransmissionManager(context, wrapper, 1, logger);
    }

    public static HS2BleTransmissionManager createHS2BleTransmissionManagerUuid128(final Context context, final HSBleWrapper wrapper, final IHSLogger logger) {
        return new HS2BleTransmissionManager(context, wrapper, 4, logger);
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
        // Fails before the FSM is touched: the error goes to the delegate synchronously and
        // _mCurrentDevice keeps its previous value.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            _notifyOnOpenConnectionError(new HSError(HSError.Types.notSupportedByOS, "Min Android Version required is LOLLIPOP (SDK 21)"));
            return;
        }

        // Must precede init, because onInit opens the connection with this field.
        _mCurrentDevice = device;
        _mFsm.init(_mBleService, HS2_MTU_SIZE);
    }

    @Override
    public void writeMessage(final byte[] message) {
        // No padding or splitting happens here; the FSM gets the bytes as given, with the 64-byte
        // MTU it received at init.
        _mFsm.writeMessage(message);
    }

    @Override
    public HSBleDevice getConnectedDevice() {
        return _mCurrentDevice;
    }

    @Override
    public void closeConnection() {
        // The result comes back through onConnectionClosed or onCloseConnectionError.
        _mFsm.closeConnection();
    }

    @Override
    public int getProtocolId() {
        return _mProtocolId;
    }

    /**
     * Maximum transmission unit used for this protocol.
     */
    @Override
    public int getMtuMax() {
        return HS2_MTU_SIZE;
    }

    /**
     * One callback object serves the first FSM and every replacement FSM, since each is given this
     * same instance.
     */
    private final HSBleTransmissionCallback _mMainCallback = new HSBleTransmissionCallback() {
        @Override
        public void onInit() {
            // Second step of the open sequence: init succeeded, so the connection is now opened
            // with the device stored by openConnection.
            _mFsm.openConnection(_mCurrentDevice);
        }

        @Override
        public void onInitError(final HSError error) {
            _mCurrentDevice = null;
            // An inProgress error is only logged and the delegate hears nothing; any other type is
            // reported as an open-connection error.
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
            // Received bytes are forwarded unchanged, with no buffering or filtering.
            _notifyOnMessageRead(message);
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

        // Close failures are only logged; the device stays set and the delegate is not told.
        @Override
        public void onCloseConnectionError(HSError error) {
            _logError("Close Connection", error.message);
        }

        @Override
        public void onConnectionLost() {
            _mCurrentDevice = null;

            // Drops the wrapper's pending transmission and the old FSM, so the next openConnection
            // starts on a new machine wired to this callback.
            _mWrapper.discardTransmission();
            _mFsm = new HSBleTransmissionFSM(_mWrapper, _CHARACTERISTIC_WRITE_TYPE, _mLogger);
            _mFsm.setOutputCallback(_mMainCallback);
            // A loss is reported with a newly built generic error, whereas onFatalError forwards
            // the FSM's own error.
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

    /**
     * Each notify helper returns silently when no delegate is set.
     */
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

    /**
     * A null logger is tolerated; errors are then dropped.
     */
    private void _logError(final String procedure, final String message) {
        if(_mLogger == null) return;

        _mLogger.error(_TAG, procedure, message);
    }
}
