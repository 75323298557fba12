/*
 * Process-wide registry of Device objects keyed by their did, backed by a copy-on-write list so
 * that lookups can run while other threads add or remove devices.
 */
package com.garrevan.garrevan.service;

import com.garrevan.base.domain.Device;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The devices bound to the account.
 */
public class DeviceManager {
    private static final DeviceManager instance = new DeviceManager();
    private final List<Device> devices = new CopyOnWriteArrayList<>();

    public static DeviceManager getInstance() {
        return instance;
    }

    public Device getDevice(String deviceId) {
        for (Device device : devices) {
            if (device.getDid().equals(deviceId)) {
                return device;
            }
        }
        return null;
    }

    public void addDevice(Device device) {
        // Dropping any entry with the same did first keeps at most one device per id, and the new
        // one goes to the end.
        removeDevice(device.getDid());
        devices.add(device);
    }

    public void removeDevice(String deviceId) {
        devices.remove(getDevice(deviceId));
    }

    public List<Device> getDevices() {
        return new ArrayList<>(devices);
    }
}
