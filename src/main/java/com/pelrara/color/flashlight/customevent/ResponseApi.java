/*
 * Callback with three outcomes: a response message, a failure message, or no network.
 */
package com.pelrara.color.flashlight.customevent;

public interface ResponseApi {
    void onResponse(String message);

    void onFailed(String message);

    void onNetworkNotAvailable();
}
