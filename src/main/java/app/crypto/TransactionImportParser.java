/*
 * Builds an online PCTransaction from a server reply, reading the object under answer and then
 * transaction_data. If that object holds a nested transaction_data, the fields come from there and
 * an inline Base64 payload is written to the transaction's cache file. Otherwise the fields come
 * from the outer object and binary data is only referenced by URL. The data type is derived last
 * from the URL and the text, and any exception is logged and gives null.
 */
package app.crypto;

import android.util.Base64;

import app.errors.PCKey;

import org.json.JSONObject;

public class TransactionImportParser implements TransactionLookup {
	@Override
	public PCTransaction parse(String data) {
		// Null or empty input returns null before anything is logged.
		if ((data == null) || data.isEmpty()) return null;

		try {
			PCTransaction transaction = new PCTransaction();
			// Every transaction parsed here is marked Online, unlike the Offline default that
			// getOrigin applies.
			transaction.origin = PCTransaction.ConnectionType.Online;

			JSONObject answer = NetworkUtils.getNestedJson(data, "answer", "transaction_data");

			PcLogger.info("PCTransactionImportFromAPIv3Answer", "getTransactionData::result = " + answer);

			// The outer value is read first, and a value in the nested object below replaces it.
			if (answer.has("confirm_code_length") && !answer.isNull("confirm_code_length")) {
				transaction.confirmCodeLength = NetworkUtils.parseIntDigits(answer.getString("confirm_code_length"));
			}

			if (answer.has("transaction_data") && !answer.isNull("transaction_data")) {
				JSONObject transactionData = answer.getJSONObject("transaction_data");

				PcLogger.info("PCTransactionImportFromAPIv3Answer", "getTransactionData::transaction:: = " + transaction);

				if (transactionData.has("confirm_code_length") && !transactionData.isNull("confirm_code_length")) {
					transaction.confirmCodeLength = NetworkUtils.parseIntDigits(transactionData.getString("confirm_code_length"));
				}
				if (transactionData.has("extended_check") && !transactionData.isNull("extended_check")) {
					transaction.extendedCheck = NetworkUtils.parseBoolean(transactionData.getString("extended_check"));
				}
				if (transactionData.has("autosign_enabled") && !transactionData.isNull("autosign_enabled")) {
					transaction.autoSignEnabled = NetworkUtils.parseBoolean(transactionData.getString("autosign_enabled"));
				}
				if (transactionData.has("transaction_text") && !transactionData.isNull("transaction_text")) {
					transaction.text = transactionData.getString("transaction_text");
					if (transactionData.has("text_render_type") && !transactionData.isNull("text_render_type")) {
						// An unknown render type is logged and falls back to raw, as does a
						// missing one; a render type is set only when the text itself is present.
						try {
							transaction.textRenderType = PCKey.valueOf(transactionData.getString("text_render_type"));
						} catch (Exception e) {
							PcLogger.errorWithThrowable("PCTransactionImportFromAPIv3Answer", "Unknown render type of transaction text", e);
							transaction.textRenderType = PCKey.raw;
						}
					} else {
						transaction.textRenderType = PCKey.raw;
					}
				}
				if (transactionData.has("snippet_text") && !transactionData.isNull("snippet_text")) {
					transaction.snippetText = transactionData.getString("snippet_text");
					if (transactionData.has("snippet_render_type") && !transactionData.isNull("snippet_render_type")) {
						try {
							transaction.snippetRenderType = PCKey.valueOf(transactionData.getString("snippet_render_type"));
						} catch (Exception e) {
							PcLogger.errorWithThrowable("PCTransactionImportFromAPIv3Answer", "Unknown render type of snippet", e);
							transaction.snippetRenderType = PCKey.raw;
						}
					} else {
						transaction.snippetRenderType = PCKey.raw;
					}
				}
				if (transactionData.has("binary_data") && !transactionData.isNull("binary_data")) {
					String bytes_base64_encoded = transactionData.getString("binary_data");
					// An empty string is skipped, so no payload file is created. Otherwise the
					// decoded bytes go to appendBinaryData. Since transactionId is never set here,
					// that file gets a random UUID name, and a write failure ends the parse with
					// null.
					if (!bytes_base64_encoded.isEmpty()) {
						byte[] bytes = Base64.decode(bytes_base64_encoded, Base64.DEFAULT);
						transaction.appendBinaryData(bytes);
					}
				}
				if (transactionData.has("type") && !transactionData.isNull("type")) {
					// Unlike the outer branch, this valueOf has no local catch, so an unknown type
					// here makes the whole parse return null.
					transaction.transactionType = PCTransaction.TransactionType.valueOf(transactionData.getString("type"));
				}
				if (transactionData.has("cms_authenticated_attributes") && !transactionData.isNull("cms_authenticated_attributes")) {
					transaction.cmsAuthenticatedAttributes = Base64.decode(transactionData.getString("cms_authenticated_attributes"), Base64.DEFAULT);
				}
				if (transactionData.has("app_extra") && !transactionData.isNull("app_extra")) {
					transaction.appExtra = transactionData.getString("app_extra");
				}
			} else {
				if (answer.has("text") && !answer.isNull("text")) {
					transaction.text = answer.getString("text");
					// An unknown render type here throws from valueOf with no local fallback,
					// which ends the parse with null.
					transaction.textRenderType = answer.has("text_render_type") && !answer.isNull("text_render_type") ? PCKey.valueOf(answer.getString("text_render_type")) : PCKey.raw;
				}
				if (answer.has("snippet_text") && !answer.isNull("snippet_text")) {
					transaction.snippetText = answer.getString("snippet_text");
					transaction.snippetRenderType = answer.has("snippet_render_type") && !answer.isNull("snippet_render_type") ? PCKey.valueOf(answer.getString("snippet_render_type")) : PCKey.raw;
				}
				if (answer.has("binary_data_url") && !answer.isNull("binary_data_url")) {
					transaction.binaryDataUrl = answer.getString("binary_data_url");
				}
				if (answer.has("extended_check") && !answer.isNull("extended_check")) {
					transaction.extendedCheck = NetworkUtils.parseBoolean(answer.getString("extended_check"));
				}
				if (answer.has("autosign_enabled") && !answer.isNull("autosign_enabled")) {
					transaction.autoSignEnabled = NetworkUtils.parseBoolean(answer.getString("autosign_enabled"));
				}
				if (answer.has("type") && !answer.isNull("type")) {
					try {
						// An unknown outer type is logged and stays UNDEFINED, so the transaction
						// still parses.
						transaction.transactionType = PCTransaction.TransactionType.valueOf(answer.getString("type"));
					} catch (Exception e) {
						transaction.transactionType = PCTransaction.TransactionType.UNDEFINED;
						PcLogger.errorWithThrowable("PCTransactionImportFromAPIv3Answer", "Unknown transaction type", e);
					}
				}
				if (answer.has("cms_authenticated_attributes") && !answer.isNull("cms_authenticated_attributes")) {
					transaction.cmsAuthenticatedAttributes = Base64.decode(answer.getString("cms_authenticated_attributes"), Base64.DEFAULT);
				}
				if (answer.has("app_extra") && !answer.isNull("app_extra")) {
					transaction.appExtra = answer.getString("app_extra");
				}
			}

			// Runs after both branches, so it sees the URL from the outer branch, or null when the
			// nested branch was taken.
			transaction.dataType = NetworkUtils.getStringContentType(transaction.binaryDataUrl, transaction.text);
			return transaction;
		} catch (Exception e) {
			PcLogger.errorWithThrowable("PCTransactionImportFromAPIv3Answer", "Caught exception while parsing transaction", e);
		}
		return null;
	}
}
