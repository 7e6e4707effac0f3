/*
 * Single-method callback, onExit, that callers implement to handle an exit.
 */
package com.pelrara.color.flashlight.customevent;

public interface DialogExitListener {
    void onExit();
}
