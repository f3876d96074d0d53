/*
 * Turns a server response body into a PCTransaction by reading optional fields from a nested JSON
 * object. Each field is copied only when its key is present and not JSON null, so absent keys
 * leave the transaction's defaults in place. Text and snippet render types fall back to raw when
 * they are missing or not recognised. Any exception during parsing is logged and makes the whole
 * result null, as does a null or empty body.
 */
package app.crypto;

import app.errors.PCKey;

import org.json.JSONObject;

/**
 * Holds no state, so one instance can serve every call to parse.
 */
public class JsonTransactionParser implements TransactionLookup {

    public static final String TAG = TransactionImportParser.class.getSimpleName();

    @Override
    public PCTransaction parse(String responseBody) {

        if (responseBody == null || responseBody.isEmpty()) {
            return null;
        }
        try {
            PCTransaction transaction = new PCTransaction();
            // getNestedJson chooses the object the fields are read from; a null result fails at
            // the first has call and is caught below, giving null.
            JSONObject resultJson = NetworkUtils.getNestedJson(responseBody);
            PcLogger.info(TAG, "getTransactionData::result = " + resultJson);

            if (resultJson.has("confirm_code_length") && !resultJson.isNull("confirm_code_length")) {
                String confirmCodeLen = resultJson.getString("confirm_code_length");
                // The length is read as a string and converted by parseIntDigits rather than read
                // as a JSON number.
                transaction.confirmCodeLength = NetworkUtils.parseIntDigits(confirmCodeLen);
            }
            // Only PUSH, compared ignoring case, marks the transaction Online; any other non-null
            // value makes it Offline, and a missing key leaves origin unset.
            if (resultJson.has("confirm_type") && !resultJson.isNull("confirm_type"))
                transaction.origin = resultJson.getString("confirm_type").equalsIgnoreCase("PUSH") ? PCTransaction.ConnectionType.Online : PCTransaction.ConnectionType.Offline;

            if (resultJson.has("confirm_code_length") && !resultJson.isNull("confirm_code_length")) {
                String confirmCodeLen = resultJson.getString("confirm_code_length");
                transaction.confirmCodeLength = NetworkUtils.parseIntDigits(confirmCodeLen);
            }
            // Flags are read as strings and converted by NetworkUtils.parseBoolean.
            if (resultJson.has("extended_check") && !resultJson.isNull("extended_check")) {
                String extendedCheck = resultJson.getString("extended_check");
                transaction.extendedCheck = NetworkUtils.parseBoolean(extendedCheck);
            }
            if (resultJson.has("autosign_enabled") && !resultJson.isNull("autosign_enabled")) {
                String autosignEnabled = resultJson.getString("autosign_enabled");
                transaction.autoSignEnabled = NetworkUtils.parseBoolean(autosignEnabled);
            }
            // The render type is looked at only when text is present, so a render type sent
            // without text is ignored and textRenderType stays unset.
            if (resultJson.has("text") && !resultJson.isNull("text")) {
                transaction.text = resultJson.getString("text");
                if (resultJson.has("text_render_type") && !resultJson.isNull("text_render_type")) {
                    try {
                        // Enum.valueOf needs the exact PCKey constant name; an unknown name throws
                        // IllegalArgumentException, which is logged and replaced by raw.
                        transaction.textRenderType = PCKey.valueOf(resultJson.getString("text_render_type"));

                    } catch (Exception e) {

                        PcLogger.errorWithThrowable(TAG, "Unknown render type of transaction text", e);
                        transaction.textRenderType = PCKey.raw;
                    }
                } else {
                    transaction.textRenderType = PCKey.raw;
                }
            }

            // Same rules as for text: without a snippet, snippetRenderType stays unset.
            if (resultJson.has("snippet_text") && !resultJson.isNull("snippet_text")) {
                transaction.snippetText = resultJson.getString("snippet_text");
                if (resultJson.has("snippet_render_type") && !resultJson.isNull("snippet_render_type")) {
                    try {
                        transaction.snippetRenderType = PCKey.valueOf(resultJson.getString("snippet_render_type"));
                    } catch (Exception e) {

                        PcLogger.errorWithThrowable(TAG, "Unknown render type of snippet", e);
                        transaction.snippetRenderType = PCKey.raw;
                    }
                } else {
                    transaction.snippetRenderType = PCKey.raw;
                }
            }

            if (resultJson.has("paycontrol_transaction_version") && !resultJson.isNull("paycontrol_transaction_version")) {
                transaction.version = resultJson.getString("paycontrol_transaction_version");
            }
            // Read after the other version key, so when both are present pc_transaction_version
            // wins.
            if (resultJson.has("pc_transaction_version") && !resultJson.isNull("pc_transaction_version")) {
                transaction.version = resultJson.getString("pc_transaction_version");
            }
            // system_id is stored as label and user_id as alias.
            if (resultJson.has("system_id") && !resultJson.isNull("system_id")) {
                transaction.label = resultJson.getString("system_id");
            }
            if (resultJson.has("user_id") && !resultJson.isNull("user_id")) {
                transaction.alias = resultJson.getString("user_id");
            }
            if (resultJson.has("transaction_id") && !resultJson.isNull("transaction_id")) {
                transaction.transactionId = resultJson.getString("transaction_id");
            }
            if (resultJson.has("app_extra") && !resultJson.isNull("app_extra")) {
                transaction.appExtra = resultJson.getString("app_extra");
            }
            // Runs after every field is set, so it sees the final text. This parser does not fill
            // binaryFile.
            transaction.dataType = NetworkUtils.getFileContentType(transaction.binaryFile, transaction.text);
            return transaction;
        } catch (Exception e) {
            PcLogger.errorWithThrowable(TAG, "Caught exception while parsing transaction", e);
            return null;
        }

    }
}
