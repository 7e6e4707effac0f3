/*
 * Reacts to phone-state broadcasts by blinking the camera flash while a call rings and stopping it
 * when the call is answered or ends. On ringing, once the power, call-mode, battery, screen and
 * ringer-mode checks pass, it either asks CameraBlinkFlashServices to blink or, from SDK O on,
 * blinks the camera itself on an AsyncTask, using counts and timings read from preferences. The
 * idle and off-hook states write true to pref_call_off_key and stop the service. The background
 * blink loop polls that same preference before each blink, so it is the shared stop signal.
 * RingingMode writes it back to false whenever flashing is allowed.
 */
package com.pelrara.color.flashlight.Broadcast_reciecver;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.pelrara.color.flashlight.AppDefaultValues;
import com.pelrara.color.flashlight.Feature;
import com.pelrara.color.flashlight.R;
import com.pelrara.color.flashlight.Services.CameraBlinkFlashServices;
import com.pelrara.color.flashlight.Shared;

import java.text.SimpleDateFormat;
import java.util.List;

public class CallReceiverBroadcast extends BroadcastReceiver {

    /**
     * Kept so the background blink loop and RingingMode can reach the context after onReceive
     * stores it; RingingMode reads this field, not its own parameter.
     */
    Context mContext;
    private List<ActivityManager.RunningServiceInfo> serviceInfos;

    /**
     * The FlashOnCall preference file, read for the torch on and off durations on SDK O and later.
     */
    private SharedPreferences sharedPreferences;

    /**
     * Parameters of the open camera, fetched once in flashRunnable and reused by every flashOnOff
     * toggle.
     */
    private Camera.Parameters params;

    /**
     * Starts false, so the first flashOnOff call turns the torch on.
     */
    private boolean isFlashOn;
    private int flashSleep;
    /**
     * Number of blink cycles for the background loop, set from preferences just before the task
     * starts.
     */
    private int flashCount;
    private boolean comparisonTrueFalse = false;
    private final String TAG = "PHONE STATE";
    /**
     * Torch on and off durations in milliseconds, each 200 when the FlashOnCall file has no value,
     * so one cycle takes about 400 ms plus the camera calls.
     */
    private int flash_on_time;
    private int flash_off_time;
    private String formattedTime;

    SimpleDateFormat currentFormatTime;
    private SimpleDateFormat myFormatDate;
    private String completeCurrentDate;

