/*
 * Holds the four parts of a badge product version plus a raw device code, and renders them as a
 * dotted version string.
 */
package updater;

public class BadgeVersion {

	public BadgeVersion() {
		this(1,0,0,0,0);
	}

	public BadgeVersion(int iProductMajorVersion, int iProductMinorVersion
			             , int iProductRevision, int iProductBuildNumber
			             , int iDeviceCode) {
		this.iProductMajorVersion = iProductMajorVersion;
		this.iProductMinorVersion = iProductMinorVersion;
		this.iProductRevision = iProductRevision;
		this.iProductBuildNumber = iProductBuildNumber;
		this.iDeviceCode = iDeviceCode;
		return;
	}

	public int getProductMajorVersion() {
		return iProductMajorVersion;
	}
	
	public int getProductMinorVersion() {
		return iProductMinorVersion;
	}
	
	public int getProductRevision() {
		return iProductRevision;
	}
	
	public int getProductBuildNumber() {
		return iProductBuildNumber;
	}
	
	/**
	 * Extracts bits 8-10 of the raw code as a value from 0 to 7. For example, 0x0235 & 0x0700
	 * gives 0x0200, and shifting right by 8 gives 2.
	 */
	public int getDeviceCode() {
		return (iDeviceCode & 0x0700) >> 8;
	}
	
	// ============= Overrides ================================================
	
    @Override
	public String toString() {
		// The result starts with a space, and any nonzero device code appends a warning marker to
		// it.
		return " " + iProductMajorVersion + "." + iProductMinorVersion + "." +
		              iProductRevision + "." + iProductBuildNumber + (getDeviceCode() != 0 ? " ** NON GEN 1.X BADGE **" : "");
	}
    
	// ============= Data Members =============================================

    private int iProductMajorVersion;
    private int iProductMinorVersion;
    private int iProductRevision;
    private int iProductBuildNumber;
    private int iDeviceCode;	
}
