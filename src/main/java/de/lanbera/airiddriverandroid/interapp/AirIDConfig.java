package de.lanbera.airiddriverandroid.interapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

/**
 * The reader selected in the companion app Central. It is kept in this app's own shared
 * preferences, read from Central's content provider, or returned by Central's select activity.
 */
public class AirIDConfig {

    public static final String CENTRAL_PACKAGE = "de.lanbera.airid.central";
    /**
     * Central's content provider; its one row holds the selected reader in the column DEVICE.
     */
    public static final String PROVIDER_AUTHORITY = CENTRAL_PACKAGE + ".config";
    public static final Uri PROVIDER_URI = Uri.parse("content://" + PROVIDER_AUTHORITY + "/airid");
    /**
     * Central's activity that lets the user select a reader and returns it in the extra DEVICE.
     */
    public static final String ACTION_SELECT = CENTRAL_PACKAGE + ".SELECT_AIRID";
    public static final String DEVICE = "device";
    public static final int REQUEST_CODE = 0xA1D;

    private static final String PREFERENCES = "AirIDConfig";

    private final String device;

    private AirIDConfig(String device) {
        this.device = device;
    }

    /**
     * @return the reader's name
     */
    public String getDevice() {
        return device;
    }

    /**
     * @return the configuration this app stored, or null
     */
    public static AirIDConfig loadSharedPreferencesInternal(Context context) {
        String device = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(DEVICE, null);
        return device == null ? null : new AirIDConfig(device);
    }

    private void saveSharedPreferencesInternal(Context context) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(DEVICE, device).apply();
    }

    public static void removeSharedPreferencesInternal(Context context) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().remove(DEVICE).apply();
    }

    /**
     * @return the reader selected in Central, or null when Central's provider is missing or holds
     * none
     */
    public static AirIDConfig loadSharedPreferencesExternal(Context context) {
        Cursor cursor = context.getContentResolver().query(PROVIDER_URI, new String[]{DEVICE}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() && !cursor.isNull(0) ? new AirIDConfig(cursor.getString(0)) : null;
        } finally {
            cursor.close();
        }
    }

    public static boolean isProviderAccessible(Context context) {
        return context.getPackageManager().resolveContentProvider(PROVIDER_AUTHORITY, 0) != null;
    }

    /**
     * @return this app's configuration, else Central's, which is then stored as this app's
     */
    public static AirIDConfig loadSharedPreferences(Context context) {
        AirIDConfig config = loadSharedPreferencesInternal(context);
        if (config == null) {
            config = loadSharedPreferencesExternal(context);
            if (config != null) {
                config.saveSharedPreferencesInternal(context);
            }
        }
        return config;
    }

    /**
     * Asks Central's select activity for a reader; the answer comes to the activity's
     * onActivityResult, for {@link #receiveIntent}.
     *
     * @return false when no activity handles the request
     */
    public static boolean loadFromIntent(Activity activity) {
        Intent intent = new Intent(ACTION_SELECT);
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            return false;
        }
        activity.startActivityForResult(intent, REQUEST_CODE);
        return true;
    }

    /**
     * @return the reader Central returned, now stored as this app's, or null when the result is
     * not Central's or holds none
     */
    public static AirIDConfig receiveIntent(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || resultCode != Activity.RESULT_OK || data == null || data.getStringExtra(DEVICE) == null) {
            return null;
        }
        AirIDConfig config = new AirIDConfig(data.getStringExtra(DEVICE));
        config.saveSharedPreferencesInternal(activity);
        return config;
    }
}
