/*
 * Reuses the v3 parser by nesting the v1 object two levels deep: data {"a":1} becomes
 * {"transaction_data":{"transaction_data":{"a":1}}}. data is pasted in unescaped, so it must be
 * the text of one JSON object.
 */
package app.crypto;

/**
 * The v1 answer to get_transaction_data: one object with the older field names that a v3 answer
 * still allows inside transaction_data (transaction_text, snippet_text and their render types,
 * confirm_code_length, binary_data inline as base64, type, extended_check, autosign_enabled,
 * cms_authenticated_attributes, app_extra). The v3 answer's parser reads it there.
 */
public class LegacyTransactionParser implements TransactionLookup {
    @Override
    public PCTransaction parse(String data) {
        return new TransactionImportParser().parse("{\"transaction_data\":{\"transaction_data\":" + data + "}}");
    }
}
