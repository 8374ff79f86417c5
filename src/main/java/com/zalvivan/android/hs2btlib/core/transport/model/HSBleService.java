/*
 * Holds what HSBleTransmissionFSM looks up after discovery: a service UUID and two ordered
 * characteristic UUID lists. It also holds a name, which appears in the serviceNotFound message.
 */
package com.zalvivan.android.hs2btlib.core.transport.model;

import java.util.Arrays;
import java.util.List;

/**
 * A GATT service and the UUIDs of the characteristics written to (input) and notified from
 * (output).
 */
public class HSBleService {
    private final String _mName;
    private final String _mServiceUuid;
    /**
     * Null until the setter runs, and the FSM reads both lists at discovery, so both must be set
     * before a connection opens.
     */
    private List<String> _mInputCharacteristicUuidList;
    private List<String> _mOutputCharacteristicUuidList;

    public HSBleService(final String name, final String serviceUuid) {
        _mName = name;
        _mServiceUuid = serviceUuid;
    }

    public String getName() {
        return _mName;
    }

    public String getServiceUuid() {
        return _mServiceUuid;
    }

    public List<String> getInputCharacteristicUuidList() {
        return _mInputCharacteristicUuidList;
    }

    public void setInputCharacteristicUuidList(final String[] uuids) {
        // Arrays.asList wraps the caller's array without copying, so later changes to that array
        // show through, and the list cannot grow or shrink.
        _mInputCharacteristicUuidList = Arrays.asList(uuids);
    }

    public List<String> getOutputCharacteristicUuidList() {
        return _mOutputCharacteristicUuidList;
    }

    public void setOutputCharacteristicUuidList(final String[] uuids) {
        _mOutputCharacteristicUuidList = Arrays.asList(uuids);
    }
}
