/*
 * Base type holding a device id that never changes after construction.
 */
package com.garrevan.base.domain;

public class DeviceInfo {
    private final String did;

    public DeviceInfo(String did) {
        this.did = did;
    }

    public String getDid() {
        return did;
    }
}
