package com.ralvitra.bleconfig;

/**
 * Asks the connected device for its device info. It carries no fields.
 */
public class DeviceSearchReq {
}
