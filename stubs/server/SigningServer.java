package server;

import app.crypto.BitFlags;
import app.crypto.ConfirmationData;
import app.crypto.HexUtils;
import app.crypto.KeyStoreCryptoHelper;
import app.crypto.NetworkUtils;
import app.crypto.PCTransaction;
import app.crypto.PCUser;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands for the signing server, which can't be had here: a small working server on 127.0.0.1
 * that answers the v3+ API as the interactors in app.crypto speak it (version 7), from the users
 * and transactions of a data file. It checks every signed request's PC-Authorization with the
 * user's kAuth, the activation and credential values, and each confirmation or decline code and
 * signature; it records registrations, events, confirmations and declines and prints them.
 * Run: SigningServer <port> <data file> [<user id>]; with a user id it prints that user's import
 * texts (QR and JSON v3, pointing at http://127.0.0.1:<port>/) and exits.
 */
public class SigningServer {
    public static final int API_VERSION = 7;
    public static final int PERIOD = 180;

    /** A user as the server keeps it. */
    public static class User {
        String id, system, expDate, name, code, salt, secret, credential;
        int flags;
        byte[] kHmac, kAuth, checkValue;
        PublicKey publicKey;
        final Map<String, Transaction> transactions = new LinkedHashMap<>();
    }

    /** A transaction; state is null while it waits, then "confirmed" or "declined". */
    public static class Transaction {
        String id, text, snippet, state;
        int codeLength;
        byte[] binary;
        File file;
    }

    /** A refused request: its HTTP status and the error the client reads. */
    static class Refusal extends RuntimeException {
        final int status;
        final String code;

        Refusal(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    /** What the server recorded, one line each, e.g. "event u1 password_correct". */
    public final List<String> records = Collections.synchronizedList(new ArrayList<>());
    /** The port; 0 picks a free one when the server starts. */
    public int port;
    HttpServer http;

    public SigningServer(int port, String dataFile) throws Exception {
        this.port = port;
        JSONArray list = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)).getJSONArray("users");
        for (int i = 0; i < list.length(); i++) {
            JSONObject j = list.getJSONObject(i);
            User u = new User();
            u.id = j.getString("user_id");
            u.system = j.getString("system_id");
            u.expDate = j.getString("exp_date");
            u.flags = j.getInt("flags");
            u.name = j.has("user_name") ? j.getString("user_name") : null;
            u.kHmac = HexUtils.fromHex(j.getString("k_hmac"));
            u.kAuth = HexUtils.fromHex(j.getString("k_auth"));
            u.code = j.getString("activation_code");
            u.salt = j.has("credentials_salt") ? j.getString("credentials_salt") : null;
            u.secret = j.has("activation_secret") ? j.getString("activation_secret") : null;
            JSONArray txs = j.optJSONArray("transactions");
            for (int k = 0; txs != null && k < txs.length(); k++) {
                JSONObject t = txs.getJSONObject(k);
                Transaction tx = new Transaction();
                tx.id = t.getString("id");
                tx.text = t.has("text") ? t.getString("text") : null;
                tx.snippet = t.has("snippet") ? t.getString("snippet") : null;
                tx.codeLength = t.getInt("confirm_code_length");
                if (t.has("binary")) {
                    tx.binary = HexUtils.base64Decode(t.getString("binary"));
                    tx.file = File.createTempFile("tx-" + tx.id, ".bin");
                    tx.file.deleteOnExit();
                    Files.write(tx.file.toPath(), tx.binary);
                }
                u.transactions.put(tx.id, tx);
            }
            users.put(u.system + "/" + u.id, u);
        }
    }

    public static void main(String[] args) throws Exception {
        SigningServer server = new SigningServer(Integer.parseInt(args[0]), args[1]);
        if (args.length > 2) {
            System.out.println(server.qrText(args[2]) + "\n\n" + server.jsonText(args[2]));
            return;
        }
        server.start();
    }

    public SigningServer start() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        port = http.getAddress().getPort();
        System.out.println("Signing server stand-in on http://127.0.0.1:" + port + "/");
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    // ------------------------------------------------------------------ import texts

    /** The user's raw keys (kHmac then kAuth) encrypted the way the SDK decrypts them at activation. */
    String encryptedKeys(User u) {
        byte[] secret = BitFlags.isBit9(u.flags) ? HexUtils.base64Decode(u.secret) : u.code.getBytes(StandardCharsets.UTF_8);
        KeyStoreCryptoHelper helper = KeyStoreCryptoHelper.getInstance();
        SecretKey kek = helper.deriveKeyEncryptionKey(secret, u.id.getBytes(StandardCharsets.UTF_8)).secretKey;
        return HexUtils.base64Encode(helper.decrypt(kek, NetworkUtils.concatBytes(u.kHmac, u.kAuth), null, null).hmac);
    }

    User find(String userId) {
        for (User u : users.values()) {
            if (u.id.equals(userId)) return u;
        }
        throw new IllegalArgumentException("No user " + userId);
    }

    public String url() {
        return "http://127.0.0.1:" + port + "/";
    }

    /** The QR text (QrValueParser's form) of a user. */
    public String qrText(String userId) {
        User u = find(userId);
        return String.join("\n", "201", u.id, u.system, u.expDate, encryptedKeys(u), String.valueOf(u.flags),
                url(), u.salt == null ? "" : u.salt, u.name == null ? "" : u.name).trim();
    }

    /** The JSON v3 text (JsonV3Parser's form) of a user. */
    public String jsonText(String userId) {
        User u = find(userId);
        try {
            return new JSONObject().put("user_id", u.id).put("system_id", u.system).put("exp_date", u.expDate)
                    .put("encrypted_key", encryptedKeys(u)).put("flags", u.flags).put("url", url())
                    .put("credentials_salt", u.salt).put("user_name", u.name).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ requests

    synchronized void handle(HttpExchange exchange) {
        String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
        int status = 200;
        String type = "application/json; charset=utf-8", outcome;
        byte[] out;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            Object answer = route(method, path, body, exchange.getRequestHeaders().getFirst("PC-Authorization"),
                    "http://" + exchange.getRequestHeaders().getFirst("Host"));
            if (answer instanceof byte[]) {
                out = (byte[]) answer;
                type = "application/octet-stream";
                outcome = out.length + " bytes";
            } else {
                out = answer.toString().getBytes(StandardCharsets.UTF_8);
                outcome = answer.toString();
            }
        } catch (Exception e) {
            Refusal r = e instanceof Refusal ? (Refusal) e : new Refusal(400, "110", "Bad request: " + e);
            status = r.status;
            outcome = r.getMessage();
            out = ("{\"answer\": {\"result\": " + json("error_code", r.code, "error_message", r.getMessage()) + "}}")
                    .getBytes(StandardCharsets.UTF_8);
        }
        System.out.println(method + " " + path + " -> " + status + " " + outcome);
        try {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, out.length);
            exchange.getResponseBody().write(out);
        } catch (Exception e) {
            System.out.println("  reply failed: " + e);
        }
        exchange.close();
    }

    Object route(String method, String path, byte[] body, String auth, String host) throws Exception {
        if (method.equals("GET") && path.equals("/health_check")) {
            return json("pc_api_version", API_VERSION);
        }
        // jsonrequest_v3[/remote]/{sys}/users/{uid}[/operation]
        String[] p = path.substring(1).split("/");
        boolean remote = p.length > 1 && p[1].equals("remote");
        int at = remote ? 2 : 1;
        if (p.length < at + 3 || !p[0].equals("jsonrequest_v3") || !p[at + 1].equals("users")) {
            throw new Refusal(400, "100", "Unknown method " + method + " " + path);
        }
        User u = users.get(p[at] + "/" + p[at + 2]);
        if (u == null) {
            throw new Refusal(400, "101", "Unknown user " + p[at + 2] + " of system " + p[at]);
        }
        String operation = String.join("/", Arrays.copyOfRange(p, at + 3, p.length));
        JSONObject in = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
        if (remote && method.equals("POST") && operation.equals("key/activate")) {
            return activate(u, in);
        }
        if (remote) {
            throw new Refusal(400, "100", "Unknown method " + method + " " + path);
        }
        if (!HexUtils.toHex(KeyStoreCryptoHelper.getInstance().hmacSha256(u.kAuth, sha256(body))).equals(auth)) {
            throw new Refusal(401, "102", "PC-Authorization does not match the request");
        }
        if (method.equals("PATCH") && operation.isEmpty()) {
            return register(u, in);
        }
        if (method.equals("POST")) {
            switch (operation) {
                case "transactions/get_list":
                    JSONArray ids = new JSONArray();
                    for (Transaction tx : u.transactions.values()) {
                        if (tx.state == null) ids.put(tx.id);
                    }
                    return answer(json("transaction_list", ids));
                case "events":
                    in.remove("event");
                    record("event " + u.id + " " + in.optString("event_type") + " " + in);
                    return answer(new JSONObject());
                case "key/credentials/get_salt":
                    return answer(json("credentials", json("salt", u.salt)));
                case "key/credentials/set":
                    return setCredentials(u, in);
                case "key/credentials/auth":
                    return checkCredentials(u, in);
            }
            if (p.length == at + 6 && p[at + 3].equals("transactions")) {
                Transaction tx = u.transactions.get(p[at + 4]);
                if (tx == null || tx.state != null) {
                    throw new Refusal(400, "103", "No pending transaction " + p[at + 4]);
                }
                switch (p[at + 5]) {
                    case "get_data":
                        return answer(json("text", tx.text, "snippet_text", tx.snippet, "confirm_code_length", tx.codeLength,
                                "binary_data_url", tx.binary == null ? null : host + path.replace("/get_data", "/get_binary_data")));
                    case "get_binary_data":
                        if (tx.binary == null) throw new Refusal(400, "109", "Transaction " + tx.id + " has no binary data");
                        return tx.binary;
                    case "confirm":
                        return finish(u, tx, null, in.optString("confirm_code"), in.optString("signature"));
                    case "decline":
                        return finish(u, tx, in.optString("decline_reason"), in.optString("decline_code"), null);
                }
            }
        }
        throw new Refusal(400, "100", "Unknown method " + method + " " + path);
    }

    /** key/activate: activation = base64(SHA-256(X || ts)), X = SHA-256(UTF-8 code || salt). */
    JSONObject activate(User u, JSONObject in) throws Exception {
        if (u.secret == null) {
            throw new Refusal(400, "108", "User " + u.id + " is not activated online");
        }
        byte[] x = sha256(NetworkUtils.concatBytes(u.code.getBytes(StandardCharsets.UTF_8), HexUtils.base64Decode(u.salt)));
        if (!HexUtils.base64Encode(sha256(NetworkUtils.concatBytes(x, HexUtils.longToBytes(in.getLong("timestamp"))))).equals(in.optString("activation"))) {
            throw new Refusal(403, "106", "Activation code is incorrect");
        }
        record("activated " + u.id);
        return credential(u.secret);
    }

    /** key/credentials/set: confirm_code = base64(HMAC(kHmac, check_value || ts)); a fresh credential value. */
    JSONObject setCredentials(User u, JSONObject in) throws Exception {
        byte[] x = HexUtils.base64Decode(in.getString("check_value"));
        if (!HexUtils.base64Encode(KeyStoreCryptoHelper.getInstance().hmacSha256(u.kHmac, NetworkUtils.concatBytes(x, HexUtils.longToBytes(in.getLong("timestamp"))))).equals(in.optString("confirm_code"))) {
            throw new Refusal(403, "107", "confirm_code does not match");
        }
        byte[] value = new byte[32];
        new SecureRandom().nextBytes(value);
        u.checkValue = x;
        u.credential = HexUtils.base64Encode(value);
        record("credentials set " + u.id);
        return credential(u.credential);
    }

    /** key/credentials/auth: auth_value = base64(SHA-256(stored check_value || ts)). */
    JSONObject checkCredentials(User u, JSONObject in) throws Exception {
        if (u.checkValue == null) {
            throw new Refusal(400, "108", "No credentials are set for " + u.id);
        }
        if (!HexUtils.base64Encode(sha256(NetworkUtils.concatBytes(u.checkValue, HexUtils.longToBytes(in.getLong("timestamp"))))).equals(in.optString("auth_value"))) {
            throw new Refusal(403, "107", "Password is incorrect");
        }
        record("credentials checked " + u.id);
        return credential(u.credential);
    }

    JSONObject register(User u, JSONObject in) throws Exception {
        if (in.has("public_key")) {
            u.publicKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(HexUtils.fromHex(in.getString("public_key"))));
        }
        in.remove("event");
        record("registered " + u.id + " " + in);
        return answer(new JSONObject());
    }

    /**
     * Confirm (reason null) or decline: the code must be the HMAC with kHmac over the transaction's
     * confirmation bytes for the current or the previous period; a registered key must sign them.
     */
    JSONObject finish(User u, Transaction tx, String reason, String code, String signature) throws Exception {
        long now = System.currentTimeMillis() / 1000 / PERIOD;
        for (long t = now; t >= now - 1; t--) {
            byte[] data = confirmationBytes(u, tx, t, reason);
            if (!HexUtils.toHex(KeyStoreCryptoHelper.getInstance().hmacSha256(u.kHmac, data)).equals(code)) continue;
            if (reason == null && u.publicKey != null && !verifies(u.publicKey, data, signature)) {
                throw new Refusal(403, "105", "Signature does not verify");
            }
            tx.state = reason == null ? "confirmed" : "declined";
            record(tx.state + " " + u.id + " " + tx.id + (reason == null ? "" : " (" + reason + ")"));
            return answer(new JSONObject());
        }
        throw new Refusal(403, "104", (reason == null ? "Confirmation" : "Declination") + " code is incorrect");
    }

    /** The bytes the client's code covers, built by the client's own ConfirmationData. */
    byte[] confirmationBytes(User u, Transaction tx, long t, String reason) {
        PCTransaction view = new PCTransaction();
        view.label = u.system;
        view.alias = u.id;
        view.transactionId = tx.id;
        view.text = tx.text;
        view.snippetText = tx.snippet;
        view.binaryFile = tx.file;
        ConfirmationData data = view.createConfirmation(reason);
        data.setUser(new PCUser());
        data.setTimestamp(t * PERIOD);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (data.isValid()) {
            byte[] chunk = data.getBytes();
            if (chunk != null) out.writeBytes(chunk);
        }
        return out.toByteArray();
    }

    static boolean verifies(PublicKey key, byte[] data, String signature) {
        try {
            Signature s = Signature.getInstance("SHA256withECDSA");
            s.initVerify(key);
            s.update(data);
            return s.verify(HexUtils.fromHex(signature));
        } catch (Exception e) {
            return false;
        }
    }

    // ------------------------------------------------------------------ helpers

    void record(String line) {
        records.add(line);
        System.out.println("  " + line);
    }

    public boolean recorded(String prefix) {
        synchronized (records) {
            for (String line : records) {
                if (line.startsWith(prefix)) return true;
            }
        }
        return false;
    }

    static JSONObject credential(String value) throws Exception {
        return answer(json("credentials", json("credential_value", value)));
    }

    static JSONObject answer(Object value) throws Exception {
        return json("answer", value);
    }

    /** An object of name/value pairs; null values are left out. */
    static JSONObject json(Object... pairs) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < pairs.length; i += 2) {
                o.put((String) pairs[i], pairs[i + 1]);
            }
            return o;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] sha256(byte[] data) {
        return KeyStoreCryptoHelper.getInstance().calculateHash(data).hmac;
    }
}
