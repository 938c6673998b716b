/*
 * Gives Device the fixed title, folder, prefix and bit value of the third generation.
 */
package updater;

public class Gen3Device extends Device {
    /**
     * Takes every other behavior from Device unchanged; Device.isGen3 tests these bits.
     */
    public Gen3Device(DeviceMgr dm)  { super(dm, "Gen 3", "gen3", "B3.", 0x0002); }
}//Gen3Device()
