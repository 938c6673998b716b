/*
 * Every read looks up its key in the current keyed set through getKVSet, and the caller's default
 * stands in for an absent key. The checked readers first get the value through read(key, default,
 * required) and then test it, so a default is checked just like a stored value. Any failure ends
 * in error, which throws. readSet and readSetX go down one level and are each paired with
 * endReadSet. readSet(int) calls getXVSet, so the stream must be at an indexed set when it is
 * used.
 */
package server;

/**
 * Reads typed values from a tree of KVSets and XVSets, descending into nested sets with
 * readSet/readSetX and coming back with endReadSet. Names are read as internal names;
 * VSDataImportStream reads them as qualified external names instead.
 */
public class VSDataInputStream
    extends VSStream
{
    /**
     * Subtype masks (bit Entity.ty*) of the entity names each name reader accepts.
     */
    private static final int msUser = (1 << Entity.tyUser) | (1 << Entity.tyAddress) | (1 << Entity.tyPersonal);
    private static final int msGroup = 1 << Entity.tyGroup;
    /**
     * Users and groups are the two kinds that can be members.
     */
    private static final int msMember = (1 << Entity.tyUser) | msGroup;
    /**
     * Members plus addresses: the user, group and address bits.
     */
    private static final int msForwarding = msMember | (1 << Entity.tyAddress);

    public VSDataInputStream(VSet vs)
    {
        super(vs);
    }

    // Values

    public String read(String sKey, String sDefault)
        throws DLException
    {
        return getKVSet().get(sKey, sDefault);
    }

    /**
     * A required value that is missing or empty, after the default is applied, is an error.
     */
    public String read(String sKey, String sDefault, boolean bRequired)
        throws DLException
    {
        String sValue = read(sKey, sDefault);
        // With a default of "" and the key absent, a required read fails here. A stored "" fails
        // in the same way.
        if (bRequired && (sValue == null || sValue.equals(""))) {
            error(sKey, Text.format("T.A value is required for key %1", sKey));
        }
        return sValue;
    }

    public int read(String sKey, int iDefault)
        throws DLException
    {
        return getKVSet().get(sKey, iDefault);
    }

    public long read(String sKey, long iDefault)
        throws DLException
    {
        return getKVSet().get(sKey, iDefault);
    }

    public boolean read(String sKey, boolean bDefault)
        throws DLException
    {
        return getKVSet().get(sKey, bDefault);
    }

    public MACAddr read(String sKey, MACAddr maDefault)
        throws DLException
    {
        return read(sKey, maDefault, false);
    }

    /**
     * The address is held as hex digits, as VSDataOutputStream writes it; "" is MACAddr.maNull.
     */
    public MACAddr read(String sKey, MACAddr maDefault, boolean bRequired)
        throws DLException
    {
        // An absent key yields maDefault's hex, which is parsed back, so maDefault must not be
        // null. A stored value that is not valid hex parses to null, and error then throws, so
        // this never returns null.
        String sHex = read(sKey, maDefault.toHexString(), bRequired);
        MACAddr ma = MACAddr.fromHexString(sHex);
        if (ma == null) {
            error(sKey, Text.format("T.Invalid MAC address %1 for key %2", sHex, sKey));
        }
        return ma;
    }

    public StringSet read(String sKey, StringSet ssDefault)
        throws DLException
    {
        return getKVSet().get(sKey, ssDefault);
    }

    /**
     * Bit i of the result follows the boolean under saKeys[i].
     */
    public int read(String[] saKeys, int iDefault)
        throws DLException
    {
        return getKVSet().get(saKeys, iDefault);
    }

    /**
     * Returns the index of the value in saChoices.
     */
    public int read(String sKey, String[] saChoices, int iDefault)
        throws DLException
    {
        return getKVSet().get(sKey, saChoices, iDefault);
    }

    public long[] read(String sKey, String[] saKeys, long[] iaDefault)
        throws DLException
    {
        return getKVSet().get(sKey, saKeys, iaDefault);
    }

    /**
     * Reads the nested set of booleans that VSDataOutputStream.write(String, String[], long) writes.
     */
    public long readBitVector(String sKey, String[] saKeys, long iDefault)
        throws DLException
    {
        KVSet kvs = getKVSet().get(sKey, (KVSet) null);
        // When the nested set is absent, the whole iDefault is returned unchanged. Otherwise the
        // nested set is read with the same saKeys.
        return kvs == null ? iDefault : kvs.get(saKeys, iDefault);
    }

    public String readText(String sKey, String sDefault)
        throws DLException
    {
        return getKVSet().getText(sKey, sDefault);
    }

    public String readFingerPrint(String sKey, String sDefault)
        throws DLException
    {
        return getKVSet().getFingerPrint(sKey, sDefault);
    }

    public String readFingerPrint(String sKeyOld, String sKeyNew, String sDefault)
        throws DLException
    {
        return getKVSet().getFingerPrint(sKeyOld, sKeyNew, sDefault);
    }

    public String readEncrypted(String sKey, String sDefault)
        throws DLException
    {
        return getKVSet().getEncrypted(sKey, sDefault);
    }

    public long readDate(String sKey, long iDefault)
        throws DLException
    {
        // A date is stored as a plain long, as VSDataOutputStream.writeDate writes it.
        return read(sKey, iDefault);
    }

    public String readDeviceStatus(String sKey, String sDefault)
        throws DLException
    {
        return read(sKey, sDefault);
    }

    // Sets

    /**
     * Enters the keyed set under sKey; returns false, staying put, when there is none.
     */
    public boolean readSet(String sKey)
        throws DLException
    {
        // Only a keyed set under sKey counts. Callers skip their endReadSet when this returns
        // false.
        KVSet kvs = getKVSet().get(sKey, (KVSet) null);
        if (kvs == null) {
            return false;
        }
        push(kvs, "");
        return true;
    }

    /**
     * Enters the indexed set under sKey; returns false, staying put, when there is none.
     */
    public boolean readSetX(String sKey)
        throws DLException
    {
        XVSet xvs = getKVSet().get(sKey, (XVSet) null);
        if (xvs == null) {
            return false;
        }
        push(xvs, "");
        return true;
    }

    /**
     * Enters the set at index i of the current indexed set.
     */
    public void readSet(int i)
        throws DLException
    {
        readSet(i, "");
    }

    /**
     * As readSet(int); endReadSet(sLabel) then also leaves any set entered after it.
     */
    public void readSet(int i, String sLabel)
        throws DLException
    {
        // The current set must be indexed for getXVSet. The set at i is entered under sLabel.
        push(getXVSet().getVSet(i), sLabel);
    }

    public void endReadSet()
    {
        endReadSet("");
    }

    public void endReadSet(String sLabel)
    {
        pop(sLabel);
    }

    public int size()
    {
        // This is the size of vs, the set that error also consults. Walking an indexed set means
        // calling readSet(i) and endReadSet for each i below this size.
        return vs.size();
    }

    // Names

    public String readName(String sKey, String sDefault, boolean bRequired)
        throws DLException
    {
        // The validator writes its reason into sb, and that reason becomes the error text for the
        // key.
        String sName = read(sKey, sDefault, bRequired);
        StringBuffer sb = new StringBuffer();
        if (!Entity.isValidName(sName, sb)) {
            error(sKey, sb.toString());
        }
        return sName;
    }

    public StringSet readNames(String sKey, StringSet ssDefault)
        throws DLException
    {
        StringSet ssNames = read(sKey, ssDefault);
        StringBuffer sb = new StringBuffer();
        // The default is checked too when the key is absent. The first invalid element throws, and
        // the rest are not checked.
        for (int i = 0; i < ssNames.size(); i++) {
            if (!Entity.isValidName(ssNames.elementAt(i), sb)) {
                error(sKey, sb.toString());
            }
        }
        return ssNames;
    }

    public String readNickName(String sKey, String sDefault, boolean bRequired)
        throws DLException
    {
        String sName = read(sKey, sDefault, bRequired);
        StringBuffer sb = new StringBuffer();
        if (!Entity.isValidNickName(sName, sb)) {
            error(sKey, sb.toString());
        }
        return sName;
    }

    public String readIdentPhrase(String sKey, String sDefault)
        throws DLException
    {
        String sPhrase = read(sKey, sDefault);
        StringBuffer sb = new StringBuffer();
        if (!Entity.isValidIdentPhrase(sPhrase, sb)) {
            error(sKey, sb.toString());
        }
        return sPhrase;
    }

    public String readDescription(String sKey, String sDefault)
        throws DLException
    {
        String sDescription = read(sKey, sDefault);
        StringBuffer sb = new StringBuffer();
        if (!Entity.isValidDescription(sDescription, sb)) {
            error(sKey, sb.toString());
        }
        return sDescription;
    }

    public String readPhoneNo(String sKey, String sDefault)
        throws DLException
    {
        return readPhoneNo(sKey, sDefault, false);
    }

    public String readPhoneNo(String sKey, String sDefault, boolean bRequired)
        throws DLException
    {
        String sPhoneNo = read(sKey, sDefault, bRequired);
        StringBuffer sb = new StringBuffer();
        if (!Entity.isValidPhoneNo(sPhoneNo, sb)) {
            error(sKey, sb.toString());
        }
        return sPhoneNo;
    }

    public String readEMailAddr(String sKey, String sDefault)
        throws DLException
    {
        String sEMail = read(sKey, sDefault);
        StringBuffer sb = new StringBuffer();
        if (!Entity.isValidEMailAddr(sEMail, sb)) {
            error(sKey, sb.toString());
        }
        return sEMail;
    }

    /**
     * An empty login is allowed unless it is required.
     */
    public String readLoginName(String sKey, String sDefault, boolean bRequired)
        throws DLException
    {
        String sLogin = read(sKey, sDefault, bRequired);
        StringBuffer sb = new StringBuffer();
        // An empty login skips validation. Any other value must be a valid login name.
        if (!sLogin.equals("") && !Entity.isValidLoginName(sLogin, sb)) {
            error(sKey, sb.toString());
        }
        return sLogin;
    }

    /**
     * The value under the old key is only the default; a value under the new key wins.
     */
    public String readLoginName(String sKeyOld, String sKeyNew, String sDefault, boolean bRequired)
        throws DLException
    {
        // The old key is read first. For example, if the old key holds "jdoe" and the new key is
        // absent, "jdoe" is returned after being validated as if it came from sKeyNew, so an error
        // reports the new key.
        return readLoginName(sKeyNew, read(sKeyOld, sDefault), bRequired);
    }

    public String readUserName(String sKey, String sDefault, boolean bRequired)
        throws DLException
    {
        return readEntityName(sKey, sDefault, bRequired, msUser);
    }

    public String readOrdinaryUserName(String sKey, String sDefault)
        throws DLException
    {
        return readOrdinaryUserName(sKey, sDefault, false);
    }

    public String readOrdinaryUserName(String sKey, String sDefault, boolean bRequired)
        throws DLException
    {
        // Only plain users are accepted; addresses and personal entries fail, unlike readUserName.
        return readEntityName(sKey, sDefault, bRequired, 1 << Entity.tyUser);
    }

    public String readGroupName(String sKey, String sDefault, boolean bRequired)
        throws DLException
    {
        return readEntityName(sKey, sDefault, bRequired, msGroup);
    }

    public StringSet readDepartmentNames(String sKey, StringSet ssDefault)
        throws DLException
    {
        // Every name in the set must be a group name. An empty name passes.
        return readEntityNames(sKey, ssDefault, msGroup);
    }

    public String readLocationName(String sKey, String sDefault, boolean bRequired)
        throws DLException
    {
        return readEntityName(sKey, sDefault, bRequired, 1 << Entity.tyLocation);
    }

    public String readDeviceName(String sKey, String sDefault, boolean bRequired)
        throws DLException
    {
        return readEntityName(sKey, sDefault, bRequired, 1 << Entity.tyDevice);
    }

    public String readSiteName(String sKey, String sDefault, boolean bRequired)
        throws DLException
    {
        return readEntityName(sKey, sDefault, bRequired, 1 << Entity.tySite);
    }

    public String readMemberName(String sKey, String sDefault, boolean bRequired)
        throws DLException
    {
        return readEntityName(sKey, sDefault, bRequired, msMember);
    }

    public String readForwardingName(String sKey, String sDefault, boolean bRequired)
        throws DLException
    {
        return readEntityName(sKey, sDefault, bRequired, msForwarding);
    }

    public String readBuddyName(String sKey, String sDefault, boolean bRequired)
        throws DLException
    {
        // Users, addresses, personal entries and groups are accepted.
        return readEntityName(sKey, sDefault, bRequired, msUser | msGroup);
    }

    public StringSet readScreeningNames(String sKey, StringSet ssDefault)
        throws DLException
    {
        return readEntityNames(sKey, ssDefault, msUser | msGroup);
    }

    private String readEntityName(String sKey, String sDefault, boolean bRequired, int iSubtypes)
        throws DLException
    {
        String sName = read(sKey, sDefault, bRequired);
        checkEntityName(sKey, sName, iSubtypes);
        return sName;
    }

    private StringSet readEntityNames(String sKey, StringSet ssDefault, int iSubtypes)
        throws DLException
    {
        // As in readNames, a default set is checked element by element, and the first bad name
        // throws.
        StringSet ssNames = read(sKey, ssDefault);
        for (int i = 0; i < ssNames.size(); i++) {
            checkEntityName(sKey, ssNames.elementAt(i), iSubtypes);
        }
        return ssNames;
    }

    /**
     * "" (no entity) passes. Otherwise the name must be a valid internal name of one of the
     * subtypes in the mask; a name without a subtype (-1) shifts to bit 31, which no mask holds.
     */
    private void checkEntityName(String sKey, String sName, int iSubtypes)
        throws DLException
    {
        // For example, a group name checked against msUser gives (msUser & (1 << tyGroup)) == 0
        // and is rejected. An invalid internal name fails before its subtype is tested.
        if (!sName.equals("") && (!Entity.isValidInternalName(sName)
            || (iSubtypes & (1 << Entity.getSubtype(sName))) == 0)) {
            error(sKey, Text.format("T.Invalid name %1 for key %2", sName, sKey));
        }
    }

    /**
     * Always throws; the exception carries the line of the key's entry when there is one.
     */
    protected void error(String sKey, String sError)
        throws DLException
    {
        // find is used only when vs is keyed. Under an indexed set there is no entry to point at,
        // so the line is 0.
        KV kv = vs.isKeyed() ? getKVSet().find(sKey) : null;
        throw new DLException(kv == null ? 0 : kv.getLine(), sError, 28);
    }
}
