/*
 * Keeps an in-memory index of devices, loaded from the DB, keyed by name, MAC address, lowercase
 * serial number, lowercase label and owner group. Every change to a device's info passes through
 * updateDeviceInfo, which takes the device out of each index, adjusts group references, logs
 * status changes, swaps in the new info, re-indexes it and persists it inside a DB transaction.
 * Removals asked for through removeDevice are queued and carried out only once the reaper reports
 * no active devices, either right away or when handleAllInactive is later called. The cluster
 * manager is told about creates, updates and removals.
 */
package server;

import java.util.Enumeration;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceMan {

	private static final Logger log = LoggerFactory.getLogger(DeviceMan.class);

	private Server s;
	private DB db;
	/**
	 * htName is the master table; the other tables are secondary indexes built from each device's
	 * profile and must be kept in step through addToHash and removeFromHash.
	 */
	private Hashtable htName;
	private Hashtable htMACAddr;
	private Hashtable htSerialNo;
	private Hashtable htLabel;
	private Hashtable htGroup;
	private StringSet ssRemove;

	/**
	 * initialize reads s.getDB(), so the server must already supply its DB when this is
	 * constructed.
	 */
	public DeviceMan(Server s) {
		this.s = s;
		initialize();
	}

	/**
	 * Drops all in-memory indexes and pending removals without touching the DB; load repopulates
	 * them from the DB.
	 */
	public void clear() {
		initialize();
	}

	private void initialize() {
		this.db = s.getDB();
		htName = new Hashtable();				    // Key is device name, object is Device
		htMACAddr = new Hashtable();         // Key is MACAddr, object is Device
		htSerialNo = new Hashtable();         // Key is serial number, object is Device
		htLabel = new Hashtable();          // Key is lowercase label, object is DeviceSet
		htGroup = new Hashtable(); 		       // Key is group, object is DeviceSet
		ssRemove = new StringSet();     // Names of devices to remove once counts of active devices is zero
	}

	/**
	 * Devices are only indexed here, with no DB write and no cluster notification.
	 */
	public void load() {
		log.info("Loading devices into memory");
		DeviceSet ds = db.getDevices();
		for (int i = 0; i < ds.size(); ++i)
			addToHash(ds.elementAt(i));
	}

	/**
	 * Returns a Device, if any, with the given extended name and in site. If site
	 * is empty string then device can be in any site.
	 *
	 * @param sExtName MAC address as hex digits
	 */
	public Device getDeviceWithExtName(String sExtName, String sSiteName) {
		// The extended name is the MAC in hex; invalid hex returns null before any parsing or
		// lookup.
		if (!MACAddr.isValidHex(sExtName))
			return null;
		Device d = getDeviceWithMACAddr(MACAddr.fromHexString(sExtName));
		// An empty site name matches a device at any site.
		return d != null && (sSiteName.equals("") || sSiteName.equals(d.getSiteName())) ? d : null;
	}

	public DeviceSet getDevices(StringSet ssDeviceNames) {
		DeviceSet ds = new DeviceSet();
		for (int i = 0; i < ssDeviceNames.size(); ++i) {
			Device d = getDevice(ssDeviceNames.elementAt(i));
			ds.add(d);
		}
		return ds;
	}

	public int getCountDevices() {
		return htName.size();
	}

	public Device getDevice(String sDeviceName) {
		return (Device) htName.get(sDeviceName);
	}

	public Device getDeviceWithMACAddr(MACAddr ma) {
		return (Device) htMACAddr.get(ma);
	}

	/**
	 * Yields at most one name, because the serial index maps each serial to a single device.
	 */
	public StringSet getDeviceNamesWithSerialNo(String sSerialNo) {
		Device d;
		return (d = getDeviceWithSerialNo(sSerialNo)) != null ? new StringSet(d.getName()) : new StringSet();
	}

	public Device getDeviceWithSerialNo(String sSerialNo) {
		// Serial keys are stored lowercased, so this lookup ignores case.
		return (Device) htSerialNo.get(Text.toLowerCase(sSerialNo));
	}

	public StringSet getDeviceNamesWithLabel(String sLabel) {
		return getDevicesWithLabel(sLabel).getNames();
	}

	public DeviceSet getDevicesWithLabel(String sLabel) {
		return getDevicesWithLabel(sLabel, "");
	}

	public DeviceSet getDevicesWithLabel(String sLabel, String sSite) {
		DeviceSet ds = new DeviceSet();
		// The label lookup ignores case, but the site filter compares the profile's site exactly;
		// an empty site keeps every device.
		DeviceSet dsL = (DeviceSet) htLabel.get(Text.toLowerCase(sLabel));
		if (dsL != null) {
			for (int i = 0; i < dsL.size(); ++i) {
				Device d = dsL.elementAt(i);
				if (sSite.equals("") || d.getDeviceInfo().p.sSite.equals(sSite))
					ds.add(d);
			}
		}
		return ds;
	}

	public DeviceSet getDevicesOwnedByGroup(String sGroup) {
		// When present, the returned set is the one held in htGroup, so changing it changes the
		// index.
		DeviceSet ds = (DeviceSet) htGroup.get(sGroup);
		return ds == null ? new DeviceSet() : ds;
	}

	public NameInfoSet getDeviceNameInfo() {
		NameInfoSet nis = new NameInfoSet();
		Enumeration e = htName.elements();
		// The loop is bounded by the table size, which matches the enumeration as long as the
		// table is not changed meanwhile.
		int c = htName.size();
		while (c-- > 0) {
			Device d = (Device) e.nextElement();
			nis.insertSorted(new NameInfo.DeviceNameInfo(d.getName(), d.getDeviceInfo()));
		}
		return nis;
	}

	/**
	 * Creates a new device and returns its name
	 */
	public String createDevice(DeviceInfo di) {
		return createDevice("", di);
	}

	/**
	 * Creates a new device and returns its name
	 */
	public String createDevice(String sDeviceName, DeviceInfo di) {
		// The device is first indexed and stored with diNull, then updateDeviceInfo applies the
		// real info, so indexes, refs, name info and the DB row are all filled through one path
		// within a single transaction.
		db.pushTrans();
		if (sDeviceName.equals(""))
			sDeviceName = makeDeviceName(di);
		addToHash(new Device(s, sDeviceName, DeviceInfo.diNull));
		db.addDevice(sDeviceName, DeviceInfo.diNull);
		updateDeviceInfo(sDeviceName, di);
		s.getClusterMan().notifyCreate(sDeviceName);
		db.popTrans();
		return sDeviceName;
	}

	private String makeDeviceName(DeviceInfo di) {
		// Example: a root of "d-ab_cd" is used as is if free; otherwise "d-ab_cd0" is tried, then
		// "d-ab_cd1", and so on.
		String sRoot = "d-" + di.getExtName().replace(' ', '_').toLowerCase();
		String sDeviceName = sRoot;
		int i = 0;
		while (getDevice(sDeviceName) != null)
			sDeviceName = sRoot + i++;
		return sDeviceName;
	}

	/**
	 * Removes the given device. The actual removal is deferred until there are
	 * no devices active
	 */
	public void removeDevice(String sDeviceName) {
		// The name is queued and the cluster told of the deferred removal; the check then removes
		// it at once if nothing is active.
		ssRemove.add(sDeviceName);
		s.getClusterMan().notifyDeferredRemove(sDeviceName);
		checkRemoveDevices();
	}

	public void removeDevicesAtSite(String sSiteName) {
		db.pushTrans();
		// Removes the site's devices at once, whatever the active count, then drops them from the
		// pending queue so they are not removed a second time.
		StringSet ssNames = getDeviceNames(sSiteName);
		for (int i = 0; i < ssNames.size(); ++i)
			removeDeviceImmediate(ssNames.elementAt(i));
		ssRemove = ssRemove.difference(ssNames);
		db.popTrans();
	}

	public void setSite(String sDeviceName, String sSite) {
		DeviceInfo diOld = getDevice(sDeviceName).getDeviceInfo();
		// The profile is copied so the stored info is not changed before updateDevice compares old
		// and new.
		DeviceInfo diNew = new DeviceInfo(diOld.p.copy());
		diNew.p.sSite = sSite;
		updateDevice(sDeviceName, diNew);
	}

	public void setStatus(Device d, String sStatus) {
		DeviceInfo diNew = d.getDeviceInfo().copy();
		diNew.p.sStatus = sStatus;
		updateDevice(d.getName(), diNew);
	}

	/**
	 * Handles a notification that all devices are inactive
	 */
	public void handleAllInactive() {
		checkRemoveDevices();
	}

	private void checkRemoveDevices() {
		// With pending names and any active device, nothing happens; names stay queued until
		// handleAllInactive or a later removeDevice runs the check again.
		if (ssRemove.size() > 0 && s.getReaper().getCountActive() == 0) {
			for (int i = 0; i < ssRemove.size(); ++i) {
				String sDeviceName = ssRemove.elementAt(i);
				removeDeviceImmediate(sDeviceName);
			}
			ssRemove.empty();
		}
	}

	private void removeDeviceImmediate(String sDeviceName) {
		db.pushTrans();
		s.getClusterMan().notifyPreUpdate(sDeviceName);
		// Applying diNull through the normal path releases the old profile's index entries and
		// group refs and logs any status change; the name entry that addToHash puts back is then
		// removed from htName below.
		updateDeviceInfo(sDeviceName, DeviceInfo.diNull);
		db.removeDevice(sDeviceName);
		htName.remove(sDeviceName);
		s.getClusterMan().notifyRemove(sDeviceName);
		db.popTrans();
	}

	/**
	 * Updates the device according to the given device info
	 */
	public void updateDevice(String sDeviceName, DeviceInfo diNew) {
		// Wraps updateDeviceInfo in pre-update and update notifications; internal callers that use
		// updateDeviceInfo directly send none.
		s.getClusterMan().notifyPreUpdate(sDeviceName);
		updateDeviceInfo(sDeviceName, diNew);
		s.getClusterMan().notifyUpdate(sDeviceName);
	}

	/**
	 * Creates or updates a device based on device information learned from an
	 * inventory record.
	 */
	public void createOrUpdateDevice(MACAddr ma, String sSerialNo, MACAddr maAP) {
		// With auto-load off, inventory records change nothing.
		if (!s.getConfig().isDeviceAutoLoad())
			return;
		if (!DeviceInfo.isValidMACAddr(ma, new StringBuffer())) {
			log.warn("WARNING - inventory record for device has invalid MAC address " + ma);
			return;
		}
		// A bad serial is blanked rather than rejecting the record, so the MAC can still create or
		// match a device.
		if (!DeviceInfo.isValidSerialNo(sSerialNo)) {
			log.warn("WARNING - inventory record for device with MAC address " + ma + " has invalid serial number " + sSerialNo);
			sSerialNo = "";
		}
		// A serial already held by a device with another MAC is blanked, so each serial keeps
		// pointing at one device.
		Device dSerial = getDeviceWithSerialNo(sSerialNo);
		if (dSerial != null && !ma.equals(dSerial.getMACAddr())) {
			log.warn("WARNING - inventory record for device with MAC address " + ma + " has serial number " + sSerialNo + " matching that of device with MAC address " + dSerial.getMACAddr());
			sSerialNo = "";
		}
		Device d = getDeviceWithMACAddr(ma);
		if (d == null) {
			// New devices are added only while the licensed count exceeds the current count; with
			// 100 licensed and 100 present the record is skipped without logging.
			if (s.getLicenseMan().getCountDevices() > getCountDevices()) {
				log.info("Adding new device with MAC address " + ma + " serial number " + sSerialNo + " AP " + maAP);
				createDevice(new DeviceInfo(ma, sSerialNo, "", "", 0L, "", "",
				getSiteName(maAP),
				true));
			}
		} else {
			// A known device only ever has its serial changed here, and only to a non-empty value
			// that differs; this goes through updateDeviceInfo, so no cluster notification is
			// sent.
			if (!sSerialNo.equals("") && !d.getSerialNo().equals(sSerialNo)) {
				log.info("Updating serial number of device with MAC address " + ma + " to be " + sSerialNo);
				DeviceInfo diNew = d.getDeviceInfo().copy();
				diNew.p.sSerialNo = sSerialNo;
				updateDeviceInfo(d.getName(), diNew);
			}
		}
	}

	private String getSiteName(MACAddr ma) {
		Location l = s.getLocationMan().getLocation(ma);
		// Falls back to the global site when the AP's location is unknown.
		return l != null ? l.getSiteName() : SiteMan.getGlobal();
	}

	public void removeStatusChoice(String sStatus, String sReplace) {
		SystemInfo siNew = s.getSystemInfo().copy();
		siNew.dei.ssStatus.remove(sStatus);
		s.getSystemInfoMan().updateSystem(siNew);
		// The choice is removed from system info first, then every device holding it is moved to
		// the replacement.
		replaceStatus(sStatus, sReplace);
	}

	public void replaceStatus(String sStatusOld, String sStatusNew) {
		// Bring memory up to date:
		NameInfoMan nim = s.getNameInfoMan();
		// No index is keyed by status, so the hashes need no change; name info is updated with the
		// old and new info before the stored info is changed in place.
		int c = htName.size();
		Enumeration e = getDeviceEnum();
		for (int i = 0; i < c; ++i) {
			Device d = (Device) e.nextElement();
			if (d.getStatus().equals(sStatusOld)) {
				DeviceInfo diOld = d.getDeviceInfo();
				DeviceInfo diNew = diOld.copy();
				diNew.p.sStatus = sStatusNew;

				// Not via updateDeviceInfo(), so refs and the status change log are left alone.
				// Update nim and memory version here:
				nim.update(d.getName(), diOld, diNew);
				diOld.p.sStatus = sStatusNew;
			}
		}
		// The DB is changed in one bulk rename instead of one write per device.
		db.pushTrans();
		db.renameDeviceStatus(sStatusOld, sStatusNew);
		db.popTrans();
		s.getClusterMan().notifyReplaceDeviceStatus(sStatusOld, sStatusNew);
	}

	/**
	 * Updates the given device with the given device info.
	 */
	private void updateDeviceInfo(String sDeviceName, DeviceInfo diNew) {
		// removeFromHash must run while the device still holds its old info, since it reads the
		// keys from the current profile; addToHash runs after setDeviceInfo so the device is
		// indexed under the new keys.
		db.pushTrans();
		Device d = getDevice(sDeviceName);
		DeviceInfo diOld = d.getDeviceInfo();
		removeFromHash(d);
		updateRefs(sDeviceName, diOld, diNew);
		logStatusChange(d, diOld, diNew);
		d.setDeviceInfo(diNew);
		addToHash(d);
		s.getNameInfoMan().update(sDeviceName, diOld, diNew);
		updateDB(d);
		db.popTrans();
	}

	private void updateRefs(String sDeviceName, DeviceInfo diOld, DeviceInfo diNew) {
		RefMan rm = s.getRefMan();
		// Passes the owner group names from the old and new info so RefMan can move the device's
		// references.
		rm.updateRefs(sDeviceName, 10, getOwnerGroupNames(diOld), getOwnerGroupNames(diNew));
	}

	private void logStatusChange(Device d, DeviceInfo diOld, DeviceInfo diNew) {
		if ( ! diNew.p.sStatus.equals(diOld.p.sStatus) ) {
			// Logged only when the status actually differs, as device report name and new status.
			ReportLog.log("DeviceStatusChange", 0, null, d.getReportName() + "," + diNew.p.sStatus);
		}
	}

	private StringSet getOwnerGroupNames(DeviceInfo di) {
		StringSet ssNames = new StringSet();
		ssNames.addMultiNonEmpty(di.p.sGroup);
		return ssNames;
	}

	/**
	 * The enumeration reads the live table, so callers should not change devices while walking it.
	 */
	public Enumeration getDeviceEnum() {
		return htName.elements();
	}

	public StringSet getDeviceNames() {
		return getDeviceNames("");
	}

	/**
	 * An empty site name returns every device name.
	 */
	public StringSet getDeviceNames(String sSiteName) {
		StringSet ss = new StringSet();
		Enumeration e = htName.elements();
		int c = htName.size();
		while (c-- > 0) {
			Device d = (Device) e.nextElement();
			if (!sSiteName.equals("") && !sSiteName.equals(d.getSiteName()))
				continue;
			ss.addMulti(d.getDeviceName());
		}
		return ss;
	}

	public DeviceSet getDevices() {
		DeviceSet ds = new DeviceSet();
		Enumeration e = htName.elements();
		int c = htName.size();
		while (c-- > 0)
			ds.add((Device) e.nextElement());
		return ds;
	}

	public void setOwnerGroup(String sDeviceName, String sGroup) {
		Device d = getDevice(sDeviceName);
		DeviceInfo diNew = d.getDeviceInfo().copy();
		diNew.p.sGroup = sGroup;
		updateDevice(sDeviceName, diNew);
	}

	/**
	 * Writes the device's current info, so callers must set the info before calling.
	 */
	private void updateDB(Device d) {
		db.pushTrans();
		db.updateDevice(d.getDeviceName(), d.getDeviceInfo());
		db.popTrans();
	}

	public boolean isDevice(String sDeviceName) {
		return getDevice(sDeviceName) != null;
	}

	public void uploadBadgeLogs(MACAddr ma) {
	}

	// HASH MAINTENANCE

	private void addToHash(Device d) {
		// Empty serials, labels and groups and a null MAC are not indexed, so no empty key ever
		// enters those tables.
		htName.put(d.getDeviceName(), d);
		DeviceInfo.Profile p = d.getDeviceInfo().p;
		if (!p.ma.isNull())
			htMACAddr.put(p.ma, d);
		if (!p.sSerialNo.equals(""))
			htSerialNo.put(Text.toLowerCase(p.sSerialNo), d);
		if (!p.sLabel.equals(""))
			addToLabelHash(p.sLabel, d);
		if (!p.sGroup.equals(""))
			addToGroupHash(p.sGroup, d);
	}

	private void removeFromHash(Device d) {
		htName.remove(d.getDeviceName());
		DeviceInfo.Profile p = d.getDeviceInfo().p;
		if (!p.ma.isNull())
			htMACAddr.remove(p.ma);
		if (!p.sSerialNo.equals(""))
			htSerialNo.remove(p.sSerialNo.toLowerCase());
		if (!p.sLabel.equals(""))
			removeFromLabelHash(p.sLabel, d);
		if (!p.sGroup.equals(""))
			removeFromGroupHash(p.sGroup, d);
	}

	/**
	 * A label's set is made on its first device, and removal drops the set once it is empty, so a
	 * label with no devices has no key.
	 */
	private void addToLabelHash(String sLabel, Device d) {
		String sKey = Text.toLowerCase(sLabel);
		DeviceSet ds = (DeviceSet) htLabel.get(sKey);
		if (ds == null)
			htLabel.put(sKey, new DeviceSet(d));
		else
			ds.add(d);
	}

	private void removeFromLabelHash(String sLabel, Device d) {
		String sKey = Text.toLowerCase(sLabel);
		DeviceSet ds = (DeviceSet) htLabel.get(sKey);
		if (ds == null)
			return;
		ds.remove(d);
		if (ds.size() == 0)
			htLabel.remove(sKey);
	}

	/**
	 * Group keys are used as given, so unlike labels they are case-sensitive.
	 */
	private void addToGroupHash(String sGroup, Device d) {
		DeviceSet ds = (DeviceSet) htGroup.get(sGroup);
		if (ds == null)
			htGroup.put(sGroup, new DeviceSet(d));
		else
			ds.add(d);
	}

	private void removeFromGroupHash(String sGroup, Device d) {
		DeviceSet ds = (DeviceSet) htGroup.get(sGroup);
		if (ds == null)
			return;
		ds.remove(d);
		if (ds.size() == 0)
			htGroup.remove(sGroup);
	}

}
