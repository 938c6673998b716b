/*
 * Holds one access point read from an import stream. read takes the location first and then the
 * MAC address, passing the matching field of adDefault to each stream reader as its default.
 */
package server;

/**
 * One access point as an AP load file gives it: the location and the access point's MAC address.
 */
public class APData {
  public String sLocationName;
  public MACAddr ma;

  public APData(String sLocationName, MACAddr ma) {
    this.sLocationName = sLocationName;
    this.ma = ma;
  }

  /**
   * Keys as the AP CSV reader names them: "Location" and "MAC Address".
   */
  public static APData read(VSDataImportStream s, APData adDefault) throws DLException {
    // The true flag and the default are passed through unchanged, so adDefault must not be null.
    String sLocationName = s.readLocationName("Location", adDefault.sLocationName, true);
    MACAddr ma = s.read("MAC Address", adDefault.ma, true);
    return new APData(sLocationName, ma);
  }
}
