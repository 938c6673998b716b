package server;

/**
 * Result codes of VAI connection requests.
 */
public class VAIConnection
{
	// ApplicationDataMan.writeCertificateFile reports every failure to write a certificate as 35.
	public static final int errCertificateFileWriteFailed = ControlStream.rcFileIOError;
}
