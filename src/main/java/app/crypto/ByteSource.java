/*
 * Abstract base whose subclasses report validity and supply a byte array.
 */
package app.crypto;

public abstract class ByteSource {

	public abstract boolean isValid();

	public abstract byte[] getBytes();
}
