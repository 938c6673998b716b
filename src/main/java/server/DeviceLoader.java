package server;

import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//
// Device data import
//
public class DeviceLoader extends Loader
{   private static final Logger log = LoggerFactory.getLogger( DeviceLoader.class );

    protected DeviceMan dm;
    
    /*** Constructor not requiring error return string  ***/
    public DeviceLoader( Server s, int iSession ) { this( s, iSession, null ); }

    /*** Constructor for Server use
     *   @param sbError optional return string with error information for import error
     ***/
    public DeviceLoader( Server s, int iSession, StringBuffer sbError )
    {   super(s, iSession, sbError);
        this.dm = s.getDeviceMan();
    }

    /*** Load devices from stream ***/
    @Override
    public void load( VSDataInputStream dis, String sKey ) throws DLException
    {
        if (!dis.readSetX(sKey)) return;

        // One default object is shared by every device in the set, so fields missing from an entry
        // fall back to an empty name and a fresh DeviceInfo.
        DeviceData ddDefault = new DeviceData( "", new DeviceInfo() ); // Default if information not present
        int c = dis.size();
        for( int i = 0; i < c; i++ )
        {   dis.readSet(i,"loadDevices");
            // A DLException on one device is reported and the loop moves on, so one bad entry does
            // not stop the rest loading and endReadSet still runs.
            try {
                DeviceData dd = loadDevice( dis, ddDefault );
                // The percentage is taken before the device counts as done. With c = 4 it reports
                // 0, 25, 50 and 75, never 100. c is at least 1 inside the loop, so there is no
                // division by zero.
                reportStatus( Text.get("T.Adding devices..."), dd.di.getExtName(), i*100/c );
            } catch( DLException e ) {
                reportError( Text.get("T.Adding devices..."), e.getMessage(), i*100/c );
            }
            dis.endReadSet("loadDevices");
        }

        dis.endReadSet();
    }

    /*** Import one device from stream ***/
    @Override
    public EntityData load( VSDataInputStream dis ) throws DLException
    {
        return loadDevice( dis, new DeviceData(new DeviceInfo()) );
    }

    /*** Import device defaulting any missing information from given ddDefault
     * @return DeviceData for created device
     ***/
    protected DeviceData loadDevice( VSDataInputStream dis, DeviceData ddDefault ) throws DLException
    {
        DeviceData dd = DeviceData.read( dis, ddDefault );
        createDevice( dd );
        return dd;
    }

    /*** Create new device ***/
    @Override
    public EntityData create( EntityData ed ) throws DLException
    {
        return createDevice( (DeviceData)ed );
    }
    
