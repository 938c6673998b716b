/*
 * Keeps the connection state of each LDAP connection under a string key and serialises it to and
 * from data streams. The stream format is an int count followed, for each entry, by the key and
 * the status's IP address, both written as modified UTF-8. write and read must stay symmetric.
 */
package server;

import com.unboundid.ldap.sdk.LDAPConnection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;

public
class ADConnectionStatusList
{
	/**
	 * Key to status; put replaces an existing entry, and getStatus returns null for an unknown
	 * key.
	 */
	HashMap<String,ADConnectionStatus>		hmStatus = new HashMap<String,ADConnectionStatus>();

	ADConnectionStatusList()
	{
	}

	static
	ADConnectionStatusList		read( DataInputStream s ) throws IOException
	{
		ADConnectionStatusList	adsl = new ADConnectionStatusList();

		int		cCount = s.readInt();

		// A key repeated in the stream keeps its last status.
		for ( int i = 0; i < cCount; i++ ) {
			String					sKey = s.readUTF();
			ADConnectionStatus		ads = ADConnectionStatus.read( s );

			adsl.hmStatus.put( sKey, ads );
		}

		return adsl;
	}

	void write( DataOutputStream s ) throws IOException
	{
		s.writeInt( hmStatus.size() );
		Collection<String>			ssKeySet = hmStatus.keySet();
		// HashMap order is unspecified, so the written order can vary; read does not depend on it.
		for ( String sKey : ssKeySet ) {
			s.writeUTF( sKey );
			hmStatus.get( sKey ).write( s );
		}
	}

	public
	void		put( String sKey, ADConnectionStatus adcs )
	{
		hmStatus.put( sKey, adcs );
	}

	public
	ADConnectionStatus		getStatus( String sKey )
	{
		return hmStatus.get( sKey );
	}

	public String toString()
	{
		StringBuilder		sb = new StringBuilder();

		Collection<String>		ssKeySet = hmStatus.keySet();
		for ( String sKey : ssKeySet ) {
			sb.append(sKey).append("=");
			sb.append( hmStatus.get(sKey) );
			sb.append(",");
		}

		return sb.toString();
	}

	public static
	class ADConnectionStatus
	{
		/**
		 * The connected address, or "-" when not connected.
		 */
		public String		sIP;

		ADConnectionStatus()
		{
			sIP = "-";
		}

		ADConnectionStatus( LDAPConnection lc )
		{
			sIP = lc.getConnectedAddress();
		}

		public
		boolean		isConnected()
		{
			// Both "" and "-" count as disconnected.
			if ( !sIP.isEmpty() && !sIP.equals( "-" ) ) {
				return true;
			}
			else {
				return false;
			}
		}

		static
		ADConnectionStatus		read( DataInputStream s ) throws IOException
		{
			ADConnectionStatus		ads = new ADConnectionStatus();

			ads.sIP = s.readUTF();

			return ads;
		}

		void write( DataOutputStream s ) throws IOException
		{
			s.writeUTF( sIP );
		}

		public String toString()
		{
			return sIP;
		}
	}
}
