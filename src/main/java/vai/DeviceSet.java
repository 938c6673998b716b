/*
 * Holds device entities, created empty or from the server's name list, and returns them as Device.
 */
package vai;

import server.NameInfoSet;

//***************************** Class DeviceSet *****************************************

/**
 * A set of Devices.
 */
public class DeviceSet extends EntitySet {
	
	public DeviceSet(VAI vai) {
		super(vai);
	}
	
	DeviceSet(VAI vai, NameInfoSet nis) {
		super(vai, nis);
	}
	
	/**
	 * The cast throws ClassCastException if the entity at i is not a Device.
	 */
	public Device elementAt(int i) { return (Device)entityAt(i); }
}
