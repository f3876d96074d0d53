/*
 * Turns a server JSON response into a PCOperation by reading answer.operation_data: an optional
 * extended_check, description and app_extra, and a required transactions array. Each kept
 * transaction needs an id and a transaction_data object holding text or binary_data_url. Entries
 * without transaction_data are logged and skipped; entries with neither field are skipped
 * silently. Any exception, including the checks raised here, is logged and turned into a null
 * return.
 */
package app.crypto;

import java.util.ArrayList;

import app.errors.PCKey;

import org.json.JSONArray;
import org.json.JSONObject;

public class OperationParser {

  public static PCOperation parseOperation(String sourceOperationJson) {
    try {
      // Problems are raised as RuntimeException so the single catch below turns each one into a
      // logged null result.
      if ((null == sourceOperationJson) || sourceOperationJson.isEmpty()) {
        throw new RuntimeException("The source operation json is null or empty");
      }
      JSONObject operationData = NetworkUtils.getNestedJson(sourceOperationJson,
              "answer", "operation_data");
      PcLogger.info("PCOperationsManager", "extracted operation json = " + operationData.toString());
      PCOperation operation = new PCOperation();
      if (operationData.has("extended_check")) {
        operation.extendedCheck = operationData.getBoolean("extended_check");
      }
      if (operationData.has("description")) {
        JSONObject statusJson = operationData.getJSONObject("description");
        operation.descriptionText = statusJson.getString("text");
        // Unlike snippet and transaction text, description has no default render type; if either
        // key is missing, getString throws and the whole parse returns null.
        operation.descriptionRenderType = PCKey.valueOf(statusJson.getString("text_render_type"));
      }
      if (!operationData.has("transactions")) {
        throw new RuntimeException("No transactions passed in operation data");
      }
      JSONArray array = operationData.getJSONArray("transactions");
      if (array.length() == 0) {
        throw new RuntimeException("Operation data contains empty transaction set");
      }
      ArrayList<PCTransaction> transactions = new ArrayList<>(array.length());
      for (int i = 0; i < array.length(); i++) {
        JSONObject item = array.getJSONObject(i);
        PCTransaction transaction = new PCTransaction();
        // A missing or JSON-null id aborts the whole operation, not just this entry.
        if (item.has("transaction_id") && !item.isNull("transaction_id")) {
          transaction.transactionId = item.getString("transaction_id");
        } else {
          throw new RuntimeException("Missing transaction id in transaction at position " + i);
        }
        if (item.has("snippet") && !item.isNull("snippet")) {
          JSONObject snippetJson = item.getJSONObject("snippet");
          if (snippetJson.has("text") && !snippetJson.isNull("text")) {
            transaction.snippetText = snippetJson.getString("text");
            if (snippetJson.has("text_render_type") &&
                    !snippetJson.isNull("text_render_type")) {
              transaction.snippetRenderType = PCKey.valueOf(snippetJson.getString("text_render_type"));
            } else {
              // Render type defaults to raw only when snippet text exists; without text, both
              // snippet fields stay unset.
              transaction.snippetRenderType = PCKey.raw;
            }
          }
        }
        if (item.has("transaction_data") && !item.isNull("transaction_data")) {
          JSONObject dataJson = item.getJSONObject("transaction_data");
          if (dataJson.has("binary_data_url") &&
                  !dataJson.isNull("binary_data_url")) {
            transaction.binaryDataUrl = dataJson.getString("binary_data_url");
          }
          if (dataJson.has("text") &&
                  !dataJson.isNull("text")) {
            transaction.text = dataJson.getString("text");
          }
          if (dataJson.has("text_render_type") &&
                  !dataJson.isNull("text_render_type")) {
            transaction.textRenderType = PCKey.valueOf(dataJson.getString("text_render_type"));
          } else {
            transaction.textRenderType = PCKey.raw;
          }
          // An entry with neither text nor URL is dropped without a log, unlike one that lacks
          // transaction_data.
          if ((null == transaction.text) && (null == transaction.binaryDataUrl)) {
            continue;
          }
          // The content type is worked out from whichever of the URL and the text is present.
          transaction.dataType = NetworkUtils.getStringContentType(transaction.binaryDataUrl, transaction.text);
          transaction.origin = PCTransaction.ConnectionType.Online;
          transactions.add(transaction);
        } else {
          PcLogger.error("PCOperationsManager", "Missing transaction data in transaction at position " + i);
        }
      }
      // Example: with two entries, one lacking transaction_data and one holding only
      // text_render_type, no transaction is added and parsing fails here.
      if (transactions.size() == 0) {
        throw new RuntimeException("Operation does not contain any valid transaction");
      }
      operation.transactions = transactions;
      if (operationData.has("app_extra") && !operationData.isNull("app_extra")) {
        operation.appExtra = operationData.getString("app_extra");
      }
      return operation;
    } catch (Exception ex) {
      PcLogger.errorWithThrowable("PCOperationsManager", "Exception caught while importing the operation", ex);
      return null;
    }
  }
}
