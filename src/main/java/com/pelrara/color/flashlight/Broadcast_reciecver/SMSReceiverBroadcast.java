/*
 * Starts CameraBlinkFlashServices with the SMS feature for each broadcast received, provided every
 * check passes: the power and SMS preferences (both true when never saved), the screen and
 * ringer-mode checks, and the battery check. Only a start is issued here, never a stop. The screen
 * and ringer checks mirror those in CallReceiverBroadcast, including writing false to
 * pref_call_off_key when the current ringer mode is enabled.
 */
package com.pelrara.color.flashlight.Broadcast_reciecver;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.pelrara.color.flashlight.AppDefaultValues;
import com.pelrara.color.flashlight.Feature;
import com.pelrara.color.flashlight.R;
import com.pelrara.color.flashlight.Services.CameraBlinkFlashServices;
import com.pelrara.color.flashlight.Shared;

public class SMSReceiverBroadcast extends BroadcastReceiver {

    /**
     * Set at the start of onReceive because RingingMode reads it instead of its parameter.
     */
    Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {

        mContext = context;
        /**
         * check user on the flash or not*/
        boolean isUserOn = Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_power_key), true, context);

        /**user allows for sms on the flash or not*/
        boolean isUserAllowSms = Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_sms_key), true, context);

        // The && chain evaluates left to right and stops at the first false. So the screen and
        // ringer checks, with their preference writes, run only when both preferences are on, and
        // the battery check runs last.
        if (isUserOn && isUserAllowSms && isAudioEnable(context) && RingingMode(context) && AppDefaultValues.getInstance().isBatteryAvailable(context)) {
            Shared.getInstance().startFlashBlinkService(Feature.SMS.name(), context, CameraBlinkFlashServices.class.getSimpleName());
        }
    }

    /**
     * Returns false only outside keyguard-restricted mode with SCREEN_OFF_ON true. The RingingMode
     * calls here discard their result, so ringer filtering comes from the separate call in
     * onReceive.
     */
    private boolean isAudioEnable (Context context){
        boolean screenOffOn = Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.SCREEN_OFF_ON), false , context);
        KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if(myKM.inKeyguardRestrictedInputMode()) {
            //it is locked mode.
            RingingMode(context);
        } else {
            if(screenOffOn){
                return false;
            }else {
                RingingMode(context);
            }
        }
        return true;
    }


    /**
     * whether flashing is enabled for the current ringer mode*/
    private Boolean RingingMode (Context context){
        // Each case returns directly. The boxed Boolean result is unboxed by the && in onReceive,
        // and any ringer value outside the three cases gives false.
        AudioManager manager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        switch (manager.getRingerMode()){
            case AudioManager.RINGER_MODE_SILENT:
                if(Shared.getInstance().getBooleanValueFromPreference(mContext.getString(R.string.pref_silent_key), true, mContext)) {
                    Shared.getInstance().saveBooleanToPreferences(mContext.getString(R.string.pref_call_off_key), false, mContext);
                    return true;
                }else {
                    return false;
                }
            case AudioManager.RINGER_MODE_VIBRATE:
                if(Shared.getInstance().getBooleanValueFromPreference(mContext.getString(R.string.pref_vibrate_key), true, mContext)){
                    Shared.getInstance().saveBooleanToPreferences(mContext.getString(R.string.pref_call_off_key), false, mContext);
                    return true;
                }else {
                    return false;
                }
            case AudioManager.RINGER_MODE_NORMAL:
                if(Shared.getInstance().getBooleanValueFromPreference(mContext.getString(R.string.pref_normal_mode_key), true, mContext)) {
                    Shared.getInstance().saveBooleanToPreferences(mContext.getString(R.string.pref_call_off_key), false, mContext);
                    return true;
                }else {
                    return false;
                }

        }
        return false;
    }
}
