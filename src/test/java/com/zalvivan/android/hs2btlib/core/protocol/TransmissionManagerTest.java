package com.zalvivan.android.hs2btlib.core.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zalvivan.android.hs2btlib.common.HSBleDevice;
import com.zalvivan.android.hs2btlib.common.IHSLogger;
import com.zalvivan.android.hs2btlib.core.transport.model.HSError;
import com.zalvivan.android.hs2btlib.core.transport.wrapper.HSBleWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Drives both transports as an app does, with a real HSBleWrapper and FSM. Robolectric's shadows
 * stand in for the Bluetooth stack, and _playDevice plays the HS2 device.
 */
@RunWith(RobolectricTestRunner.class)
public class TransmissionManagerTest {
    private static final String _ADDRESS = "00:11:22:33:AA:BB";
    private static final String _HS2_SERVICE = "aedaf67a-2ff1-11e7-93ae-92361f002671";
    private static final String _LEGACY_SERVICE = "34c7ff00-a880-11e4-86e3-0002a5d5c51b";
    private static final String _A8CC = "54a7a8cc-5c0d-11e7-907b-a6006ad3dba0";
    private static final String _AA98 = "54a7aa98-5c0d-11e7-907b-a6006ad3dba0";

    private final List<String> _mLog = new ArrayList<>();
    private final ByteArrayOutputStream _mWritten = new ByteArrayOutputStream();
    private Context _mContext;
    private BluetoothDevice _mDevice;
    private BluetoothGatt _mGatt;
    private int _mConnectStatus;

    @Before
    public void setUp() {
        _mContext = RuntimeEnvironment.getApplication();
        _mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(_ADDRESS);
    }

    @Test
    public void opensHs2With16BitUuids() {
        final IHSTransmissionManager manager = _openHs2(false);
        assertEquals(Arrays.asList("notify ff01", "mtu 67", "open"), _mLog);
        assertSame(_mDevice, manager.getConnectedDevice().getBluetoothDevice());
        assertEquals(1, manager.getProtocolId());
        assertEquals(64, manager.getMtuMax());
    }

    @Test
    public void opensHs2With128BitUuids() {
        final IHSTransmissionManager manager = _openHs2(true);
        assertEquals(Arrays.asList("notify a8cc", "mtu 67", "open"), _mLog);
        assertEquals(4, manager.getProtocolId());
        assertEquals(64, manager.getMtuMax());
    }

    @Test
    public void opensLegacy() {
        final IHSTransmissionManager manager = _openLegacy();
        assertEquals(Arrays.asList("notify ff01", "notify ff02", "notify ff03", "mtu 23", "open"), _mLog);
        assertSame(_mDevice, manager.getConnectedDevice().getBluetoothDevice());
        assertEquals(3, manager.getProtocolId());
        assertEquals(60, manager.getMtuMax());
    }

    @Test
    public void refusesOpens() {
        _playHs2(false);
        final IHSTransmissionManager legacy = _open(new HS2LegacyBleTransmissionManager(_mContext, new HSBleWrapper(_mContext), _mLogger));
        assertEquals(Arrays.asList("open error serviceNotFound"), _mLog);
        assertNull(legacy.getConnectedDevice());

        _mLog.clear();
        _mConnectStatus = 133;
        _open(HS2BleTransmissionManager.createHS2BleTransmissionManagerUuid16(_mContext, new HSBleWrapper(_mContext), _mLogger));
        assertEquals(Arrays.asList("open error gattError"), _mLog);

        _mConnectStatus = 0;
        final IHSTransmissionManager manager = _openHs2(false);
        _mLog.clear();
        _open(manager);
        assertEquals(Arrays.asList("error Open Connection: A connection is already opening or open"), _mLog);
    }

    @Test
    public void writesHs2MessageIn64ByteChunks() {
        final IHSTransmissionManager manager = _openHs2(false);
        _mLog.clear();
        final byte[] message = _bytes(100);
        manager.writeMessage(message);
        assertEquals(Arrays.asList("write ff02 64", "write ff02 36", "written 100"), _mLog);
        assertArrayEquals(message, _mWritten.toByteArray());
    }

    @Test
    public void writesLegacyMessagePaddedOverThreeCharacteristics() {
        final IHSTransmissionManager manager = _openLegacy();
        _mLog.clear();
        final byte[] message = _bytes(75);
        manager.writeMessage(message);
        assertEquals(Arrays.asList("write ff04 20", "write ff05 20", "write ff06 20",
                "write ff04 20", "write ff05 20", "write ff06 20", "written 120"), _mLog);
        assertArrayEquals(Arrays.copyOf(message, 120), _mWritten.toByteArray());
    }

