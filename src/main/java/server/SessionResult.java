/*
 * Names login failures by aliasing ControlStream result codes, so the code sent back is the same
 * value the control protocol uses.
 */
package server;

/**
 * Result codes of a failed login, sent back in the session's ack. Each one is the ControlStream
 * result code of the same meaning.
 */
public class SessionResult
{
	public static final int ErrorNoSuchUser = ControlStream.rcInvalidUser;
	public static final int ErrorBadPassword = ControlStream.rcInvalidPassword;
	// The login is known but has no right to this kind of session (e.g. not an administrator).
	public static final int ErrorBadCredentials = ControlStream.rcNoPermission;
	public static final int ErrorCertificateFileRead = ControlStream.rcCannotReadCertificate;
	public static final int ErrorInvalidCertificate = ControlStream.rcInvalidCertificate;
	public static final int ErrorNotFromAppServer = ControlStream.rcUnknownApplicationServer;
	public static final int ErrorLoginLocked = ControlStream.rcTooManyLoginAttempts;
	public static final int ErrorSystemNotRestored = ControlStream.rcFailedRestore;
}