    @Override
    public void onReceive(final Context context, Intent intent) {
        this.mContext = context;
        sharedPreferences = context.getSharedPreferences("FlashOnCall", Context.MODE_PRIVATE);

        // A missing state extra makes the equals calls below throw NullPointerException, which the
        // outer catch only logs.
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

        if (!comparisonTrueFalse) {
            try {
                boolean isUserOn = Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_power_key), true, context);
                boolean isUserAllowsCall = Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_call_mode_key), true, context);
                IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

                try {
                    mContext.getApplicationContext().registerReceiver(null, ifilter);
                } catch (Exception e) {
                }

                // All three checks must pass; the two preferences count as true when they were
                // never saved.
                if (isUserOn && isUserAllowsCall && AppDefaultValues.getInstance().isBatteryAvailable(context)) {

                    if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {

                        Log.e(TAG, "Ringing");
                        if(getCallStatus(context)){
                            setCallStatus(true,context);
                        }
                        // isAudioEnable runs first and may already reset pref_call_off_key to
                        // false through its own RingingMode call.
                        if (isAudioEnable(context) && RingingMode(context)) {
                            // Marks a ringing call as active; the IDLE branch clears it again.
                            Shared.getInstance() .saveBooleanToPreferences(context.getResources().getString(R.string.call_active) , true , context);
                            // Up to M (API 23) the service blinks; from O (API 26) the receiver
                            // blinks the camera itself; the N releases left between them (24 and
                            // 25) use the service only when phone permissions are granted.
                            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.M){
                                Shared.getInstance().startFlashBlinkService(Feature.CALL.name(), context, CameraBlinkFlashServices.class.getSimpleName());
                            }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                                flashCount = Shared.getInstance().getIntValueFromPreference(context.getString(R.string.pref_flash_amount_key), AppDefaultValues.getInstance().MAX_FLASH_AMOUNT, context);
                                flash_on_time = sharedPreferences.getInt("mypref_on_time", 200);
                                flash_off_time = sharedPreferences.getInt("mypref_off_time", 200);
                                // The loop runs off the main thread because it sleeps between
                                // toggles; it reads the three fields set just above.
                                new flashTask().execute();
                            }else {
                                // Without phone permission nothing flashes on these releases, and
                                // an IllegalArgumentException from starting the service is
                                // swallowed.
                                if (Shared.getInstance().hasPermissionsGranted(Shared.getInstance().PHONE, context)) {
                                    try {
                                        Shared.getInstance().startFlashBlinkService(Feature.CALL.name(), context, CameraBlinkFlashServices.class.getSimpleName());
                                    } catch (IllegalArgumentException ignored) {
                                    }
                                }
                            }

                        }

                    } else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE) ||
                            state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                        if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                            Shared.getInstance() .saveBooleanToPreferences(context.getResources().getString(R.string.call_active) , false , context);
                            Log.e(TAG, "IDLE");

                        } else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                            Log.e(TAG, "OFF HOOK");

                        }
                        // Both idle and off-hook stop flashing: writing pref_call_off_key true
                        // makes the background loop break at its next check, and the service is
                        // stopped for the other branches.
                        setCallStatus(false, context);
                        Shared.getInstance().saveBooleanToPreferences(context.getString(R.string.pref_call_off_key), true, context);
                        Shared.getInstance().stopFlashBlinkService(context, CameraBlinkFlashServices.class.getSimpleName());

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {

                setCallStatus(false, context);
                Shared.getInstance().saveBooleanToPreferences(context.getString(R.string.pref_call_off_key), true, context);
                Shared.getInstance().stopFlashBlinkService(context, CameraBlinkFlashServices.class.getSimpleName());

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Runs one blink sequence on an AsyncTask worker thread and returns nothing.
     */
    class flashTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            flashRunnable();
            return null;
        }
    }

    /**
     * Opened by flashRunnable; flashOnOff assumes it is open.
     */
    private Camera mCamera = null;

    /**
     * Opens the default camera and starts preview so torch mode can apply, then runs up to
     * flashCount on-off cycles. It checks pref_call_off_key before each one, so a hang-up or an
     * answer stops it between cycles. With flashCount 0 the loop is skipped and the camera is only
     * opened and released.
     */
    void flashRunnable() {
        try {
            mCamera = Camera.open();
            params = mCamera.getParameters();
            mCamera.startPreview();
            for (int i = 0; i < flashCount; i++) {
                Log.e("loop ", "at " + i);
                if (Shared.getInstance().getBooleanValueFromPreference(mContext.getString(R.string.pref_call_off_key), false, mContext)){
                    break;
                } else {
                    blinkFlash();
                }
            }
            mCamera.stopPreview();
            mCamera.release();
        } catch (Exception e) {
            // Releases the camera when it was opened, so a failure partway through the loop does
            // not keep it held.
            if (mCamera != null) {
                mCamera.release();
            }
            try{
                // Any failure, including Camera.open when the camera is busy, ends here; this
                // thread has no looper, so the toast is shown from the main thread.
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(mContext, "Camera is used by another app flash will not Blink", Toast.LENGTH_SHORT).show());
            }
            catch(Exception exception){

            }

        }
    }

    /**
     * One cycle is two toggles: the torch is on for flash_on_time, then off for flash_off_time. An
     * interrupt during the first sleep returns early with the torch still on and isFlashOn true.
     * In both catches the interrupt flag is set again.
     */
    void blinkFlash() {
        flashOnOff();
        try {
            Thread.currentThread().sleep(flash_on_time);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.e("Interrupt 1", e.toString());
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
     * Flips between torch mode and off, applying the shared params to mCamera each time and
     * recording the new state in isFlashOn.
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
     * Reads pref_call_status_key, which is false when it was never saved.
     */
    private boolean getCallStatus(Context context) {
        return Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_call_status_key), false, context);
    }

    private void setCallStatus(boolean status, Context context) {
        Shared.getInstance().saveBooleanToPreferences(context.getString(R.string.pref_call_status_key), status, context);
    }

    /**
     * Returns false only when the device is not in keyguard-restricted mode and SCREEN_OFF_ON is
     * true; otherwise it returns true. The RingingMode calls inside ignore its result, but they
     * still reset pref_call_off_key as a side effect.
     */
    private boolean isAudioEnable(Context context) {
        boolean screenOffOn = Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.SCREEN_OFF_ON), false, context);
        KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (myKM.inKeyguardRestrictedInputMode()) {
            RingingMode(context);
        } else {
            if (screenOffOn) {
                return false;
            } else {
                RingingMode(context);
            }
        }
        return true;
    }

    /**
     * Whether flashing is enabled for the current ringer mode.
     */
    private boolean RingingMode(Context context) {
        // Uses mContext rather than the parameter, so onReceive must have stored it first.
        AudioManager manager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // For each ringer mode the matching preference decides, true when it was never saved. When
        // it is enabled, pref_call_off_key is cleared; otherwise the true left by the last hang-up
        // would make the blink loop break at once. Any other ringer value falls through to false.
        switch (manager.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                if (Shared.getInstance().getBooleanValueFromPreference(mContext.getString(R.string.pref_silent_key), true, mContext)) {
                    Shared.getInstance().saveBooleanToPreferences(mContext.getString(R.string.pref_call_off_key), false, mContext);
                    return true;
                }
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                if (Shared.getInstance().getBooleanValueFromPreference(mContext.getString(R.string.pref_vibrate_key), true, mContext)) {
                    Shared.getInstance().saveBooleanToPreferences(mContext.getString(R.string.pref_call_off_key), false, mContext);
                    return true;
                }
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                if (Shared.getInstance().getBooleanValueFromPreference(mContext.getString(R.string.pref_normal_mode_key), true, mContext)) {
                    Shared.getInstance().saveBooleanToPreferences(mContext.getString(R.string.pref_call_off_key), false, mContext);
                    return true;
                }
                break;
        }
        return false;
    }
}
