package com.pelrara.color.flashlight;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import java.util.List;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the app, its settings, and counts of blinks and torch modes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TorchRecorder.class)
public abstract class FlashTest {

    protected Application app;

    @Before
    public void setUpApp() {
        // The recorder's fields are static, so they and the logs are reset before each test.
        app = RuntimeEnvironment.getApplication();
        TorchRecorder.modes.clear();
        TorchRecorder.broken = false;
        TorchRecorder.last = null;
        ShadowLog.clear();
        // Blink tasks run at once on the caller's thread unless a test hands in its own executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    protected void setBoolean(int key, boolean value) {
        Shared.getInstance().saveBooleanToPreferences(app.getString(key), value, app);
    }

    protected void setInt(int key, int value) {
        // commit writes at once, so the value is there before the next broadcast.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(app.getString(key), value).commit();
    }

    /** Sets the on and off times (ms) that a blink reads from the named preference file. */
    protected void setTimes(String file, String onKey, String offKey, int ms) {
        // Timings live in named files, apart from the default preferences the other setters use.
        app.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putInt(onKey, ms).putInt(offKey, ms).commit();
    }

    protected void send(Intent intent) {
        app.sendBroadcast(intent);
        // Idles the main looper so receivers, and whatever they post there, finish before this
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Blinks begun: each writes one "loop " log line. */
    protected int blinks() {
        // The tag includes the trailing space and must match exactly.
        return ShadowLog.getLogsForTag("loop ").size();
    }

    /** Makes every later flash change throw, as a camera taken away mid-blink does. */
    protected static void breakTheFlash() {
        TorchRecorder.broken = true;
    }

    /** Whether the camera that the app last set was released. */
    protected static boolean cameraReleased() {
        // last stays null until the app sets camera parameters, so call this only after a flash
        // attempt.
        return TorchRecorder.last.isReleased();
    }

    /** Every flash mode the app has set, in order. */
    protected static List<String> torchModes() {
        return TorchRecorder.modes;
    }

    /** The flash modes one to n blinks leave behind: torch then off, each time. */
    protected static String[] torchOnOff(int n) {
        // n = 2 gives torch, off, torch, off.
        String[] modes = new String[2 * n];
        for (int i = 0; i < modes.length; i++) {
            modes[i] = i % 2 == 0 ? "torch" : "off";
        }
        return modes;
    }
}
