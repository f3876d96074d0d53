/*
 * Drives channel "dalremex" through ExampleHost to import transactions and to produce offline
 * confirm and decline codes, and checks two static helpers directly. setUp starts a fresh host,
 * calls initialize, then stores user u1, whose value every offline call passes as "user".
 * importTransaction returns a JSON string, and the tests hand that string back unchanged as the
 * "transaction" argument. Failures arrive as a Reply whose code is compared, not as exceptions.
 */
package dalremex.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;


import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.crypto.CryptoHelper;
import app.crypto.TransactionsManager;
import host.ExampleHost;

/**
 * Importing transactions and their offline confirm and decline codes, through SdkPlugin.
 */
@RunWith(RobolectricTestRunner.class)
public class TransactionsTest {
    /**
     * Imports as transaction tx1 of user u1, with the last line as its text, and yields 6-digit
     * confirm codes. Its first line is what detectFormat takes as the line-based form.
     */
    static final String QR = "203\nsys1\nu1\ntx1\n1\n6\nPay 100 to shop";
    /**
     * confirm_code_length is a string here, yet it still yields 8-digit codes, so the import
     * accepts the length as text.
     */
    static final String JSON = "{\"transaction_id\": \"tx2\", \"user_id\": \"u1\", \"system_id\": \"sys1\", \"text\": \"Pay 5\", \"confirm_code_length\": \"8\"}";
    /**
     * The transaction sits under answer.transaction_data, with no transaction or user id; only its
     * text is checked.
     */
    static final String SERVER_ANSWER = "{\"answer\": {\"transaction_data\": {\"text\": \"Sign 12\", \"confirm_code_length\": 6}}}";
    ExampleHost host;
    String user;

    @Before
    public void setUp() throws Exception {
        host = new ExampleHost().start();
        call("initialize");
        // storedUser is given the user id and a password; the value it returns is the "user"
        // argument for every confirm and decline call below.
        user = SdkPluginTest.storedUser(host, "u1", "secret1");
    }

    /**
     * Shorthand, so each call names only the method and its argument pairs.
     */
    ExampleHost.Reply call(String method, Object... keysAndValues) throws Exception {
        return host.dalremex(method, keysAndValues);
    }

    @Test
    public void importTransactionInThreeForms() throws Exception {
        JSONObject qr = new JSONObject((String) call("importTransaction", "source", QR).value);
        assertEquals("tx1", qr.getString("transactionId"));
        assertEquals("u1", qr.getString("userId"));
        assertEquals("Pay 100 to shop", qr.getString("text"));
        assertEquals("tx2", new JSONObject((String) call("importTransaction", "source", JSON).value).getString("transactionId"));
        assertEquals("Sign 12", new JSONObject((String) call("importTransaction", "source", SERVER_ANSWER).value).getString("text"));
        // Importing the same answer twice gives the same text, so a repeat import is not refused
        // as a duplicate.
        assertEquals("Sign 12", new JSONObject((String) call("importTransaction", "source", SERVER_ANSWER).value).getString("text"));
        // Drops the user id from the JSON form; both imports of it still succeed.
        String withoutUser = JSON.replace("\"user_id\": \"u1\", ", "");
        assertEquals("success", call("importTransaction", "source", withoutUser).kind);
        assertEquals("success", call("importTransaction", "source", withoutUser).kind);
        // Text that matches no known form fails with this error code instead of returning a value.
        assertEquals("IMPORT_JSON_IS_MISSING", call("importTransaction", "source", "no transaction").code);
    }

    @Test
    public void confirmAndDeclineOffline() throws Exception {
        // The returned JSON strings are passed back as they are.
        String tx1 = (String) call("importTransaction", "source", QR).value;
        String tx2 = (String) call("importTransaction", "source", JSON).value;
        JSONObject confirm = new JSONObject((String) call("confirmTransactionOffline", "user", user, "transaction", tx1).value);
        // The code length follows the transaction: 6 from the line-based form here, 8 from the
        // JSON form below.
        assertEquals(6, confirm.getString("decimalConfirmCode").length());
        // For these transactions only the decimal form is filled, and confirmCode stays empty.
        assertEquals("", confirm.getString("confirmCode"));
        // Confirming again with the same user and transaction gives the same code.
        assertEquals(confirm.getString("decimalConfirmCode"),
                new JSONObject((String) call("confirmTransactionOffline", "user", user, "transaction", tx1).value).getString("decimalConfirmCode"));
        assertEquals(8, new JSONObject((String) call("confirmTransactionOffline", "user", user, "transaction", tx2).value).getString("decimalConfirmCode").length());

        // Declining takes no reason argument; the reply reports "not authorized" and a decline
        // code that differs from the confirm code.
        JSONObject decline = new JSONObject((String) call("declineTransactionOffline", "user", user, "transaction", tx1).value);
        assertEquals("not authorized", decline.getString("reason"));
        assertNotEquals(confirm.getString("decimalConfirmCode"), decline.getString("decimalDeclineCode"));
    }

