/*
 * Bundles a location's profile, access point set and neighbour names, and moves them through two
 * formats: a binary pair on DataOutputStream and DataInputStream, and a keyed pair on
 * VSDataOutputStream and VSDataInputStream. Copying goes through each part's own copy. The nested
 * Profile carries the name fields and decides whether the location is null. Keyed reads start from
 * a default LocationInfo, so missing keys keep its values.
 */
package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * What a location holds: its profile (names, description, site), the access points (MAC
 * addresses) that place a device there, and the internal names of its neighbouring locations.
 */
public class LocationInfo {

  public Profile p;
  public MACAddrSet mas;
  public StringSet ssNeighbors;

  /**
   * Null location: built by the default constructor, so its empty external name makes isNull()
   * true.
   */
  public static LocationInfo liNull = new LocationInfo();

  public LocationInfo() {
    this(new Profile(), new MACAddrSet(), new StringSet());
  }

  public LocationInfo(Profile p, MACAddrSet mas, StringSet ssNeighbors) {
    this.p = p;
    this.mas = mas;
    this.ssNeighbors = ssNeighbors;
  }

  /**
   * Deep copy: each part is copied, so changes to the copy leave li untouched.
   */
  public LocationInfo(LocationInfo li) {
    this(li.p.copy(), li.mas.copy(), li.ssNeighbors.copy());
  }

  public LocationInfo copy() {
    return new LocationInfo(this);
  }

  public boolean isNull() {
    return p.isNull();
  }

  public void addNeighbor(String sLocationName) {
    ssNeighbors.add(sLocationName);
  }

  public void removeNeighbor(String sLocationName) {
    ssNeighbors.remove(sLocationName);
  }

  public void addAP(MACAddr ma) {
    mas.add(ma);
  }

  public void removeAP(MACAddr ma) {
    mas.remove(ma);
  }

  /**
   * Field order must mirror read(DataInputStream).
   */
  public void write(DataOutputStream s) throws IOException {
    p.write(s);
    mas.write(s);
    ssNeighbors.write(s);
  }

  public static LocationInfo read(DataInputStream s) throws IOException {
    Profile p = Profile.read(s);
    MACAddrSet mas = MACAddrSet.read(s);
    StringSet ssNeighbors = StringSet.read(s);
    return new LocationInfo(p, mas, ssNeighbors);
  }

  /**
   * Keys as the vai Location lists them. The access points go as a set of hex strings and the
   * neighbours as a set of internal names.
   */
  public void write(VSDataOutputStream s) {
    p.write(s);
    // Each MAC address is converted with toHexString. The set written under this key is what read
    // later parses back with MACAddr.fromHexString.
    StringSet ssAPs = new StringSet();
    for (int i = 0; i < mas.size(); i++) {
      ssAPs.addMulti(mas.elementAt(i).toHexString());
    }
    s.write("Access Points", ssAPs);
    s.write("Neighbors", ssNeighbors);
  }

  /**
   * Each absent key keeps liDefault's value; an access point that is not a hex MAC address is an
   * error.
   */
  public static LocationInfo read(VSDataInputStream s, LocationInfo liDefault) throws DLException {
    Profile p = Profile.read(s, liDefault.p);
    // This is the value used when the key is absent; a present key replaces the whole set rather
    // than adding to it.
    MACAddrSet mas = liDefault.mas.copy();
    // The null default marks the key as absent, so only a present key replaces the access points.
    StringSet ssAPs = s.read("Access Points", (StringSet) null);
    if (ssAPs != null) {
      mas = new MACAddrSet();
      for (int i = 0; i < ssAPs.size(); i++) {
        MACAddr ma = MACAddr.fromHexString(ssAPs.elementAt(i));
        // A string that fails to parse (null) and a null address are both reported under the
        // "Access Points" key.
        if (ma == null || ma.isNull()) {
          s.error("Access Points",
            Text.format("T.Invalid MAC address %1 for key %2", ssAPs.elementAt(i), "Access Points"));
        }
        mas.addMulti(ma);
      }
    }
    StringSet ssNeighbors = s.read("Neighbors", liDefault.ssNeighbors.copy());
    return new LocationInfo(p, mas, ssNeighbors);
  }

  public static class Profile {

    public String sExtName;
    public String sSpoken;
    public String sDescription;
    public String sSite;

    /**
     * The empty external name makes isNull true, and the site defaults to "s-global".
     */
    public Profile() {
      this("", "", "", "s-global");
    }

    public Profile(String sExtName, String sSpoken, String sDescription, String sSite) {
      this.sExtName = sExtName;
      this.sSpoken = sSpoken;
      this.sDescription = sDescription;
      this.sSite = sSite;
    }

    public Profile(Profile p) {
      this(p.sExtName, p.sSpoken, p.sDescription, p.sSite);
    }

    public Profile copy() {
      return new Profile(this);
    }

    public boolean isNull() {
      return sExtName.equals("");
    }

    /**
     * Empty names are left out.
     */
    public StringSet getSpokenNames() {
      StringSet ss = new StringSet();
      // The spoken name is trimmed before the check, so a blank one is left out as well. It is
      // added before the external name, so with spoken " Lab " and name "lab1" the set is ["Lab",
      // "lab1"].
      ss.addNonEmpty(sSpoken.trim());
      ss.addNonEmpty(sExtName);
      return ss;
    }

    public StringSet getSpelledNames() {
      StringSet ss = new StringSet();
      ss.addNonEmpty(sExtName);
      return ss;
    }

    public void write(DataOutputStream s) throws IOException {
      // Four UTF strings in field order; read(DataInputStream) below takes them back in the same
      // order.
      s.writeUTF(sExtName);
      s.writeUTF(sSpoken);
      s.writeUTF(sDescription);
      s.writeUTF(sSite);
    }

    public static Profile read(DataInputStream s) throws IOException {
      String sExtName = s.readUTF();
      String sSpoken = s.readUTF();
      String sDescription = s.readUTF();
      String sSite = s.readUTF();
      return new Profile(sExtName, sSpoken, sDescription, sSite);
    }

    /**
     * Keys as the location CSV reader and writer name them.
     */
    public void write(VSDataOutputStream s) {
      s.write("Name", sExtName);
      s.write("Spoken Name", sSpoken);
      s.write("Description", sDescription);
      s.writeEntityName("Site", sSite);
    }

    public static Profile read(VSDataInputStream s, Profile pDefault) throws DLException {
      // pDefault supplies the default passed for each key, so an absent key keeps that field's
      // value.
      String sExtName = s.readName("Name", pDefault.sExtName, true);
      String sSpoken = s.readName("Spoken Name", pDefault.sSpoken, false);
      String sDescription = s.readDescription("Description", pDefault.sDescription);
      String sSite = s.readSiteName("Site", pDefault.sSite, true);
      return new Profile(sExtName, sSpoken, sDescription, sSite);
    }
  }
}
