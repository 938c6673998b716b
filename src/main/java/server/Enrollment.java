/*
 * Holds one enrollment and moves it through a binary stream or a keyed stream. equals and hashCode
 * both use all three fields, so enrollments can sit in hashed collections and duplicates are
 * detected. toString uses the same joined form as the hash.
 */
package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A phrase a user has enrolled (learned) for a name or command: the user, the name and the
 * speech engine's phrase ID. Two enrollments are equal when all three match.
 */
public class Enrollment
{
	public String sUserName;
	public String sName;
	public String sPhraseID;

	public Enrollment(String sUserName, String sName, String sPhraseID)
	{
		this.sUserName = sUserName;
		this.sName = sName;
		this.sPhraseID = sPhraseID;
	}

	public boolean equals(Object o)
	{
		if (!(o instanceof Enrollment))
			return false;
		Enrollment e = (Enrollment)o;
		// All three fields must be non-null, because equals is called on each one.
		return e.sUserName.equals(sUserName) && e.sName.equals(sName) && e.sPhraseID.equals(sPhraseID);
	}

	public int hashCode()
	{
		// Equal enrollments join to equal strings and so get equal hashes.
		return (sUserName + "/" + sName + "/" + sPhraseID).hashCode();
	}

	public void write(DataOutputStream s) throws IOException
	{
		s.writeUTF(sUserName);
		s.writeUTF(sName);
		s.writeUTF(sPhraseID);
	}

	public static Enrollment read(DataInputStream s) throws IOException
	{
		String sUserName = s.readUTF();
		String sName = s.readUTF();
		String sPhraseID = s.readUTF();
		return new Enrollment(sUserName, sName, sPhraseID);
	}

	/**
	 * The user is not written; the reader takes it from the user the set belongs to.
	 */
	public void write(VSDataOutputStream s)
	{
		s.write("Name", sName);
		s.write("Phrase ID", sPhraseID);
	}

	public static Enrollment read(VSDataInputStream s, String sUserName) throws DLException
	{
		// A missing key gives an empty string.
		String sName = s.read("Name", "");
		String sPhraseID = s.read("Phrase ID", "");
		return new Enrollment(sUserName, sName, sPhraseID);
	}

	public String toString()
	{
		return sUserName + "/" + sName + "/" + sPhraseID;
	}
}
