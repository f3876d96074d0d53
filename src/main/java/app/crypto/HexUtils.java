package app.crypto;

import android.util.Base64;

import java.nio.ByteBuffer;

public final class HexUtils {

    public static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Big-endian, with leading zero bytes removed. Example: 0x0102L gives {0x01, 0x02}, 0 gives an
     * empty array, and negatives keep all 8 bytes. A null Long throws.
     */
    public static byte[] longToBytes(Long x) {
        ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
        buffer.putLong(x);
        return stripLeadingZeros(buffer.array());
    }

    /**
     * This method will properly clean up any leading zeroes to "trim it down" to the correct size.
     *
     * @param fingerprintArray A wrapped byte array of a long value. This should be 8 bytes long.
     * @return Stripped byte array of any extraneous bytes.
     */
    public static byte[] stripLeadingZeros(byte[] fingerprintArray) {
        byte[] result;
        int i;
        // Stops at the first non-zero byte, so all-zero input yields an empty array.
        for (i = 0; i < fingerprintArray.length && fingerprintArray[i] == 0x00; i++) {
        }
        result = new byte[fingerprintArray.length - i];
        System.arraycopy(fingerprintArray, i, result, 0, result.length);
        return result;
    }

    public static byte[] base64Decode(String data) {
        return Base64.decode(data, Base64.NO_WRAP);
    }

    public static String base64Encode(byte[] data) {
        try {
            return new String(Base64.encode(data, Base64.NO_WRAP), "UTF8");
        } catch (Exception e) {
            // Base64 output is ASCII, so the default charset gives the same text.
            return new String(Base64.encode(data, Base64.NO_WRAP));
        }
    }

    public static String toHex(byte[] data) {
        return toHex(data, false);
    }

    // The flag does not affect the output
    public static String toHex(byte[] data, boolean addEmulatedTag) {
        if (data == null) {
            return null;
        } else {
            char[] chars = new char[2 * data.length];

            for (int i = 0; i < data.length; ++i) {
                int v = data[i] & 255;
                chars[2 * i] = HEX_DIGITS[v >>> 4];
                chars[2 * i + 1] = HEX_DIGITS[v & 15];
            }
            return new String(chars);
        }
    }

    public static byte[] fromHex(String data) {
        // Null, empty, an odd length or any non-hex character gives null. Both letter cases are
        // accepted.
        if (data != null && data.matches("([0-9a-fA-F]{2})+")) {
            int len = data.length();
            byte[] result = new byte[len / 2];

            for (int i = 0; i < len; i += 2) {
                result[i / 2] = (byte) ((Character.digit(data.charAt(i), 16) << 4) + Character.digit(data.charAt(i + 1), 16));
            }
            return result;
        } else {
            return null;
        }
    }
}
