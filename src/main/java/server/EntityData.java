/*
 * Serializes entity data with a common header of an int type code followed by a UTF name; write
 * emits that header, and read consumes it before handing the rest of the stream to the subclass
 * reader for that type. Only system, site, group, user, location and device types can be read
 * back. Subclasses also supply write for VSDataOutputStream.
 */
package server;

import com.syvario.common.stream.ProtocolDataInputStream;
import com.syvario.common.stream.ProtocolDataOutputStream;

import java.io.IOException;

public abstract class EntityData {
    public int iType;
    public String sName;
    
    public EntityData(int iType, String sName){
        this.iType=iType;
        this.sName=sName;
    }
    
    /**
     * Leaves iType at 0 and sName null for subclasses to fill.
     */
    public EntityData(){
    }
    
    public int getType(){
        return iType;
    }
    
    public String getTypeName(){
        return Entity.getTypeName(iType);
    }
    
    public String getName(){
        return sName;
    }
    
    /**
     * The type and name are read here, so each subclass read starts at the fields after the
     * header. Phone, VMI, email and unknown codes hit Debug.fail and return null.
     */
    public static EntityData read(ProtocolDataInputStream s) throws IOException {
       int iType=s.readInt();
       String sName=s.readUTF();
       switch(iType) {
       case Entity.etSystem:
           return SystemData.read(s,sName);
       case Entity.etSite:
           return SiteData.read(s,sName);
       case Entity.etGroup:
           return GroupData.read(s,sName);
       case Entity.etUser:
           return UserData.read(s,sName);
       case Entity.etLocation:
           return LocationData.read(s,sName);
       case Entity.etDevice:
           return DeviceData.read(s,sName);
       default:
           Debug.fail();
           return null;    
       }
    }
    
    public void write(ProtocolDataOutputStream s) throws IOException{
        s.writeInt(iType);
        s.writeUTF(sName);   
    }
    

    public abstract void write(VSDataOutputStream s);

}
