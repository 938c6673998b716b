/*
 * Holds a site's profile and telephony settings and carries them through two encodings. The binary
 * stream is positional: fields are written and read back in one fixed order. The keyed set stream
 * gives each field a label, and each read is passed a value from a template SiteInfo to use as its
 * default. Copies go through the copy constructor, which copies each part through its own copy
 * method. A three-way merge of this instance against an older revision and a common base is handed
 * to a private Merger.
 */
package server;

import com.syvario.common.stream.ProtocolDataInputStream;
import com.syvario.common.stream.ProtocolDataOutputStream;

import java.io.IOException;

///////////////////////////////////////////////////////////////////////////////

public class SiteInfo
{   
    /**
     * Public and replaced wholesale by the constructors; isNull looks only at this part.
     */
    public Profile p;
    /**
     * Telephony half, serialized after the profile in both encodings.
     */
    public TelephonyInfo ti;
    
    // =====================================================================
    // Construction
    
    public SiteInfo()
    {
        // The profile is all empty strings, so an instance built here reports isNull as true.
        this(new Profile(), new TelephonyInfo());
    }

    public SiteInfo(ServerConfig sc)
    {
        // Only the telephony part depends on the server configuration; the profile still starts
        // empty.
        this(new Profile(), new TelephonyInfo(sc));
    }

    public SiteInfo(Profile p, TelephonyInfo ti) 
    { 
        this.p = p; 
        this.ti = ti; 
    }

    public SiteInfo(String sExtName, String sDescription, String sSpoken)
    {
    	// Cost center, time zone and panic group start empty and the chime flag false.
    	this(new Profile(sExtName, sDescription, sSpoken, "", "", "", false), new TelephonyInfo());
    }	    
    
    public SiteInfo(SiteInfo si)
    {
        // Profile.copy builds a new Profile from the same field values; sharing the strings is
        // enough because Java strings are immutable.
        p = si.p.copy();
        ti = si.ti.copy();
    }

    public SiteInfo copy()
    {
        return new SiteInfo(this);
    }    
    
    /**
     * A shared instance whose external name is empty, so isNull returns true for it.
     */
    public static SiteInfo siNull = new SiteInfo();
    
    public boolean isNull()
    {
        // Only the external name decides this; telephony content is ignored.
        return p.isNull();
    }
    
    /////////////////////////////////////////////////////////////////////////////
    
    public void write(ProtocolDataOutputStream s) throws IOException
    {
        // Profile first, then telephony; read(ProtocolDataInputStream) must consume them in this
        // same order.
        p.write(s);
        ti.write(s);
    }    
    
    public static SiteInfo read(ProtocolDataInputStream s) throws IOException
    {
        Profile p;
        TelephonyInfo ti;
        
        p = Profile.read(s);
        ti = TelephonyInfo.read(s);
        
        return new SiteInfo(p, ti);
    }    
    
    /////////////////////////////////////////////////////////////////////////////
    
    public void write(VSDataOutputStream s, String sKey)
    {
        // Wraps the fields in a set under sKey, which read(VSDataInputStream, String, SiteInfo)
        // opens with the same key.
        s.writeSet(sKey);
        write(s);
        s.endWriteSet();
    }
    
    public void write(VSDataOutputStream s)
    {
        p.write(s);
        // Telephony is nested under the label "Telephony Info", which both keyed readers use too.
        ti.write(s, "Telephony Info");
    }   
    
    public static SiteInfo read(VSDataInputStream s, String sKey, SiteInfo siDefault) throws DLException 
    {
    	SiteInfo si;
    
    	// When the key is absent the caller gets its own copy, so later edits cannot reach the
    	// shared default.
    	if (!s.readSet(sKey))
    		return siDefault.copy();
    	
        // endReadSet is only called after readSet succeeded, keeping opens and closes paired.
        si = read(s, siDefault);
        s.endReadSet();
        return si;
    }      
    
    public static SiteInfo read(VSDataInputStream s, SiteInfo siDefault) throws DLException
    {
        Profile p;
        TelephonyInfo ti;
        
        // Each profile field falls back to the matching field of the default's profile.
        p = Profile.read(s, siDefault.p);
        ti = TelephonyInfo.read(s, "Telephony Info", siDefault.ti);
        
        return new SiteInfo(p, ti);
    }   
    
    public static SiteInfo readDefault(VSDataInputStream s, String sKey, SiteInfo siDefault) throws DLException 
    {
    	SiteInfo si;
    
    	// Unlike read, this returns the default instance itself rather than a copy.
    	if (!s.readSet(sKey))
    		return siDefault;
    	
        // The profile section is not read here; the result gets an empty Profile, so it reports
        // isNull as true and only the telephony part comes from the stream.
        si = new SiteInfo(new Profile(), TelephonyInfo.read(s, "Telephony Info", siDefault.ti));
        s.endReadSet();
        return si;
    }      

    /////////////////////////////////////////////////////////////////////////////

    public static class Profile
    {
    	public String sExtName;
    	public String sDescription;
    	public String sSpoken;
    	public String sCostCenter;
    	public String sTimeZone;
    	public String sPanicGroup;
    	public boolean bInhibitPanicChime;
    	
        /**
         * Every string starts empty rather than null, so isNull and the name getters can call
         * methods on them without null checks.
         */
        public Profile()
        {
            sExtName = "";
            sDescription = "";
            sSpoken = "";
            sCostCenter = "";
            sTimeZone = "";
            sPanicGroup = "";
            bInhibitPanicChime = false;
        }
    	
