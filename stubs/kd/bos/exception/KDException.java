// Stand-in for the platform's kd.bos.exception.KDException: an unchecked exception with an error code and arguments.
package kd.bos.exception;

import java.text.MessageFormat;

/**
 * The message is the error code's pattern filled with the arguments.
 */
public class KDException extends RuntimeException {
    private final ErrorCode errorCode;
    private final Object[] args;

    public KDException(String message) {
        this((Throwable) null, BosErrorCode.bOS, message);
    }

    public KDException(ErrorCode errorCode, Object... args) {
        this((Throwable) null, errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(MessageFormat.format(errorCode.getMessage(), args), cause);
        this.errorCode = errorCode;
        this.args = args;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public Object[] getArgs() {
        return args;
    }
}
