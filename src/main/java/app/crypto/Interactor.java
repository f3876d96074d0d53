/*
 * Each construction overwrites the static instance, so instance always points to the Interactor
 * built most recently.
 */
package app.crypto;

import android.content.Context;

/**
 * Holds the context the SDK was started with; init creates it and resetState clears it.
 */
public class Interactor {
    public static Interactor instance;

    public final Context context;

    public Interactor(Context context) {
        this.context = context;
        instance = this;
    }
}
