// Stand-in for the platform's kd.bos.exception.BosErrorCode: the error codes the plug-in raises.
package kd.bos.exception;

/**
 * Error codes.
 */
public class BosErrorCode {

    public static final ErrorCode bOS = new ErrorCode("bos", "{0}");

    public static final ErrorCode sQL = new ErrorCode("bos.sql", "SQL error: {0}");
}
