/*
 * Holds scoring settings read from JSON, with an error code telling whether a config was loaded.
 * parseJson reads the nested "gib_sb" object into a ScoringConfig and stores it through
 * setScoring, which also switches the error to PcError(0). The static parse instead builds a
 * ScoringConfig from a whole JSON string and returns it without touching any instance.
 */
package app.crypto;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import app.errors.PcError;

public class ScoringSettings implements Serializable {
  public PcError error;
  public ScoringConfig settings;

  /**
   * error starts as PcError(7) and becomes PcError(0) only once a non-null config is set.
   */
  public ScoringSettings() {
    error = new PcError(7);
  }

  public static ScoringConfig parse(String settings) {
    // Returns null for a null or empty string and for any exception while parsing, so callers
    // cannot tell these cases apart.
    if (settings != null && !settings.isEmpty()) {
      ScoringConfig settingsData = new ScoringConfig();
      try {
        settingsData.parseJson(new JSONObject(settings));
        return settingsData;

      } catch (Exception e) {
        return null;
      }

    } else {
      return null;
    }
  }

  public void setScoring(ScoringConfig settings) {
    this.settings = settings;
    // Setting null leaves the current error as it is.
    if (settings != null) {
      this.error = new PcError(0);
    }
  }

  public void parseJson(JSONObject scoringJson) {
    try {
      // Without the "gib_sb" key nothing changes. If its value is not a JSON object, getJSONObject
      // throws, the failure is logged and the previous state is kept.
      if (scoringJson.has("gib_sb")) {
        ScoringConfig scoring = new ScoringConfig();
        scoring.parseJson(scoringJson.getJSONObject("gib_sb"));
        setScoring(scoring);
      }

    } catch (JSONException e) {
      PcLogger.errorWithThrowable("ScoringSettings", "Cannot parse scoring settings", e);
    }
  }

  public ScoringConfig getScoring() {
    return settings;
  }

  public static class ScoringConfig implements Serializable {
    public String logUrl;
    public String targetUrl;
    public String customerId;
    public String accountId;

    public String getCustomerId() {
      return customerId;
    }

    public void setCustomerId(String customerId) {
      this.customerId = customerId;
    }

    /**
     * Fills the log, target and customer fields only; accountId is left as it was.
     */
    public void parseJson(JSONObject settingsJson) {
      setLogUrl(NetworkUtils.optString(settingsJson, "log_url"));
      setTargetUrl(NetworkUtils.optString(settingsJson, "target_url"));
      setCustomerId(NetworkUtils.optString(settingsJson, "customer_id"));
    }

    public String getAccountId() {
      return accountId;
    }

    public String getLogUrl() {
      return logUrl;
    }

    public void setLogUrl(String logUrl) {
      this.logUrl = logUrl;
    }

    public String getTargetUrl() {
      return targetUrl;
    }

    public void setTargetUrl(String targetUrl) {
      this.targetUrl = targetUrl;
    }

    public String toJson() {
      JSONObject map = new JSONObject();
      try {
        // With org.json, putting a null value removes the key, so unset fields are left out of the
        // output.
        map.put("log_url", getLogUrl());
        map.put("target_url", getTargetUrl());
        map.put("customer_id", getCustomerId());

      } catch (Exception e) {
        PcLogger.errorWithThrowable("ScoringSettings", "Caught exception parsing scoring settings:", e);
      }
      return map.toString();
    }
  }
}
