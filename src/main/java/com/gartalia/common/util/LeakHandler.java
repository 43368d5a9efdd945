/*
 * A Handler that passes messages to safeHanldeMessage only while a weakly held activity still
 * exists and is not finishing.
 */
package com.gartalia.common.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class LeakHandler extends Handler {
    /**
     * Weak so that pending messages do not keep the activity alive.
     */
    private WeakReference<Activity> mOuter;

    public LeakHandler(Activity activity) {
        mOuter =  new WeakReference<Activity>(activity);
    }

    @Override
    public final void handleMessage(Message msg) {
        Activity activity = mOuter.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        safeHanldeMessage(msg);
    }

    protected void safeHanldeMessage(Message msg) {}
}
