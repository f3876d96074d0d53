/*
 * Holds one challenge parsed from a JSON response: user and system ids, key flags, the challenge
 * string and its expiration timestamp, all filled by fromJson.
 */
package app.crypto;

import org.json.JSONObject;

public class ChallengeRecord {
    public String userId;
    public String systemId;
    public int keyFlags;
    public String challenge;
    public String expirationTimestamp;

    public void setKeyFlags(int keyFlags) {
        this.keyFlags = keyFlags;
    }

    public void setChallenge(String challenge) {
        this.challenge = challenge;
    }

    /**
     * Overwrites every field from the response's snake_case keys; what a missing key turns into is
     * decided by NetworkUtils.optString and optInt.
     */
    public void fromJson(JSONObject response) {
        setUserId(NetworkUtils.optString(response, "user_id"));
        setSystemId(NetworkUtils.optString(response, "system_id"));
        setKeyFlags(NetworkUtils.optInt(response, "key_flags"));
        setChallenge(NetworkUtils.optString(response, "challenge"));
        setExpirationTimestamp(NetworkUtils.optString(response, "expiration_timestamp"));
    }

    public void setExpirationTimestamp(String expirationTimestamp) {
        this.expirationTimestamp = expirationTimestamp;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
