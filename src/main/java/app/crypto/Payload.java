package app.crypto;

import app.errors.PcError;

import java.io.File;

/**
 * Holds one of three kinds of result: a file, a body or a data array. Otherwise it holds only an
 * error.
 */
public class Payload {
	public int code;
	public PcError error;
	public File file;
	public String location;
	public byte[] data;
	public String body;

	/**
	 * Only file is set. body and data stay null.
	 */
	public Payload(final File binaryFile, final int code, final String location) {
		this.location = location;
		this.code = code;
		this.file = binaryFile;
	}

	public Payload(final String body, final int code, final String location) {
		this.location = location;
		this.code = code;
		this.body = body;
	}

	/**
	 * An error payload keeps code at 0 and location, file, body and data at null.
	 */
	public Payload(final PcError error) {
		this.error = error;
	}

	public Payload(final byte[] data, final int code, final String location) {
		this.location = location;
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

	public String getLocation() {
		return this.location;
	}

	public String getBody() {
		return this.body;
	}

	public int getCode() {
		return this.code;
	}
}