    /*** Create new device ***/
    public EntityData createDevice( DeviceData dd ) throws DLException
    {
        DeviceInfo di = dd.di;
        StringBuffer sb = new StringBuffer();

        // Name and serial are trimmed before any check, so the duplicate lookups below compare
        // trimmed values.
        dd.sName = dd.sName.trim();
        di.p.sSerialNo = di.p.sSerialNo.trim();

        // Check to make sure we're not exceeding our device management limit
        if( s.getLicenseMan().getCountDevices() <= dm.getCountDevices() )
            error( Text.format("T.Cannot create device %1 - device management license limit exceeded.", di.getExtName()), 11 );

        String sSerialNo  = di.p.sSerialNo;

        if( !(sSerialNo.equals("")) && !DeviceInfo.isValidSerialNo(sSerialNo, sb)) // Null OK
            error( sb.toString(), 28 );

        if( !(di.p.ma.isNull()) && !DeviceInfo.isValidMACAddr(di.p.ma, sb) ) // Null OK
            error( sb.toString(), 28 );

        // A MAC taken from the serial number fills in a missing MAC. On create, a mismatch is only
        // logged, but update treats the same mismatch as an error.
        MACAddr ma = DeviceInfo.getMACAddr( sSerialNo );
        if( !ma.isNull() )
        {   if( di.p.ma.isNull() )
                 di.p.ma = ma;
            else if( !ma.equals( di.p.ma ) )
                 log.warn("WARNING -  Device MAC Address " + di.getExtName() + " is inconsistent with serial no " + sSerialNo );
        }

        // This runs after the fill-in above, so a valid serial number alone is enough to give the
        // device a MAC address.
        if( di.p.ma.isNull() )
            error( Text.get("T.Cannot create device. Device must have a MAC Address") );

        Device d;
        if( (d = dm.getDeviceWithMACAddr( di.p.ma )) != null )
            error( Text.format("T.Cannot create device %1 - device with that MAC Address already exists.", di.getExtName() ), 33 );

        if( !sSerialNo.equals("") && (d = dm.getDeviceWithSerialNo(sSerialNo)) != null )
            error( Text.format("T.Cannot create device %1 with serial no %2 - device %3 with that serial no already exists.",
                                di.getExtName(), sSerialNo, d.getExtName() ), 33 );

        if( !dd.sName.equals("") && (d = dm.getDevice( dd.sName )) != null )
            error( Text.format("T.Cannot create device with internal name %1 - internal name is already used by %2.", dd.sName, d.getExtName() ), 33 );

        // Labels only need to be unique within a site, and an empty label is never checked.
        if( !di.p.sLabel.equals("") && dm.getDevicesWithLabel( di.p.sLabel, di.p.sSite ).size() > 0 )
            error( Text.format("T.Cannot create device %1 with label %2 - device with that label already exists at site %3.",
                               di.getExtName(), di.p.sLabel, getExtName(di.p.sSite) ), 33 );

        // Must run before create, since it can rewrite sStatus to the stored spelling of the
        // status.
        checkDeviceStatus( di );
        create(dd);

        return(dd);
    }

    private void checkDeviceStatus( DeviceInfo di ) throws DLException
    {
        if( !di.p.sStatus.equals("") )
        {   StringSet ssStatus = s.getSystemInfo().dei.ssStatus;
            if( !ssStatus.contains( di.p.sStatus ) )
            {   int iStatus = ssStatus.findIgnoreCase( di.p.sStatus );
                if( iStatus == -1 )
                    error( Text.format("T.Cannot create device %1 - status %2 is not a valid status choice",
                                            di.getExtName(), di.p.sStatus ), 28 );
                else
                    di.p.sStatus = ssStatus.elementAt( iStatus );
            }
        }
    }

    /*** Create new device without any security checks ***/
    protected void create( DeviceData dd )
    {   trimRemoved(dd.di); // Remove any entities it links to that no longer exist
        // The name returned by the device manager replaces the requested one, so callers must read
        // dd.sName after this call.
        dd.sName = dm.createDevice( dd.sName, dd.di );
    }

    /*** Update device read from stream, defaulting any missing information from the current device data
      * @return DeviceData for updated device
    ***/
     @Override
    public EntityData update( VSDataInputStream dis ) throws DLException
    {
        final String sName = dis.readDeviceName("Internal Name", "", true);
        Device d = dm.getDevice(sName);
        if( d == null )
            error( Text.format("T.Cannot update device with internal name %1 - no such device exists.", sName ), 24 );

        return update( DeviceData.read(dis, d.getDeviceData()) ); // Get full data with defaults for missing information as the current data for device
    }
    
    /*** Update existing device ***/
    @Override
    public EntityData update( EntityData edNew, EntityData edBase ) throws DLException
    {
        return updateDevice( (DeviceData) edNew, (DeviceData) edBase );
    }

    /*** Update existing device ***/
    public EntityData updateDevice( DeviceData ddNew, DeviceData ddBase ) throws DLException
    {
        Device d = dm.getDevice( ddNew.sName );
        if( d == null )
            error( Text.format("T.Cannot update device with internal name %1 - no such device exists.", ddNew.sName ), 24 );

        return update( ddNew);
    }

    /*** Update device found by MAC address, defaulting any missing information from the current device data
      * @return DeviceData for updated device
    ***/
    public DeviceData updateDeviceWithMACAddr( VSDataInputStream dis ) throws DLException
    {
        MACAddr ma = dis.read("MAC Address", MACAddr.maNull );
        Device d = dm.getDeviceWithMACAddr( ma );
        
        if( d == null )
            error( Text.format("T.Cannot update device with MAC address %1 - no such device exists.", ma.toString() ), 28 );

        return update( DeviceData.read(dis, d.getDeviceData()) );
    }

