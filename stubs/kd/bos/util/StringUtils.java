// Stand-in for the platform's kd.bos.util.StringUtils: empty checks on strings.
package kd.bos.util;

/**
 * String checks.
 */
public class StringUtils {

    /**
     * True for null or "".
     */
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }
}
