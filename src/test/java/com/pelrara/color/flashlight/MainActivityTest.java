/*
 * Builds MainActivity against a package manager seeded with two launcher apps, then checks the
 * permission request, the rows with their switches, and that toggling a switch saves under the
 * app's package name.
 */
package com.pelrara.color.flashlight;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends FlashTest {

    /**
     * Registers an activity named packageName.Main carrying the label and a MAIN/LAUNCHER filter,
     * which is what the activity's launcher query matches; without the filter the app would not be
     * listed.
     */
    private void installLauncherApp(String packageName, String label) {
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        ActivityInfo activity = packages.addActivityIfNotPresent(component);
        activity.nonLocalizedLabel = label;
        // Writes the labelled activity info back into the package manager.
        packages.addOrUpdateActivity(activity);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(component, launcher);
    }

    @Test
    public void listsLaunchableAppsWithTheirSwitchesAndSavesAToggle() {
        installLauncherApp("com.example.chat", "Chat");
        installLauncherApp("com.example.mail", "Mail");
        // Chat's switch is saved on before the activity exists, so its row must start checked.
        Shared.getInstance().saveBooleanToPreferences("com.example.chat", true, app);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The load task runs inline under FlashTest's executor, but its result is posted to the
        // main looper; idling the looper delivers it to the adapter.
        shadowOf(Looper.getMainLooper()).idle();

        // The test app holds no READ_PHONE_STATE grant, so onCreate requests it.
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        ListView list = activity.findViewById(R.id.appList);
        ListAdapter rows = list.getAdapter();
        Map<String, SwitchCompat> switches = new HashMap<>();
        for (int i = 0; i < rows.getCount(); i++) {
            // Rows are keyed by their shown name, so the checks do not depend on row order.
            View row = rows.getView(i, null, list);
            SwitchCompat flashSwitch = row.findViewById(R.id.switchFlashEnable);
            assertNotNull(flashSwitch.getThumbDrawable());
            assertNotNull(flashSwitch.getTrackDrawable());
            switches.put(((TextView) row.findViewById(R.id.appName)).getText().toString(), flashSwitch);
        }
        assertTrue(switches.get("Chat").isChecked());
        assertFalse(switches.get("Mail").isChecked());

        // performClick toggles the switch and fires its click listener, and the assertion below
        // shows the new state saved under com.example.mail.
        switches.get("Mail").performClick();

        assertTrue(Shared.getInstance().getBooleanValueFromPreference("com.example.mail", false, app));
    }
}