    /*** Update or add device defaulting any missing information from given ddDefault
      * @return DeviceData for created/updated device
    ***/
    public DeviceData updateOrAddDeviceWithMACAddr( VSDataInputStream dis, DeviceData ddDefault ) throws DLException
    {
        MACAddr ma = dis.read("MAC Address", MACAddr.maNull );
        Device d = dm.getDeviceWithMACAddr( ma );
        
        // The MAC field has already been read from the stream before either branch reads the rest
        // of the device data.
        if( d == null )
            return( loadDevice( dis,ddDefault ) ); // Create new device
        else
            return( update( DeviceData.read(dis, d.getDeviceData()) ) ); // Updated existing device
    }

    /*** Update existing device with updated information ***/
    private DeviceData update( DeviceData dd ) throws DLException
    {
        Device d = dm.getDevice( dd.sName );
        DeviceInfo di = dd.di;

        MACAddr ma = di.getMACAddr();
        if( ma.isNull() )
            error( Text.format("T.Cannot update device with internal name %1 - device must have a MAC Address", dd.sName ), 28 );

        Device dN;
        // A MAC already held by this same device is allowed. Only another device holding it is a
        // conflict.
        if (((dN = dm.getDeviceWithMACAddr( ma )) != null ) && (dN != d) )
            error( Text.format("T.Cannot update device %1 - another device with MAC address %2 already exists.",
                               d.getExtName(), ma ), 33 );

        String sSerialNo = di.getSerialNo();
        StringBuffer sb = new StringBuffer();
        if( !sSerialNo.equals("") && !DeviceInfo.isValidSerialNo(sSerialNo, sb)) // Null OK for deleting
            error( sb.toString(), 28 );

        MACAddr maS = DeviceInfo.getMACAddr( sSerialNo );
        Device dS;
        // Unlike create, an update fails when the serial-derived MAC differs from the MAC.
        if( !maS.isNull() && !maS.equals( ma ) )
            error( Text.format("T.Cannot update device %1 - Serial no %2 is not consistent with MAC address.",
                               d.getExtName(), sSerialNo ), 28 );

        if( !sSerialNo.equals("") && (dS = dm.getDeviceWithSerialNo(sSerialNo)) != null && (dS != d) )
            error( Text.format("T.Cannot update device %1 - another device with serial number %2 already exists.",
                               d.getExtName(), sSerialNo ), 33 );

        DeviceSet ds = dm.getDevicesWithLabel( di.p.sLabel, di.p.sSite );
        // Any device with this non-empty label at the site, other than the device being updated,
        // is a conflict.
        if( !di.p.sLabel.equals("") && (ds.size() > 1 || (ds.size() == 1 && ds.elementAt(0) != d)) )
            error( Text.format("T.Cannot update device %1 with label %2 - another device with that label already exists at site %3.",
                               d.getExtName(), di.p.sLabel, getExtName(di.p.sSite) ), 33 );

        checkDeviceStatus( di );
        update( dd.sName, di );

        return(dd);
    }

    /*** Update existing device with updated information ***/
    protected void update( String sName, DeviceInfo di ) throws DLException
    {
        trimRemoved( di );
        dm.updateDevice( sName, di );
    }

    /*** Remove a device with the given MAC Address   ***/
    public MACAddr removeDeviceWithMACAddr( VSDataInputStream dis ) throws DLException
    {
        MACAddr ma = dis.read("MAC Address", MACAddr.maNull );
        Device d = dm.getDeviceWithMACAddr( ma );

        if( d == null )
            error( Text.format("T.Cannot remove device with MAC address %1 - no such device exists.", ma.toString() ), 28 );

        // Removal goes through remove, which looks the device up again by its internal name.
        remove( d.getName() );
        return ma;
    }

