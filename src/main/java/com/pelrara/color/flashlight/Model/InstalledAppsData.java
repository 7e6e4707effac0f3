/*
 * Holds one launchable app's label, package name and icon, set once in the constructor with no
 * setters; MainActivity builds one per launcher activity and saves that app's flash switch under
 * its package name.
 */
package com.pelrara.color.flashlight.Model;

import android.graphics.drawable.Drawable;

/**
 * One installed app as the app list shows it.
 */
public class InstalledAppsData {

    private String appName;
    private String packageName;
    private Drawable appIcon;

    public InstalledAppsData(String appName, String packageName, Drawable appIcon) {
        this.appName = appName;
        this.packageName = packageName;
        this.appIcon = appIcon;
    }

    public String getAppName() {
        return appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public Drawable getAppIcon() {
        return appIcon;
    }
}
