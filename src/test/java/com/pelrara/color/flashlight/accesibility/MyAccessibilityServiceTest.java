/*
 * Feeds notification-state events to the accessibility service and reads back which blink features
 * it starts, with com.example.sms set as the default SMS package.
 */
package com.pelrara.color.flashlight.accesibility;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

import com.pelrara.color.flashlight.Feature;
import com.pelrara.color.flashlight.FlashTest;
import com.pelrara.color.flashlight.R;
import com.pelrara.color.flashlight.Shared;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MyAccessibilityServiceTest extends FlashTest {

    private MyAccessibilityService service;

    @Before
    public void setUpService() {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");
        service = Robolectric.buildService(MyAccessibilityService.class).create().get();
    }

    /**
     * Fires one TYPE_NOTIFICATION_STATE_CHANGED event with the given package and parcelable data,
     * collects the feature extra of every started service, then clears that list so the next call
     * sees only its own starts.
     */
    private List<String> startedFeatures(String packageName, Notification data) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        event.setPackageName(packageName);
        event.setParcelableData(data);
        service.onAccessibilityEvent(event);
        List<String> features = new ArrayList<>();
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            features.add(started.getStringExtra(app.getString(R.string.feature_type)));
        }
        shadowOf(app).clearStartedServices();
        return features;
    }

    @Test
    public void smsAppEventStartsSmsAndWithItsOwnKeyAndANotificationAlsoNotification() {
        // With no notification data the SMS app starts SMS alone.
        assertEquals(Arrays.asList(Feature.SMS.name()), startedFeatures("com.example.sms", null));

        // With the SMS package's own switch on and a Notification attached, NOTIFICATION follows
        // SMS, in that order.
        Shared.getInstance().saveBooleanToPreferences("com.example.sms", true, app);
        assertEquals(Arrays.asList(Feature.SMS.name(), Feature.NOTIFICATION.name()),
                startedFeatures("com.example.sms", new Notification()));
    }

    @Test
    public void otherPackageEventStartsNothing() {
        // A switched-on app that is not the default SMS app starts nothing through this service.
        Shared.getInstance().saveBooleanToPreferences("com.example.chat", true, app);

        assertTrue(startedFeatures("com.example.chat", new Notification()).isEmpty());
    }

    @Test
    public void connectingListensToNotificationEvents() {
        service.onServiceConnected();

        // mInfo is read by reflection; its event mask must be exactly the notification-state type.
        AccessibilityServiceInfo info = ReflectionHelpers.getField(service, "mInfo");
        assertEquals(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED, info.eventTypes);
    }
}
