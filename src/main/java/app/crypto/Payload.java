package app.crypto;

import app.errors.PcError;

import java.io.File;

/**
 * Holds one of three kinds of result: a file, a name or a data array. Otherwise it holds only an
 * error.
 */
public class Payload {
	public int code;
	public PcError error;
	public File file;
	public String tag;
	public byte[] data;
	public String name;

	/**
	 * Only file is set. name and data stay null.
	 */
	public Payload(final File binaryFile, final int code, final String tag) {
		this.tag = tag;
		this.code = code;
		this.file = binaryFile;
	}

	public Payload(final String key, final int code, final String tag) {
		this.tag = tag;
		this.code = code;
		this.name = key;
	}

	/**
	 * An error payload keeps code at 0 and tag, file, name and data at null.
	 */
	public Payload(final PcError error) {
		this.error = error;
	}

	public Payload(final byte[] data, final int code, final String tag) {
		this.tag = tag;
		this.code = code;
		this.data = data;
	}

	public byte[] getData() {
		return this.data;
	}

	public PcError getError() {
		return this.error;
	}

	public File getFile() {
		return this.file;
	}

	public String getTag() {
		return this.tag;
	}

	public String getName() {
		return this.name;
	}

	public int getCode() {
		return this.code;
	}
}
