// Stand-in for the platform's kd.bos.util.FileUtils: checks a file path before it is opened.
package kd.bos.util;

/**
 * File path checks.
 */
public class FileUtils {

    /**
     * Returns the path unchanged; a null path or one with a ".." segment is refused.
     */
    public static String checkFileUrl(String url) {
        if (url == null || url.replace('\\', '/').matches("(.*/)?\\.\\.(/.*)?")) {
            throw new IllegalArgumentException("illegal file path: " + url);
        }
        return url;
    }
}
