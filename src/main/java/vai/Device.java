/*
 * Looks up, creates and describes devices, each wrapping a NameInfo from VAI. Lookups either wrap
 * the device NameInfoSet for a site or take a StringSet of internal names returned by a VAI query
 * and resolve each name through getDeviceWithInternalName. The static status-choice methods
 * forward directly to VAI, and the instance queries read device fields from the wrapped NameInfo.
 */
package vai;

import server.DeviceInfo;
import server.MACAddr;
import server.NameInfo;
import server.NameInfoSet;
import server.StringSet;

//********************************** Class Device ***********************************

public class Device extends Entity {
	
	public static final int dtUnknown = 0;
	public static final int dtB1000A = 2;
	public static final int dtB2000 = 3;
	
	Device(VAI vai, NameInfo ni) {
		super(vai, ni);
	}
	
	//********************* Device: Methods for obtaining a Device *************************
	
	public static DeviceSet getDevices(VAI vai) throws VAIException {
		return getDevices(vai, "");
	}
	
	public static DeviceSet getDevices(VAI vai, String sSiteName)
		throws VAIException {
		// As with addresses, the result of copy() is what DeviceSet wraps.
		return new DeviceSet(vai, vai.getDeviceNameInfo(sSiteName).copy());
	}
	
	public static Device getDeviceWithInternalName(VAI vai, String sInternalName)
		throws VAIException {
		// The result is cast to Device; the argument 6 is passed through unchanged.
		return (Device)getEntityWithInternalName(vai, sInternalName, 6);
	}
			
	public static Device getDeviceWithMACAddr(VAI vai, String sMACAddr) throws VAIException {
		NameInfoSet nis = vai.getDeviceNameInfo("");
		int i = nis.findFirstMatch(sMACAddr);
		// The matching entry is not wrapped directly; its internal name is looked up again through
		// VAI, and no match gives null.
		return (i == -1) ? null : (Device)vai.getEntityWithInternalName(nis.elementAt(i).getName());
	}
	
	public static Device getDeviceWithSerialNo(VAI vai, String sSerialNo) throws VAIException {
		// The serial-number query yields internal names, which are resolved into a set; only the
		// first device, or null when the set is empty, is returned.
		DeviceSet ds = getDevices(vai, vai.getDevicesWithSerialNo(sSerialNo));		
		return (ds.size() > 0) ? ds.elementAt(0) : null;
	}
	
	public static DeviceSet getDevicesWithLabel(VAI vai, String sLabel) throws VAIException {
		return getDevices(vai, vai.getDevicesWithLabel(sLabel));
	}
	
	public static DeviceSet getDevicesWithOwner(VAI vai, Group gOwner) throws VAIException {
		// This form passes an empty site name to the owner query.
		return getDevices(vai, vai.getDevicesWithOwner(gOwner.getInternalName(), ""));
	}
	
	public static DeviceSet getDevicesWithOwner(VAI vai, Group gOwner, String sSiteName) throws VAIException {
		return getDevices(vai, vai.getDevicesWithOwner(gOwner.getInternalName(), sSiteName));
	}
									
	//******************** Device: methods for creating a Device ***************************

	public static Device create(VAI vai, KeyedPropertySet ps) throws VAIException {
	// Create Device with the specified key/value properties
		ps.checkKeys(ssKeys);		
		// Unlike Address.create, the caller's set itself is checked and sent, with no copy and no
		// added keys.
		return (Device)vai.createEntity(5, ps.getKVSet());
	}
	
	public static void addStatusChoice(VAI vai, String sStatus, String sDescription) throws VAIException {
		vai.addDeviceStatusChoice(sStatus, sDescription);
	}
	
	public static void removeStatusChoice(VAI vai, String sStatus, String sReplace) throws VAIException {
		vai.removeDeviceStatusChoice(sStatus, sReplace);
	}
	
	public static void renameStatusChoice
		(VAI vai, String sStatusOld, String sStatusNew, String sDescriptionNew) throws VAIException {
		vai.renameDeviceStatusChoice(sStatusOld, sStatusNew, sDescriptionNew);
	}
	
    //******************* Device: Methods for querying a Device ***************************

	public String getName() { return ni.getExtName(); }	
						
	public int getDeviceType() {
		// Requires the wrapped NameInfo to be a DeviceNameInfo, as the cast shows.
		return ((NameInfo.DeviceNameInfo)ni).getDeviceType();
	}
	
	public static String getDeviceType(int iType) {
		// Static overload that turns a numeric type code into its display text.
		return DeviceInfo.Profile.getDeviceTypeString(iType);
	}
	
	public String getSerialNo() {
		return ((NameInfo.DeviceNameInfo)ni).getSerialNo();
	}
	
	// Throws VAIException if sSerialNo is invalid
	public String getColorFromSerialNo(String sSerialNo) throws VAIException {
		if (!DeviceInfo.isValidSerialNo(sSerialNo)) 
			VAI.error(28);
		
		// The colour comes from the given serial number alone; this device's own fields are not
		// used.
		return DeviceInfo.getColorString(sSerialNo);
	}
	
	public static String[] getPropertyKeys() { return saKeys; }
	public static String[] getPropertyKeysForUpdate() { return saKeys; }

	// Throws VAIException if sMACAddr is invalid
	public static void uploadBadgeLogs(VAI vai, String sMACAddr) throws VAIException {
		MACAddr ma = MACAddr.fromHexString(sMACAddr);
		
		if (ma == null)
			VAI.error(28);
	
		// The parsed MACAddr, not the original text, is what VAI receives.
		vai.uploadBadgeLogs(ma);
	}
	
	public String toString() {
		return getName();
	}
	
	//***************************** Properties ***********************************************
	
	static private final String saKeys[] = { 
		"MAC Address",
		"Serial No",
		"Label",		
		"Status",
		"Tracking Time",
		"Owning Group",
		"Notes",
		"Site",
		"Shared" };
	
	/**
	 * Built after saKeys so the array already exists; create uses it to check supplied keys.
	 */
	static private final StringSet ssKeys = new StringSet(saKeys);
	
	StringSet getPropertyKeySet() { return ssKeys; }
	
	static DeviceSet getDevices(VAI vai, StringSet ssDevices) throws VAIException {
		// A null result from a VAI query is treated as an error before any lookup runs.
		if (ssDevices == null)
			VAI.error(28);
		
		DeviceSet ds = new DeviceSet(vai);
		
		// Each name is looked up separately, so one failing lookup aborts the whole set; e.g.
		// three names mean three VAI lookups.
		for (int i = 0; i < ssDevices.size(); i++)
			ds.add(getDeviceWithInternalName(vai, ssDevices.elementAt(i)));
		
		return ds;
	}
}
