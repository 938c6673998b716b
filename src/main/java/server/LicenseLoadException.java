/*
 * Unchecked exception for failures while loading the license, so methods may throw it without
 * declaring it. Each constructor forwards its arguments to the matching RuntimeException
 * constructor.
 */
package server;

/**
 * Signals a problem loading the Syvario license.
 */
public class LicenseLoadException extends RuntimeException
{
    private static final long serialVersionUID = -220138774548120577L;

    public LicenseLoadException()
    {
        super();
    }

    public LicenseLoadException(String message)
    {
        super(message);
    }

    public LicenseLoadException(Throwable cause)
    {
        super(cause);
    }

    public LicenseLoadException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public LicenseLoadException(String message, Throwable cause,
            boolean enableSuppression, boolean writableStackTrace)
    {
        super(message, cause, enableSuppression, writableStackTrace);
    }

}
