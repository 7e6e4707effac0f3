/*
 * Runs the blink service directly through its create and start-command calls and checks blink
 * counts, torch modes, foreground state, self-stop and camera release for each feature. The SMS
 * test first sends the SMS broadcast to get the exact intent the receiver starts.
 */
package com.pelrara.color.flashlight.Services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.pelrara.color.flashlight.FlashTest;
import com.pelrara.color.flashlight.Feature;
import com.pelrara.color.flashlight.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CameraBlinkFlashServicesTest extends FlashTest {

    /**
     * Every run must get START_STICKY from onStartCommand, including a null intent and an unknown
     * feature.
     */
    private CameraBlinkFlashServices run(Intent intent) {
        CameraBlinkFlashServices service = Robolectric.buildService(CameraBlinkFlashServices.class, intent).create().get();
        assertEquals(Service.START_STICKY, service.onStartCommand(intent, 0, 1));
        return service;
    }

    private Intent feature(String name) {
        // Targets the service explicitly and puts the feature under the same extra key that Shared
        // uses.
        return new Intent(app, CameraBlinkFlashServices.class).putExtra(app.getString(R.string.feature_type), name);
    }

    @Test
    public void smsStartsTheServiceWhichBlinksTheSmsCountInTheForegroundAndStops() {
        setInt(R.string.flash_per_sms_key, 2);
        // One millisecond on and off; the SMS timings here are set in the Color_Flash_light file.
        setTimes("Color_Flash_light", "mypref_sms_on_time", "mypref_sms_off_time", 1);

        send(new Intent("android.provider.Telephony.SMS_RECEIVED"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CameraBlinkFlashServices.class.getName(), started.getComponent().getClassName());
        assertEquals(Feature.SMS.name(), started.getStringExtra(app.getString(R.string.feature_type)));

        CameraBlinkFlashServices service = run(started);

        assertEquals(2, blinks());
        assertArrayEquals(torchOnOff(2), torchModes().toArray());
        // The service called stopSelf after blinking; its foreground notification used id 70, on
        // channel my_channel_01, with a small icon.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(70, shadowOf(service).getLastForegroundNotificationId());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel("my_channel_01"));
        assertNotNull(shadowOf(service).getLastForegroundNotification().getSmallIcon());
    }

    @Test
    public void aFlashFailureReleasesTheCameraAndStopsTheService() {
        // setParameters now throws on the first flash change.
        breakTheFlash();

        CameraBlinkFlashServices service = run(feature(Feature.TEST.name()));

        assertTrue(cameraReleased());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void testFeatureBlinksThreeTimesWithTheCallTimings() {
        // 40 ms on and 40 ms off under the call timing keys of this file, with no count set.
        setTimes("Color_Flash_light", "mypref_on_time", "mypref_off_time", 40);
        long start = System.currentTimeMillis();

        run(feature(Feature.TEST.name()));

        assertEquals(3, blinks());
        // Three blinks of 40 + 40 ms take at least 3 * 80 = 240 ms.
        assertTrue(System.currentTimeMillis() - start >= 3 * 80);
    }

    @Test
    public void noIntentOrAnUnknownFeatureBlinksNothing() {
        // Both go through run, so each still has to return START_STICKY.
        run(null);
        run(feature("DISCO"));

        assertEquals(0, blinks());
        assertTrue(torchModes().isEmpty());
    }
}
