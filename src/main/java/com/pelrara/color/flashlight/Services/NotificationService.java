/*
 * Listens for posted notifications and blinks the camera torch for fresh notifications from the
 * default SMS app and for other apps' notifications that carry ticker text. Each case passes a
 * chain of preference and device checks, such as no active call, the power switch, the lock rule
 * and battery, then clears the stop flag before blinking. Below Android O, SMS blinking is handed
 * to CameraBlinkFlashServices. On O and later, and for other apps on every version, this listener
 * runs its own copy of the blink loop through an AsyncTask. The loop reads flashCount and the two
 * durations from fields set just before the task starts, and shares mCamera, params and isFlashOn
 * with the toggle methods.
 */
package com.pelrara.color.flashlight.Services;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.widget.Toast;

import com.pelrara.color.flashlight.AppDefaultValues;
import com.pelrara.color.flashlight.Feature;
import com.pelrara.color.flashlight.R;
import com.pelrara.color.flashlight.Shared;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotificationService extends NotificationListenerService {

    Context context;
    private Camera mCamera = null;
    private boolean isFlashOn;
    private Camera.Parameters params;
    /**
     * Set just before each flashTask starts and read by the loop on its background thread.
     */
    private int flash_off_time, flash_on_time;
    private int flashCount;
    private int flashSleep;
    private SharedPreferences sharedPreferences;

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept for the background loop and for the preference reads in the callbacks.
        context = getApplicationContext();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        String packageName = sbn.getPackageName();


        // Each app's switch is stored under its own package name and is off until set.
        boolean packageEnable = Shared.getInstance().getBooleanValueFromPreference(packageName, false, getApplicationContext());
        boolean featureIsOn = Shared.getInstance().getBooleanValueFromPreference(getString(R.string.pref_power_key), true, getApplicationContext());
        boolean smsBlinkingEnable = Shared.getInstance().getBooleanValueFromPreference(getString(R.string.pref_sms_key), true, getApplicationContext());
        boolean notification_apps_status = Shared.getInstance().getBooleanValueFromPreference(getString(R.string.pref_notification_apps_status), true, getApplicationContext());

        // SMS timing is read from this file, while CameraBlinkFlashServices reads the same keys
        // from its own file.
        sharedPreferences = context.getSharedPreferences("FlashOnCall", Context.MODE_PRIVATE);
        String smsPackageName = "";
        // Below KitKat the name stays empty, and getDefaultSmsPackage may return null; in both
        // cases no real package name matches the SMS branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            smsPackageName = Telephony.Sms.getDefaultSmsPackage(getApplicationContext());
        }
        // Ignore notifications posted more than two seconds ago
        if (System.currentTimeMillis() - sbn.getNotification().when > 2 * 1000) {
            // The when field is in milliseconds, so a notification stamped 3000 ms ago, or with
            // when left at 0, is dropped.
            return;
        }
        String msgRcv = "";
        // Without ticker text msgRcv stays empty, and a non-SMS notification is then skipped by
        // the else-if below.
        if (sbn.getNotification().tickerText != null) {
            msgRcv = sbn.getNotification().tickerText.toString();
        }
        // SMS checks run in order: no call in progress, power on, SMS blinking on, ringer mode
        // allowed, lock rule met, battery available.
        if (packageName.equalsIgnoreCase(smsPackageName)) {
            if (!Shared.getInstance().getBooleanValueFromPreference(context.getResources().getString(R.string.call_active), false, context)) {
                if (featureIsOn) {
                    if (smsBlinkingEnable) {
                        if (isAudioEnable_sms(getApplicationContext())) {
                            if (Alert_only_whenLocked(getApplicationContext())) {
                                if (AppDefaultValues.getInstance().isBatteryAvailable(getApplicationContext())) {
                                    // Clearing the stop flag first keeps a flag left set by an
                                    // earlier call from ending the new loop on its first pass.
                                    Shared.getInstance().saveBooleanToPreferences(getResources().getString(R.string.pref_call_off_key), false, getApplicationContext());
                                    // API 23 and below use the service, O and later run the loop
                                    // here, and API 24 and 25 fall to the last branch and also use
                                    // the service.
                                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                                        Shared.getInstance().startFlashBlinkService(Feature.SMS.name(),
                                                context, CameraBlinkFlashServices.class.getSimpleName());
                                    } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                                        // Same count and timing keys as the service's SMS case,
                                        // set before the task so the loop sees them.
                                        flashCount = Shared.getInstance().getIntValueFromPreference(getString(R.string.flash_per_sms_key), AppDefaultValues.getInstance().MAX_SMS_DEFALTFLASH, getApplicationContext());
                                        flash_on_time =sharedPreferences.getInt("mypref_sms_on_time", 200);
                                        flash_off_time = sharedPreferences.getInt("mypref_sms_off_time", 200);

                                        new flashTask().execute();
                                    }else {
                                        Shared.getInstance().startFlashBlinkService(Feature.SMS.name(), getApplicationContext(), CameraBlinkFlashServices.class.getSimpleName());
                                    }

                                }
                            }
                        }
                    }
                }
            }
        } else if (!msgRcv.equalsIgnoreCase("")) {
            // Other apps need, in order: no active call, power on, the app's own switch, the lock
            // rule, SMS blinking on, the notification-apps switch, then battery.
            if (!Shared.getInstance().getBooleanValueFromPreference(context.getResources().getString(R.string.call_active), false, context)) {
                if (featureIsOn) {
                    if (packageEnable) {
                        if (Alert_only_whenLocked(getApplicationContext())) {
                            if (smsBlinkingEnable) {
                                if (notification_apps_status) {
                                    if (AppDefaultValues.getInstance().isBatteryAvailable(getApplicationContext())) {
                                        Shared.getInstance().saveBooleanToPreferences(getString(R.string.pref_call_off_key), false, this);

                                        // Other apps use fixed count and timing from
                                        // AppDefaultValues rather than stored preferences.
                                        flashCount = AppDefaultValues.getInstance().Flash_per_notification;
                                        flash_on_time = AppDefaultValues.getInstance().Flash_per_notification_ontime;
                                        flash_off_time = AppDefaultValues.getInstance().Flash_per_notification_offtime;

                                        new flashTask().execute();
                                    }
                                }
                            }
                        }

                    }
                }

            }
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        Log.i("Msg", "Notification Removed");
    }

    /**
     * Inner class so the background work reaches this listener's camera and timing fields.
     */
    class flashTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            flashRunnable();
            return null;
        }

    }

    void flashRunnable() {
        // Unlike the service's loop this one stops nothing when done; on failure it releases the
        // camera if one was obtained and posts a toast.
        try {
            mCamera = Camera.open();
            params = mCamera.getParameters();
            mCamera.startPreview();
            // One on and off cycle per pass; a count of 0 or less opens and releases the camera
            // without lighting it.
            for (int i = 0; i < flashCount; i++) {
                Log.e("loop ", "at " + i);
                // Read each pass, so setting this flag stops the blinking within one cycle.
                if (Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_call_off_key), false, context)) {
                    break;
                }
                blinkFlash();
            }
            mCamera.stopPreview();
            mCamera.release();
        } catch (Exception e) {
            if (mCamera != null) {
                mCamera.release();
            }
            try {
                // This thread has no looper, so the toast is shown from the main thread.
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "Camera is used by another app flash will not Blink", Toast.LENGTH_SHORT).show());
            } catch (Exception ea) {
            }
        }
    }

    /**
     * Two toggles per call leave isFlashOn unchanged unless the first sleep is interrupted, which
     * returns with the torch lit.
     */
    void blinkFlash() {
        flashOnOff();

        try {
            Thread.currentThread().sleep(flash_on_time);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.e("Interrupt 1", e.toString());
            // Restoring the flag makes the next sleep on this thread throw at once.
            Thread.currentThread().interrupt();
            e.printStackTrace();
            return;
        }
        flashOnOff();
        try {
            Thread.currentThread().sleep(flash_off_time);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.e("Interrupt 2", e.toString());
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }

    }

    /**
     * Needs params and mCamera from flashRunnable; it picks TORCH or OFF from isFlashOn and flips
     * the field after applying.
     */
    private void flashOnOff() {

        if (isFlashOn) {
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            mCamera.setParameters(params);
            isFlashOn = false;

        } else {
            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            mCamera.setParameters(params);
            isFlashOn = true;
        }

    }

    /**
     * Returns false only when the device is unlocked and the SCREEN_OFF_ON switch is on; when
     * locked, or unlocked with the switch off, it returns true.
     */
    private boolean Alert_only_whenLocked(Context applicationContext) {
        boolean screen_flash_status = Shared.getInstance().getBooleanValueFromPreference(applicationContext.getString(R.string.SCREEN_OFF_ON), false, applicationContext);
        KeyguardManager kgMgr = (KeyguardManager) applicationContext.getSystemService(Context.KEYGUARD_SERVICE);
        // True while the keyguard is showing, which counts as locked here.
        boolean locked = kgMgr.inKeyguardRestrictedInputMode();

        if (locked) {

            return true;
            //it is locked
        } else {

            //it is not locked
            if (!screen_flash_status) {
                return true;//if checkbox is not checked & phone is unlocked
            } else {
                return false;//if checkbox is checked & phone is unlocked
            }

        }
    }

    /**
     * Looks up a switch for the current ringer mode: silent defaults to off, vibrate and normal
     * default to on, and any other mode returns false.
     */
    private boolean isAudioEnable_sms(Context context) {
        boolean isEnable = false;
        AudioManager am = (AudioManager) context.getSystemService(AUDIO_SERVICE);

        switch (am.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                isEnable = Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_silent_key), false, context);
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                isEnable = Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_vibrate_key), true, context);
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                isEnable = Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_normal_mode_key), true, context);

                break;
        }

        return isEnable;

    }


}
