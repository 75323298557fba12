/*
 * Immutable value built by MsgUtil.parseMsg; either field is null when the push JSON lacks its
 * key.
 */
package com.garrevan.base.domain;

/**
 * A device status push: which device, and what happened to it ("unbind", "reset", ...).
 */
public class Msg {
    private final String deviceId;
    private final String officialId;

    public Msg(String deviceId, String officialId) {
        this.deviceId = deviceId;
        this.officialId = officialId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getOfficialId() {
        return officialId;
    }
}
