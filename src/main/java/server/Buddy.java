package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A buddy name with optional nick name, VIP flag and ring tone.
 */
public class Buddy {

    // Instance Data
    public String sName;
    public String sNickName;
    public boolean bVIP;
    public String sRingTone;

    // Constructors

    /**
     * Make a buddy with the given settings
     */
    public Buddy(String sName, String sNickName, boolean bVIP, String sRingTone) {
        this.sName = sName;
        this.sNickName = sNickName;
        this.bVIP = bVIP;
        this.sRingTone = sRingTone;
    }

    /**
     * Make a buddy name, with no special options.
     */
    public Buddy(String sName_, String sNickName_) {
        // An empty nickname means none, and the name sets below skip it.
        this(sName_, sNickName_, false, "");
    }

    /**
     * Make an empty buddy name, with no special options.
     */
    public Buddy() {
        this("", "", false, "");
    }

    // Methods

    /**
     * Get the buddy name
     */
    public String getName() {
        return sName;
    }

    /**
     * Get the buddy nickname, or "" if none
     */
    public String getNickName() {
        return sNickName;
    }

    public void setNickName(String sNickName) {
        this.sNickName = sNickName;
    }

    /**
     * Return true if this is a VIP.
     */
    public boolean isVIP() {
        return bVIP;
    }

    public void setIsVIP(boolean bVIP) {
        this.bVIP = bVIP;
    }

    public String getRingTone() {
        return sRingTone;
    }

    public void setRingTone(String sRingTone) {
        this.sRingTone = sRingTone;
    }

    /**
     * Return true if this is a person.
     */
    public boolean isPersonal() {
        return NameInfo.isPersonalName(sName);
    }

    /**
     * Get the set of spoken names of this buddy. The set includes alternate names of the buddy. 
     *
     */
    public StringSet getSpokenNames(Server s) { 
        StringSet ssSpoken = new StringSet();
        // An empty nickname is treated as absent and adds nothing.
        if (!sNickName.equals(""))
            ssSpoken.add(sNickName);
        // Only a personal name pulls in the user's own names, looked up in UserMan by sName.
        if (isPersonal())
                ssSpoken.add(s.getUserMan().getUser(sName).getSpokenNames());
        return ssSpoken;
    }

    /**
     * Get the set of spelled names of this buddy.
     *
     */
    public StringSet getSpelledNames(Server s) {
        StringSet ssSpelled = new StringSet();
        if (!sNickName.equals(""))
            ssSpelled.add(sNickName);
        if (isPersonal())
                ssSpelled.add(s.getUserMan().getUser(sName).getSpelledNames());
        return ssSpelled;
    }

    /**
     * Return true if I'm equals to the given (exactly) object.
     */
    public boolean equals(Object o) {
        // All four fields must match, so the same name with another nickname, VIP flag or ring
        // tone counts as a different buddy. BuddySet's duplicate checks rely on this.
        Buddy b = (Buddy) o;
        return sName.equals(b.sName) && sNickName.equals(b.sNickName) && bVIP == b.bVIP && sRingTone.equals(b.sRingTone);
    }

    /**
     * Write this buddy to the given stream, without a name.
     */
    public void write(DataOutputStream s) throws IOException {
        // The format has no keys, so read(DataInputStream) must consume fields in exactly this
        // order: name, nickname, VIP, ring tone.
        s.writeUTF(sName);
        s.writeUTF(sNickName);
        s.writeBoolean(bVIP);
        s.writeUTF(sRingTone);
    }

    /**
     * Read a buddy from the given stream, with the name read.
     */
    public static Buddy read(DataInputStream s) throws IOException {
        // This order mirrors write(DataOutputStream).
        String sName = s.readUTF();
        String sNickName = s.readUTF();
        boolean bVIP = s.readBoolean();
        String sRingTone = s.readUTF();
        return new Buddy(sName, sNickName, bVIP, sRingTone);
    }

    /**
     * Write this buddy to the given stream, without a name
     */
    public void write(VSDataOutputStream s) {
        // Unlike the binary form, fields are keyed, and the name is written as an entity name.
        s.writeEntityName("Name", sName);
        s.write("Nick Name", sNickName);
        s.write("VIP", bVIP);
        s.write("RingTone", sRingTone);
    }

    /**
     * Read a buddy from the given stream, with the name read
     */
    public static Buddy read(VSDataInputStream s, Buddy bDefault) throws DLException {
        // Any field not found takes its value from bDefault.
        String sName = s.readBuddyName("Name", bDefault.sName, true);
        String sNickName = s.readNickName("Nick Name", bDefault.sNickName, false);
        boolean bVIP = s.read("VIP", bDefault.bVIP);
        String sRingTone = s.read("RingTone", bDefault.sRingTone);
        return new Buddy(sName, sNickName, bVIP, sRingTone);
    }
}
