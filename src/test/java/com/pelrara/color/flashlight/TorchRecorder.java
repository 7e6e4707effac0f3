/*
 * Stands in for Camera.setParameters under Robolectric; its static fields outlive each test, which
 * is why FlashTest resets all three before each one.
 */
package com.pelrara.color.flashlight;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Robolectric's camera, recording every flash mode the app sets, in order, or failing when broken. */
@Implements(Camera.class)
public class TorchRecorder extends ShadowCamera {

    /**
     * Synchronized because a blink loop may add modes from a background executor while the test
     * thread reads them.
     */
    static final List<String> modes = Collections.synchronizedList(new ArrayList<String>());
    static boolean broken;
    static TorchRecorder last;

    @Implementation
    @Override
    protected void setParameters(Camera.Parameters parameters) {
        // Set before the broken check, so cameraReleased can inspect the camera even when this
        // call throws.
        last = this;
        if (broken) {
            throw new RuntimeException("the flash cannot be set");
        }
        super.setParameters(parameters);
        modes.add(parameters.getFlashMode());
    }
}
