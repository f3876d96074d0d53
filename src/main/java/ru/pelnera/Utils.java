/*
 * Static helpers for hex encoding of bytes, filling a buffer from SHA1PRNG, and joining strings
 * with a delimiter. They also give reflective access to a field or public method, yielding null
 * instead of throwing when lookup or invocation fails.
 */
package ru.pelnera;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;

public class Utils {
    public static String byteArrayToHexString(byte[] bytes) {
        int bytesCount = bytes.length;

        StringBuilder hex = new StringBuilder(2 * bytesCount);

        for (int byteIndex = 0; byteIndex < bytesCount; byteIndex++) {
            int byteValue = bytes[byteIndex] & 0xff; // extract the byte as an unsigned int

            if (byteValue < 16) {
                // a single digit hex number, pad it with a leading zero
                hex.append('0');
            }

            hex.append(Integer.toHexString(byteValue));
        }

        String result = hex.toString();

        // The output is upper case, so the bytes {0x0A, 0xFF} give "0AFF".
        result = result.toUpperCase();
        return result;
    }

    public static Object getDisplayInfoFor(Object object){
        Field mDisplayInfoField = null;
        Class classInfo = object.getClass();
        try {
            // getDeclaredField looks only at the runtime class itself, not its superclasses, so
            // the field must be declared there or null is returned.
            mDisplayInfoField = classInfo.getDeclaredField("mDisplayInfo");
            mDisplayInfoField.setAccessible(true);
            return mDisplayInfoField.get(object);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            return null;
        }
    }

    public static Object invokeMethodFor(Object object, String methodName) {
        Class c = object.getClass();
        try {
            Method method = c.getMethod(methodName);
            // A null return also comes from a method that returns null or is void, so callers
            // cannot tell that apart from a failed lookup.
            return method.invoke(object);
        } catch (IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
            return null;
        }
    }

    public static Object invokeMethodFor(Object object, String methodName, Class<?>[] parameterTypes, List<Object> args) {
        Class c = object.getClass();
        try {
            Method method = c.getMethod(methodName, parameterTypes);
            // args are passed in list order and must line up with parameterTypes.
            return method.invoke(object, args.toArray());
        } catch (IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
            return null;
        }
    }

    public static boolean getSecureRandomBytes(byte[] randomBytes) {
        // A null or empty buffer gives false. Otherwise the buffer is filled in place, and false
        // means only that SHA1PRNG is not available.
        if (randomBytes == null || randomBytes.length == 0)
            return false;
        boolean result = true;

        try {
            // create SecureRandom - use SHA1PRNG pseudo-random-number generator algorithm
            SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
            secureRandom.nextBytes(randomBytes);
        }
        catch (NoSuchAlgorithmException e) {
            result = false;
        }

        return result;
    }

    public static String listToString(List<String> list, String delimiter)
    {
        StringBuilder sb = new StringBuilder();

        for (String s : list)
        {
            // The delimiter is added only once the builder is non-empty, so leading empty strings
            // add none: ["", "a"] joined with "," gives "a".
            if (sb.length() != 0)
            {
                sb.append(delimiter);
            }

            sb.append(s);
        }

        return sb.toString();
    }

}
