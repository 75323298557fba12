/*
 * A device id plus an online flag, both fixed at construction.
 */
package com.garrevan.base.domain;

public class Device extends DeviceInfo {
    private final boolean online;

    public Device(String did, boolean online) {
        super(did);
        this.online = online;
    }

    public boolean isOnline() {
        return online;
    }
}
