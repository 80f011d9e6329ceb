// Stand-in for the platform's kd.bos.exception.ErrorCode: an error code with its message pattern.
package kd.bos.exception;

/**
 * A code and a message pattern whose {0}, {1}... take the exception's arguments.
 */
public class ErrorCode {
    private final String code;
    private final String message;

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
