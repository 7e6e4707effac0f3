/*
 * Watches notification-state accessibility events and starts the camera blink flash service when
 * the posting package matches the default SMS app and the user's settings allow it. For each event
 * it looks up the default SMS package, then reads boolean preferences from Shared: power, SMS and
 * notification switches, plus battery state. It also checks the ringer mode through isAudioEnable
 * and the lock state through Alert_only_whenLocked. Two separate checks can each start
 * CameraBlinkFlashServices, the first as the SMS feature and the second as the NOTIFICATION
 * feature, and each one first writes false to the call-off preference. onServiceConnected limits
 * delivery to notification-state changes.
 */
package com.pelrara.color.flashlight.accesibility;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.KeyguardManager;
import android.app.Notification;
import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Telephony;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Toast;

import com.pelrara.color.flashlight.AppDefaultValues;
import com.pelrara.color.flashlight.Feature;
import com.pelrara.color.flashlight.R;
import com.pelrara.color.flashlight.Services.CameraBlinkFlashServices;
import com.pelrara.color.flashlight.Shared;

public class MyAccessibilityService extends AccessibilityService {
    private static Camera cam;
    Runnable flashBlinkRunnable;
    int matchingIndex=-1;
    private final String SYSTEM_UI_PACKAGE = "com.android.systemui";
    private final String ANDROID_PACKAGE = "android";
    private Camera.Parameters params;
    private boolean isLightOn;
    private int flashCount;
    private int flashSleep;
    Toast toast;
    private final String TAG = MyAccessibilityService.class.getSimpleName();

    /**
     * Set on every event: true when the event's package matches the default SMS app, and false for
     * any other package.
     */
    Boolean isDefaultSmsEvent=false;



    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {


        int eventType = event.getEventType();
        String packageName = (String) event.getPackageName();

        // The default SMS app lookup only exists from KitKat onward. If it returns null,
        // equalsIgnoreCase returns false and the event is treated as a non-SMS event.
        String defaultSms = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? Telephony.Sms.getDefaultSmsPackage(getApplicationContext()) : "";


        if(!event.getPackageName().equals(ANDROID_PACKAGE))
        {
            event.getPackageName().equals(SYSTEM_UI_PACKAGE);
        }

        if (packageName.equalsIgnoreCase(defaultSms)) {
            isDefaultSmsEvent=true;
            // Per-app switch stored under the package name itself, with a default of false. This
            // is the same key the installed-apps list toggles.
            boolean msgEnabled = Shared.getInstance().getBooleanValueFromPreference(packageName, false, this.getApplicationContext());
            boolean powerFlashEnable = Shared.getInstance()
                    .getBooleanValueFromPreference(this.getString(R.string.pref_power_key), true, this.getApplicationContext());
            boolean smsFlashEnable = Shared.getInstance()
                    .getBooleanValueFromPreference(this.getString(R.string.pref_sms_key), true, this.getApplicationContext());

            boolean isNotificationFlashEnable =
                    Shared.getInstance().getBooleanValueFromPreference(this.getString(R.string.pref_notification_apps_status), true, this.getApplicationContext());


            if (isDefaultSmsEvent) {
                    // The SMS path requires all five conditions. For example, in vibrate mode with
                    // no stored vibrate setting, isAudioEnable defaults to true. The lock rule can
                    // still block this path while the notification path below ignores the lock
                    // state.
                    if (powerFlashEnable && smsFlashEnable && Alert_only_whenLocked(this.getApplicationContext()) && isAudioEnable(this.getApplicationContext()) && AppDefaultValues.getInstance().isBatteryAvailable(this.getApplicationContext())) {

                        if (eventType == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED) {
                            Log.e("Package Found", packageName);
                            // Clears the call-off flag before the blink service starts.
                            Shared.getInstance().saveBooleanToPreferences(this.getApplicationContext().getString(R.string.pref_call_off_key), false,
                                    this.getApplicationContext());

                                if(Shared.getInstance().isNotMarshMallow()) {
                                    Shared.getInstance().startFlashBlinkService(Feature.SMS.name(), this.getApplicationContext(), CameraBlinkFlashServices.class.getSimpleName());
                                }else{
                                    Shared.getInstance().startFlashBlinkService(Feature.SMS.name(), this.getApplicationContext(), CameraBlinkFlashServices.class.getSimpleName());

                                }

                        }
                    }


            }



                // Because isDefaultSmsEvent is already true here, the per-app msgEnabled setting
                // never decides this check.
                if (powerFlashEnable && (isDefaultSmsEvent || msgEnabled) && smsFlashEnable && isNotificationFlashEnable && AppDefaultValues.getInstance().isBatteryAvailable(this.getApplicationContext())) {
                    // This second path runs whether or not the first one fired. If one event
                    // passes both checks, the service is started twice, first as SMS and then as
                    // NOTIFICATION.
                    if (event.getParcelableData() instanceof Notification) {
                        // The package must also have some entry stored in Shared for its name, in
                        // addition to the flags read above.
                        if (Shared.getInstance().containsKey(packageName, this.getApplicationContext())) {
                            if (isAudioEnable(this.getApplicationContext())) {
                                if (eventType == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED) {
                                    Log.e("Package Found", packageName);
                                    Shared.getInstance().saveBooleanToPreferences(this.getString(R.string.pref_call_off_key), false, this);
                                    Shared.getInstance().startFlashBlinkService(Feature.NOTIFICATION.name(), this.getApplicationContext(), CameraBlinkFlashServices.class.getSimpleName());

                                }
                            }


                        }
                    }
                }


        } else {
            isDefaultSmsEvent=false;
        }


    }


    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        // A fresh info object replaces the service's current configuration, so only the fields set
        // here take effect.
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        // Set the type of events that this service wants to listen to.  Others
        // won't be passed to this service.
        info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;

        // Set the type of feedback your service will provide.
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_ALL_MASK;

        // Events of the same type arriving within 100 ms of each other are delivered as one.
        info.notificationTimeout = 100;

        this.setServiceInfo(info);
    }


    @Override
    public void onInterrupt()
    {

    }

    /**
     * Maps the current ringer mode to its own user preference. Silent mode defaults to false, so
     * it never flashes unless enabled. Vibrate and normal modes default to true. Any other mode
     * returns false.
     */
    private boolean isAudioEnable(Context context)
    {
        int audioMode = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
                .getRingerMode();
        switch (audioMode)
        {
            case AudioManager.RINGER_MODE_SILENT:
                return Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_silent_key), false, context);
            case AudioManager.RINGER_MODE_VIBRATE:
                return Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_vibrate_key), true, context);
            case AudioManager.RINGER_MODE_NORMAL:
                return Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_normal_mode_key), true, context);
            default:
                return false;
        }
    }
    /**
     * Returns true whenever the keyguard is showing. When the device is unlocked, it returns the
     * inverse of SCREEN_OFF_ON. For example, with the setting on and the phone unlocked it returns
     * false, which skips the SMS path.
     */
    private boolean Alert_only_whenLocked(Context context){

        boolean screenOffOn = Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.SCREEN_OFF_ON), false, context);
        KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if( myKM.inKeyguardRestrictedInputMode()) {
            // It is locked

            return true;

        } else {
            // It is not locked

            if(screenOffOn){
                return false;
            }else{
                return true;
            }


        }

    }

}
