/*
 * Turns a server reply into a certificate status plus optional certificate request and certificate
 * bytes, read from the object under answer and then certificate_status. Any failure while parsing
 * is logged and gives null instead of an exception.
 */
package app.crypto;

import android.util.Base64;

import org.json.JSONObject;

public class CertificateInfo {

	public static enum CertificateStatus {
		UNDEFINED, CERT_REQUEST_INFO_CREATED, CERT_REQUEST_CREATED, CERT_ISSUED, CERT_ISSUE_ERROR, CERT_REVOKED, CERT_EXPIRED, INVALID
	}

	public CertificateStatus status;
	public byte[] certRequest;
	public byte[] certificate;

	public static CertificateInfo parse(String data) {
		try {
			JSONObject certStatus = NetworkUtils.getNestedJson(data, "answer", "certificate_status");

			// A missing or JSON-null status rejects the whole reply, but a status string that
			// matches no constant is kept as UNDEFINED below.
			if (!certStatus.has("status") || certStatus.isNull("status")) {
				PcLogger.error("PCCertificateInfo", "No status found in certificate info");
				return null;
			}

			CertificateStatus status = null;

			try {
				// valueOf needs the exact constant name, so a lower-case value such as cert_issued
				// falls through to UNDEFINED.
				status = CertificateStatus.valueOf(certStatus.getString("status"));
			} catch (Exception e) {
				PcLogger.errorWithThrowable("PCCertificateInfo", "Unknown type of certificate status", e);
				status = CertificateStatus.UNDEFINED;
			}

			CertificateInfo certificateInfo = new CertificateInfo();
			certificateInfo.status = status;

			// Each byte field stays null when its key is absent or null; a present value is Base64
			// decoded.
			if (certStatus.has("cert_request") && !certStatus.isNull("cert_request"))
				certificateInfo.certRequest = Base64.decode(certStatus.getString("cert_request"), Base64.DEFAULT);
			if (certStatus.has("certificate") && !certStatus.isNull("certificate"))
				certificateInfo.certificate = Base64.decode(certStatus.getString("certificate"), Base64.DEFAULT);

			return certificateInfo;

		} catch (Exception e) {
			PcLogger.errorWithThrowable("PCCertificateInfo", "Exception caught while parsing certificate info", e);
			return null;
		}
	}
}
