/*
 * Returns this install's device id from private preferences, creating and storing a random UUID
 * the first time.
 */
package com.melrerel.internal.device;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A random id made on first use and kept in the SDK's preferences, so it stays the same for the
 * install.
 */
public class DeviceIdProducer {

    private static final String PREFERENCES = "com.melrerel.device";
    private static final String DEVICE_ID_KEY = "device_id";

    /**
     * Synchronized, so two first calls cannot each create a different id; apply() writes to disk
     * in the background, but the in-memory preferences already return the new value on the next
     * read.
     */
    public static synchronized String getId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String id = preferences.getString(DEVICE_ID_KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString(DEVICE_ID_KEY, id).apply();
        }
        return id;
    }
}
