/*
 * Turns platform network-provider fixes into BDLocation objects and fans them out to the
 * registered listeners. start asks for every update on the main looper, and stop ends them. Each
 * fix is copied into a new BDLocation that carries only latitude, longitude and the network
 * location type.
 */
package com.garrevan.base;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.garrevan.base.util.LogUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Network-provider location updates, handed to the registered listeners as network fixes.
 */
public class LocationHelper {
    private static final String TAG = "LocationHelper";
    private final LocationManager locationManager;
    /**
     * Copy-on-write, so listeners can be added or removed, even from inside a callback, while a
     * fix is being dispatched.
     */
    private final List<BDAbstractLocationListener> listeners = new CopyOnWriteArrayList<>();
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            BDLocation bdLocation = new BDLocation();
            bdLocation.setLocType(BDLocation.TypeNetWorkLocation);
            bdLocation.setLatitude(location.getLatitude());
            bdLocation.setLongitude(location.getLongitude());
            for (BDAbstractLocationListener listener : listeners) {
                listener.onReceiveLocation(bdLocation);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationHelper(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void registerListener(BDAbstractLocationListener listener) {
        // A listener already present is not added again, so it receives each fix once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterListener(BDAbstractLocationListener listener) {
        listeners.remove(listener);
    }

    public void start() {
        try {
            // Zero minimum time and distance ask for every update the provider produces, and the
            // main looper makes the callbacks run on the UI thread.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0,
                    locationListener, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            // Without location permission, or when the provider is rejected, this only logs and no
            // fixes arrive.
            LogUtil.error(TAG, "start : " + e.getMessage());
        }
    }

    public void stop() {
        locationManager.removeUpdates(locationListener);
    }
}
