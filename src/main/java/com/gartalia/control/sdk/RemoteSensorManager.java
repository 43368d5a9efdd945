/*
 * Single shared entry point for remote sensor switches. init stores the context and builds a
 * HeadTracker, and the gyroscope methods start or stop that tracker and record the state, so init
 * must run first. The accelerometer methods do nothing, and enable always reports true.
 */
package com.gartalia.control.sdk;

import android.content.Context;

public class RemoteSensorManager {

    private static RemoteSensorManager ourInstance = new RemoteSensorManager();
    private Context mContext;
    private HeadTracker mHeadTracker;

    private boolean isGyroscopeEnabled;

    public static RemoteSensorManager getInstance() {
        return ourInstance;
    }

    private RemoteSensorManager() {

    }

    public void init(Context ctx){
        mContext = ctx;
        initSensorManager();
    }

    private void initSensorManager(){
        mHeadTracker = new HeadTracker(mContext);
    }

    public boolean enableRemoteGyroscope(){
        isGyroscopeEnabled = true;
        mHeadTracker.startTracking();
        return true;
    }

    public void disableRemoteGyroscope(){
        isGyroscopeEnabled = false;
        mHeadTracker.stopTracking();
    }

    public boolean enableRemoteAccelerometer(){
        return true;
    }

    public void disableRemoteAccelerometer(){

    }

}
