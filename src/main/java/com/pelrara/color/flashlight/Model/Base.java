/*
 * Gives subclasses a toString that writes their fields as JSON through Gson.
 */
package com.pelrara.color.flashlight.Model;

import com.google.gson.Gson;

public class Base {
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
