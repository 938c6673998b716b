/*
 * Holds a device's DeviceInfo beside the EntityData name and moves both through two stream
 * formats: a binary protocol stream and the VS data streams used by CSV loading and unloading. The
 * binary read takes the name from its caller, while the VS read falls back on a default
 * DeviceData.
 */
package server;

import com.syvario.common.stream.ProtocolDataInputStream;
import com.syvario.common.stream.ProtocolDataOutputStream;

import java.io.IOException;

/**
 * Persistent description of device data
 */
public class DeviceData extends EntityData
{
    public DeviceInfo di;
    public DeviceData(DeviceInfo di)
    {
        this("", di);
    }
    /**
     * Passes 5 and the name to EntityData; DeviceData(di) delegates here with an empty name.
     */
    public DeviceData(String sName, DeviceInfo di)
    {
        super(5, sName);
        this.di = di;
    }

    public DeviceData() {}

    public void write(ProtocolDataOutputStream s) throws IOException
    {
        super.write(s);
        di.write(s);
    }

    public static DeviceData read(ProtocolDataInputStream s, String sName) throws IOException
    {
        DeviceInfo di = DeviceInfo.read(s);
        return new DeviceData(sName, di);
    }

    public void write(VSDataOutputStream s)
    {
        s.writeEntityName("Internal Name", sName);
        di.write(s);
    }

    public static DeviceData read(VSDataInputStream s, DeviceData ddDefault) throws DLException
    {
        String sName = s.readDeviceName("Internal Name", ddDefault.sName, false);
        DeviceInfo di = DeviceInfo.read(s, ddDefault.di);
        return new DeviceData(sName, di);
    }
}