    @Test
    public void refusesWrites() {
        final IHSTransmissionManager manager = HS2BleTransmissionManager.createHS2BleTransmissionManagerUuid16(_mContext, new HSBleWrapper(_mContext), _mLogger);
        manager.setDelegate(_mDelegate);
        manager.writeMessage(_bytes(10));
        assertEquals(Arrays.asList("write error notConnected"), _mLog);

        _playHs2(false);
        _open(manager);
        _mLog.clear();
        shadowOf(_mGatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        manager.writeMessage(_bytes(100));
        assertEquals(Arrays.asList("write error gattError"), _mLog);

        _mLog.clear();
        shadowOf(_mGatt).setWriteCharacteristicResult(BluetoothGatt.GATT_SUCCESS);
        manager.writeMessage(_bytes(10));
        assertEquals(Arrays.asList("write ff02 10", "written 10"), _mLog);
    }

    @Test
    public void deliversHs2Notifications() {
        _openHs2(false);
        _mLog.clear();
        _notify(_uuid16("ff01"), "abc");
        _notify(_uuid16("ff01"), "def");
        assertEquals(Arrays.asList("read abc", "read def"), _mLog);
    }

    @Test
    public void reassemblesLegacyResponseAfterAckAndNullTriplet() {
        final IHSTransmissionManager manager = _openLegacy();
        manager.writeMessage(_bytes(60));
        _mLog.clear();
        _notifyLegacy("ACK\r\n", "", "", "", "", "");
        assertEquals(Arrays.asList("read ACK\r\n"), _mLog);
        _notifyLegacy("DATA", "\r\n", "");
        _notifyLegacy("", "", "");
        assertEquals(Arrays.asList("read ACK\r\n", "read ACK\r\nDATA\r\n"), _mLog);
    }

    @Test
    public void legacyReassemblyRules() {
        final IHSTransmissionManager manager = _openLegacy();
        manager.writeMessage(_bytes(60));
        _mLog.clear();
        // An ACK without its null triplet is delivered after 200 ms.
        _notifyLegacy("ACK\r\n", "", "");
        ShadowLooper.idleMainLooper(199, TimeUnit.MILLISECONDS);
        assertEquals(Arrays.asList(), _mLog);
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals(Arrays.asList("read ACK\r\n"), _mLog);

        // Text is held until it ends in CR LF; bytes outside printable ASCII are dropped.
        manager.writeMessage(_bytes(60));
        _mLog.clear();
        _notifyLegacy("AB", "\u0001C\u00ff", "");
        assertEquals(Arrays.asList(), _mLog);
        _notifyLegacy("\r\n", "", "");
        assertEquals(Arrays.asList("read ABC\r\n"), _mLog);
    }

    @Test
    public void closesConnection() {
        final IHSTransmissionManager manager = _openHs2(false);
        _mLog.clear();
        manager.closeConnection();
        assertEquals(Arrays.asList("closed"), _mLog);
        assertNull(manager.getConnectedDevice());
        manager.closeConnection();
        assertEquals(Arrays.asList("closed", "error Close Connection: No open connection"), _mLog);
    }

    @Test
    public void survivesLostLink() {
        final IHSTransmissionManager manager = _openLegacy();
        _mLog.clear();
        shadowOf(_mGatt).notifyDisconnection(_ADDRESS);
        assertEquals(Arrays.asList("lost Ble Connection Lost!"), _mLog);
        assertNull(manager.getConnectedDevice());

        _open(manager);
        _mLog.clear();
        shadowOf(_mGatt).getGattCallback().onConnectionStateChange(_mGatt, 8, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(Arrays.asList("lost Connection failed with GATT status 8"), _mLog);

        _mLog.clear();
        _open(manager);
        assertEquals("open", _mLog.get(_mLog.size() - 1));
    }

    private IHSTransmissionManager _openHs2(final boolean uuid128) {
        _playHs2(uuid128);
        final HSBleWrapper wrapper = new HSBleWrapper(_mContext);
        return _open(uuid128 ? HS2BleTransmissionManager.createHS2BleTransmissionManagerUuid128(_mContext, wrapper, _mLogger)
                : HS2BleTransmissionManager.createHS2BleTransmissionManagerUuid16(_mContext, wrapper, _mLogger));
    }

    private IHSTransmissionManager _openLegacy() {
        _playDevice(_LEGACY_SERVICE, new String[] { _uuid16("ff04"), _uuid16("ff05"), _uuid16("ff06") },
                new String[] { _uuid16("ff01"), _uuid16("ff02"), _uuid16("ff03") });
        return _open(new HS2LegacyBleTransmissionManager(_mContext, new HSBleWrapper(_mContext), _mLogger));
    }

    private IHSTransmissionManager _open(final IHSTransmissionManager manager) {
        manager.setDelegate(_mDelegate);
        manager.openConnection(new HSBleDevice(_mDevice));
        ShadowLooper.idleMainLooper();
        return manager;
    }

    private void _playHs2(final boolean uuid128) {
        _playDevice(_HS2_SERVICE, new String[] { uuid128 ? _AA98 : _uuid16("ff02") }, new String[] { uuid128 ? _A8CC : _uuid16("ff01") });
    }

    /**
     * Plays the device: its service, notifications and writes, recorded in _mLog and _mWritten.
     * The link comes up on the main looper, or fails with _mConnectStatus when that is not 0.
     */
    private void _playDevice(final String serviceUuid, final String[] inputs, final String[] outputs) {
        shadowOf(_mDevice).setGattConnectionInterceptor(gatt -> {
            _mGatt = gatt;
            final BluetoothGattService service = new BluetoothGattService(UUID.fromString(serviceUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for(final String uuid : inputs) {
                service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(uuid),
                        BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            }
            for(final String uuid : outputs) {
                final BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
                characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(_uuid16("2902")), BluetoothGattDescriptor.PERMISSION_WRITE));
                service.addCharacteristic(characteristic);
                shadowOf(gatt).allowCharacteristicNotification(characteristic);
            }
            shadowOf(gatt).addDiscoverableService(service);
            final BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
            shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
                    app.onConnectionStateChange(g, status, newState);
                }

                @Override
                public void onServicesDiscovered(final BluetoothGatt g, final int status) {
                    app.onServicesDiscovered(g, status);
                }

                @Override
                public void onDescriptorWrite(final BluetoothGatt g, final BluetoothGattDescriptor descriptor, final int status) {
                    _mLog.add("notify " + _short(descriptor.getCharacteristic().getUuid()));
                    app.onDescriptorWrite(g, descriptor, status);
                }

                @Override
                public void onMtuChanged(final BluetoothGatt g, final int mtu, final int status) {
                    _mLog.add("mtu " + mtu);
                    app.onMtuChanged(g, mtu, status);
                }

                @Override
                public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic characteristic, final int status) {
                    _mLog.add("write " + _short(characteristic.getUuid()) + " " + characteristic.getValue().length);
                    _mWritten.writeBytes(characteristic.getValue());
                    app.onCharacteristicWrite(g, characteristic, status);
                }

                @Override
                public void onCharacteristicChanged(final BluetoothGatt g, final BluetoothGattCharacteristic characteristic) {
                    app.onCharacteristicChanged(g, characteristic);
                }
            });
            new Handler(Looper.getMainLooper()).post(() -> {
                if(_mConnectStatus == 0) {
                    shadowOf(gatt).notifyConnection(_ADDRESS);
                } else {
                    app.onConnectionStateChange(gatt, _mConnectStatus, BluetoothProfile.STATE_DISCONNECTED);
                }
            });
        });
    }

    /** The device notifies value on the characteristic, as BluetoothGatt hands it on. */
    private void _notify(final String uuid, final String value) {
        final BluetoothGattCharacteristic characteristic = _mGatt.getServices().get(0).getCharacteristic(UUID.fromString(uuid));
        characteristic.setValue(value.getBytes(StandardCharsets.ISO_8859_1));
        shadowOf(_mGatt).getGattCallback().onCharacteristicChanged(_mGatt, characteristic);
    }

    /** Legacy chunks go to ff01, ff02, ff03 in turn; an empty chunk is 20 zero bytes. */
    private void _notifyLegacy(final String... chunks) {
        for(int i = 0; i < chunks.length; i++) {
            _notify(_uuid16("ff0" + (i % 3 + 1)), chunks[i].isEmpty() ? new String(new char[20]) : chunks[i]);
        }
    }

    private static String _uuid16(final String shortUuid) {
        return "0000" + shortUuid + "-0000-1000-8000-00805f9b34fb";
    }

    private static String _short(final UUID uuid) {
        return uuid.toString().substring(4, 8);
    }

    private static byte[] _bytes(final int length) {
        final byte[] bytes = new byte[length];
        for(int i = 0; i < length; i++) bytes[i] = (byte) (i + 1);
        return bytes;
    }

    private final IHSLogger _mLogger = new IHSLogger() {
        @Override
        public void error(final String tag, final String procedure, final String message) {
            _mLog.add("error " + procedure + ": " + message);
        }

        @Override
        public void debug(final String tag, final String procedure, final String message) {
        }
    };

    private final IHSTransmissionDelegate _mDelegate = new IHSTransmissionDelegate() {
        @Override
        public void onConnectionOpen() {
            _mLog.add("open");
        }

        @Override
        public void onOpenConnectionError(final HSError error) {
            _mLog.add("open error " + error.type);
        }

        @Override
        public void onMessageRead(final byte[] message) {
            _mLog.add("read " + new String(message, StandardCharsets.US_ASCII));
        }

        @Override
        public void onMessageWritten(final byte[] message) {
            _mLog.add("written " + message.length);
        }

        @Override
        public void onWriteMessageError(final HSError error) {
            _mLog.add("write error " + error.type);
        }

        @Override
        public void onConnectionClosedSuccessfully() {
            _mLog.add("closed");
        }

        @Override
        public void onConnectionClosedUnexpectedly(final HSError error) {
            _mLog.add("lost " + error.message);
        }
    };
}
