/*
 * Represents one device as a server entity, answering nearly every query from its current
 * DeviceInfo record and that record's nested properties. setDeviceInfo swaps the record and
 * recomputes the cached label hash, so getLabelHash stays in step with getLabel. Display and
 * spoken names derive from the extended name. The logged-in user is found by matching the device's
 * MAC address.
 */
package server;

import com.syvario.voice.server.prompt.Prompt;
import com.syvario.voice.server.prompt.TTSPrompt;

import util.Util;

public class Device extends Entity {
    private DeviceInfo di;
    /**
     * Hash of the label, computed whenever the info record is set, so lookups by label need not
     * rehash it.
     */
    private int iLabelHash;

    public Device(Server s, String sName, DeviceInfo di) {
        super(5, s, sName);
        this.di = di;
        this.iLabelHash = Util.getStringHash(di.p.sLabel);
    }
    
    public String getDeviceName() {
        return sName;
    }

    public String getSiteName() {
        return di.p.sSite;
    }

    public String getExtName() {
        return di.getExtName();
    }

    public String getDisplayName() {
        return di.getDisplayName();
    }
    
    public String getQualDisplayName() {
        // Devices on a global site are described without a site name; others append the site's
        // extended name.
        return getSite().isGlobal() ? 
                    Text.format("T.Device %1", getDisplayName()) :
                    Text.format("T.Device %1 in %2", getDisplayName(), getSite().getExtName());
    }

    public MACAddr getMACAddr() {
        return di.p.ma;
    }

    public String getSerialNo() {
        return di.p.sSerialNo;
    }

    public String getLabel() {
        return di.p.sLabel;
    }

    public int getLabelHash() {
        return iLabelHash;
    }

    public String getStatus() {
        return di.p.sStatus;
    }
    
    public String getOwnerGroupName() {
        return di.p.sGroup;
    }
    
    public long getTrackingTime() {
        return di.p.iTrackingTime;
    }
    
    public String getNotes() {
        return di.p.sNotes;
    }
    
    public String getSpokenName() {
        return getExtName();
    }

    /**
     * Devices have a single spoken name, the extended name.
     */
    public StringSet getSpokenNames() {
        return new StringSet(getSpokenName());
    }

    public DeviceInfo getDeviceInfo() {
        return di;
    }

    public void setDeviceInfo(DeviceInfo di) {
        this.di = di;
        this.iLabelHash = Util.getStringHash(di.p.sLabel);
    }

    public Prompt getNamePrompt() {
        return new TTSPrompt(getExtName());
    }

    public void getFileNames(StringSet ssFileNames) {
    }

    public EntityData getEntityData() {
        return getDeviceData();
    }

    public DeviceData getDeviceData() {
        return new DeviceData(sName, di);
    }

    /**
     * Looks the user up by this device's MAC address, so the result follows whatever the user
     * manager maps to that address.
     */
    public User getLoggedInUser() {
        return s.getUserMan().getUserWithMACAddr(getMACAddr());
    }

    public String toString() {
        return getExtName();
    }
}
