/*
 * Drives the call receiver with phone-state broadcasts and checks the blinks, torch modes, service
 * stop and call flags that follow. Blink counts come from log lines and torch modes from
 * TorchRecorder, both reset by FlashTest before each test. Most tests let blink tasks run inline
 * on the sending thread; the answering test moves them to a background executor so the ringing
 * loop can be cut off mid-run.
 */
package com.pelrara.color.flashlight.Broadcast_reciecver;

import android.content.Intent;
import android.telephony.TelephonyManager;

import com.pelrara.color.flashlight.FlashTest;
import com.pelrara.color.flashlight.R;
import com.pelrara.color.flashlight.Services.CameraBlinkFlashServices;
import com.pelrara.color.flashlight.Shared;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CallReceiverBroadcastTest extends FlashTest {

    /**
     * Builds the broadcast the receiver gets for a call state change, with the state under
     * EXTRA_STATE.
     */
    private static Intent phoneState(String state) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
    }

    /**
     * A key never written reads as false.
     */
    private boolean isSet(int key) {
        return Shared.getInstance().getBooleanValueFromPreference(app.getString(key), false, app);
    }

    @Test
    public void incomingCallBlinksTheSetCountAndEndsWithTheTorchOff() {
        setInt(R.string.pref_flash_amount_key, 3);
        // One millisecond on and off keeps the three blinks from slowing the test.
        setTimes("FlashOnCall", "mypref_on_time", "mypref_off_time", 1);

        send(phoneState(TelephonyManager.EXTRA_STATE_RINGING));

        assertEquals(3, blinks());
        // Three blinks leave torch, off, torch, off, torch, off, so the torch ends off.
        assertArrayEquals(torchOnOff(3), torchModes().toArray());
        assertTrue(isSet(R.string.call_active));
    }

    @Test
    public void answeringStopsARunningBlinkAndHangingUpClearsTheCall() throws Exception {
        ExecutorService background = Executors.newSingleThreadExecutor();
        // A single background thread lets the ringing loop keep running while this thread sends
        // the answer; the inline executor from FlashTest would finish all 100000 blinks before
        // send returned.
        ShadowPausedAsyncTask.overrideExecutor(background);
        setInt(R.string.pref_flash_amount_key, 100000);
        setTimes("FlashOnCall", "mypref_on_time", "mypref_off_time", 2);

        send(phoneState(TelephonyManager.EXTRA_STATE_RINGING));
        // Waits in 5 ms steps, for at most 10 s, until at least two blinks have begun, so the
        // answer arrives mid-loop.
        for (int waited = 0; blinks() < 2 && waited < 10000; waited += 5) {
            Thread.sleep(5);
        }
        send(phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK));
        // Shutting down and awaiting termination proves the loop actually exited, not just that it
        // was asked to stop.
        background.shutdown();
        assertTrue("the blink loop ended", background.awaitTermination(10, TimeUnit.SECONDS));

        // Far fewer than the 100000 set, so answering cut the loop short.
        assertTrue(blinks() < 1000);
        assertEquals("off", torchModes().get(torchModes().size() - 1));
        assertTrue(isSet(R.string.pref_call_off_key));
        assertEquals(CameraBlinkFlashServices.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Answering leaves the call flag set; the idle state then clears it.
        assertTrue(isSet(R.string.call_active));

        send(phoneState(TelephonyManager.EXTRA_STATE_IDLE));
        assertFalse(isSet(R.string.call_active));
    }

    @Test
    public void aFlashFailureDuringTheCallReleasesTheCamera() {
        breakTheFlash();

        send(phoneState(TelephonyManager.EXTRA_STATE_RINGING));

        assertTrue(cameraReleased());
    }

    @Test
    public void callSwitchOffBlinksNothing() {
        setBoolean(R.string.pref_call_mode_key, false);
        setInt(R.string.pref_flash_amount_key, 1);
        setTimes("FlashOnCall", "mypref_on_time", "mypref_off_time", 1);

        send(phoneState(TelephonyManager.EXTRA_STATE_RINGING));

        assertEquals(0, blinks());
    }
}
