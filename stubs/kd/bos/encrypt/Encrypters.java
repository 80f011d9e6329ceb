// Stand-in for the platform's kd.bos.encrypt.Encrypters: a reversible encoding of stored secrets.
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * An encoded value is a marker prefix followed by the Base64 of the text. Decoding a value
 * without the marker returns it unchanged, so plain values pass through.
 */
public class Encrypters {
    private static final String MARKER = "{base64}";

    public static String encode(String value) {
        if (value == null) {
            return null;
        }
        return MARKER + Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    public static String decode(String value) {
        if (value == null || !value.startsWith(MARKER)) {
            return value;
        }
        return new String(Base64.getDecoder().decode(value.substring(MARKER.length())), StandardCharsets.UTF_8);
    }
}
