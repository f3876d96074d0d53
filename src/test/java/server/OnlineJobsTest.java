/*
 * Runs the online jobs of channel "dalremex" end to end. Before each test a SigningServer is
 * started on a free port, and a fresh ExampleHost calls it through SdkPlugin. Helpers chain the
 * setup each job needs: activated imports and activates online-user, stored also sets its
 * password, and ok asserts that each step succeeded. The server keeps a list of record lines.
 * Tests check them at once for work done within a call, and through awaitRecord for events the app
 * sends without waiting. The server is stopped after each test.
 */
package server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.ExampleHost;

/**
 * The online jobs of channel "dalremex" through SdkPlugin in the example host, against the signing
 * server stand-in started on a free port; the users' server address comes from their import text.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineJobsTest {
    /**
     * These user arguments name users only by userId, the form the calls below accept.
     */
    static final String ONLINE = "{\"userId\": \"online-user\"}", OFFLINE = "{\"userId\": \"offline-user\"}";
    SigningServer server;
    ExampleHost host;

    @Before
    public void setUp() throws Exception {
        // The data file is found whether tests run from the module directory or from its parent.
        String data = new File("../examples/server-data.json").exists() ? "../examples/server-data.json" : "examples/server-data.json";
        // Port 0 lets the server take a free port. It starts before the host because import texts
        // come from the running server.
        server = new SigningServer(0, data).start();
        host = new ExampleHost().start();
        // Every job needs initialize first, and a failure here fails setUp.
        ok("initialize");
    }

    @After
    public void tearDown() {
        // Stopping frees the port; the host is simply dropped.
        server.stop();
    }

    ExampleHost.Reply call(String method, Object... keysAndValues) throws Exception {
        return host.dalremex(method, keysAndValues);
    }

    ExampleHost.Reply ok(String method, Object... keysAndValues) throws Exception {
        ExampleHost.Reply reply = call(method, keysAndValues);
        // The reply goes into the assertion message, so a failure shows the error code and
        // message.
        assertEquals(method + ": " + reply, "success", reply.kind);
        return reply;
    }

    /** Waits for a line the server records, idling the main looper; events are sent without waiting for their answer. */
    void awaitRecord(String prefix) throws Exception {
        // Up to 500 rounds of 10 ms, about five seconds; idling lets tasks posted to the main
        // looper run.
        for (int i = 0; i < 500 && !server.recorded(prefix); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // On failure, the message lists every record.
        assertTrue(prefix + " in " + server.records, server.recorded(prefix));
    }

    void activated() throws Exception {
        // Uses the JSON import form; activateOnline uses the QR form.
        ok("importUser", "source", server.jsonText("online-user"));
        // 482913 is the code the server accepts for online-user, unlike 000000 in activateOnline.
        ok("activateUser", "user", ONLINE, "activationCode", "482913");
    }

    void stored() throws Exception {
        activated();
        // Storing a name and password makes the user ready to sign, as storeUserOnline checks.
        ok("storeUser", "user", ONLINE, "name", "Online", "password", "secret1");
    }

    static String tx(String id) {
        // Builds a transaction argument naming the user and the transaction id, for jobs that take
        // one transaction or a list of them.
        return "{\"userId\": \"online-user\", \"transactionId\": \"" + id + "\"}";
    }

    @Test
    public void activateOnline() throws Exception {
        ok("importUser", "source", server.qrText("online-user"));
        // A wrong code fails with the server's message, and the correct code is still accepted
        // afterwards.
        ExampleHost.Reply wrong = call("activateUser", "user", ONLINE, "activationCode", "000000");
        assertEquals("Activation code is incorrect", wrong.message);
        ok("activateUser", "user", ONLINE, "activationCode", "482913");
        assertEquals(true, ok("isActivated", "user", ONLINE).value);
        // Recorded during activateUser, so no waiting is needed.
        assertTrue(server.recorded("activated online-user"));
    }

    @Test
    public void storeUserOnline() throws Exception {
        stored();
        // Recorded within storeUser.
        assertTrue(server.recorded("credentials set online-user"));
        assertEquals(true, ok("isReadyToSign", "user", ONLINE).value);
        assertTrue(((String) ok("listUsers").value).contains("online-user"));
    }

    @Test
    public void submitPasswordOnline() throws Exception {
        stored();
        // A wrong password fails with the server's message, and the right password is still
        // accepted afterwards.
        assertEquals("Password is incorrect", call("submitPassword", "user", ONLINE, "password", "wrong1").message);
        ok("submitPassword", "user", ONLINE, "password", "secret1");
        // The check is recorded within submitPassword, but the password_correct event arrives
        // later and has to be awaited.
        assertTrue(server.recorded("credentials checked online-user"));
        awaitRecord("event online-user password_correct");
    }

    @Test
    public void registerUser() throws Exception {
        // Installs two packages before registering, with applicationInfo filled so that they show
        // as installed applications; the events awaited below expect them.
        for (String name : new String[]{"com.topjohnwu.magisk", "com.teamviewer.quicksupport.market"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            shadowOf(host.activity.getPackageManager()).installPackage(info);
        }
        stored();
        ok("registerUser", "user", ONLINE, "pushToken", "push-token-1");
        // The registration record is searched as text; it is empty if missing, so the assertion
        // fails and shows it.
        String registration = server.records.stream().filter(l -> l.startsWith("registered online-user")).findFirst().orElse("");
        assertTrue(registration, registration.contains("public_key") && registration.contains("push-token-1")
                && registration.contains("device_fingerprint"));
        // These events are sent after registration without waiting for an answer, hence
        // awaitRecord.
        awaitRecord("event online-user root_detected");
        awaitRecord("event online-user high_risk_apps_detected");
    }

    @Test
    public void transactionsList() throws Exception {
        activated();
        // The ids come as a JSON array string, in the server data's order.
        assertEquals("[\"tx-payment\",\"tx-login\",\"tx-contract\",\"tx-subscription\"]", ok("getTransactionsList", "user", ONLINE).value);
    }

    @Test
    public void getTransaction() throws Exception {
        activated();
        // Fields come back camel-cased, with confirmCodeLength as a number.
        JSONObject t = new JSONObject((String) ok("getTransaction", "user", ONLINE, "transactionId", "tx-login").value);
        assertEquals("Sign in to the web bank", t.getString("text"));
        assertEquals("Chrome on Linux", t.getString("snippetText"));
        assertEquals(8, t.getInt("confirmCodeLength"));
        assertEquals("demo-bank", t.getString("systemId"));
        // An unknown id fails with the server's message.
        assertEquals("No pending transaction tx-none", call("getTransaction", "user", ONLINE, "transactionId", "tx-none").message);
    }

    @Test
    public void confirmAndDeclineOnServer() throws Exception {
        stored();
        ok("registerUser", "user", ONLINE, "pushToken", "push-token-1");
        // Each transaction is fetched before it is confirmed or declined.
        for (String id : new String[]{"tx-payment", "tx-login", "tx-contract", "tx-subscription"}) ok("getTransaction", "user", ONLINE, "transactionId", id);
        // Binary data for tx-contract is fetched before it is declined.
        ok("getTransactionBinaryData", "transaction", tx("tx-contract"));
        // The transactions go as one JSON array string, and the reply is an array with one entry
        // for each.
        JSONArray confirmed = new JSONArray((String) ok("confirmTransactions", "transactions",
                "[" + tx("tx-payment") + "," + tx("tx-login") + "]").value);
        assertEquals(2, confirmed.length());
        // No entry may mention an error.
        assertTrue(confirmed.toString(), !confirmed.toString().contains("error"));
        JSONArray declined = new JSONArray((String) ok("declineTransactions", "transactions",
                "[" + tx("tx-contract") + "," + tx("tx-subscription") + "]").value);
        assertTrue(declined.toString(), !declined.toString().contains("error"));
        assertTrue(server.recorded("confirmed online-user tx-payment") && server.recorded("confirmed online-user tx-login"));
        // Declines carry the same "not authorized" reason as offline declines.
        assertTrue(server.recorded("declined online-user tx-contract (not authorized)") && server.recorded("declined online-user tx-subscription (not authorized)"));
        // After all four are confirmed or declined, none is pending.
        assertEquals("[]", ok("getTransactionsList", "user", ONLINE).value);
    }

    @Test
    public void binaryData() throws Exception {
        activated();
        ok("getTransaction", "user", ONLINE, "transactionId", "tx-contract");
        ok("getTransactionBinaryData", "transaction", tx("tx-contract"));
        // After getTransactionBinaryData, getBinaryDataUrl gives a local file path whose bytes
        // must match the server's.
        String path = (String) ok("getBinaryDataUrl", "transaction", tx("tx-contract")).value;
        assertArrayEquals(server.find("online-user").transactions.get("tx-contract").binary, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void passwordAndKeyEvents() throws Exception {
        // offline-user goes through QR import with its own activation code.
        ok("importUser", "source", server.qrText("offline-user"));
        ok("activateUser", "user", OFFLINE, "activationCode", "735104");
        ok("storeUser", "user", OFFLINE, "name", "Offline", "password", "first1");
        // Only the kind is checked here; the event it triggers is awaited next.
        assertEquals("error", call("submitPassword", "user", OFFLINE, "password", "wrong1").kind);
        awaitRecord("event offline-user password_incorrect");
        ok("submitPassword", "user", OFFLINE, "password", "first1");
        awaitRecord("event offline-user password_correct");
        // Storing again with a new password is expected to send password_changed.
        ok("storeUser", "user", OFFLINE, "name", "Offline", "password", "second2");
        awaitRecord("event offline-user password_changed");
        ok("deleteUser", "user", OFFLINE);
        // Deleting the user is expected to send key_deleted.
        awaitRecord("event offline-user key_deleted");
    }
}
