package vai;

import server.KVSet;
import server.StringSet;
import server.VSet;
import server.XVSet;

/**
* The abstract class PropertySet serves as the base class from
* which <TT>IndexedPropertySet</TT> and
* <TT>KeyedPropertySet
* </TT> are derived.
*/
public abstract class PropertySet
{
protected VAI vai;
/**
 * Only the reference is stored. Changes made to vs elsewhere show through this set, and the
 * reverse.
 */
protected VSet vs;

/**
 * Creates a new property set
 * @param vai the VAI connection
 * @param vs the variant set implementing the property set
 */
public PropertySet(VAI vai, VSet vs)
{
	this.vai = vai;
	this.vs = vs;
}

/**
* Returns the value of the a property at a given index in this set.
* @param i the index of the property whose value is to be returned.
* @return the value of the a property at a given index in this set.
* @throws java.lang.IllegalArgumentException if <TT>i</TT> is out of bounds.
*/
public Object elementAt(int i)
{
	// getValue unwraps the stored element, so callers get the plain value, not the wrapper.
	return vs.elementAt(i).getValue();
}

/**
* Returns the size of this set.
* @return the size of this set.
*/
public int size()
{
	return vs.size();
}

/**
* Returns whether this set is indexed or not.
* @return <TT>true</TT> if this set is indexed;
*         <TT>false</TT> otherwise.
*/
public boolean isIndexed()
{
	return vs.isIndexed();
}

/**
* Returns whether this set is keyed or not.
* @return <TT>true</TT> if this set is keyed;
*         <TT>false</TT> otherwise.
*/
public boolean isKeyed()
{
	return vs.isKeyed();
}

/**
* Reads application data from the server, and
* returns a <TT>PropertySet</TT> according to <TT>sPropertyPath</TT>.
* @param vai a valid <TT>VAI</TT> reference.
* @param sAppName the name of the application whose connection initiated the request; may be <TT>null</TT>.
* @param sFileName the name to use as part of the key for retrieving the data. The same name must be used for <TT>Write</TT>; may be <TT>null</TT>.
* @param sPropertyPath a key specifying the data to be returned.
* @return   A <TT>PropertySet</TT>representing the
*			specified application data.
* @throws VAIException if VAI is not initialized; if the server configuration does not allow access to the indicated data.
* @see #writeApplicationData
*/
public static PropertySet readApplicationData(VAI vai, String sAppName, String sFileName, String sPropertyPath)
	throws VAIException
{
	VSet vs = vai.readApplicationData(sAppName, sFileName, sPropertyPath);
	// Anything not keyed is cast to XVSet. A VSet that is neither keyed nor an XVSet makes the
	// cast throw ClassCastException.
	if(vs.isKeyed())
		return new KeyedPropertySet(vai, (KVSet)vs);
	else
		return new IndexedPropertySet(vai, (XVSet)vs);
}

/**
 * Subclasses walk the split path components: a numeric component is an index, any other is a key.
 */
protected abstract PropertySet getSetOnPath(StringSet ssPath)
	throws VAIException;
protected abstract void putSetOnPath(StringSet ssPath, PropertySet ps)
	throws VAIException;

/**
* Writes application data to the server.
* @param sAppName the name of the application whose connection initiated the request; may be <TT>null</TT>.
* @param sFileName the name to use as part of the key for storing the data. The same name must be
* used for <TT>Read</TT>; may be <TT>null</TT>.
* @param sPropertyPath a key specifying where the attached data is to be written.
* @throws VAIException if VAI is not initialized;
* if <TT>sPropertyPath</TT> or a substring of <TT>sPropertyPath</TT> is not a valid key;
* if <TT>sPropertyPath</TT> indicates no data is to be written; if the server configuration does not allow write access to the indicated data.
* @see #readApplicationData
*/
public void writeApplicationData(String sAppName, String sFileName, String sPropertyPath)
	throws VAIException
{
	// Sends the live backing vs as it stands now. sPropertyPath is passed on unchanged.
	vai.writeApplicationData(sAppName, sFileName, sPropertyPath, getVSet());
}

/**
* Recursively traverses this <TT>PropertySet</TT> based on components of
* <TT>sPath</TT> which are delimited by <TT>.</TT>. A component which
* is a number is interpreted as an index; else the component is interpreted
* as a key. Only <TT>PropertySet</TT> values are followed. If only part
* of a path is valid, a path exception is thrown.
* @param sPath a delimited path specifying a <TT>PropertySet</TT>.
* @return the <TT>PropertySet</TT> at the location indicated by
* <TT>sPath</TT>.
* @throws VAIException if <TT>sPath</TT> is the empty string; if <TT>sPath</TT>
* or a substring of <TT>sPath</TT> is not a valid key;
* or if the property located at <TT>sPath</TT> is not a <TT>PropertySet</TT>.
*/
public PropertySet getSetOnPath(String sPath)
	throws VAIException
{
	// Splits on dots, so "a.0.b" becomes the components "a", "0" and "b". No empty-path check is
	// made here; only putSetOnPath has one.
	return getSetOnPath(StringSet.fromDelimited(sPath, "."));
}

/**
* Recursively traverses this <TT>PropertySet</TT> based on components of
* <TT>sPath</TT> which are delimited by <TT>.</TT>. A component which
* is a number is interpreted as an index; else the component is interpreted
* as a key. If the property located by <TT>sPath</TT> currently
* has a <TT>PropertySet</TT> value, it is replaced by the value of
* <TT>ps</TT>. If no property is present at the location indicated
* by <TT>sPath</TT>, a new property is inserted at that location.
* If only part of a path is valid, a path exception is thrown.
* @param sPath a delimited path specifying a <TT>PropertySet</TT>.
* @param ps a <TT>PropertySet</TT> value to be inserted at the location indicated by <TT>sPath</TT>.
* @throws VAIException if <TT>sPath</TT> is the empty string; if <TT>sPath</TT> or a
* substring of <TT>sPath</TT> is not a valid key.
*/
public void putSetOnPath(String sPath, PropertySet ps)
	throws VAIException
{
	// The empty path is rejected, with error code 26, before it is split.
	if(sPath.equals(""))
		VAI.error("putSetOnPath requires a non-empty path.", 26);
	putSetOnPath(StringSet.fromDelimited(sPath, "."), ps);
}

/**
* Returns a string representation of this set.
* @return A textual representation of this set.
*/
public String toString()
{
	return vs.toString();
}

/**
 * Returns the underlying VSet
 */
VSet getVSet()
{
	// Returns the backing set itself, so callers inside the package can change this PropertySet
	// through it.
	return vs;
}

} // PropertySet
