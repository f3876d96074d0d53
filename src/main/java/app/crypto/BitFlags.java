/*
 * Packs several on/off flags and one two-bit value into a single int "properties" field, using
 * static helpers that take the field and return a result without keeping any state. Readers mask
 * one bit and test it for nonzero. Writers return a new int with that bit set or cleared, so
 * callers must store the returned value. Bits 5 and 6 together hold a value from 0 to 3, read and
 * written by the password-policy pair. The single-bit helpers skip 5 and 6 so they never touch
 * that value.
 */
package app.crypto;

/**
 * Bits 0–4 and 7–8 have both a reader and a writer; bits 9, 10, 11 and 16 are only read here. Bits
 * 12–15 and above 16 are not accessed.
 */
public class BitFlags {

    /**
     * Gets the value stored in bits 5 and 6.
     *
     * @param properties - properties field with flags
     * @return value of bits 5 and 6
     */
    public static int getPasswordPolicy(int properties) {
        // 96 is (1 << 5) | (1 << 6). For example, properties 74 (binary 1001010) masked with 96
        // gives 64 (1000000), and the shift below turns that into 2.
        int res = properties & 96; // get bits 5 and 6
        // Masking happens before the shift, so the result is always 0 to 3 and no other bit,
        // including the sign bit, can leak in.
        return (res >> 5);
    }

    /**
     * Sets the value stored in bits 5 and 6.
     *
     * @param properties - properties field with flags.
     * @param bitValue   - value to be set.
     * @return result
     */
    public static int setPasswordPolicy(int properties, int bitValue) {
        int result = properties;
        // Both policy bits are cleared first so the old value cannot survive the OR below. Without
        // this, an old value of 3 OR a new value of 1 would still read back as 3.
        result &= ~(1 << 5);
        result &= ~(1 << 6);
        // bitValue is shifted in unmasked, so only 0 to 3 fit; 4 or more would also set bit 7 or
        // higher. Example: properties 74, bitValue 1 → cleared to 10, then 10 | 32 = 42, which
        // reads back as 1.
        return (result | (bitValue << 5));
    }

    /**
     * Check if bit with index 0 is set to 1
     *
     * @param properties - properties field with flags.
     * @return true if bit is set to 1, false if it is 0
     */
    public static boolean isBit0(int properties) {
        // The test is "!= 0" rather than "== 1" because the mask keeps the bit in place. All
        // isBitN methods follow this pattern.
        return (properties & (1 << 0)) != 0;
    }

    /**
     * Set bit with index 0 to desired value
     *
     * @param properties - properties field with flags.
     * @param val        - if true - set 1, set 0 otherwise
     * @return properties with modified bit
     */
    public static int setBit0(int properties, boolean val) {
        // OR with the mask sets the bit; AND with the inverted mask clears it; all other bits are
        // kept. Example: properties 6 (110) with true gives 7, and setBit1(6, false) gives 4. The
        // caller's variable is unchanged until it stores the return value.
        return val ? properties | (1 << 0) : properties & ~(1 << 0);
    }

    /**
     * Check if bit with index 1 is set to 1
     *
     * @param properties - properties field with flags.
     * @return true if bit is set to 1, false if it is 0
     */
    public static boolean isBit1(int properties) {
        return (properties & (1 << 1)) != 0;
    }

    /**
     * Set bit with index 1 to desired value
     *
     * @param properties - properties field with flags.
     * @param val        - if true - set 1, set 0 otherwise
     * @return properties with modified bit
     */
    public static int setBit1(int properties, boolean val) {
        return val ? properties | (1 << 1) : properties & ~(1 << 1);
    }

    /**
     * Check if bit with index 2 is set to 1
     *
     * @param properties - properties field with flags.
     * @return true if bit is set to 1, false if it is 0
     */
    public static boolean isBit2(int properties) {
        return (properties & (1 << 2)) != 0;
    }

