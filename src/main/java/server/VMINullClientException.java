/*
 * Unchecked exception for a null VMI client ID. The no-argument constructor supplies a fixed
 * message, and the others pass message, cause and the suppression and stack-trace flags straight
 * to RuntimeException.
 */
package server;

/**
 * Exception class to be thrown when the VMI client ID is null.
 */
public class VMINullClientException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public VMINullClientException() {
        super("VMI Client ID cannot be NULL.");
    }

    public VMINullClientException(String message) {
        super(message);
    }

    public VMINullClientException(Throwable cause) {
        super(cause);
    }

    public VMINullClientException(String message, Throwable cause) {
        super(message, cause);
    }

    public VMINullClientException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
