/*
 * Robolectric tests that drive SdkPlugin through ExampleHost's dalremex call and check each
 * reply's kind, value or error code. Users are built from QR text whose keys come from
 * encryptedKeys, then imported, activated and stored. Several tests restart the SDK with reset and
 * initialize to check what was kept.
 */
package dalremex.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import app.crypto.AesCbcCryptoStore;
import app.crypto.HexUtils;
import app.crypto.KeyStoreCryptoHelper;
import app.crypto.StorageManager;
import host.ExampleHost;

/**
 * The user jobs of channel "dalremex" that need no server, through SdkPlugin in the example host.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkPluginTest {
    /**
     * Used both as the code the keys are encrypted under and as the code sent to activateUser, so
     * activation succeeds only with this value.
     */
    static final String CODE = "123456";
    /**
     * A new host is made in setUp for every test, so nothing carries over from a previous test
     * through it.
     */
    ExampleHost host;

    @Before
    public void setUp() throws Exception {
        host = new ExampleHost().start();
        // Every test starts with the SDK initialized; a test that calls reset must call initialize
        // again before using it.
        call("initialize");
    }

    /** The user's raw keys, kHmac then kAuth, encrypted under the activation code as the SDK expects them. */
    static String encryptedKeys(String userId, String code) {
        byte[] raw = new byte[64];
        // The bytes are fixed: i * 7 plus the id's length, so for "u1" they are 2, 9, 16 and so
        // on. The same id always yields the same keys, and a test can recompute them later.
        for (int i = 0; i < raw.length; i++) raw[i] = (byte) (i * 7 + userId.length());
        KeyStoreCryptoHelper helper = KeyStoreCryptoHelper.getInstance();
        // The key-encryption key comes from the code's UTF-8 bytes and the user id's bytes, so
        // keys made for one id or code do not fit another.
        SecretKey kek = helper.deriveKeyEncryptionKey(code.getBytes(StandardCharsets.UTF_8), userId.getBytes()).secretKey;
        // NO_WRAP keeps the base64 on one line; a wrapped value would spill into extra QR lines
        // and shift every field after it.
        return Base64.encodeToString(helper.decrypt(kek, raw, null, null).hmac, Base64.NO_WRAP);
    }

    static String qrUser(String userId) {
        return "201\n" + userId + "\nsys1\n31.12.2099\n" + encryptedKeys(userId, CODE) + "\n0";
    }

    static String user(String userId) {
        // Only userId is given, since that is the key the plug-in reads to find the user.
        return "{\"userId\": \"" + userId + "\"}";
    }

    ExampleHost.Reply call(String method, Object... keysAndValues) throws Exception {
        // keysAndValues alternates argument names and values, as in call("activateUser", "user",
        // u, "activationCode", CODE).
        return host.dalremex(method, keysAndValues);
    }

    /** Imports, activates and stores a user under the name and password given. */
    static String storedUser(ExampleHost host, String userId, String password) throws Exception {
        // The import's reply is not checked here; a failed import shows up as a failed activation
        // on the next line.
        host.dalremex("importUser", "source", qrUser(userId));
        assertEquals("success", host.dalremex("activateUser", "user", user(userId), "activationCode", CODE).kind);
        // The stored name is the id plus "-name", for example "u1-name".
        assertEquals("success", host.dalremex("storeUser", "user", user(userId), "name", userId + "-name", "password", password).kind);
        return user(userId);
    }

    @Test
    public void versions() throws Exception {
        assertEquals("6.0.349", call("getVersion").value);
        // Only the prefix is fixed, because the rest depends on the emulated Android version.
        assertTrue(((String) call("getPlatformVersion").value).startsWith("Android "));
    }

    @Test
    public void setUp_logLevelApiVersionAndTimeout() throws Exception {
        // Each setting call succeeds with its value. setRequestTimeout also succeeds with none,
        // while setLogLevel with none fails with ARGUMENTS_ARE_MISSING.
        assertEquals("success", call("setLogLevel", "value", 0x10001).kind);
        assertEquals("success", call("initialize").kind);
        assertEquals("success", call("setFixedApiVersion", "value", true).kind);
        assertEquals("success", call("setRequestTimeout").kind);
        assertEquals("ARGUMENTS_ARE_MISSING", call("setLogLevel").code);
    }

    @Test
    public void fingerprintIsStable() throws Exception {
        String fingerprint = (String) call("getFingerPrint").value;
        assertFalse(fingerprint.isEmpty());
        // The second call must give the same value, so the fingerprint does not change between
        // calls within one run.
        assertEquals(fingerprint, call("getFingerPrint").value);
    }

    @Test
    public void checkRootSeesRootManager() throws Exception {
        // A plain Robolectric device is not rooted. Installing one package from
        // RootChecker.ROOT_PACKAGES must flip the answer through the package check alone.
        assertEquals(false, call("checkRoot").value);
        PackageInfo magisk = new PackageInfo();
        magisk.packageName = "com.topjohnwu.magisk";
        shadowOf(host.activity.getPackageManager()).installPackage(magisk);
        assertEquals(true, call("checkRoot").value);
    }

    @Test
    public void clearCachesRemovesOnlyTbdFiles() throws Exception {
        File cache = host.activity.getCacheDir();
        File binary = new File(cache, "tx1.tbd");
        File other = new File(cache, "keep.txt");
        // Both files must be created first, or the later assertions would prove nothing.
        assertTrue(binary.createNewFile() && other.createNewFile());
        // Only the file ending in .tbd is removed; the other file in the same cache directory
        // stays.
        call("clearCaches");
        assertFalse(binary.exists());
        assertTrue(other.exists());
    }

    @Test
    public void analyzeQR() throws Exception {
        assertEquals("PCUser", call("analyzeQR", "value", qrUser("u1")).value);
        // A text whose first line is 203 is classed as a transaction.
        assertEquals("PCTransaction", call("analyzeQR", "value", "203\nsys1\nu1\ntx1\n1\n6\nPay").value);
        // Both JSON without user fields and text whose first line is not a number give None rather
        // than an error.
        assertEquals("None", call("analyzeQR", "value", "{\"other\": 1}").value);
        assertEquals("None", call("analyzeQR", "value", "abc\nrest").value);
    }

    @Test
    public void importUserInFourForms() throws Exception {
        String keys = encryptedKeys("u2", CODE);
        // The four forms are QR text, snake_case JSON, XML, and a stored-record JSON with no
        // encrypted key. The loop expects the ids u1 to u4 in that order.
        String[] sources = {
                qrUser("u1"),
                "{\"user_id\": \"u2\", \"system_id\": \"sys1\", \"exp_date\": \"2099-12-31\", \"encrypted_key\": \"" + keys + "\"}",
                "<user><userId>u3</userId><systemId>sys1</systemId><expDate>31.12.2099</expDate><encryptedKey>" + encryptedKeys("u3", CODE) + "</encryptedKey></user>",
                "{\"_id\": \"9\", \"key_name\": \"n4\", \"user_id\": \"u4\", \"key_id_system\": \"sys1\", \"date\": \"4102358400000\", \"key_version\": 0, \"key_uuid\": \"seed\"}"};
        for (int i = 0; i < sources.length; i++) {
            ExampleHost.Reply reply = call("importUser", "source", sources[i]);
            assertEquals("u" + (i + 1), new JSONObject((String) reply.value).getString("userId"));
        }
        // Text that matches none of the forms gives IMPORT_JSON_IS_MISSING.
        assertEquals("IMPORT_JSON_IS_MISSING", call("importUser", "source", "not a user").code);
    }

    @Test
    public void activateUser() throws Exception {
        call("importUser", "source", qrUser("u1"));
        // An imported user starts out not activated.
        assertEquals(false, call("isActivated", "user", user("u1")).value);
        // A wrong code fails, yet the user can still be activated with the right code on the next
        // line.
        assertEquals("PC_ERROR_ACTIVATION_CODE_INCORRECT", call("activateUser", "user", user("u1"), "activationCode", "654321").code);
        assertEquals("success", call("activateUser", "user", user("u1"), "activationCode", CODE).kind);
        assertEquals(true, call("isActivated", "user", user("u1")).value);
    }

    @Test
    public void storeUserAndListItAfterRestart() throws Exception {
        call("importUser", "source", qrUser("u1"));
        call("activateUser", "user", user("u1"), "activationCode", CODE);
        // An empty password is refused before the valid one is stored.
        assertEquals("error", call("storeUser", "user", user("u1"), "name", "n1", "password", "").kind);
        assertEquals("success", call("storeUser", "user", user("u1"), "name", "n1", "password", "secret1").kind);
        // reset followed by initialize acts as a restart, so the user listed afterwards must come
        // from storage.
        call("reset");
        call("initialize");
        JSONArray users = new JSONArray((String) call("listUsers").value);
        assertEquals(1, users.length());
        assertEquals("n1", users.getJSONObject(0).getString("name"));
    }

    /** A user without an expiry date has no storage JSON; storing it must not report success. */
    @Test
    public void storeUserThatCannotBeWrittenReportsError() throws Exception {
        // The replies to import and activation are not asserted; only the store reply matters
        // here.
        call("importUser", "source", "<user><userId>u3</userId><systemId>sys1</systemId><encryptedKey>" + encryptedKeys("u3", CODE) + "</encryptedKey></user>");
        call("activateUser", "user", user("u3"), "activationCode", CODE);
        assertEquals("error", call("storeUser", "user", user("u3"), "name", "n3", "password", "secret3").kind);
    }

    /** With every log level on, importing, activating, storing and loading a user logs neither its encrypted keys nor its stored record. */
    @Test
    public void logsHoldNoKeyMaterial() throws Exception {
        // setLogLevel comes before initialize, in the same order as in
        // setUp_logLevelApiVersionAndTimeout.
        call("setLogLevel", "value", 7);
        call("initialize");
        storedUser(host, "u1", "secret1");
        call("reset");
        call("initialize");
        // Loading the stored users after the restart adds the loading path to the logs being
        // checked.
        call("listUsers");
        // The first stored record is read straight from the SDK's preferences under
        // PCSDKKeysListV5, with "[]" if it is absent.
        JSONObject stored = new JSONArray(host.activity.getSharedPreferences(StorageManager.PREFS_NAME, Context.MODE_PRIVATE)
                .getString("PCSDKKeysListV5", "[]")).getJSONObject(0);
        String keys = encryptedKeys("u1", CODE);
        // Four strings are searched for: the keys in base64, the same bytes in hex, and the stored
        // kHmac and kAuth columns.
        String[] secrets = {keys, HexUtils.toHex(Base64.decode(keys, Base64.NO_WRAP)),
                stored.getString(StorageManager.KeyColumn.KEY_HMAC.getColumnName()), stored.getString(StorageManager.KeyColumn.KEY_AUTH.getColumnName())};
        // Every captured log message, whatever its tag, is checked against every secret, and the
        // message itself is the failure text.
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            for (String secret : secrets)
                assertFalse(item.msg, item.msg.contains(secret));
    }

    @Test
    public void submitPassword() throws Exception {
        String u1 = storedUser(host, "u1", "secret1");
        call("reset");
        call("initialize");
        // After the restart, a stored user is not ready to sign until its password is submitted.
        assertEquals(false, call("isReadyToSign", "user", u1).value);
        // A wrong password gives PC_ERROR_PASS_INCORRECT and does not stop the right one from
        // working next.
        assertEquals("PC_ERROR_PASS_INCORRECT", call("submitPassword", "user", u1, "password", "wrong1").code);
        assertEquals("success", call("submitPassword", "user", u1, "password", "secret1").kind);
        assertEquals(true, call("isReadyToSign", "user", u1).value);
    }

    @Test
    public void resetAndDeleteUser() throws Exception {
        String u1 = storedUser(host, "u1", "secret1");
        // Right after storing, without a restart, the user is already ready to sign.
        assertEquals(true, call("isReadyToSign", "user", u1).value);
        // resetUser only clears readiness; deleting is a separate call, which must also succeed.
        call("resetUser", "user", u1);
        assertEquals(false, call("isReadyToSign", "user", u1).value);
        assertEquals("success", call("deleteUser", "user", u1).kind);
        assertEquals("[]", call("listUsers").value);
    }

    @Test
    public void removeAllUsers() throws Exception {
        storedUser(host, "u1", "secret1");
        storedUser(host, "u2", "secret2");
        assertEquals("success", call("removeAllUsers").kind);
        // initialize runs again before listing, so the list is read after a fresh start.
        call("initialize");
        assertEquals("[]", call("listUsers").value);
    }

    /** removeAllUsers deletes the storage key and its IV; a key wrapped afterwards must unwrap after a restart (a new store). */
    @Test
    public void keyWrappedAfterRemoveAllUsersUnwrapsAfterRestart() throws Exception {
        byte[] key = "kHmac of a key version 6 user".getBytes(StandardCharsets.UTF_8);
        // The store is used once before removeAllUsers, so the removal happens while the store is
        // in use.
        AesCbcCryptoStore.getInstance().decrypt(key);
        call("removeAllUsers");
        call("initialize");
        // After the restart, the same call gives the wrapped form of the key.
        byte[] wrapped = AesCbcCryptoStore.getInstance().decrypt(key);
        // A new AesCbcCryptoStore instance, as after a restart, must turn the wrapped bytes back
        // into the original key.
        assertArrayEquals(key, new AesCbcCryptoStore().encrypt(wrapped));
    }

    @Test
    public void errorReplies() throws Exception {
        // activationCode is left out, so the arguments check fails before any lookup.
        assertEquals("ARGUMENTS_ARE_MISSING", call("activateUser", "user", user("u1")).code);
        assertEquals("USER_NOT_FOUND", call("isActivated", "user", user("nobody")).code);
        // No transaction exists at all, so getBinaryDataUrl answers TRANSACTION_NOT_FOUND.
        assertEquals("TRANSACTION_NOT_FOUND", call("getBinaryDataUrl", "transaction", "{\"transactionId\": \"t\", \"userId\": \"u\"}").code);
        assertEquals("not implemented", call("noSuchMethod").kind);
        // u1 is imported so that the registerUser calls below fail on their arguments, not on a
        // missing user.
        call("importUser", "source", qrUser("u1"));
        assertEquals("ARGUMENTS_ARE_MISSING", call("registerUser", "user", "not json").code);
        // A push service type the plug-in does not know is reported as missing arguments.
        assertEquals("ARGUMENTS_ARE_MISSING", call("registerUser", "user", user("u1"), "pushServiceType", "Unknown").code);
    }
}
