package com.pelrara.color.flashlight;

/**
 * What a blink is for; CameraBlinkFlashServices picks the count and timing by this name.
 */
public enum Feature {
    /**
     * Sent to the service as name() in an intent extra, so renaming a constant changes that
     * string.
     */
    CALL, SMS, NOTIFICATION, SOS, TEST, SMS_TEST, NON_STOP
}
