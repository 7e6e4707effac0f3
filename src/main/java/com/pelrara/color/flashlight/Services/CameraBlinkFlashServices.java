/*
 * Started with a feature type in its intent, the service blinks the camera torch a set number of
 * times and then stops itself. onStartCommand first goes foreground on Android O and later. It
 * then picks the blink count and the on and off durations for that feature, from preferences or
 * fixed values, and hands the work to an AsyncTask. The background loop opens the camera, toggles
 * torch mode twice per cycle with a sleep after each toggle, checks a stop flag before every
 * cycle, and releases the camera when done. mCamera, params and isFlashOn are shared by the loop
 * and the toggle, so the camera must be open before any toggle.
 */
package com.pelrara.color.flashlight.Services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.pelrara.color.flashlight.AppDefaultValues;
import com.pelrara.color.flashlight.Feature;
import com.pelrara.color.flashlight.R;
import com.pelrara.color.flashlight.Shared;

public class CameraBlinkFlashServices extends Service {

    private Camera mCamera = null;
    /**
     * Torch state read by flashOnOff; it is not reset between runs, so each run starts from
     * whatever the last toggle left.
     */
    private boolean isFlashOn;
    private Camera.Parameters params;
    /**
     * Milliseconds the torch stays lit and dark in each cycle, set per feature in onStartCommand.
     */
    private int   flash_off_time, flash_on_time;
    private int flashCount;
    private int flashSleep;

    SharedPreferences prefs;
    private SharedPreferences.Editor prefEditor;
    /**
     * Set only by the CALL and NOTIFICATION cases, so other features keep the value from an
     * earlier start of this instance.
     */
    private boolean isCall;
    private SharedPreferences sharedPreferences;