    /*** Remove device given device internal name ***/
    @Override
    public void remove( String sName ) throws DLException
    {   Device d = dm.getDevice( sName );
        if( d == null )
            error( Text.format("Cannot remove device with internal name %1 - no such device exists.", sName ), 34 );

        dm.removeDevice( sName );
    }

    /**
     * Unlike remove, this does not check that the device exists first.
     */
    public void removeDevice( String sName )
    {   dm.removeDevice( sName );
    }

    // ******************** Device Status Management

    // Replace device status code
    public void replaceDeviceStatus( String sOldStatus, String sNewStatus )
    {
        dm.replaceStatus( sOldStatus, sNewStatus );
    }

    // Called to add a new status choice
    public void addStatusChoice( String sStatus, String sDescription ) throws DLException
    {
        // Changes are made on a copy, and updateSystem runs only after the consistency check, so a
        // failed check leaves the live system information unchanged.
        SystemInfo siNew = s.getSystemInfo().copy(); // Copy current system information
        siNew.dei.ssStatus.addMulti( sStatus );
        siNew.dei.ssDescriptions.addMulti( sDescription );
        checkDeviceStatusChoices( siNew, false ); // Check for consistency
        s.getSystemInfoMan().updateSystem( siNew ); // and update system
    }

    // Remove a status choice, replacing it on devices with sReplace
    public void removeStatusChoice( String sStatus, String sReplace ) throws DLException
    {
        // The lookup is case-insensitive. The index it returns is used for both parallel lists
        // below.
        int iStatus = checkStatusChoice( sStatus );
        // An empty replacement skips the check and is passed on as the new status for affected
        // devices.
        if( !sReplace.equals("") )
            checkStatusChoice( sReplace );

        SystemInfo siNew = s.getSystemInfo().copy(); // Copy current system information
        // The same index is removed from both lists, which keeps each description paired with its
        // status.
        siNew.dei.ssStatus.remove( iStatus );
        siNew.dei.ssDescriptions.remove( iStatus );
        s.getSystemInfoMan().updateSystem( siNew ); // and update system

        // Replace status for any devices as specified
        dm.replaceStatus( sStatus, sReplace );
    }

    // Rename a status choice and its description, and replace it on devices
    public void renameStatusChoice( String sStatusOld, String sStatusNew, String sDescriptionNew ) throws DLException
    {
        int iStatus = checkStatusChoice( sStatusOld );
        SystemInfo siNew = s.getSystemInfo().copy(); // Copy current system information
        // The name and the description are replaced at the same index, so the two lists stay
        // paired.
        siNew.dei.ssStatus.setElementAt( sStatusNew, iStatus );
        siNew.dei.ssDescriptions.setElementAt( sDescriptionNew, iStatus );
        checkDeviceStatusChoices( siNew, false ); // Check for consistency
        s.getSystemInfoMan().updateSystem( siNew );

        dm.replaceStatus( sStatusOld, sStatusNew );
    }

    private int checkStatusChoice( String sStatus ) throws DLException
    {
        SystemInfo si = s.getSystemInfo();
        int iStatus = si.dei.ssStatus.findIgnoreCase( sStatus );
        if( iStatus == -1 )
            error( Text.format("Status code %1 does not exist", sStatus), 28 );
        return iStatus;
    }

