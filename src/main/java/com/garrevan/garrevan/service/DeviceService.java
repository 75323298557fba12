/*
 * Singleton that hands out a fresh copy of the bound-device list kept by DeviceManager, so callers
 * can change the returned list without touching the manager's list.
 */
package com.garrevan.garrevan.service;

import com.garrevan.base.domain.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The bound devices as DeviceInfo.
 */
public class DeviceService {
    private static final DeviceService instance = new DeviceService();

    public static DeviceService getInstance() {
        return instance;
    }

    public List<DeviceInfo> getDevices() {
        return new ArrayList<>(DeviceManager.getInstance().getDevices());
    }
}
