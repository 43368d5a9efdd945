/*
 * Keeps one shared list of found boxes and runs timed searches for them. Building the single
 * instance registers it as ControlClient's device listener, so found boxes arrive in onBoxFound,
 * which drops duplicates and posts the live list to the update listener on the main looper.
 * startSearching starts a thread that asks ControlClient to search, waits three seconds and then
 * calls stopSearching, which clears the busy flag and posts onSearchFinished. init must run before
 * any post, since both posts go through its Handler.
 */
package com.gartalia.control.sdk;

import android.content.Context;
import android.os.Handler;

import com.gartalia.boxcontroller.util.BoxLog;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class DeviceManager implements Runnable, ControlClient.DeviceSearchListener {

    private static DeviceManager ourInstance = new DeviceManager();

    public static DeviceManager getInstance() {
        return ourInstance;
    }

    private DeviceManager() {
        ControlClient.getInstance().setDeviceListener(this);
        boxesCache = new ArrayList<>();
    }

    private boolean isSearching = false;
    private Thread searchingThread;
    private DevicesUpdateListener mListener;
    private ArrayList<BoxInfo> boxesCache;
    /**
     * Counter used only to name each search thread, giving searchingThread_0, searchingThread_1
     * and so on.
     */
    int ThreadID = 0;

    Handler mHandler = null;

    public void init(Context ctx){
        if(mHandler == null){
            mHandler = new Handler(ctx.getMainLooper());
        }
    }


    @Override
    public void onBoxFound(final BoxInfo box){
        BoxLog.i("DeviceManager", "found box name " + box.getBoxName() + " host " + box.getHostAddress());
        // A box already matched by isSameAs is ignored, and no update is posted for it.
        for(BoxInfo aBox : boxesCache){
            if(aBox.isSameAs(box)){
                return;
            }
        }
        boxesCache.add(box);
        if(mListener != null) {
            BoxLog.i("DeviceManager", "boxes cache: " + boxesCache);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The listener receives the live cache list, not a copy, so later additions
                    // show up in it too. It may have been let go since the post.
                    if(mListener != null)
                        mListener.onBoxesUpdated(boxesCache);
                }
            });
        }
    }

    public void startSearching(boolean isClearCache){
        // Only one search runs at a time; the flag is cleared by stopSearching when the search
        // thread ends.
        if(isSearching){
            return;
        }
        isSearching = true;
        if(isClearCache)
            boxesCache.clear();

        searchingThread = new Thread(this, "searchingThread_" + ThreadID++);
        searchingThread.start();

    }

    void stopSearching(){
        isSearching = false;
        if(mListener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(mListener != null)
                        mListener.onSearchFinished();
                }
            });
        }
    }

    public void setDeviceUpdateListener(DevicesUpdateListener listener){
        mListener = listener;
    }

    /**
     * Unlike the list given to onBoxesUpdated, this returns a new array of the entries held at
     * call time.
     */
    public BoxInfo[] getDevicesCache(){
        return boxesCache.toArray(new BoxInfo[0]);
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        try {
            ControlClient.getInstance().searchBox();
        } catch (UnknownHostException e) {
            e.printStackTrace();
            stopSearching();
            return;
        }
        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            BoxLog.e("Device Manager", "Thread sleep error " + e);
            e.printStackTrace();
        } finally {
            stopSearching();
        }
    }

    public interface DevicesUpdateListener{
        void onSearchFinished();
        void onBoxesUpdated(List<BoxInfo> boxList);
    }
}