    /**
     * Runs off the main thread; the camera is held for the whole loop and released at its end or
     * on a failure.
     */
    void flashRunnable() {
        // Any failure from opening the camera to the last toggle, such as the camera being held by
        // another app, lands in the catch below.
        try {
            mCamera = Camera.open();
            params = mCamera.getParameters();
            mCamera.startPreview();
            // Each pass is one on and off cycle, so TEST with 3 passes at 200 ms on and 200 ms off
            // blinks for about 1200 ms.
            for (int i = 0; i < flashCount; i++) {
                Log.e("loop ","at "+i);
                // Read on every pass, so setting this flag elsewhere stops blinking within one
                // cycle; a missing value means keep going.
                if (Shared.getInstance().getBooleanValueFromPreference(getString(R.string.pref_call_off_key),false,getApplicationContext())){
                    break;
                }
                blinkFlash();
            }
            // The camera is released before stopSelf so other apps can open it once blinking ends.
            mCamera.stopPreview();
            mCamera.release();
            stopSelf();

        } catch (Exception e) {
            // Release only runs when a camera object was obtained before the failure.
            if (mCamera != null) {
                mCamera.release();
            }
            try {
                // This thread has no looper, so the toast is shown from the main thread.
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(this, "Camera is used by another app flash will not Blink", Toast.LENGTH_SHORT).show());
                stopSelf();
            } catch (Exception ea) {
                stopSelf();
            }
        }

    }

    /**
     * Two toggles per call, so a torch that starts dark is lit for flash_on_time and then dark for
     * flash_off_time, leaving isFlashOn as it was.
     */
    void blinkFlash() {
        flashOnOff();

        try {
            Thread.currentThread().sleep(flash_on_time);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.e("Interrupt 1", e.toString());
            // Restoring the interrupt flag makes the next sleep on this thread throw at once.
            Thread.currentThread().interrupt();

            e.printStackTrace();
            // Returning here skips the second toggle, so the torch stays lit and isFlashOn stays
            // true.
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
     * Only on Android O and later does this register the channel and promote the service to the
     * foreground; any exception is swallowed so blinking still goes ahead.
     */
    private void getting_orieo_notification() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String NOTIFICATION_CHANNEL_ID = "my_channel_01";
                String channelName = "Flash on Call SMS";
                // The channel must be registered before a notification on it can go foreground.
                NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(chan);
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
                Notification notification = notificationBuilder
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(channelName)
                        .setContentText("press to stop blinking ")
                        .build();
                startForeground(70
                        , notification);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Returns START_STICKY on every path, including a null intent or extras or an unknown feature
     * name, since those exceptions are caught and only printed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Goes foreground before anything else, so that step happens even when reading the extras
        // fails.
        getting_orieo_notification();

        // Timing keys come from this file, while counts and flags come through Shared.
        sharedPreferences = getApplicationContext().getSharedPreferences("Color_Flash_light", Context.MODE_PRIVATE);
        try {
            Bundle bundle = intent.getExtras();
            String feature = bundle.getString(getString(R.string.feature_type));
            // Feature.valueOf throws for a null or unknown name, which the catch turns into a
            // start with no blinking.
            switch (Feature.valueOf(feature)) {
                case SMS:
                    flashCount = Shared.getInstance().getIntValueFromPreference(getString(R.string.flash_per_sms_key), AppDefaultValues.getInstance().MAX_SMS_DEFALTFLASH, getApplicationContext());
                    flash_on_time =sharedPreferences.getInt("mypref_sms_on_time", 200);
                    flash_off_time = sharedPreferences.getInt("mypref_sms_off_time", 200);
                    break;
                case CALL:
                    isCall = true;
                    flashCount = Shared.getInstance().getIntValueFromPreference(getString(R.string.pref_flash_amount_key), AppDefaultValues.getInstance().MAX_FLASH_AMOUNT, getApplicationContext());

                    flash_on_time = sharedPreferences.getInt("mypref_on_time", 200);
                    flash_off_time = sharedPreferences.getInt("mypref_off_time", 200);
                    break;
                case NOTIFICATION:
                    isCall=false;
                    flashCount=AppDefaultValues.getInstance().Flash_per_notification;
                    flash_on_time=AppDefaultValues.getInstance().Flash_per_notification_ontime;
                    flash_off_time=AppDefaultValues.getInstance().Flash_per_notification_offtime;

                    break;
                case SOS:
                    // SOS runs 350 cycles of 150 ms on and 150 ms off, about 105 seconds unless
                    // the stop flag ends it.
                    flashCount = 350;
                    flash_on_time = 150;
                    flash_off_time = 150;
                    break;
                case TEST:
                    flashCount = 3;

                    flash_on_time = sharedPreferences.getInt("mypref_on_time", 200);
                    flash_off_time = sharedPreferences.getInt("mypref_off_time", 200);
                    break;
                case SMS_TEST:
                    flashCount = Shared.getInstance().getIntValueFromPreference(getString(R.string.flash_per_sms_key), AppDefaultValues.getInstance().MAX_SMS_DEFALTFLASH,getApplicationContext());
                    flash_on_time = sharedPreferences.getInt("mypref_sms_on_time", 200);
                    flash_off_time = sharedPreferences.getInt("mypref_sms_off_time", 200);
                    break;
                case NON_STOP:
                    // 350 cycles at the stored call timing; with the 200 ms defaults that is about
                    // 140 seconds.
                    flashCount = 350;

                    flash_on_time = sharedPreferences.getInt("mypref_on_time", 200);
                    flash_off_time = sharedPreferences.getInt("mypref_off_time", 200);
                    break;
            }
            // A call whose stop flag is already set ends the service without opening the camera.
            if (isCall){
                if (Shared.getInstance().getBooleanValueFromPreference(getString(R.string.pref_call_off_key),false,getApplicationContext())){
                    stopSelf();
                    return START_STICKY;
                }
            }
            // Each start queues a new task; execute runs tasks one after another on a shared
            // background thread by default, so a second start waits for the first loop.
            new flashTask().execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return START_STICKY;

    }

    /**
     * Flips the torch between TORCH and OFF based on isFlashOn; params and mCamera must already be
     * set by flashRunnable.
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

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("OnDestroy", "Thread");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Inner class so the background work reaches the service's camera and timing fields.
     */
    class flashTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            flashRunnable();
            return null;
        }


    }
}
