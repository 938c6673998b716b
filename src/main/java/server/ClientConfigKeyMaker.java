/*
 * Makes and checks short client configuration keys bound to a user's name and filtered cell phone
 * number and to a time bucket. A key is accepted while it matches the current bucket or any of the
 * four before it.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientConfigKeyMaker 
{
    private static final Logger log = LoggerFactory.getLogger( ClientConfigKeyMaker.class );

	private User u;		// parent user user
	private long iOneFifthMillis;	// accepts validity of last 5 timestamps

	public ClientConfigKeyMaker( User u )
	{
		this.u = u;
	    // 1 / 5-th of the entire time in msec
		this.iOneFifthMillis = u.getServer().getConfig().getClientConfigKeyLifetime() * 12000;
	}

	public String createKey()
	{
		return createKey( getRoundedCurrentTime() );
	}

	private String createKey( long iTimeStamp ) 
	{
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream(200);
			DataOutputStream s = new DataOutputStream(bos);
			s.writeUTF(u.getName());
			s.writeUTF(PhoneNumber.filterPhoneNo(u.getCellPhone()));
			s.writeLong(iTimeStamp);
			// The key is the first 10 characters of the fingerprint, so it changes whenever the
			// name, phone number or bucket changes.
			return PKCrypto.makeFingerPrint(bos.toByteArray()).substring(0,10);
		} catch( IOException e ) { Debug.fail(e); return null; }
	}

	public boolean checkKey( String sKey )
	{
		// If last 5 keys differ - reject
		long iTimeStamp = getRoundedCurrentTime();
		for( int i = 0; i < 5; i++ )
		{
			if ( sKey.equals( createKey(iTimeStamp) ) )
				return true;
			// Step back one bucket. With 120000 ms buckets and a current bucket of 600000, the
			// checks cover 600000, 480000, 360000, 240000 and 120000.
			iTimeStamp -= iOneFifthMillis;
		}
		return false;
	}

	private long getRoundedCurrentTime()
	{
		long iTimeStamp = System.currentTimeMillis();
		// Floors to a bucket start: 725000 with 120000 ms buckets gives 600000.
		return iTimeStamp / iOneFifthMillis * iOneFifthMillis;
	}

	/**
	 * Manual check that logs a key's validity once a minute for ten minutes; it needs a user named
	 * u-uone with a cell phone number.
	 */
	public static void test( Server s )
	{
		User u = s.getUserMan().getUser("u-uone");
		if( u == null || u.getCellPhone().equals("") )
			Debug.fail("Please create a u-uone and assign a cell phone no");
		ClientConfigKeyMaker km = new ClientConfigKeyMaker(u);
		String sKey = km.createKey();
		log.info(	"CREATED CONFIG KEY " + sKey);
		for( int i = 0; i < 10; i++ )
		{
			log.info("Check returns " + km.checkKey(sKey) + " after " +i+ "minutes" );
			try { Thread.sleep(1000 * 60); } catch( Exception e ) { }
		}
	}
}
