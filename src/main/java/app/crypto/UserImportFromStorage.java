/*
 * Rebuilds a stored PCUser from JSON whose keys are StorageManager column names. Every imported
 * user is marked activated, and most scalar fields are read through the NetworkUtils opt helpers.
 * The format of the key material depends on the stored key version: hex strings below 6, and
 * Base64 data, iv and hmac triples from 6 on. A public key missing from the JSON is loaded from
 * the key store by its alias, and any exception is logged and gives null.
 */
package app.crypto;

import static app.crypto.StorageManager.KeyColumn.*;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserImportFromStorage implements UserParser {
	@Override
	public PCUser parse(String json) {
		// This log runs before the null and empty check below, so null input is still logged as
		// null.
		PcLogger.verboseLog("PCUserImportFromStorage", "Importing user from: " + (json == null ? "null" : json.length() + " chars"));

		if ((json == null) || json.isEmpty()) return null;

		try {
			JSONObject root = new JSONObject(json);

			PCUser user = new PCUser();

			// A result of -1 triggers the fallback below, which rebuilds the flags from the
			// fingerprint column.
			int flags = NetworkUtils.optIntOrMinusOne(root, KEY_KEYS_FLAG.getColumnName());
			int keyVersion = NetworkUtils.optInt(root, KEY_VERSION.getColumnName());

			if (root.has(TYPE.getColumnName()) && !root.isNull(TYPE.getColumnName())) {
				user.userType = root.getInt(TYPE.getColumnName());
			} else {
				// A missing or null type becomes 0 rather than failing the import.
				user.userType = 0;
			}
			user.userState = PCUser.UserState.ACTIVATED;
			user.activationState = PCUser.ActivationState.ACTIVATED;
			user.keyDigest = NetworkUtils.optString(root, KEY_ID.getColumnName());
			user.createdAt = PcSyncHelper.parseDate(NetworkUtils.optString(root, DATE.getColumnName()));
			user.keyVersion = keyVersion;
			user.keyIndex = NetworkUtils.optInt(root, KEY_INDEX.getColumnName());
			user.userId = NetworkUtils.optString(root, USER_ID.getColumnName());
			user.name = NetworkUtils.optString(root, KEY_NAME.getColumnName());
			user.suggestedUserName = NetworkUtils.optString(root, SUGGESTED_USER_NAME.getColumnName());
			user.accountId = NetworkUtils.optString(root, KEY_ID_SYSTEM.getColumnName());
			user.systemName = NetworkUtils.optString(root, KEY_NAME_SYSTEM.getColumnName());
			user.fingerprintSet = NetworkUtils.optInt(root, KEY_FINGERPRINT_SET.getColumnName()) == 1;
			if (flags == -1) {
				// The fallback starts from user.flags and passes whether the fingerprint column
				// equals 1 to setBit0.
				flags = BitFlags.setBit0(user.flags, NetworkUtils.optInt(root, KEY_FINGERPRINT.getColumnName()) == 1);
			}
			user.flags = flags;
			user.alias = NetworkUtils.optString(root, KEY_URL_IS.getColumnName());
			user.encryptingAlgorithm = NetworkUtils.optString(root, ENCRYPTING_ALGORITHM.getColumnName());
			user.pushId = NetworkUtils.optString(root, KEY_DEVICETOKEN.getColumnName());
			user.handleSeed = NetworkUtils.optString(root, KEY_UUID.getColumnName());
			user.label = NetworkUtils.optString(root, KEY_EXTERNAL_ALIAS.getColumnName());
			user.publicKey = HexUtils.fromHex(NetworkUtils.optString(root, PUBLIC_KEY.getColumnName()));
			user.autoSignPublicKey = HexUtils.fromHex(NetworkUtils.optString(root, PUBLIC_AUTOSIGN_KEY.getColumnName()));
			user.keyAlias = NetworkUtils.optString(root, ECDSA_KEY_PAIR_ALIAS.getColumnName());
			user.autoSignKeyAlias = NetworkUtils.optString(root, ECDSA_AUTOSIGN_KEY_PAIR_ALIAS.getColumnName());
			user.kHmacChecksum = NetworkUtils.optString(root, KEY_CHECKSUM_KEY_VALUE.getColumnName());
			user.ecdsaChecksum = NetworkUtils.optString(root, KEY_CHECKSUM_PRIVATE_KEY.getColumnName());
			user.autoSignChecksum = NetworkUtils.optString(root, KEY_CHECKSUM_PRIVATE_AUTO_SIGN_KEY.getColumnName());
			if (root.has(EXT_AUTH_AVAILABLE_METHODS.getColumnName()) && !root.isNull(EXT_AUTH_AVAILABLE_METHODS.getColumnName())) {
				JSONArray methods = root.getJSONArray(EXT_AUTH_AVAILABLE_METHODS.getColumnName());
				// The array has one slot per stored entry, and a name that fromValue does not
				// recognize leaves a null slot at its index, so readers of authMethods must expect
				// nulls.
				user.authMethods = new PCUser.AuthMethod[methods.length()];
				for (int i = 0; i < methods.length(); i++) {
					PCUser.AuthMethod authMethod = PCUser.AuthMethod.fromValue(methods.getString(i));
					if (authMethod != null)
						user.authMethods[i] = authMethod;
				}
			}

			// older key versions store the key blobs as hex strings
			if (keyVersion < 6) {
				user.kHmacBlob = HexUtils.fromHex(NetworkUtils.optString(root, KEY_HMAC.getColumnName()));
				user.ecdsaKeyBlob = HexUtils.fromHex(NetworkUtils.optString(root, PRIVATE_KEY.getColumnName()));
				user.autoSignKeyBlob = HexUtils.fromHex(NetworkUtils.optString(root, PRIVATE_AUTOSIGN_KEY.getColumnName()));
			} else {
				// From version 6 on, the HMAC key entry must be an object with data, iv and hmac,
				// or getJSONObject throws and the import returns null; the two private key objects
				// are optional.
				JSONObject encrydedKeyData = root.getJSONObject(KEY_HMAC.getColumnName());
				user.authKeyData.data = HexUtils.base64Decode(encrydedKeyData.getString("data"));
				user.authKeyData.iv = HexUtils.base64Decode(encrydedKeyData.getString("iv"));
				user.authKeyData.hmac = HexUtils.base64Decode(encrydedKeyData.getString("hmac"));

				if (root.has(PRIVATE_KEY.getColumnName()) && !root.isNull(PRIVATE_KEY.getColumnName())) {
					encrydedKeyData = root.getJSONObject(PRIVATE_KEY.getColumnName());
					user.signKeyData.data = HexUtils.base64Decode(encrydedKeyData.getString("data"));
					user.signKeyData.iv = HexUtils.base64Decode(encrydedKeyData.getString("iv"));
					user.signKeyData.hmac = HexUtils.base64Decode(encrydedKeyData.getString("hmac"));
				}

				if (root.has(PRIVATE_AUTOSIGN_KEY.getColumnName()) && !root.isNull(PRIVATE_AUTOSIGN_KEY.getColumnName())) {
					encrydedKeyData = root.getJSONObject(PRIVATE_AUTOSIGN_KEY.getColumnName());
					user.autoSignKeyData.data = HexUtils.base64Decode(encrydedKeyData.getString("data"));
					user.autoSignKeyData.iv = HexUtils.base64Decode(encrydedKeyData.getString("iv"));
					user.autoSignKeyData.hmac = HexUtils.base64Decode(encrydedKeyData.getString("hmac"));
				}
			}

			user.kAuth = HexUtils.fromHex(NetworkUtils.optString(root, KEY_AUTH.getColumnName()));
			user.keyChanged = NetworkUtils.optBoolean(root, WAS_AUTH_ENCRYPTED.getColumnName());
			user.policy = ScoringSettings.parse(NetworkUtils.optString(root, KEY_GIB.getColumnName()));
			int val = NetworkUtils.optInt(root, KEY_AUTH_CODE_EXPIRATION_INTERVAL.getColumnName());
			// Only positive intervals go into codeLengths, so a zero or missing value adds no
			// entry.
			if (val > 0) {
				user.codeLengths.put(PCUser.CodeType.PC_CODE_TYPE_AUTH, val);
			}
			val = NetworkUtils.optInt(root, KEY_CONFIRM_CODE_EXPIRATION_INTERVAL.getColumnName());
			if (val > 0) {
				user.codeLengths.put(PCUser.CodeType.PC_CODE_TYPE_SIGN, val);
			}

			// The API version is restored only when apiVersionFixed is set and
			// is otherwise reset to 0.
			if (SdkManager.getInstance().apiVersionFixed) {
				val = NetworkUtils.optInt(root, API_VERSION.getColumnName());
				PcLogger.info("PCUserImportFromStorage", "API version is fixed, last remembered API version = " + val);
				user.apiVersion = val;
			} else {
				user.apiVersion = 0;
			}

			// The key store is queried only when the hex public key is absent and an alias exists,
			// and the public key is taken from the hmac field of the loaded result.
			if (user.publicKey == null && user.keyAlias != null) {
				user.publicKey = user.getCryptoHelper().loadPublicKey(user.keyAlias).hmac;
				PcLogger.info("PCUserImportFromStorage", "Public key is extracted from KeyStore");
			}

			if (user.autoSignPublicKey == null && user.autoSignKeyAlias != null) {
				user.autoSignPublicKey = user.getCryptoHelper().loadPublicKey(user.autoSignKeyAlias).hmac;
				PcLogger.info("PCUserImportFromStorage", "AutoSign public key is extracted from KeyStore");
			}

			// Both fields are read last, after any key store lookups, so a failed lookup leaves
			// them unset because the whole import returns null.
			user.tokenB = NetworkUtils.optString(root, KEY_CREDENTIALS_SALT.getColumnName());
			user.delayed = NetworkUtils.optBoolean(root, IS_DELAYED.getColumnName());

			return user;
		} catch (Exception e1) {
			PcLogger.errorWithThrowable("PCUserImportFromStorage", "Caught exception while importing PCUser from storage", e1);
		}

		return null;
	}

}