        public Profile(Profile p) 
        {
        	sExtName = p.sExtName;
        	sDescription = p.sDescription;
        	sSpoken = p.sSpoken;
        	sCostCenter = p.sCostCenter;
        	sTimeZone = p.sTimeZone;
        	sPanicGroup = p.sPanicGroup;
        	bInhibitPanicChime = p.bInhibitPanicChime;
        }
        
        public Profile(String sExtName, String sDescription, String sSpoken, String sCostCenter, String sTimeZone, String sPanicGroup, boolean bInhibitPanicChime)
        {
        	this.sExtName = sExtName;
        	this.sDescription = sDescription;
        	this.sSpoken = sSpoken;
        	this.sCostCenter = sCostCenter;
        	this.sTimeZone = sTimeZone;
            this.sPanicGroup = sPanicGroup;
        	this.bInhibitPanicChime = bInhibitPanicChime;
        }

        public Profile copy()
        {
            return new Profile(this);
        }    
        
        public boolean isNull()
        {
            // Assumes sExtName is not null; every constructor that assigns it from literals uses
            // "".
            return sExtName.equals("");
        }        
        
        public StringSet getSpokenNames()
        {
            // The spoken name is added before the external name; an empty value is left out.
            StringSet ss;
            
            ss = new StringSet();
            
            if (sSpoken.length() > 0)
                ss.add(sSpoken);
            if (sExtName.length() > 0)
                ss.add(sExtName);
            
            return ss;
        }
        
        public StringSet getSpelledNames()
        {
            // Only the external name counts as a spelled name; the spoken form is excluded.
            StringSet ss;
            
            ss = new StringSet();
            
            if (sExtName.length() > 0)
                ss.add(sExtName);
            
            return ss;
        }
        
        public void write(ProtocolDataOutputStream s) throws IOException
        {
 	        // The read at Profile.read(ProtocolDataInputStream) expects exactly this order of six
 	        // strings and then the boolean.
 	        s.writeUTF(sExtName);
            s.writeUTF(sDescription);
            s.writeUTF(sSpoken);
 	        s.writeUTF(sCostCenter);
 	        s.writeUTF(sTimeZone);
            s.writeUTF(sPanicGroup);
            s.writeBoolean(bInhibitPanicChime);
        }    
        
        public static Profile read(ProtocolDataInputStream s) throws IOException
        {
        	String sExtName;
        	String sDescription;
        	String sSpoken;
            String sCostCenter;
            String sTimeZone;
            String sPanicGroup;
            boolean bInhibitPanicChime;
            
            sExtName = s.readUTF();
            sDescription = s.readUTF();
            sSpoken = s.readUTF();
            sCostCenter = s.readUTF();
            sTimeZone = s.readUTF();
            sPanicGroup = s.readUTF();
            bInhibitPanicChime = s.readBoolean();
            
            return new Profile(sExtName, sDescription, sSpoken, sCostCenter, sTimeZone, sPanicGroup, bInhibitPanicChime);
        }    

        /////////////////////////////////////////////////////////////////////////
        
        public void write(VSDataOutputStream s)
        {
            // The keyed order differs from the binary one (spoken name before description); keyed
            // reads go by label, so only the labels must match.
            s.write("Name",                 sExtName);
            s.write("Spoken Name",          sSpoken);
            s.write("Description",          sDescription);
            s.write("Cost Center",          sCostCenter);
            s.write("Time Zone",            sTimeZone);
            // The panic group is written as an entity name and read back with readGroupName.
            s.writeEntityName("Panic Group",           sPanicGroup);
            s.write("Inhibit Panic Chime",  bInhibitPanicChime);
        }   
        
        public static Profile read(VSDataInputStream s, Profile pDefault) throws DLException 
        {
        	String sExtName;
        	String sDescription;
        	String sSpoken;
            String sCostCenter;
            String sTimeZone;
            String sPanicGroup;
            boolean bInhibitPanicChime;
            
            // Name and Spoken Name pass different third arguments (true and false) to readName.
            sExtName = s.readName("Name", pDefault.sExtName, true);
            sSpoken = s.readName("Spoken Name", pDefault.sSpoken, false);
            sDescription = s.readDescription("Description", pDefault.sDescription);
            sCostCenter = s.read("Cost Center", pDefault.sCostCenter);
            sTimeZone = s.read("Time Zone", pDefault.sTimeZone);
            sPanicGroup = s.readGroupName("Panic Group", pDefault.sPanicGroup, false);
            bInhibitPanicChime = s.read("Inhibit Panic Chime", pDefault.bInhibitPanicChime);

            return new Profile(sExtName, sDescription, sSpoken, sCostCenter, sTimeZone, sPanicGroup, bInhibitPanicChime);
        }  
    }    
           
    /////////////////////////////////////////////////////////////////////////////
    
    public void merge(SiteInfo siOld, SiteInfo siBase)
    {
        (new Merger()).merge(this, siOld, siBase);
    }

    /**
     * Built with an empty list of bit-vector names. isAtomic keeps the base rule and also reports
     * the AccessCodeInfoSet and TollInfoSet classes of TelephonyInfo as atomic.
     */
    private static class Merger extends ThreeWayMerger
    {
        static String[] sBitVectors = new String[] {
            };
        
        public Merger()
        {
            super(sBitVectors);
        }

        @Override
        public boolean isAtomic(Class c)
        {
            if (super.isAtomic(c))
                return true;
            else if (c == TelephonyInfo.AccessCodeInfoSet.class || c == TelephonyInfo.TollInfoSet.class)
                return true;
            else
                return false;
        }
    }
}
