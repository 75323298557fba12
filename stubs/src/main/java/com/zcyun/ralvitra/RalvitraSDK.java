package com.zcyun.ralvitra;

/**
 * Stand-in for the Ralvitra cloud SDK (a server that commands devices is not rebuilt): the
 * connection state and pushes in {@link MessageManager}, and the few device calls the app makes
 * in {@link DeviceCloud}, answered from in-memory tables that whoever creates the setting fills.
 */
public final class RalvitraSDK {
    private static final MessageManager messageManager = new MessageManager();
    private static final DeviceCloud deviceCloud = new DeviceCloud();

    private RalvitraSDK() {
    }

    public static MessageManager getMessageManager() {
        return messageManager;
    }

    public static DeviceCloud getDeviceCloud() {
        return deviceCloud;
    }
}
