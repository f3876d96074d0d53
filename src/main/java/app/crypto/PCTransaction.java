/*
 * Holds one transaction to be confirmed: its type, display text and snippet, their render types,
 * and an optional binary payload kept in a file in the app cache directory. Parsers fill the
 * public fields, appendBinaryData grows the payload file chunk by chunk, and readBinaryData loads
 * it back into memory. toConfirmationData chooses what gets signed based on the type: the CMS
 * authenticated attributes, the whole binary file, or a ConfirmationData that wraps this object
 * together with a user and a time.
 */
package app.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import app.errors.PCKey;

public class PCTransaction implements Serializable {

	public static enum TransactionType {
		UNDEFINED, LOGIN, PAYMENT, SIGN_DOCUMENT, OPERATION, CSR, CMS, PDF, WITH_BACKEND_CHECK
	}

	public enum DataType {
		Text, Binary, Combined
	}

	public static enum ConnectionType {
		Offline, Online
	}

	/**
	 * Starts as UNDEFINED, which toConfirmationData sends to its default branch.
	 */
	public TransactionType transactionType = TransactionType.UNDEFINED;
	public PCKey textRenderType;
	public PCKey snippetRenderType;
	public DataType dataType;
	public int confirmCodeLength;
	public File binaryFile;
	public String label;
	public String transactionId;
	public String text;
	public String snippetText;
	public ConnectionType origin;
	public String alias;
	public String binaryDataUrl;
	public byte[] cmsAuthenticatedAttributes;
	public String appExtra;
	public boolean extendedCheck;
	public boolean autoSignEnabled;
	public String version;

	public void deleteBinaryFile() {
		if (binaryFile != null) {
			// Only logs whether the delete succeeded; the field still points to the file
			// afterwards.
			PcLogger.debug("PCTransaction", "File with binary data deleted: " + binaryFile.delete());
		}
	}

	public ConfirmationData createConfirmation(String reason) {
		// Builds the same object as getDataForConfirmation and then attaches the reason.
		ConfirmationData data = getDataForConfirmation();
		data.reason = reason;
		return data;
	}

	public void appendBinaryData(byte[] data) {
		try {
			if (binaryFile == null) {
				PcLogger.debug("PCTransaction", "File with binary data does not exist yet, creating one...");
				// The file is named after the transaction id, or after a random UUID when no id is
				// set, with a .tbd suffix. A leftover file with the same name is deleted first, so
				// new data is never appended to an earlier run's payload.
				binaryFile = new File(SdkManager.getInstance().getContext().getCacheDir(), (transactionId == null ? UUID.randomUUID().toString() : transactionId) + ".tbd");
				if (binaryFile.exists()) {
					PcLogger.debug("PCTransaction", "Some previous file exists, deleting: " + binaryFile.delete());
				}
				// createNewFile returns false when the file still exists, for example when the
				// delete above failed.
				if (!binaryFile.createNewFile()) {
					throw new Exception("Cannot write to " + binaryFile.getAbsolutePath());
				}
			}

			PcLogger.debug("PCTransaction", "Size of " + binaryFile.getAbsolutePath() + " before appending data: " + binaryFile.length());
			// Append mode means every call adds to the end of the file. A failure is logged and
			// thrown on, so the caller does not go on with missing or partial data.
			try (FileOutputStream fStream = new FileOutputStream(binaryFile, true)) {
				fStream.write(data);
			}
			PcLogger.debug("PCTransaction", "Size of " + binaryFile.getAbsolutePath() + " after appending data: " + binaryFile.length());

		} catch (Exception e) {
			PcLogger.errorWithThrowable("PCTransaction", "An exception occurred while appending binary data", e);
			throw new IllegalStateException(e);
		}
	}

	public ConfirmationData getDataForConfirmation() {
		// Logs the text, the snippet and the file size; the returned object only references this
		// transaction.
		PcLogger.info("Transaction", "getDataForConfirmation: "
				+ text + ", snippet: " + snippetText + ", binary: " + (binaryFile == null ? 0 : binaryFile.length()) + " bytes");

		ConfirmationData data = new ConfirmationData();
		data.transaction = this;

		return data;
	}

	public int getConfirmCodeLength() {
		return confirmCodeLength;
	}

	public File getBinaryFile() {
		return binaryFile;
	}

	public String getLabel() {
		return label;
	}

	public PCKey getTextRenderType() {
		return textRenderType;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public String getText() {
		return text;
	}

	public byte[] getSnippetBytes() {
		// Null and empty snippets both give null rather than an empty array.
		if (snippetText == null || snippetText.isEmpty()) return null;
		try {
			return snippetText.getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			return snippetText.getBytes();
		}
	}

	public String getSnippetText() {
		return snippetText;
	}

	public PCKey getSnippetRenderType() {
		return snippetRenderType;
	}

	/**
	 * Reads the whole binary data file into memory.
	 */
	@Deprecated
	public byte[] readBinaryData() {
		byte[] data;
		try {
			// Returns null when no file was created, when the file is gone, or on any read error.
			if (binaryFile == null || !binaryFile.exists()) {
				PcLogger.warn("PCTransaction", "No binary data available. Was it downloaded from server?");
				return null;
			}

			try (InputStream reader = new FileInputStream(binaryFile)) {
				// The buffer is sized from the current file length, cast to int, and filled by a
				// single read call whose byte count is logged.
				data = new byte[(int) binaryFile.length()];
				PcLogger.debug("PCTransaction", "Read " + reader.read(data) + " bytes from file");
			}
		} catch (Exception e) {
			PcLogger.errorWithThrowable("PCTransaction", "Cannot access transaction binary data", e);
			return null;
		}

		return data;
	}

	public TransactionType getTransactionType() {
		return transactionType;
	}

	public ConnectionType getOrigin() {
		// A missing origin is treated as Offline and stored, so later calls return the same value.
		if (origin == null) origin = ConnectionType.Offline;
		return origin;
	}

	public String getAlias() {
		return alias;
	}

	public boolean hasBinaryData() {
		// Binary data counts as present when the local file is non-empty or a download URL is set,
		// even before anything has been downloaded.
		return (binaryFile != null && binaryFile.length() > 0) || (binaryDataUrl != null && !binaryDataUrl.isEmpty());
	}

	public ByteSource toConfirmationData(PCUser user, long timestamp) {
		ByteSource source = null;

		switch (transactionType) {
			case CMS:
			case PDF:
				// Overwrites the first byte of the stored attributes in place, so the field itself
				// changes; CMS and PDF transactions need cmsAuthenticatedAttributes to be set
				// before this call.
				cmsAuthenticatedAttributes[0] = 0x31;
				source = new ByteArrayHolder(cmsAuthenticatedAttributes);
				break;

			case CSR:
				// A CSR signs the whole payload file, and the holder receives null when
				// readBinaryData finds no file.
				source = new ByteArrayHolder(readBinaryData());
				break;

			default:
				// Every other type, UNDEFINED included, signs a ConfirmationData that carries this
				// transaction plus the given user and timestamp.
				source = getDataForConfirmation();
				((ConfirmationData) source).user = user;
				((ConfirmationData) source).time = timestamp;
				break;
		}

		return source;
	}

	@Override
	public String toString() {
		return "PCTransaction{ id = " + transactionId + "; type = " + transactionType + "; data type = " + dataType + "}";
	}

}
