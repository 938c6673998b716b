/*
 * Every value is put into the current keyed set through getKVSet, and nothing is checked on the
 * way in. writeSet, writeSetX and writeSet(key) build the new set, attach it to the current set,
 * and then enter it, so later writes go into it until endWriteSet. Each opening call needs exactly
 * one endWriteSet.
 */
package server;

/**
 * Writes typed values into a tree of KVSets and XVSets, opening nested sets with
 * writeSet/writeSetX and closing them with endWriteSet; VSDataInputStream reads them back.
 * Names are written as they are; VSDataExportStream writes qualified external names instead.
 */
public class VSDataOutputStream
    extends VSStream
{
    public VSDataOutputStream(VSet vs)
    {
        super(vs);
    }

    // Values

    public void write(String sKey, String sValue)
    {
        getKVSet().put(sKey, sValue);
    }

    public void write(String sKey, String sValue, int iLine)
    {
        getKVSet().put(sKey, sValue, iLine);
    }

    public void write(String sKey, StringSet ssValue, int iLine)
    {
        getKVSet().put(sKey, ssValue, iLine);
    }

    public void write(String sKey, int iValue)
    {
        getKVSet().put(sKey, iValue);
    }

    public void write(String sKey, long iValue)
    {
        getKVSet().put(sKey, iValue);
    }

    public void write(String sKey, boolean bValue)
    {
        getKVSet().put(sKey, bValue);
    }

    public void write(String sKey, MACAddr ma)
    {
        // ma must not be null because toHexString is called on it. maNull is written as "".
        write(sKey, ma.toHexString());
    }

    public void write(String sKey, StringSet ssValue)
    {
        getKVSet().put(sKey, ssValue);
    }

    public void write(String sKey, KVSet kvs)
    {
        // The cast to Object picks the put overload that stores the set itself as the value.
        getKVSet().put(sKey, (Object) kvs);
    }

    public void write(String sKey, XVSet xvs)
    {
        getKVSet().put(sKey, (Object) xvs);
    }

    /**
     * Writes bit i of iMask as a boolean under saKeys[i].
     */
    public void write(String[] saKeys, int iMask)
    {
        getKVSet().put(saKeys, iMask);
    }

    public void write(String sKey, String[] saChoices, int iChoice)
    {
        getKVSet().put(sKey, saChoices, iChoice);
    }

    /**
     * Writes the bits of iMask as a nested set of booleans under sKey, read back by
     * VSDataInputStream.readBitVector.
     */
    public void write(String sKey, String[] saKeys, long iMask)
    {
        KVSet kvs = new KVSet();
        // The bits go into a fresh set of their own, which is then stored under sKey, instead of
        // into the current set as write(String[], int) does.
        kvs.put(saKeys, iMask);
        write(sKey, kvs);
    }

    public void write(String sKey, String[] saKeys, long[] iaValues)
    {
        getKVSet().put(sKey, saKeys, iaValues);
    }

    public void writeText(String sKey, String sValue)
    {
        getKVSet().putText(sKey, sValue);
    }

    public void writeFingerPrint(String sKey, String sValue)
    {
        getKVSet().putFingerPrint(sKey, sValue);
    }

    public void writeEncrypted(String sKey, String sValue)
    {
        getKVSet().putEncrypted(sKey, sValue);
    }

    public void writeEntityName(String sKey, String sName)
    {
        write(sKey, sName);
    }

    public void writeEntityNames(String sKey, StringSet ssNames)
    {
        write(sKey, ssNames);
    }

    public void writeDate(String sKey, long iTime)
    {
        // A date is stored as a plain long, which VSDataInputStream.readDate reads back.
        write(sKey, iTime);
    }

    public void writeDeviceStatus(String sKey, String sDeviceStatus)
    {
        write(sKey, sDeviceStatus);
    }

    // Sets

    /**
     * Appends a new keyed set to the current indexed set and enters it.
     */
    public void writeSet()
    {
        KVSet kvs = new KVSet();
        // getXVSet requires the current set to be indexed. The new set goes at the end of it.
        getXVSet().put(kvs);
        push(kvs, "");
    }

    /**
     * Puts a new keyed set under sKey and enters it.
     */
    public void writeSet(String sKey)
    {
        KVSet kvs = new KVSet();
        // The set is attached before it is entered, so it is stored even if nothing is written
        // into it.
        write(sKey, kvs);
        push(kvs, "");
    }

    /**
     * Puts a new indexed set under sKey and enters it.
     */
    public void writeSetX(String sKey)
    {
        XVSet xvs = new XVSet();
        write(sKey, xvs);
        push(xvs, "");
    }

    public void endWriteSet()
    {
        // This leaves whichever set the last writeSet or writeSetX entered.
        pop("");
    }
}
