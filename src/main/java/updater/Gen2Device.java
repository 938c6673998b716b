/*
 * Device subclass for Gen 2 that reports itself as Gen 2 and strips five leading characters from
 * file-list names. It uses the badge property prefix for the master hash and names unique property
 * files unique\<MAC>.properties.
 */
package updater;

public class Gen2Device extends Device {
    public Gen2Device(DeviceMgr dm)  { super(dm, "Gen 2", "gen2", "B2.", 0x0001); }
    
    // methods overriding superclass
    @Override boolean isGen2()               { return true; }
    @Override int getFileListPrefixStripCount() { return 5;}
    @Override protected String getMasterHashDevicePrefix(){ return getBadgePropNamePrefix();}
    @Override String getUniquePropertiesFileName(String sMACAddr) {return "unique\\"+sMACAddr+".properties";}
}//Gen2Device()
