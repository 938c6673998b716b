/*
 * Device subclass for Gen 3N that only supplies constructor arguments and keeps every Device
 * default.
 */
package updater;

public class Gen3NDevice extends Device {
    public Gen3NDevice(DeviceMgr dm)  { super(dm, "Gen 3N", "gen3n", "B3N.", 0x0004); }
}//Gen3NDevice()
