/*
 * Holds bytes that getBytes hands out once and then clears, so isValid is false afterwards.
 */
package app.crypto;

public class ByteArrayHolder extends ByteSource {
  public byte[] data;

  public ByteArrayHolder(byte[] data) {
    this.data = data;
  }


  @Override
  public byte[] getBytes() {
    byte[] result = data;
    data = null;
    return result;
  }

  @Override
  public boolean isValid() {
    return (null != data) && (data.length > 0);
  }
}
