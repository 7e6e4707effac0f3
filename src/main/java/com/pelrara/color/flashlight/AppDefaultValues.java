package com.pelrara.color.flashlight;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Default flash counts and timings (ms), and the low-battery rule.
 */
public class AppDefaultValues {

    private static AppDefaultValues instance;

    public final int MAX_FLASH_AMOUNT = 350;
    public final int MAX_SMS_DEFALTFLASH = 5;
    public final int Flash_per_notification = 3;
    public final int Flash_per_notification_ontime = 200;
    public final int Flash_per_notification_offtime = 200;

    /** Below or at this battery percentage the flash stays off. */
    private final int MIN_BATTERY_LEVEL = 15;

    /**
     * Lazy singleton; synchronized so two threads cannot each create one.
     */
    public static synchronized AppDefaultValues getInstance() {
        if (instance == null) {
            instance = new AppDefaultValues();
        }
        return instance;
    }

    /**
     * Whether the battery level from the sticky ACTION_BATTERY_CHANGED broadcast is above the
     * minimum; with no battery state known it does not block.
     */
    public boolean isBatteryAvailable(Context context) {
        // A null receiver registers nothing and only returns the current sticky broadcast.
        Intent battery = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return true;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // A missing extra reads as -1, and a zero scale would divide by zero, so both leave the
        // flash allowed.
        if (level < 0 || scale <= 0) {
            return true;
        }
        // Integer division truncates, so 30 on a scale of 200 gives 15, which is not above 15 and
        // blocks the flash.
        return level * 100 / scale > MIN_BATTERY_LEVEL;
    }
}
