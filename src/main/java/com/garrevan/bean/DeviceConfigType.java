/*
 * Immutable pair built by DeviceApi.queryConfigType from the cloud reply, where a missing key
 * gives an empty string rather than null.
 */
package com.garrevan.bean;

/**
 * The model and pin the cloud gives for a config type.
 */
public class DeviceConfigType {
    private final String modelId;
    private final String modelPin;

    public DeviceConfigType(String modelId, String modelPin) {
        this.modelId = modelId;
        this.modelPin = modelPin;
    }

    public String getModelId() {
        return modelId;
    }

    public String getModelPin() {
        return modelPin;
    }
}