    // Used during create / updating system.
    // bRemoveDups - remove duplicates instead of returning an error
    public void checkDeviceStatusChoices( SystemInfo siNew, boolean bRemoveDups ) throws DLException
    {
        StringSet ssStatus = siNew.dei.ssStatus;
        StringSet ssDescriptions = siNew.dei.ssDescriptions;
         
        // Status choices and descriptions are parallel lists matched by index, so their sizes must
        // agree.
        if( ssStatus.size() != ssDescriptions.size() )
            error( Text.get("T.The number of device status descriptions must equal the number of device status choices."), 28 );

        for( int i = 0; i < ssStatus.size(); i++ )
        {   String sStatus = ssStatus.elementAt(i);
            if( sStatus.equals("") )
            {
                error( Text.get("T.Blank is not a valid device status."), 28 );
            }
            if( !sStatus.equals( sStatus.trim() ) ) // Trim status internal name
            {   // Trim white space from beginning or end of status internal names
                log.warn( "Warning - trimming white space at beginning or end of device status " + sStatus );
                // Trimming is done in place on siNew's list, so the caller's SystemInfo changes
                // too.
                ssStatus.setElementAt( sStatus.trim(), i );
            }
            // Don't allow unregistered
            if( sStatus.equalsIgnoreCase( Text.get("T.Unregistered") ) ) // Compare based on visible status name for dupe check
                error( Text.get("T.Unregistered is already a device status."), 28 );
        }
        
        StringSet ssDups;
        // Duplicates are found ignoring case. Each pass removes one entry and its description at
        // the same index, then checks again. Three copies of one status take two passes.
        while(  (ssDups = ssStatus.getDupsCI()).size() > 0 )
        {
            if( bRemoveDups )
            {   log.warn( "Warning - removing duplicate device status: " + ssDups.elementAt(0) );
                int iDup = ssStatus.find( ssDups.elementAt(0) );
                ssStatus.remove( iDup );
                ssDescriptions.remove( iDup );
            }
            else
                error( Text.format("T.Device status %1 is a duplicate.", ssDups.elementAt(0) ), 28 );
         }
    }

    // ******************** Backup

    @Override
    public void unload( VSDataOutputStream dos,  String sKey, final Q.Event evDone )
    {
        // The set opened here is closed only in the last dispatch, after every device has been
        // written.
        dos.writeSetX(sKey);

        // Unloads all devices in stream
        class UnloadDevicesEvent extends Q.Event
        {
            private StringSet ssDevices;
            private int cUnloaded;

            public UnloadDevicesEvent()
            {   ssDevices = s.getNameInfoMan().getDeviceNames(); // get all devices
                cUnloaded = 0;
            }

            @Override
            public void  log() {}

            @Override
            public void dispatch()
            {
                // This test comes first, so an empty device list closes the set straight away.
                // getPercentDone runs only after cUnloaded has been incremented, so the size is at
                // least 1 there. With 3 devices it reports 33, 66 and 100.
                if( cUnloaded == ssDevices.size() )
                {   dos.endWriteSet();
                    s.post( evDone );
                }
                else
                {   String sDevice = ssDevices.elementAt(cUnloaded++); // get next device
                    Device d = dm.getDevice(sDevice);

                    // Device may have been deleted between creation of this event
                    // and the call to dispatch
                    if( d != null )
                    {
                        dos.writeSet();
                        d.getDeviceData().write( dos );
                        dos.endWriteSet();
                        reportStatus( Text.get("T.Backing up devices..."), d.getExtName(), getPercentDone() );
                    }
                    else
                        reportStatus( Text.get("T.Backup up devices..."), Text.format("T.Device with internal name %1 was deleted.", sDevice), getPercentDone() );

                    // Each event writes one device and then reposts itself, so other queued events
                    // can run between devices.
                    s.post( this );
                }
            }

            private int getPercentDone()
            {
                return cUnloaded*100/ssDevices.size();
            }

            @Override
            public String toString() { return "Unload device"; }
        }

        s.post( new UnloadDevicesEvent() );
    }

    // Remove entities linked from this entity that no longer exist
    @Override
    public void trimRemoved()
    {   Enumeration e = dm.getDeviceEnum();
        while( e.hasMoreElements() )
        {   Device d = (Device)e.nextElement();
            // Trimming works on a copy, and the device is written back only when something was
            // actually removed.
            DeviceInfo diC = d.getDeviceInfo().copy();
            if( trimRemoved( diC ) > 0 )
                dm.updateDevice( d.getName(), diC );
        }
    }

    // Remove entities linked from this that no longer exist
    public int trimRemoved( DeviceInfo di )
    {   int cTrimmed = 0;
        // Only the group link is checked, so this returns at most 1.
        if( !di.p.sGroup.equals("") && !checkEntityExists( di.p.sGroup ) )
        {   di.p.sGroup = "";
            return 1;
        }
        return 0;
    }
}
