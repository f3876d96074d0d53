/*
 * Keeps a server-time correction in seconds in the default shared preferences and applies it to
 * the device clock. The value is cached under a lock, and the cache is cleared whenever the stored
 * entry changes, so the next read reloads it.
 */
package app.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class TimeCorrector implements SharedPreferences.OnSharedPreferenceChangeListener {
  
  public final SharedPreferences preferences;
  public final Object lock = new Object();

  public Integer minutesCorrection;
  public Integer secondsCorrection;

  public TimeCorrector(Context cxt) {
    super();
    preferences = PreferenceManager.getDefaultSharedPreferences(cxt);
    preferences.registerOnSharedPreferenceChangeListener(this);
  }

  /**
   * Returns current corrected time in milliseconds
   */
  public long currentCorrectedTime() {
    // A correction of 30 moves the result 30000 ms ahead; a negative correction moves it back.
    return System.currentTimeMillis() + 1000L * getSecondsCorrection();

  }

  public void setTimeCorrectionSeconds(int seconds) {
    synchronized (lock) {
      preferences.edit()
          .putInt("timeCorrectionSeconds", seconds)
          .apply();
      // Clearing the cache after apply() makes the next getSecondsCorrection call read the new
      // value, which apply() has already placed in memory.
      secondsCorrection = null;
    }
  }

  public long correctedTimeSeconds() {
    return NetworkUtils.toSeconds(currentCorrectedTime());
  }

  /**
   * Returns the time correction in seconds, read lazily from the preferences
   */
  public int getSecondsCorrection() {
    // The lock makes the null check and the load a single step, so concurrent readers load the
    // value only once.
    synchronized (lock) {
      if (secondsCorrection == null) {
        try {
          secondsCorrection = preferences.getInt("timeCorrectionSeconds", 0);
        } catch (ClassCastException ignored) {
          // The entry may be stored as a string; a non-numeric string makes Integer.valueOf throw
          // NumberFormatException.
          secondsCorrection = Integer.valueOf(preferences.getString("timeCorrectionSeconds", "0"));
        }
      }
      return secondsCorrection;
    }
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
    // a null key means the preferences were cleared
    if (s == null || s.equals("timeCorrectionMinutes")) {
      minutesCorrection = null;
    }
    if (s == null || s.equals("timeCorrectionSeconds")) {
      secondsCorrection = null;
    }
  }
}
