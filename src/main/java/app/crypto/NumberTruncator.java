/*
 * Turns a byte array into a decimal string of a fixed number of digits, keeping the rightmost
 * digits and padding with leading zeros.
 */
package app.crypto;

import java.nio.ByteBuffer;

public class NumberTruncator {

  public static long parseHex(String hex) {
    hex = hex.toUpperCase();
    String digits = "0123456789ABCDEF";
    long val = 0;
    for (int i = 0; i < hex.length(); i++) {
      char c = hex.charAt(i);
      int d = digits.indexOf(c);
      val = val * 16 + d;
    }
    return val;
  }

  public static String padLeft(String s, int n, char symb) {
    return String.format("%1$" + n + "s", s).replace(' ', symb);
  }

  public static String truncate(byte[] P, int sizeOfDigits, boolean longVer) {
    String result;
    long dt = -1;
    // A leading 0x4C byte is cleared before conversion
    if (P[0] == 0x4C) P[0] = 0x00;

    if (longVer) {
      byte Plong[] = new byte[8];
      Plong[0] = 0x00;
      Plong[1] = 0x00;
      Plong[2] = 0x00;
      Plong[3] = 0x00;
      Plong[4] = 0x00;
      Plong[5] = 0x00;
      Plong[6] = 0x00;
      Plong[7] = 0x00;

      int idx = 8 - P.length;
      for (int x = 0; x < P.length; x++) {
        Plong[idx++] = P[x];
      }

      long l = ByteBuffer.wrap(Plong).getLong();
      // Shifting left and then unsigned right clears the sign bit, so the value is never negative.
      l = l << 1;
      l = l >>> 1;
      dt = l;
    } else {
      dt = parseHex(HexUtils.toHex(P));
    }

    result = padLeft(String.valueOf(dt), sizeOfDigits, '0');
    // Keeps the last sizeOfDigits digits: 1234567 with six digits gives "234567".
    result = result.substring(result.length() - sizeOfDigits);
    return result;
  }
}
