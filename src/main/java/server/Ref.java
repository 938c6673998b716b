/*
 * Holds a type code with a name and a reference string, set once in the constructor and never
 * changed. Equality and hashing use all three fields, so two instances with the same values act as
 * the same key in hash-based collections.
 */
package server;

import java.util.Objects;

public class Ref {

    /**
     * Codes expected in iType; the constructor takes any int without checking it against these.
     */
    public static final int rtBuddy = 1;
    public static final int rtException = 2;
    public static final int rtForwarding = 3;
    public static final int rtGroupForwarding = 4;
    public static final int rtManagerGroup = 5;
    public static final int rtMemberDomainGroup = 6;
    public static final int rtChatGroup = 7;
    public static final int rtPanicGroup = 8;
    public static final int rtPBXSharingSite = 9;
    public static final int rtOwnerGroup = 10;
    public static final int rtDeviceManagerGroup = 11;

    private int iType;
    private String sName;
    private String sRef;

    public Ref(int iType, String sName, String sRef) {
        this.iType = iType;
        this.sName = sName;
        this.sRef = sRef;
    }

    public int getType() {

        return iType;
    }

    public String getName() {

        return sName;
    }

    public String getRef() {

        return sRef;
    }

    public boolean equals(Object r) {

        // The argument's name and ref must be non-null, since a null one makes this throw
        // NullPointerException, while hashCode accepts nulls.
        return r instanceof Ref &&
                ((Ref) r).iType == iType &&
                ((Ref) r).sName.equals(sName) &&
                ((Ref) r).sRef.equals(sRef);
    }

    public int hashCode() {

        return Objects.hash(iType, sName, sRef);
    }
}
