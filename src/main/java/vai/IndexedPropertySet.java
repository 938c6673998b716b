/*
 * Wraps an indexed server set, and shares its path reading and writing with KeyedPropertySet
 * through that class's static helpers.
 */
package vai;

import server.StringSet;
import server.XVSet;

/**
* A property set whose properties are found by index; it is backed by an <TT>XVSet</TT>.
*/
public class IndexedPropertySet extends PropertySet
{

/**
 * Creates an indexed property set on xvs; only the reference is kept.
 * @param vai the VAI connection
 * @param xvs the indexed set implementing the property set
 */
public IndexedPropertySet(VAI vai, XVSet xvs)
{
	super(vai, xvs);
}

protected PropertySet getSetOnPath(StringSet ssPath)
	throws VAIException
{
	// The static helper works on any PropertySet, so indexed sets reuse the keyed path logic.
	return KeyedPropertySet.getSetOnPath(this, ssPath);
}

protected void putSetOnPath(StringSet ssPath, PropertySet ps)
	throws VAIException
{
	KeyedPropertySet.putSetOnPath(this, ssPath, ps);
}

} // IndexedPropertySet
