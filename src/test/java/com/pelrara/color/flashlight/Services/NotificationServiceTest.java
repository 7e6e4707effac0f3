/*
 * Posts notifications straight into the listener service and counts the blinks each one causes.
 * Setup makes com.example.sms the default SMS app, gives SMS a count of 2 with 1 ms timings, and
 * switches com.example.chat on.
 */
package com.pelrara.color.flashlight.Services;

import android.app.Notification;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.pelrara.color.flashlight.AppDefaultValues;
import com.pelrara.color.flashlight.FlashTest;
import com.pelrara.color.flashlight.R;
import com.pelrara.color.flashlight.Shared;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTelephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class NotificationServiceTest extends FlashTest {

    private NotificationService listener;

    @Before
    public void setUpListener() {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");
        setInt(R.string.flash_per_sms_key, 2);
        setTimes("FlashOnCall", "mypref_sms_on_time", "mypref_sms_off_time", 1);
        Shared.getInstance().saveBooleanToPreferences("com.example.chat", true, app);
        listener = Robolectric.buildService(NotificationService.class).create().get();
    }

    /**
     * The post time is now minus ageMs, so ageMs sets how old the notification looks to the
     * listener.
     */
    private void post(String packageName, String ticker, long ageMs) {
        Notification notification = new Notification();
        notification.tickerText = ticker;
        notification.when = System.currentTimeMillis() - ageMs;
        listener.onNotificationPosted(new StatusBarNotification(packageName, packageName, 1, null, 0, 0,
                notification, Process.myUserHandle(), null, notification.when));
    }

    @Test
    public void smsAppNotificationBlinksTheSmsCount() {
        // No ticker is needed here: a post from the default SMS app blinks the SMS count of 2.
        post("com.example.sms", null, 0);

        assertEquals(2, blinks());
    }

    @Test
    public void enabledAppNotificationWithTickerBlinksTheNotificationCount() {
        post("com.example.chat", "New message", 0);

        // A switched-on app with a ticker blinks the default notification count, 3.
        assertEquals(AppDefaultValues.getInstance().Flash_per_notification, blinks());
    }

    @Test
    public void aFlashFailureReleasesTheCamera() {
        breakTheFlash();

        post("com.example.sms", null, 0);

        assertTrue(cameraReleased());
    }

    @Test
    public void switchedOffAppStaleNotificationOrActiveCallBlinksNothing() {
        // An app whose switch was never set, a chat post 5000 ms old, and, once call_active is
        // set, both the SMS app and the switched-on chat all blink nothing.
        post("com.example.other", "New message", 0);
        post("com.example.chat", "New message", 5000);
        setBoolean(R.string.call_active, true);
        post("com.example.sms", null, 0);
        post("com.example.chat", "New message", 0);

        assertEquals(0, blinks());
    }
}
