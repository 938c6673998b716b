/*
 * Holds a user, an operation, an entity name and a phone number for a contact call, plus an expiry
 * time. It reads and writes everything except the expiry through data streams.
 */
package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ContactCallInfo
	{
	public String sUserName;
	public int iOp;
    public String sEntityName;
    public String sPhoneNo;
    public long iExpireTime;
    /**
     * 60*1000/2 = 30000 ms.
     */
    private static final long msLifetime = 60*1000/2;		// 30 seconds
    
    public ContactCallInfo(String sUserName,int iOp,String sEntityName,String sPhoneNo)
		{
		this(sUserName,iOp,sEntityName,sPhoneNo,
			System.currentTimeMillis()+msLifetime);
		}

    public ContactCallInfo(String sUserName,int iOp,String sEntityName,String sPhoneNo,long iExpireTime)
		{
		this.sUserName = sUserName;
		this.iOp = iOp;
		// Null entity names and phone numbers become empty strings, so write never hands null to
		// writeUTF.
		this.sEntityName = sEntityName == null ? "" : sEntityName;
		this.sPhoneNo = sPhoneNo == null ? "" : sPhoneNo;
		this.iExpireTime = iExpireTime;
		}

	/**
	 * Reads the fields in the order write emits them. The expiry is not on the stream, so a record
	 * that is read gets a new 30-second lifetime starting from the moment it is read.
	 */
	public static ContactCallInfo read(DataInputStream s)
        throws IOException
        {
        String sUserName = s.readUTF();
        int iOp = s.readInt();
        String sEntityName = s.readUTF();
        String sPhoneNo = s.readUTF();
		return new ContactCallInfo(sUserName,iOp,sEntityName,sPhoneNo);
        }
    
    public void write(DataOutputStream s)
    	throws IOException
        {
        s.writeUTF(sUserName);
        s.writeInt(iOp);
        s.writeUTF(sEntityName);
        s.writeUTF(sPhoneNo);
        }
    
    /**
     * The record counts as expired from the exact expiry millisecond onward.
     */
    public boolean isExpired()
        { return System.currentTimeMillis() >= iExpireTime; }
	}
