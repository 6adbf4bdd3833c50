/*
 * Stand-in for the companion app Central (package de.lanbera.airid.central), another program. Put
 * into Robolectric's package manager, it answers the select request with the reader name it holds
 * and serves that name from its content provider; holding none, it answers with no name and an
 * empty provider.
 */
package de.lanbera.airid.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import de.lanbera.airiddriverandroid.interapp.AirIDConfig;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

public class CentralStandIn {

    private static final String PACKAGE = AirIDConfig.CENTRAL_PACKAGE;

    private final String device;

    /**
     * Installs Central.
     *
     * @param device the reader selected in Central, or null for none
     */
    public CentralStandIn(Context context, String device) {
        this.device = device;
        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        ComponentName select = new ComponentName(PACKAGE, PACKAGE + ".SelectActivity");
        packageManager.addActivityIfNotPresent(select);
        IntentFilter filter = new IntentFilter(AirIDConfig.ACTION_SELECT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packageManager.addIntentFilterForActivity(select, filter);
        ProviderInfo provider = packageManager.addProviderIfNotPresent(new ComponentName(PACKAGE, PACKAGE + ".ConfigProvider"));
        provider.authority = AirIDConfig.PROVIDER_AUTHORITY;
        packageManager.addOrUpdateProvider(provider);
        Robolectric.setupContentProvider(ConfigProvider.class, AirIDConfig.PROVIDER_AUTHORITY).device = device;
    }

    /**
     * Answers a request that the activity started for a result, as Central's select activity does.
     *
     * @return false when the request is not for Central
     */
    public boolean answer(Activity activity, Intent request) {
        if (!AirIDConfig.ACTION_SELECT.equals(request.getAction())) {
            return false;
        }
        if (device == null) {
            shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        } else {
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(AirIDConfig.DEVICE, device));
        }
        return true;
    }

    /**
     * Central's provider: one row with the selected reader, or none.
     */
    public static class ConfigProvider extends ContentProvider {

        private String device;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{AirIDConfig.DEVICE});
            if (device != null) {
                cursor.addRow(new Object[]{device});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
