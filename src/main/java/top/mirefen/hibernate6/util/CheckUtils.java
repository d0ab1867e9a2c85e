/*
 * Argument checks that throw IllegalArgumentException with the caller's message when a condition
 * fails; each of the other checks is routed through isTrueAssert.
 */
package top.mirefen.hibernate6.util;

public class CheckUtils {
    public static void isTrueAssert(boolean value, String message) {
        if (!value)
            throw new IllegalArgumentException(message);
    }

    public static void isFalseAssert(boolean value, String message) {
        isTrueAssert(!value, message);
    }

    public static void checkNotNull(Object value, String message) {
        isTrueAssert(value != null, message);
    }

    public static void checkNotEmpty(String value, String message) {
        // A string of only whitespace fails here just as null does.
        isTrueAssert(value != null && !value.isBlank(), message);
    }
}
