/*
 * Receives the JSON produced by the callback forms of MobileSDK.collectInfo, which call it
 * synchronously on the caller's thread.
 */
package ru.pelnera;

public interface ILazyCollectInfoCallback {

    void onResult(String result);
}
