/*
 * Wraps a keyed server set and adds writes that fingerprint or encrypt values by key. It can check
 * or prune keys against an allowed list, walking nested sets by dotted paths. The static path
 * helpers read and write nested sets for both keyed and indexed sets, and wrap each result in the
 * class that matches its kind.
 */
package vai;

import server.DLException;
import server.KV;
import server.KVSet;
import server.StringSet;
import server.Text;
import server.VSet;
import server.XVSet;

/**
* A property set whose properties are found by key; it is backed by a <TT>KVSet</TT>.
*/
public class KeyedPropertySet extends PropertySet
{

/**
 * Creates a keyed property set on kvs; only the reference is kept.
 * @param vai the VAI connection
 * @param kvs the keyed set implementing the property set
 */
public KeyedPropertySet(VAI vai, KVSet kvs)
{
	super(vai, kvs);
}

/**
 * Returns a copy of this set. The copy has its own list of properties, so adding or removing a
 * property leaves this set as it is; the properties themselves are shared, so a new value for a
 * key both hold shows in both.
 */
public KeyedPropertySet copy()
{
	return new KeyedPropertySet(vai, getKVSet().copy());
}

/**
 * Sets a string property. Password keys are stored as fingerprints and secret keys encrypted, as
 * the server reads them.
 * @throws VAIException if sKey must hold a non-blank password and sValue is blank.
 */
public void putString(String sKey, String sValue)
	throws VAIException
{
	// The order matters: a key that counts as encrypted is encrypted even if it is also a
	// fingerprint key, and phone fingerprints are tested before general ones.
	if(VAI.isEncryptedKey(sKey))
		getKVSet().putEncrypted(sKey, sValue);
	else if(VAI.isPhoneFingerPrintKey(sKey))
		getKVSet().putPhoneFingerPrint(sKey, sValue);
	else if(VAI.isFingerPrintKey(sKey))
	{
		// The blank-value check applies only to fingerprint keys that are also required; other
		// keys take null or "" as given.
		if(VAI.isRequiredFingerPrintKey(sKey) && (sValue == null || sValue.equals("")))
			VAI.error(31);
		getKVSet().putFingerPrint(sKey, sValue);
	}
	else
		getKVSet().put(sKey, sValue);
}

/**
 * Checks that every key in this set, nested keys included, is one of ssKeys. A nested key is
 * written as its path, with <TT>*</TT> for an index: "Buddies.*.Name".
 * @throws VAIException (invalid key) naming the first key not in ssKeys.
 */
void checkKeys(StringSet ssKeys)
	throws VAIException
{
	// Looks without removing; a non-null result is the offending path.
	String sKey = walkKeys(vs, "", ssKeys, false);
	if(sKey != null)
		VAI.error(Text.get("T.Invalid key") + ": " + sKey, 26);
}

/**
 * Removes from this set, nested sets included, every property whose key is not one of ssKeys.
 */
void filterKeys(StringSet ssKeys)
{
	// The returned path is ignored, since pruning is the only goal.
	walkKeys(vs, "", ssKeys, true);
}

/**
 * Returns the first key path of vs that is not in ssKeys, or null. With bRemove, each property
 * whose key path is not in ssKeys is removed as well.
 */
private static String walkKeys(VSet vs, String sPrefix, StringSet ssKeys, boolean bRemove)
{
	String sBad = null;
	// Backwards, so that removing a property leaves the ones still to be seen where they are.
	for(int i = vs.size() - 1; i >= 0; i--)
	{
		KV kv = vs.elementAt(i);
		// Keys are matched ignoring case. Each level must be allowed on its own: for
		// "Buddies.*.Name" to pass, ssKeys also needs "Buddies" and "Buddies.*", or the parent is
		// rejected and its children are never visited.
		String sPath = sPrefix + (vs.isKeyed() ? kv.getKey() : "*");
		if(!ssKeys.containsIgnoreCase(sPath))
		{
			sBad = sPath;
			if(bRemove)
				vs.remove(i);
		}
		else if(kv.isVSet())
		{
			String sBadNested = walkKeys((VSet) kv.getValue(), sPath + ".", ssKeys, bRemove);
			if(sBadNested != null)
				sBad = sBadNested;
		}
	}
	return sBad;
}

/**
 * Returns the underlying KVSet
 */
KVSet getKVSet()
{
	// The cast relies on the constructor only accepting a KVSet.
	return (KVSet) vs;
}

protected PropertySet getSetOnPath(StringSet ssPath)
	throws VAIException
{
	return getSetOnPath(this, ssPath);
}

protected void putSetOnPath(StringSet ssPath, PropertySet ps)
	throws VAIException
{
	putSetOnPath(this, ssPath, ps);
}

/**
 * Walks ps along ssPath through the server's set, which takes each component as a key or an index
 * by the kind of set it meets.
 */
static PropertySet getSetOnPath(PropertySet ps, StringSet ssPath)
	throws VAIException
{
	try
	{
		// The path components are joined with dots, e.g. ["Buddies", "0"] becomes "Buddies.0".
		VSet vs = ps.vs.getSetOnPath(ssPath.toDelimited("."));
		// The wrapper class follows the kind of set found, not the kind of set the walk started
		// from.
		return vs.isKeyed() ? new KeyedPropertySet(ps.vai, (KVSet) vs)
							: new IndexedPropertySet(ps.vai, (XVSet) vs);
	}
	catch(DLException e)
	{
		// A DLException goes to vai.error; null is returned only if that call returns.
		ps.vai.error(e);
		return null;
	}
}

static void putSetOnPath(PropertySet ps, StringSet ssPath, PropertySet psValue)
	throws VAIException
{
	try
	{
		// The value's own server set is stored at the path, not a copy made here.
		ps.vs.putSetOnPath(ssPath.toDelimited("."), psValue.getVSet());
	}
	catch(DLException e)
	{
		ps.vai.error(e);
	}
}

} // KeyedPropertySet
