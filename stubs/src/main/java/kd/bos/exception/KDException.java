package kd.bos.exception;

/**
 * Stand-in for the platform: a business exception carrying an error code and its message.
 */
public class KDException extends RuntimeException {
    public KDException(ErrorCode errorCode, Object... args) {
        super(errorCode.getMessage());
    }
}
