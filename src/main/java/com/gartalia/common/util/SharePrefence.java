/*
 * Lazily builds one shared wrapper around a private SharedPreferences file and reads or writes its
 * values by key. Writes use apply, so the value is in memory at once and reaches the disk in the
 * background.
 */
package com.gartalia.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.gartalia.common.util.modifiable.ApplicationProxy;
import com.gartalia.common.util.modifiable.SharePrefrenceKey;

/**
 * The program's settings, kept in the preferences file SharePrefrenceKey.PrefrenceName.
 */
public class SharePrefence {

    private static SharePrefence sDefault;

    private final SharedPreferences mPreferences;

    private SharePrefence(Context context) {
        mPreferences = context.getSharedPreferences(SharePrefrenceKey.PrefrenceName, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that two threads asking at the same moment build only one instance;
     * ApplicationProxy.instace must already be set at the first call.
     */
    public static synchronized SharePrefence getDefault() {
        if (sDefault == null)
            sDefault = new SharePrefence(ApplicationProxy.instace);
        return sDefault;
    }

    /**
     * Gives defValue when the key was never written.
     */
    public String getString(String key, String defValue) {
        return mPreferences.getString(key, defValue);
    }

    public void putString(String key, String value) {
        mPreferences.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mPreferences.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).apply();
    }
}
