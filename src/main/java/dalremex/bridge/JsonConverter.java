/*
 * Turns users, transactions, and confirmation and declination results into JSONObjects with fixed
 * key names, using one static overload per type. Each overload fills a new object and returns it,
 * even when a put fails partway.
 */
package dalremex.bridge;

import org.json.JSONException;
import org.json.JSONObject;

import app.crypto.ConfirmData;
import app.crypto.DeclineData;
import app.crypto.PCTransaction;
import app.crypto.PCUser;

/**
 * The JSON that SdkPlugin replies with. Flutter hands a user or transaction back by the same
 * JSON: findUser reads "userId", findTransaction "transactionId" and "userId" (the transaction's
 * alias). Null values are left out.
 */
public class JsonConverter {

  public static JSONObject toJson(PCUser user) {
    JSONObject json = new JSONObject();
    try {
      json.put("userId", user.getUserId());
      // The user's account id is sent under the key "systemId".
      json.put("systemId", user.getAccountId());
      json.put("name", user.getName());
      json.put("isActivated", user.isActivated());
    } catch (JSONException ignored) {
    }
    // If a JSONException was thrown, this returns whatever fields were put before it, because the
    // catch ignores the exception.
    return json;
  }

  public static JSONObject toJson(PCTransaction transaction) {
    JSONObject json = new JSONObject();
    try {
      json.put("transactionId", transaction.getTransactionId());
      // The transaction's alias goes under "userId" and its label under "systemId", the same keys
      // a user object uses.
      json.put("userId", transaction.getAlias());
      json.put("systemId", transaction.getLabel());
      json.put("text", transaction.getText());
      json.put("snippetText", transaction.getSnippetText());
      json.put("confirmCodeLength", transaction.getConfirmCodeLength());
      json.put("hasBinaryData", transaction.hasBinaryData());
    } catch (JSONException ignored) {
    }
    return json;
  }

  public static JSONObject toJson(ConfirmData data) {
    JSONObject json = new JSONObject();
    try {
      json.put("confirmCode", data.getConfirmCode());
      json.put("decimalConfirmCode", data.decimalConfirmCode);
      json.put("signature", data.getSignature());
      json.put("T", data.T);
    } catch (JSONException ignored) {
    }
    return json;
  }

  public static JSONObject toJson(DeclineData data) {
    JSONObject json = new JSONObject();
    try {
      // A declination uses declineCode and decimalDeclineCode, in parallel with the confirmation's
      // keys.
      json.put("declineCode", data.getCode());
      json.put("decimalDeclineCode", data.decimalCode);
      json.put("reason", data.getReason());
      json.put("T", data.T);
    } catch (JSONException ignored) {
    }
    return json;
  }
}
