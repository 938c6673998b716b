package server;

import java.util.Hashtable;

import util.StringHash;

/**
 * Maps generated entity phone numbers back to entity names.
 */
class EntityPhoneNumberMan {
    private Server s;
    private Hashtable ht;
    private static StringHash sh = new StringHash();

    private static final String sDefaultPrefix = "90";


    public EntityPhoneNumberMan(Server s) {
	this.s = s;
	ht = new Hashtable(10000);
    }

	/**
	 * Names whose hashes collide share one number, and the later add replaces the earlier name.
	 */
	public void add(String sName) {
        ht.put(getPhoneNo(sName), sName);
    }

	public void remove(String sName) {
	   ht.remove(getPhoneNo(sName));
    }

	public String getPhoneNo(String sName) {
	    String sPhoneNo = getPhoneNo(sName, s.getConfig());
	    return sPhoneNo;
    }

    /**
     * The prefix comes from config, defaulting to "90". isEntityPhoneNo checks only the default.
     */
    public static String getPhoneNo(String sName, ServerConfig sc) {
        return sc.getEntityPhoneNoPrefix(sDefaultPrefix) + getPhoneHash(sName);
    }

	public Entity getEntityWithPhoneNo(String sPhoneNo) {
	   String sName = (String)ht.get(sPhoneNo);
	   return (sName == null) ? null : Entity.getEntity(s, sName);
    }

    public static boolean isEntityPhoneNo(String sPhoneNo) {
        // default prefix followed by 12 hash digits
        return sPhoneNo.startsWith(sDefaultPrefix) && (sPhoneNo.length() == sDefaultPrefix.length() + 12);
    }

    // hashes a name into a decimal string of at least 12 digits
    private static String getPhoneHash(String sName) {
        // Uses the platform default charset, so the same non-ASCII name can hash differently on
        // another platform.
        byte[] bytes = sName.getBytes();

        long iRight = sh.hash(bytes, 0);

        // second hash seeded with the first one
        long iLeft = sh.hash(bytes, iRight);

        String sHash = "" + ((iLeft << 7 ) | iRight); //merge subparts

        //pad with leading zeros to make it 12 digits
        while (sHash.length() < 12)
            sHash = "0" + sHash;

        return sHash;
    }



}
