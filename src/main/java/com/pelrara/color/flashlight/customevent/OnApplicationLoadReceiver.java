/*
 * Callback that receives a list of InstalledAppsData records through onApplicationLoad.
 */
package com.pelrara.color.flashlight.customevent;

import com.pelrara.color.flashlight.Model.InstalledAppsData;

import java.util.ArrayList;

public interface OnApplicationLoadReceiver {
    void onApplicationLoad(ArrayList<InstalledAppsData> installedAppsData);
}
