/*
 * Toggles the power, SMS, ringer-mode, screen-off and battery conditions between SMS broadcasts
 * and checks whether a blink service start follows each broadcast.
 */
package com.pelrara.color.flashlight.Broadcast_reciecver;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.BatteryManager;

import com.pelrara.color.flashlight.FlashTest;
import com.pelrara.color.flashlight.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The switches and conditions that decide whether an SMS flashes at all. */
public class FlashRulesTest extends FlashTest {

    private void assertSmsFlashes(boolean flashes) {
        // getNextStartedService takes the start off the queue, so a later check sees only what its
        // own broadcast started.
        send(new Intent("android.provider.Telephony.SMS_RECEIVED"));
        Intent started = shadowOf(app).getNextStartedService();
        if (flashes) {
            assertNotNull(started);
        } else {
            assertNull(started);
        }
    }

    @Test
    public void powerOrSmsSwitchedOffBlocks() {
        setBoolean(R.string.pref_power_key, false);
        assertSmsFlashes(false);
        // Power is switched back on first so the second check turns on the SMS switch alone.
        setBoolean(R.string.pref_power_key, true);
        setBoolean(R.string.pref_sms_key, false);
        assertSmsFlashes(false);
    }

    @Test
    public void eachRingerModeFollowsItsOwnKey() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // No silent key has been saved yet and silent mode still flashes, so an absent key counts
        // as allowed.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertSmsFlashes(true);
        setBoolean(R.string.pref_silent_key, false);
        assertSmsFlashes(false);
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        assertSmsFlashes(true);
        setBoolean(R.string.pref_vibrate_key, false);
        assertSmsFlashes(false);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        setBoolean(R.string.pref_normal_mode_key, false);
        assertSmsFlashes(false);
    }

    @Test
    public void screenOffRuleBlocksOnlyWhileUnlocked() {
        // With the screen-off rule on and the keyguard not in restricted input mode the SMS is
        // blocked; once restricted input mode is set, as when locked, it flashes.
        setBoolean(R.string.SCREEN_OFF_ON, true);
        assertSmsFlashes(false);
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        assertSmsFlashes(true);
    }

    @Test
    public void lowBatteryBlocks() {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_SCALE, 100);
        // Level 10 of scale 100 gives 10 * 100 / 100 = 10, at or below the minimum of 15, so no
        // service starts.
        app.sendStickyBroadcast(battery.putExtra(BatteryManager.EXTRA_LEVEL, 10));
        assertSmsFlashes(false);
        // putExtra replaces the level on the same intent; 60 is above 15, so the SMS flashes.
        app.sendStickyBroadcast(battery.putExtra(BatteryManager.EXTRA_LEVEL, 60));
        assertSmsFlashes(true);
    }
}
