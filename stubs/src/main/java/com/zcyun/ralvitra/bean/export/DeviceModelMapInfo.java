/*
 * Plain getters and setters over three strings, unchecked and null until set.
 */
package com.zcyun.ralvitra.bean.export;

/**
 * Stand-in cloud SDK bean: a third-party model and the model and pin it maps to.
 */
public class DeviceModelMapInfo {
    private String thirdModel;
    private String model;
    private String modelPin;

    public String getThirdModel() {
        return thirdModel;
    }

    public void setThirdModel(String thirdModel) {
        this.thirdModel = thirdModel;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getModelPin() {
        return modelPin;
    }

    public void setModelPin(String modelPin) {
        this.modelPin = modelPin;
    }
}
