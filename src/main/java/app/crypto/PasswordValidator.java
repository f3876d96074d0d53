/*
 * Checks a password against a numeric complexity level using length and ASCII character-class
 * tests.
 */
package app.crypto;

public class PasswordValidator {

    /**
     * Eight digits: it passes levels 0 and 1, which need only six characters, but fails levels 2
     * and 3 because it has no letters.
     */
    public static String defaultPin = "11111111";

    public static boolean isValidPassword(String password, int complexityRules) {

        switch (complexityRules) {
            case 3:

                return password.length() >= 8 && hasUppercase(password) && hasLowercase(password) && hasDigit(password);

            case 2:

                return password.length() >= 8 && hasUppercase(password) && hasLowercase(password);

            case 1:
            case 0:
                return password.length() >= 6;
            default:
                return false;
        }
    }

    /**
     * String.matches must match the whole string, hence the .* on both sides; only ASCII A to Z
     * counts as uppercase.
     */
    public static boolean hasUppercase(String password) {
        return password.matches(".*[A-Z].*");
    }

    public static boolean hasLowercase(String password) {
        return password.matches(".*[a-z].*");
    }

    public static boolean hasDigit(String password) {
        return password.matches(".*[0-9].*");
    }

}
