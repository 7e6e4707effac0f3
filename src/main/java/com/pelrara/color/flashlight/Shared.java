/*
 * Wraps the app's default SharedPreferences and the starting and stopping of the blink services
 * behind one lazily created singleton. Every read and write uses the same preference file, so
 * settings keys and per-app package-name keys share one namespace. Services are addressed by
 * simple class name inside the package of CameraBlinkFlashServices, and the feature name travels
 * as an intent extra.
 */
package com.pelrara.color.flashlight;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;

import com.pelrara.color.flashlight.Services.CameraBlinkFlashServices;

/**
 * Settings kept in the app's default preferences, and the start and stop of the blink service.
 */
public class Shared {

    private static Shared instance;

    /** The runtime permissions that flashing on calls needs. */
    public final String[] PHONE = {Manifest.permission.READ_PHONE_STATE};

    /**
     * Synchronized so that concurrent first calls create just one instance.
     */
    public static synchronized Shared getInstance() {
        if (instance == null) {
            instance = new Shared();
        }
        return instance;
    }

    private SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean getBooleanValueFromPreference(String key, boolean defaultValue, Context context) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    /**
     * apply writes to disk in the background but updates the in-memory values at once, so a
     * following read in the same process sees the new value.
     */
    public void saveBooleanToPreferences(String key, boolean value, Context context) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public int getIntValueFromPreference(String key, int defaultValue, Context context) {
        return getPreferences(context).getInt(key, defaultValue);
    }

    /**
     * Unlike the getters, this tells a stored false or zero apart from a key that was never
     * written.
     */
    public boolean containsKey(String key, Context context) {
        return getPreferences(context).contains(key);
    }

    /**
     * Starts the service of that simple name in the Services package with the feature name; from O
     * on as a foreground service, since the service goes foreground there.
     */
    public void startFlashBlinkService(String feature, Context context, String serviceName) {
        Intent intent = serviceIntent(context, serviceName);
        // The feature is stored under the text of the feature_type string resource, the key the
        // tests read back off the started intent.
        intent.putExtra(context.getString(R.string.feature_type), feature);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public void stopFlashBlinkService(Context context, String serviceName) {
        context.stopService(serviceIntent(context, serviceName));
    }

    private Intent serviceIntent(Context context, String serviceName) {
        // For example, serviceName "CameraBlinkFlashServices" gives the class name
        // com.pelrara.color.flashlight.Services.CameraBlinkFlashServices.
        return new Intent().setClassName(context, CameraBlinkFlashServices.class.getPackage().getName() + "." + serviceName);
    }

    public boolean hasPermissionsGranted(String[] permissions, Context context) {
        // Returns false at the first permission not granted; an empty array returns true.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public boolean isNotMarshMallow() {
        // True below API 23, before runtime permissions were introduced.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }
}
