package com.baidu.location;

/**
 * Stand-in for the location SDK's listener type.
 */
public abstract class BDAbstractLocationListener {
    public abstract void onReceiveLocation(BDLocation location);
}