    @Test
    public void refusedWithoutPassword() throws Exception {
        String tx1 = (String) call("importTransaction", "source", QR).value;
        // After resetUser, both offline operations fail with the general error, even though the
        // transaction was imported before the reset.
        call("resetUser", "user", user);
        assertEquals("PC_ERROR_GENERAL", call("confirmTransactionOffline", "user", user, "transaction", tx1).code);
        assertEquals("PC_ERROR_GENERAL", call("declineTransactionOffline", "user", user, "transaction", tx1).code);
    }

    @Test
    public void transactionWithoutTextIsRefused() throws Exception {
        // A transaction with ids but no text still imports; only confirming or declining it fails.
        String tx = (String) call("importTransaction", "source", "{\"transaction_id\": \"tx3\", \"user_id\": \"u1\"}").value;
        assertEquals("PC_ERROR_GENERAL", call("confirmTransactionOffline", "user", user, "transaction", tx).code);
        assertEquals("PC_ERROR_GENERAL", call("declineTransactionOffline", "user", user, "transaction", tx).code);
    }

    @Test
    public void expiredUserIsRefused() throws Exception {
        String expired = SdkPluginTest.user("u5");
        // Moves the date in u5's import text into the past, then activates and stores u5 as usual,
        // so only that date differs from u1's setup.
        call("importUser", "source", SdkPluginTest.qrUser("u5").replace("31.12.2099", "01.01.2020"));
        call("activateUser", "user", expired, "activationCode", SdkPluginTest.CODE);
        call("storeUser", "user", expired, "name", "n5", "password", "secret5");
        // Rewrites the user line of the line-based form so that the transaction belongs to u5.
        String tx = (String) call("importTransaction", "source", QR.replace("\nu1\n", "\nu5\n")).value;
        assertEquals("PC_ERROR_GENERAL", call("confirmTransactionOffline", "user", expired, "transaction", tx).code);
    }

    @Test
    public void codeTruncation() {
        // A fixed input of bytes 0 to 31 makes the expected digits reproducible.
        byte[] hmac = new byte[32];
        for (int i = 0; i < hmac.length; i++) hmac[i] = (byte) i;
        assertEquals("000000", CryptoHelper.truncateConfirmationCode(hmac, 6));
        assertEquals("757217817", CryptoHelper.truncateConfirmationCode(hmac, 9));
        // The 10-digit result ends with the 9-digit one.
        assertEquals("9757217817", CryptoHelper.truncateConfirmationCode(hmac, 10));
        // Lengths outside 6 to 10 give null rather than a shorter or padded code.
        assertNull(CryptoHelper.truncateConfirmationCode(hmac, 5));
        assertNull(CryptoHelper.truncateConfirmationCode(hmac, 11));
    }

    @Test
    public void formatDetection() {
        // A top-level answer key decides the form even when transaction_id is present too.
        assertEquals(TransactionsManager.AnswerFormat.v3Answer, TransactionsManager.detectFormat("{\"answer\": {}, \"transaction_id\": 1}"));
        assertEquals(TransactionsManager.AnswerFormat.qrValueV3, TransactionsManager.detectFormat(JSON));
        // A transaction_text key marks the v1 answer form.
        assertEquals(TransactionsManager.AnswerFormat.v1Answer, TransactionsManager.detectFormat("{\"transaction_text\": \"x\"}"));
        // The line-based form is also recognised with a CRLF line ending.
        assertEquals(TransactionsManager.AnswerFormat.qrValue, TransactionsManager.detectFormat("203\r\nsys1"));
        // A first line of 20 matches no form, and neither does empty text; both give null.
        assertNull(TransactionsManager.detectFormat("20\nsys1"));
        assertNull(TransactionsManager.detectFormat(""));
    }
}
