/*
 * Holds one scan hit for the category list. The matched category and the device's two MAC
 * addresses are fixed at construction. The other fields are filled in later by setters and start
 * null, except needShow, which starts true. Plain getters and setters only; nothing here checks or
 * derives a value.
 */
package com.garrevan.bean;

import com.zcyun.ralvitra.bean.export.Category;

/**
 * A BLE device found by the category list's scan, with the category it is added as.
 */
public class CategoryScanBleDeviceBean {
    private final Category category;
    private final String deviceMac;
    private final String wifiMac;
    /**
     * Kept apart from category.getParent(), so it holds only what a caller sets and is null by
     * default.
     */
    private Category parentCategory;
    private String typeForConfig;
    private boolean needShow = true;
    private String thirdModel;
    private String thirdFirmCode;
    private String deviceScanModel;
    private String deviceName;

    public CategoryScanBleDeviceBean(Category category, String deviceMac, String wifiMac) {
        this.category = category;
        this.deviceMac = deviceMac;
        this.wifiMac = wifiMac;
    }

    public Category getCategory() {
        return category;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public String getWifiMac() {
        return wifiMac;
    }

    public Category getParentCategory() {
        return parentCategory;
    }

    public void setParentCategory(Category parentCategory) {
        this.parentCategory = parentCategory;
    }

    public String getTypeForConfig() {
        return typeForConfig;
    }

    public void setTypeForConfig(String typeForConfig) {
        this.typeForConfig = typeForConfig;
    }

    public boolean isNeedShow() {
        return needShow;
    }

    public void setNeedShow(boolean needShow) {
        this.needShow = needShow;
    }

    public String getThirdModel() {
        return thirdModel;
    }

    public void setThirdModel(String thirdModel) {
        this.thirdModel = thirdModel;
    }

    public String getThirdFirmCode() {
        return thirdFirmCode;
    }

    public void setThirdFirmCode(String thirdFirmCode) {
        this.thirdFirmCode = thirdFirmCode;
    }

    public String getDeviceScanModel() {
        return deviceScanModel;
    }

    public void setDeviceScanModel(String deviceScanModel) {
        this.deviceScanModel = deviceScanModel;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
}
