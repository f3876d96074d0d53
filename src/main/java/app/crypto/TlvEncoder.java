/*
 * Builds tag-length-value records and joins them into digests for transactions, system identity,
 * devices, statuses and public keys. Each field is wrapped by encodeTlv under its own tag, turned
 * into hex, concatenated in a fixed order and decoded back into bytes, so the field order in each
 * digest method decides the resulting bytes. Every encoded record is logged in hex.
 */
package app.crypto;

import java.nio.ByteBuffer;

public class TlvEncoder {

  /**
   * Logs the record length and its hex form; a null array, which encodeTlv returns for null input,
   * is logged as an error instead.
   */
  public static void logTlv(String name, byte[] input) {
    if (input != null) {
      PcLogger.info("TLV", String.format("=== TLV for tag %s (%s): %s", name, input.length, HexUtils.toHex(input, true)));
    } else {
      PcLogger.error("TLV", "byte array is null for " + name);
    }
  }

  /**
   * The layout is one tag byte, a four-byte big-endian length and the payload, so the result is 5
   * + input.length bytes; for example, tag 18 with "ab" gives 12 00 00 00 02 61 62. Null input
   * yields null.
   */
  public static byte[] encodeTlv(byte tag, byte[] input) {
    if (input == null) {
      return null;
    }
    byte[] tlv = new byte[5 + input.length];
    tlv[0] = tag;
    byte[] len = ByteBuffer.allocate(4).putInt(input.length).array();
    System.arraycopy(len, 0, tlv, 1, 4);
    for (int i = 0; i < input.length; ++i) {
      tlv[i + 5] = input[i];
    }
    return tlv;
  }

  public static byte[] encodeTransactionData(int length, byte[] data) {
    if (data == null) {
      return null;
    }
    byte[] tlv = new byte[5 + data.length];
    tlv[0] = (byte)17; // tag
    // The length field holds the caller's length argument rather than data.length, so the two may
    // differ; the tag is fixed at 17 here.
    byte[] len = ByteBuffer.allocate(4).putInt(length).array();
    System.arraycopy(len, 0, tlv, 1, 4);
    if (data.length > 0) {
      System.arraycopy(data, 0, tlv, 5, data.length);
    }
    logTlv("TransactionData", tlv);
    return tlv;
  }

  public static byte[] encodeTransactionDigest(String transactionId, long t) {
    // The transaction id record comes before the time record; both are joined through hex and
    // decoded back into one byte array.
    String tlvTi = HexUtils.toHex(encodeTransactionId(transactionId.getBytes()));
    String tlvT = HexUtils.toHex(encodeTime(HexUtils.longToBytes(t)));
    return HexUtils.fromHex(tlvTi + tlvT);
  }

  public static byte[] encodeSystemDigest(PCUser user, String fingerprint, long _t) {
    String ts = HexUtils.toHex(encodeSystemId(user.getAccountId().getBytes()));
    String tUi = HexUtils.toHex(encodeUserId(user.getUserId().getBytes()));
    String tPh = HexUtils.toHex(encodeFingerprint(fingerprint.getBytes()));
    String tt = HexUtils.toHex(encodeTime(HexUtils.longToBytes(_t)));
    return HexUtils.fromHex(ts + tUi + tPh + tt);
  }

  public static byte[] encodeDeviceDigest(PCUser user, PushProvider provider, String deviceId, long _t) {
    String ts = HexUtils.toHex(encodeSystemId(user.getAccountId().getBytes()));
    String tUi = HexUtils.toHex(encodeUserId(user.getUserId().getBytes()));
    // A null provider falls back to the Firebase platform name, so a missing provider is encoded
    // as "Android".
    String tDt = HexUtils.toHex(encodeDeviceType((provider == null ? PushProvider.Firebase.platformName : provider.platformName).getBytes()));
    String tDi = HexUtils.toHex(encodeDeviceId(deviceId.getBytes()));
    String tTt = HexUtils.toHex(encodeTime(HexUtils.longToBytes(_t)));
    return HexUtils.fromHex(ts + tUi + tDt + tDi + tTt);
  }

  public static byte[] encodeDeviceId(byte[] input) {
    byte[] tlv = encodeTlv((byte) 24, input);
    logTlv("DeviceId", tlv);
    return tlv;
  }

  public static byte[] encodeStatusesDigest(PCUser user, String statuses, long _t) {
    // Unlike the other digests, there is no system id record here: the user id comes first, then
    // one status record per comma-separated entry, then the time.
    StringBuilder builder = new StringBuilder();
    builder.append(HexUtils.toHex(encodeUserId(user.getUserId().getBytes())));
    // String.split drops trailing empty strings, so "a,b," gives two status records while "a,,b"
    // gives three, the middle one with length zero.
    String[] sp = statuses.split(",");
    for (int i = 0; i < sp.length; ++i) {
      builder.append(HexUtils.toHex(encodeTransactionStatus(sp[i].getBytes())));
    }
    builder.append(HexUtils.toHex(encodeTime(HexUtils.longToBytes(_t))));
    return HexUtils.fromHex(builder.toString());
  }

  public static byte[] encodeDeviceType(byte[] input) {
    byte[] tlv = encodeTlv((byte) 23, input);
    logTlv("DeviceType", tlv);
    return tlv;
  }

  public static byte[] encodePublicKeyDigest(PCUser user, String publicKey, long _t) {
    String ts = HexUtils.toHex(encodeSystemId(user.getAccountId().getBytes()));
    String tui = HexUtils.toHex(encodeUserId(user.getUserId().getBytes()));
    String thpk = HexUtils.toHex(encodePublicKey(publicKey.getBytes()));
    String tTt = HexUtils.toHex(encodeTime(HexUtils.longToBytes(_t)));
    return HexUtils.fromHex(ts + tui + thpk + tTt);
  }

  public static byte[] encodeFingerprint(byte[] input) {
    byte[] tlv = encodeTlv((byte) 19, input);
    logTlv("FingerPrint", tlv);
    return tlv;
  }

  public static byte[] encodePublicKey(byte[] input) {
    byte[] tlv = encodeTlv((byte) 33, input);
    logTlv("PublicKey", tlv);
    return tlv;
  }

  public static byte[] encodeSystemId(byte[] input) {
    byte[] tlv = encodeTlv((byte) 22, input);
    logTlv("SystemId", tlv);
    return tlv;
  }

  public static byte[] encodeTime(byte[] input) {
    byte[] tlv = encodeTlv((byte) 20, input);
    logTlv("T", tlv);
    return tlv;
  }

  public static byte[] encodeTransactionId(byte[] input) {
    byte[] tlv = encodeTlv((byte) 21, input);
    logTlv("TransactionId", tlv);
    return tlv;
  }

  public static byte[] encodeSnippetData(byte[] input) {
    byte[] tlv = encodeTlv((byte) 35, input);
    logTlv("SnippetData", tlv);
    return tlv;
  }

  public static byte[] encodeTransactionStatus(byte[] input) {
    byte[] tlv = encodeTlv((byte) 25, input);
    logTlv("TransactionStatus", tlv);
    return tlv;
  }

  public static byte[] encodeUserId(byte[] input) {
    byte[] tlv = encodeTlv((byte) 18, input);
    logTlv("UserId", tlv);
    return tlv;
  }

}
