package server;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
Certificate holds the admin login, the admin password, a set of passwords and
the bUserIDPassword flag.<p>

Its string form, as written to a certificate file, is the admin login followed
by '#' and the fields encrypted with the admin password.
 */

public class Certificate 
{
/**
 * Admin login for this site.
 */
	private String sAdminLogin;
/**
 * Admin password for this site.
 */
	private String sAdminPassword;
/**
 * Set of passwords. NOT admin login or admin password, but user or system passwords.
 */
	private StringSet ssPasswords;
/**
 * Flag indicating whether to use user ID passwords or not.
 */
	private boolean bUserIDPassword;

	/**
	 * Stores the passwords set by reference, without copying it, so later changes by the caller
	 * show through getPasswords() and the next toString().
	 */
	public Certificate( String sAdminLogin, String sAdminPassword, StringSet ssPasswords,
		boolean bUserIDPassword )
	{
		this.sAdminLogin = sAdminLogin;
		this.sAdminPassword = sAdminPassword;
		this.ssPasswords = ssPasswords;
		this.bUserIDPassword = bUserIDPassword;
	}

	public Certificate( String sAdminLogin, String sAdminPassword, String[] saPasswords,
		boolean bUserIDPassword )
	{
		// A null array becomes an empty set, so write() always has a set to serialize.
		this( sAdminLogin, sAdminPassword, 
			saPasswords == null ? new StringSet() : new StringSet(saPasswords), 
			bUserIDPassword );
	}

	public String getAdminLogin()
	{
		return sAdminLogin;
	}
	
	public String getAdminPassword()
	{
		return sAdminPassword;
	}

	public StringSet getPasswords()
	{
		return ssPasswords;
	}

	public boolean isUserIDPassword()
	{
		return bUserIDPassword;
	}

/**
 * Converts a certificate into an encrypted string, using the current admin password.
 *
 * @return				String containing the certificate.
 */
	public String toString()
	{
		// Any IOException turns into null. toFile() treats null as a failure and writes nothing.
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream(100);
			DataOutputStream dos = new DataOutputStream(bos);
			// The plaintext holds login, password, passwords set and flag in that order, which
			// read() must follow. The login is also kept in clear before '#' so it can be read
			// without the password.
			write(dos);
			return sAdminLogin + "#" + PKCrypto.encryptBytesUsingPassword(sAdminPassword,
				bos.toByteArray());
		} catch( IOException e ) { return null; }
	}

/**
 * Constructs certificate from a String, using the given admin password.
 *
 * @param sCertificate		the encrypted string containing the certificate
 * @param sAdminPassword	the admin password needed to decrypt the string.
 * @return					Certificate presented by the string.	
 */
	public static Certificate fromString( String sCertificate, String sAdminPassword )
	{
		// Splits at the last '#', so a '#' inside the login stays in the prefix. A string with no
		// '#' yields null. The clear login prefix is not compared with the decrypted one.
		int iSharp = sCertificate.lastIndexOf("#");
		if( iSharp == -1 )		
			return null;
		String sCipher = sCertificate.substring(iSharp + 1);
		try {
			// An IOException while decrypting or reading, such as truncated data, yields null
			// rather than throwing.
			byte[] by = PKCrypto.decryptBytesUsingPassword(sAdminPassword, sCipher);
			ByteArrayInputStream bis = new ByteArrayInputStream(by);
			DataInputStream dis = new DataInputStream(bis);
			return read(dis);
		} catch( IOException e ) { return null; }
	}

/**
 * Grabs the admin login from the encoded string form of the certificate, without
 * requiring the admin password.
 *
 * @param sCertificate		the encrypted string containing the certificate
 * @return				the admin login.
 */
	public static String getAdminLoginFromString( String sCertificate )
	{
		// Uses the same last-'#' split as fromString(), so both agree on where the login ends.
		int iSharp = sCertificate.lastIndexOf("#");
		if( iSharp == -1 )	
			return null;
		return sCertificate.substring(0, iSharp);
	}

/**
 * Grabs the admin login from a certificate file, without
 * requiring the admin password.
 *
 * @param sFileName		the name of the encrypted file containing the certificate
 * @return				the admin login.
 */
	public static String getAdminLoginFromFile( String sFileName )
	{
		String sCertificate = readFile(sFileName);
		if (sCertificate==null)
			return null;
		return getAdminLoginFromString(sCertificate);
	}

/**
 * Write the certificate (encrypted using the admin password) into a file.
 *
 * @param 	sFileName		filename to write the certificate data to.
 * @return	true - if the write succeeded, false if not.
 */
	public boolean toFile( String sFileName )
	{
		BufferedWriter bw = null;
		// A null here means serialization failed, and the file is left untouched.
		String sCipher = toString();		// already encrypted
		
		if ( sCipher == null )
			return false;
	
		try {
			// false means overwrite: an existing file is replaced, not appended to.
			bw = new BufferedWriter(new FileWriter(sFileName, false));
			bw.write(sCipher);
			bw.close();
		} catch( IOException e ) 
		{
			/*
			 * If bw is open - close it
			 */
			try
			{
				// Closing is attempted after a failure, and a second failure is ignored because
				// the result is already false.
				if ( bw != null )
					bw.close();
			}
			catch( IOException e0 ) {}
			return false;
		}
		
		return true;
	}

/**
 * Reads the Certificate from a file, using the given admin password.
 *
 * @param sFileName				the filename that the certificate is in.
 * The file will be plain-text, but the contents will be encrypted using the
 * admin password.
 * @param sPassword			the admin password needed to decrypt the string.
 * @return					a Certificate object containing the Certificate data.	
 */
	public static Certificate fromFile( String sFileName, String sPassword )
	{
		String sCertificate = readFile(sFileName);
		if (sCertificate==null)
			return null;
		return fromString( sCertificate, sPassword );
	}

/**
 * Reads the encrypted certificate from a given file.
 *
 * @param sFileName				the filename that the certificate is in.
 * The file will be plain-text, but the contents will be encrypted using the
 * admin password.
 */
	public static String readFile( String sFileName )
	{
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(new File(sFileName)));
			// Only the first line is read, matching toFile(), which writes the certificate as one
			// line. An empty file gives null, and so does a missing one through
			// FileNotFoundException.
			String sCertificate = br.readLine();
			br.close();
			return sCertificate;
		} catch( IOException e ) { 
			/* If open - close it */
			try
			{ if ( br != null ) br.close(); }
			catch ( IOException e1 ) {}
			return null; }
	}
	
	public void write( DataOutputStream s ) throws IOException
	{
		s.writeUTF(sAdminLogin);
		s.writeUTF(sAdminPassword);
		ssPasswords.write(s);
		s.writeBoolean(bUserIDPassword);
	}

	/**
	 * Reads fields in exactly the order write() produced them. Running short of data throws
	 * EOFException.
	 */
	public static Certificate read( DataInputStream s ) throws IOException
	{
		String sAdminLogin = s.readUTF();
		String sAdminPassword = s.readUTF();
		StringSet ssPasswords = StringSet.read(s);
		boolean bUserIDPassword = s.readBoolean();
		return new Certificate(sAdminLogin, sAdminPassword, ssPasswords, bUserIDPassword);
	}
}
