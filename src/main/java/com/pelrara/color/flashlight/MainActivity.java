package com.pelrara.color.flashlight;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ListView;

import com.pelrara.color.flashlight.Model.InstalledAppsData;
import com.pelrara.color.flashlight.adapter.AdaptorInstalledApps;
import com.pelrara.color.flashlight.customevent.OnApplicationLoadReceiver;

import java.util.ArrayList;

/**
 * The app's start: asks for the phone permission and lists the launchable apps, each with its own
 * flash switch.
 */
public class MainActivity extends Activity implements OnApplicationLoadReceiver, View.OnClickListener {

    private static final int PERMISSION_REQUEST_CODE = 1;

    private ArrayList<InstalledAppsData> installedApps = new ArrayList<>();
    private AdaptorInstalledApps adaptorInstalledApps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The list loads whatever the user answers.
        if (!Shared.getInstance().hasPermissionsGranted(Shared.getInstance().PHONE, this)) {
            ActivityCompat.requestPermissions(this, Shared.getInstance().PHONE, PERMISSION_REQUEST_CODE);
        }

        // Starts empty and shows nothing until the task delivers; the activity itself handles
        // every row switch's click.
        adaptorInstalledApps = new AdaptorInstalledApps(this, installedApps, this);
        ((ListView) findViewById(R.id.appList)).setAdapter(adaptorInstalledApps);
        new loadAppsTask().execute();
    }

    @Override
    public void onApplicationLoad(ArrayList<InstalledAppsData> installedAppsData) {
        // Replaces the list rather than appending, so row positions in onClick match these
        // entries.
        installedApps = installedAppsData;
        adaptorInstalledApps.update(installedAppsData);
    }

    /**
     * A row's switch was toggled: its tag is the row position, and the new state is saved under
     * that app's package name.
     */
    @Override
    public void onClick(View view) {
        // The tag must be the row position as an Integer, and installedApps must be the list the
        // adapter shows, or the wrong app is saved.
        InstalledAppsData app = installedApps.get((Integer) view.getTag());
        Shared.getInstance().saveBooleanToPreferences(app.getPackageName(), ((SwitchCompat) view).isChecked(), this);
    }

    /**
     * Reads the apps a user can launch off the main thread and hands them to the receiver.
     */
    class loadAppsTask extends AsyncTask<Void, Void, ArrayList<InstalledAppsData>> {

        @Override
        protected ArrayList<InstalledAppsData> doInBackground(Void... voids) {
            PackageManager packageManager = getPackageManager();
            // Only activities declaring MAIN with LAUNCHER; an app with several such activities
            // gets one row each, all with the same package name.
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            ArrayList<InstalledAppsData> apps = new ArrayList<>();
            for (ResolveInfo info : packageManager.queryIntentActivities(launcher, 0)) {
                apps.add(new InstalledAppsData(info.loadLabel(packageManager).toString(),
                        info.activityInfo.packageName, info.loadIcon(packageManager)));
            }
            return apps;
        }

        @Override
        protected void onPostExecute(ArrayList<InstalledAppsData> apps) {
            // Runs on the main thread, so the adapter is updated there.
            onApplicationLoad(apps);
        }
    }
}
