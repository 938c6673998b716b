/*
 * Device subclass for Gen 5 whose checkIVM returns false for every badge version.
 */
package updater;

public class Gen5Device extends Device {
    public Gen5Device(DeviceMgr dm)  { super(dm, "Gen 5", "gen5", "B5.", 0x0005); }
    @Override boolean checkIVM(short iBadgeVersion) { return false; }
}
