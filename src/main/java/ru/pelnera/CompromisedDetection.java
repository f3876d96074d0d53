/*
 * Each call builds a new RootChecker, so every check runs again rather than being remembered.
 */
package ru.pelnera;

import android.content.Context;

import tech.paycon.sdk.v5.RootChecker;

/**
 * The "Compromised" verdict: true when the device shows signs of root access.
 */
public class CompromisedDetection {

    public static boolean detect(Context context) {
        return new RootChecker(context).isRooted();
    }
}
