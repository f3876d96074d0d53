/*
 * Turns one v3 user JSON into a new PCUser in the NOT_ACTIVATED state with a random handle seed.
 * Required keys are user_id, exp_date and encrypted_key, plus iv and hmac from key version 6 on.
 * Any exception, such as a missing required key or bad base64, is logged and yields null rather
 * than a partly filled user.
 */
package app.crypto;

import java.util.UUID;

import org.json.JSONObject;

/**
 * A user in the JSON v3 form, which the server's key_json uses too:
 * user_id, system_id, exp_date (as PcSyncHelper.parseDate reads it), encrypted_key (the
 * activation-encrypted keys, kHmac then kAuth, base64), key_version (default 0; from 6 on the
 * keys are AES-CBC wrapped and iv and hmac, base64, carry that wrap's IV and tag), flags (a bit
 * mask), url (the server address), credentials_salt (base64, for online users), user_name (the
 * suggested user name).
 */
public class JsonV3Parser implements UserParser {

    @Override
    public PCUser parse(String json) {
        try {
            JSONObject root = new JSONObject(json);
            PCUser user = new PCUser();
            user.userId = root.getString("user_id");
            user.accountId = NetworkUtils.optString(root, "system_id");
            user.createdAt = PcSyncHelper.parseDate(root.getString("exp_date"));
            user.keyVersion = NetworkUtils.optInt(root, "key_version");
            // Below version 6, iv and hmac are never read, and the two fields keep whatever the
            // new PCUser starts with.
            if (user.keyVersion >= 6) {
                user.encryptedKeyIv = HexUtils.base64Decode(root.getString("iv"));
                user.encryptedKeyHmac = HexUtils.base64Decode(root.getString("hmac"));
            }
            user.setRawKeys(HexUtils.base64Decode(root.getString("encrypted_key")));
            user.flags = NetworkUtils.optInt(root, "flags");
            user.alias = NetworkUtils.optString(root, "url");
            user.tokenB = NetworkUtils.optString(root, "credentials_salt");
            user.suggestedUserName = NetworkUtils.optString(root, "user_name");
            user.userState = PCUser.UserState.NOT_ACTIVATED;
            // The seed is a fresh random UUID on every call, so parsing the same JSON twice gives
            // two users with different handle seeds.
            user.handleSeed = UUID.randomUUID().toString();
            return user;
        } catch (Exception e) {
            PcLogger.errorWithThrowable("PCJsonV3Parser", "Cannot parse PCUser from JSON", e);
            return null;
        }
    }
}