    /**
     * Set bit with index 2 to desired value
     *
     * @param properties - properties field with flags.
     * @param val        - if true - set 1, set 0 otherwise
     * @return properties with modified bit
     */
    public static int setBit2(int properties, boolean val) {
        return val ? properties | (1 << 2) : properties & ~(1 << 2);
    }

    /**
     * Check if bit with index 3 is set to 1
     *
     * @param properties - properties field with flags.
     * @return true if bit is set to 1, false if it is 0
     */
    public static boolean isBit3(int properties) {
        return (properties & (1 << 3)) != 0;
    }

    /**
     * Set bit with index 3 to desired value
     *
     * @param properties - properties field with flags.
     * @param val        - if true - set 1, set 0 otherwise
     * @return properties with modified bit
     */
    public static int setBit3(int properties, boolean val) {
        return val ? properties | (1 << 3) : properties & ~(1 << 3);
    }

    /**
     * Check if bit with index 4 is set to 1
     *
     * @param properties - properties field with flags.
     * @return true if bit is set to 1, false if it is 0
     */
    public static boolean isBit4(int properties) {
        return (properties & (1 << 4)) != 0;
    }

    /**
     * Set bit with index 4 to desired value
     *
     * @param properties - properties field with flags.
     * @param val        - if true - set 1, set 0 otherwise
     * @return properties with modified bit
     */
    public static int setBit4(int properties, boolean val) {
        return val ? properties | (1 << 4) : properties & ~(1 << 4);
    }

    /**
     * Check if bit with index 7 is set to 1
     *
     * @param properties - properties field with flags.
     * @return true if bit is set to 1, false if it is 0
     */
    public static boolean isBit7(int properties) {
        return (properties & (1 << 7)) != 0;
    }

    /**
     * Set bit with index 7 to desired value
     *
     * @param properties - properties field with flags.
     * @param val        - if true - set 1, set 0 otherwise
     * @return properties with modified bit
     */
    public static int setBit7(int properties, boolean val) {
        // Bit 7 sits just above the two-bit policy field, so setting it leaves getPasswordPolicy's
        // result unchanged.
        return val ? properties | (1 << 7) : properties & ~(1 << 7);
    }

    /**
     * Check if bit with index 8 is set to 1
     *
     * @param properties - properties field with flags.
     * @return true if bit is set to 1, false if it is 0
     */
    public static boolean isBit8(int properties) {
        return (properties & (1 << 8)) != 0;
    }

    /**
     * Set bit with index 8 to desired value
     *
     * @param properties - properties field with flags.
     * @param val        - if true - set 1, set 0 otherwise
     * @return properties with modified bit
     */
    public static int setBit8(int properties, boolean val) {
        return val ? properties | (1 << 8) : properties & ~(1 << 8);
    }

    /**
     * Check if bit with index 9 is set to 1
     *
     * @param properties - properties field with flags.
     * @return true if bit is set to 1, false if it is 0
     */
    public static boolean isBit9(int properties) {
        // Bits 9, 10 and 11 have no matching setter here, so they keep whatever value the stored
        // properties already had.
        return (properties & (1 << 9)) != 0;
    }

    /**
     * Check if bit with index 10 is set to 1
     *
     * @param properties - properties field with flags.
     * @return true if bit is set to 1, false if it is 0
     */
    public static boolean isBit10(int properties) {
        return (properties & (1 << 10)) != 0;
    }

    /**
     * Check if bit with index 11 is set to 1
     *
     * @param properties - properties field with flags.
     * @return true if bit is set to 1, false if it is 0
     */
    public static boolean isBit11(int properties) {
        return (properties & (1 << 11)) != 0;
    }


    /**
     * Check if bit with index 16 is set to 1
     *
     * @param properties - properties field with flags.
     * @return true if bit is set to 1, false if it is 0
     */
    public static boolean isBit16(int properties) {
        // 1 << 16 is 65536, the only flag read above the low 16 bits.
        return (properties & (1 << 16)) != 0;
    }


}
