package server;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Vector;

/**
 * Three-way merge: oBase is the common original, oNew and oOld are two edited copies of it. Where
 * oNew differs from oBase its value wins; otherwise oOld's value is kept. Arrays and other classes
 * are merged in place into oNew, and collections and atomic values are returned whole from one
 * side.
 */
public class ThreeWayMerger
{
  /**
   * Names of int fields that are merged bit by bit.
   */
  private String[]		sBitVectorFields;
  
  // Classes not requiring a recursive merge.
  private static Class[]	clAtomic = new Class[]
  { String.class, MACAddr.class, StringSet.class };
  
  
  /**
   * The names are matched against every int field reached anywhere in the object graph, whatever
   * class declares it.
   */
  public ThreeWayMerger(String[] sBitVectorFields)
  { this.sBitVectorFields = sBitVectorFields; }
  
  /**
   * Merges the objects by checking for changes in each of their fields
   * and attempting to either take the old or the new value.  
   *
   * @param	oNew	modified version
   * @param	oOld	old version
   * @param	oBase	original version (before any modifications)
   * @return	the merged object; this may either be <i>oNew</i> or
   *		<i>oOld</i>
   */
  public Object merge(Object oNew, Object oOld, Object oBase)
  {
    // oNew must not be null, since getClass() would throw NullPointerException. The class tests
    // below use the exact class, so subclasses of GenericSet, Vector and the atomic classes go
    // through the field-by-field merge instead.
    Class c = oNew.getClass();
    
    if (c == GenericSet.class)
    { return merge((GenericSet)oNew, (GenericSet)oOld, (GenericSet)oBase); }
    if (c == Vector.class)
    { return merge((Vector)oNew, (Vector)oOld, (Vector)oBase); }
    if (c == HashMap.class)
    { return merge((HashMap)oNew, (HashMap)oOld, (HashMap)oBase); }
    // Atomic values are replaced whole. When oNew still equals oBase, oOld's value is kept. A null
    // oBase never equals oNew, so oNew wins.
    if (isAtomic(c))
    { return oNew.equals(oBase) ? oOld : oNew; }
    
    // Arrays are merged element by element into oNew. Every other class is merged through its
    // declared fields.
    if (c.isArray())
    { return mergeArray(c, oNew, oOld, oBase); }
    else
    { return mergeClass(c, oNew, oOld, oBase); }
  }


  /**
   * Checks whether the specified class is on the atomic list
   *
   * @param	c class object to check
   * @return	true if it is, false otherwise
   */
  protected boolean isAtomic(Class c)
  {
    // This is an identity check on the class, so a subclass of an atomic class is not atomic.
    for (int i = 0; i < clAtomic.length; i++)
    {
      if (c == clAtomic[i])
      { return true; }
    }
    return false;
  }


  /**
   * Merges the elements from two arrays.
   *
   * @param	c class of the arrays
   * @param	oNew modified version
   * @param	oOld old version
   * @param	oBase original version (before any modifications)
   * @return	<i>oNew</i> with its elements merged
   */
  private Object mergeArray(Class c, Object oNew, Object oOld, Object oBase)
  {
    Class	cType = c.getComponentType();
    // The length comes from oNew. oOld and oBase must be at least as long, or Array.get throws
    // ArrayIndexOutOfBoundsException. Extra elements in them are ignored.
    int		cElements = Array.getLength(oNew);

    for (int i = 0; i < cElements; i++)
    { mergeArrayElement(i, cType, oNew, oOld, oBase); }
    
    return oNew; // Preserve the original Object, just set its elements.
  }
  
  
  /**
   * Merges the elements from two Array objects, checking
   * the types as necessary
   *
   * @param	i index of Array element
   * @param	cType Class information for the Array element
   * @param	oNew modified version
   * @param	oOld old version
   * @param	oBase original version (before any modifications)
   */
  private void mergeArrayElement(int i, Class cType,
				 Object oNew, Object oOld, Object oBase)
  {
    // Primitive elements use typed accessors so the per-type overloads compare raw values. Boxing
    // them through merge(Object...) would send them to the field-by-field merge.
    if (cType.isPrimitive())
    { mergePrimitiveArrayElement(i, cType, oNew, oOld, oBase); }
    else
    { Array.set(oNew, i,
		merge(Array.get(oNew, i),
		      Array.get(oOld, i),
		      Array.get(oBase, i))); }
  }
  
  
  /**
   * Merges the elements from two primitive Array objects, checking
   * the types as necessary
   *
   * @param	i index of Array element
   * @param	cType Class information for the Array element
   * @param	oNew modified version
   * @param	oOld old version
   * @param	oBase original version (before any modifications)
   */
  private void mergePrimitiveArrayElement(int i, Class cType,
					  Object oNew, Object oOld, Object oBase)
  {
    // All eight primitive types are handled, so the final branch is not reached for a real array
    // component type.
    if (cType == Integer.TYPE)
    { Array.setInt(oNew, i, merge(Array.getInt(oNew, i),
				  Array.getInt(oOld, i),
				  Array.getInt(oBase, i))); }
    else
    if (cType == Boolean.TYPE)
    { Array.setBoolean(oNew, i, merge(Array.getBoolean(oNew, i),
				      Array.getBoolean(oOld, i),
				      Array.getBoolean(oBase, i))); }
    else
    if (cType == Byte.TYPE)
    { Array.setByte(oNew, i, merge(Array.getByte(oNew, i),
				   Array.getByte(oOld, i),
				   Array.getByte(oBase, i))); }
    else
    if (cType == Character.TYPE)
    { Array.setChar(oNew, i, merge(Array.getChar(oNew, i),
				   Array.getChar(oOld, i),
				   Array.getChar(oBase, i))); }
    else
    if (cType == Long.TYPE)
    { Array.setLong(oNew, i, merge(Array.getLong(oNew, i),
				   Array.getLong(oOld, i),
				   Array.getLong(oBase, i))); }
    else
    if (cType == Short.TYPE)
    { Array.setShort(oNew, i, merge(Array.getShort(oNew, i),
				   Array.getShort(oOld, i),
				   Array.getShort(oBase, i))); }
    else
    if (cType == Double.TYPE)
    { Array.setDouble(oNew, i, merge(Array.getDouble(oNew, i),
				     Array.getDouble(oOld, i),
				     Array.getDouble(oBase, i))); }
    else
    if (cType == Float.TYPE)
    { Array.setFloat(oNew, i, merge(Array.getFloat(oNew, i),
				    Array.getFloat(oOld, i),
				    Array.getFloat(oBase, i))); }
    else
    { Debug.fail(); }
  }
  
  
  /**
   * Merges the elements from two User-defined Class objects, checking
   * the types as necessary
   *
   * @param	c Class to merge
   * @param	oNew modified version
   * @param	oOld old version
   * @param	oBase original version (before any modifications)
   * @return	<i>oNew</i> with its fields merged, or null on failure
   */
  protected Object mergeClass(Class c, Object oNew, Object oOld, Object oBase)
  {
    try
    {
      // Only fields declared by c itself are merged; inherited fields are left as they are in
      // oNew. Fields must be accessible from this package. Any exception ends the merge with
      // Debug.fail and a null result, and by then earlier fields may already have been written
      // into oNew.
      Field[]	f = c.getDeclaredFields();
      int	i;

      for (i = 0; i < f.length; i++)
      { mergeField(f[i], oNew, oOld, oBase); }

      return oNew;	// Preserve the original Object, just set its fields.
    }
    catch (Exception e)
    { Debug.fail(e); return null; }
  }


  /**
   * Merges the fields of two User-defined Objects, checking
   * the field types as necessary
   *
   * @param	f field to merge
   * @param	oNew modified version
   * @param	oOld old version
   * @param	oBase original version (before any modifications)
   */
  private void mergeField(Field f, Object oNew, Object oOld, Object oBase)
  throws IllegalAccessException
  {
    Class	cType = f.getType();
    
    // Static fields are shared by all three objects, so there is nothing to merge.
    if (!Modifier.isStatic(f.getModifiers()))
    {
      if (cType.isPrimitive())
      { mergePrimitiveField(f, oNew, oOld, oBase); }
      else
      { f.set(oNew, merge(f.get(oNew), f.get(oOld), f.get(oBase))); }
    }
  }
  
  
  /**
   * Merges the fields of two User-defined Objects, checking
   * the field types as necessary and performing a primitive
   * Class merge
   *
   * @param	f field to merge
   * @param	oNew modified version
   * @param	oOld old version
   * @param	oBase original version (before any modifications)
   */
  private void mergePrimitiveField(Field f, Object oNew, Object oOld, Object oBase)
  throws IllegalAccessException
  {
    Class cType = f.getType();
    
    if (cType == Integer.TYPE)
    {
      // Listed int fields are merged bit by bit, so independent flag changes made in both copies
      // survive. Other ints are replaced whole.
      if (isBitVectorField(f.getName()))
      { f.setInt(oNew, mergeBitVector(f.getInt(oNew), f.getInt(oOld), f.getInt(oBase))); }
      else
      { f.setInt(oNew, merge(f.getInt(oNew), f.getInt(oOld), f.getInt(oBase))); }
    }
    else
    if (cType == Boolean.TYPE)
    { f.setBoolean(oNew, merge(f.getBoolean(oNew),
			       f.getBoolean(oOld),
			       f.getBoolean(oBase))); }
    else
    if (cType == Byte.TYPE)
    { f.setByte(oNew, merge(f.getByte(oNew), f.getByte(oOld), f.getByte(oBase))); }
    else
    if (cType == Character.TYPE)
    { f.setChar(oNew, merge(f.getChar(oNew), f.getChar(oOld), f.getChar(oBase))); }
    else
    if (cType == Long.TYPE)
    { f.setLong(oNew, merge(f.getLong(oNew), f.getLong(oOld), f.getLong(oBase))); }
    else
    if (cType == Short.TYPE)
    { f.setShort(oNew, merge(f.getShort(oNew),
			     f.getShort(oOld),
			     f.getShort(oBase))); }
    else
    if (cType == Double.TYPE)
    { f.setDouble(oNew, merge(f.getDouble(oNew),
			      f.getDouble(oOld),
			      f.getDouble(oBase))); }
    else
    if (cType == Float.TYPE)
    { f.setFloat(oNew, merge(f.getFloat(oNew), f.getFloat(oOld), f.getFloat(oBase))); }
    else
    { Debug.fail(); }
  }


  /**
   * Checks whether the field's name identifies it as a bit vector
   *
   * @param	sName field's name
   * @return	true if it is, false otherwise
   */
  private boolean isBitVectorField(String sName)
  {
    // An empty list means no field is treated as a bit vector. The list must not be null once an
    // int field is reached.
    for (int i = 0; i < sBitVectorFields.length; i++)
    {
      if (sName.equals(sBitVectorFields[i]))
      { return true; }
    }
    return false;
  }
  
  
  /**
   * Merges a bitvector.
   *
   * @param	iNew modified bit vector
   * @param	iOld old bit vector
   * @param	iBase original bit vector (before any modifications)
   * @return	the merged bit vector
   */
  protected int mergeBitVector(int iNew, int iOld, int iBase)
  {
    // Take bits from iNew where it differs from iBase,
    // and take other bits from iOld.
    int iNewMask = (iNew ^ iBase);
    // Example: iBase=1100, iNew=1010, iOld=0101 gives mask 0110. New contributes 0010 and old
    // contributes 0001, so the result is 0011.
    return ((iNewMask & iNew) | (~iNewMask & iOld));
  }
  
  /**
   * Returns vOld if vNew doesn't differ.  Vectors are treated as equal if
   * each contains all elements of the other.  Returns vNew otherwise.
   *
   * @param	vNew modified vector
   * @param	vOld old vector
   * @param	vBase original vector (before any modifications)
   * @return	the merged vector; this may either be the old or the new one
   */
  private Object merge(Vector vNew, Vector vOld, Vector vBase)
  {
    // This comparison ignores order and duplicates, so [a,b] and [b,a,a] count as unchanged and
    // vOld is returned. The vector is taken whole; elements are never merged.
    if (vNew.containsAll(vBase) && vBase.containsAll(vNew))
    { return vOld; }
    else
    { return vNew; }
  }
  
  /**
   * Checks whether the GenericSets differ.  Returns the old one if they're
   * the same, the new one if they're different.
   *
   * @param	vNew modified generic set
   * @param	vOld old generic set
   * @param	vBase original generic set (before any modifications)
   * @return	the merged generic set; this may either be the old or the new one
   */
  private Object merge(GenericSet vNew, GenericSet vOld, GenericSet vBase)
  {
    // The set is taken whole from one side; its elements are never merged.
    if (vNew.isEqual(vBase))
    { return vOld; }
    else
    { return vNew; }
  }
  
  /**
   * Checks whether the maps differ.  Returns the old one if they're
   * the same, the new one if they're different.
   *
   * @param	hNew modified map
   * @param	hOld old map
   * @param	hBase original map (before any modifications)
   * @return	the merged map; this may either be the old or the new one
   */
  private Object merge(HashMap hNew, HashMap hOld, HashMap hBase)
  { return hNew.equals(hBase) ? hOld : hNew; }
  
  /**
   * Checks whether the numbers differ.  Returns the old one if they're
   * the same, the new one if they're different.
   *
   * @param	iNew modified number
   * @param	iOld old number
   * @param	iBase original number (before any modifications)
   * @return	the merged number; this may either be the old or the new one
   */
  private int merge(int iNew, int iOld, int iBase)
  { return (iNew == iBase) ? iOld : iNew; }
  
  
  /**
   * Checks whether the booleans differ.  Returns the old one if they're
   * the same, the new one if they're different.
   *
   * @param	bNew modified boolean
   * @param	bOld old boolean
   * @param	bBase original boolean (before any modifications)
   * @return	the merged boolean; this may either be the old or the new one
   */
  private boolean merge(boolean bNew, boolean bOld, boolean bBase)
  { return (bNew == bBase) ? bOld : bNew; }
  
  
  /**
   * Checks whether the bytes differ.  Returns the old one if they're
   * the same, the new one if they're different.
   *
   * @param	byNew modified byte
   * @param	byOld old byte
   * @param	byBase original byte (before any modifications)
   * @return	the merged byte; this may either be the old or the new one
   */
  private byte merge(byte byNew, byte byOld, byte byBase)
  { return (byNew == byBase) ? byOld : byNew; }
  
  
  /**
   * Checks whether the chars differ.  Returns the old one if they're
   * the same, the new one if they're different.
   *
   * @param	chNew modified char
   * @param	chOld old char
   * @param	chBase original char (before any modifications)
   * @return	the merged char; this may either be the old or the new one
   */
  private char merge(char chNew, char chOld, char chBase)
  { return (chNew == chBase) ? chOld : chNew; }

  
  /**
   * Checks whether the longs differ.  Returns the old one if they're
   * the same, the new one if they're different.
   *
   * @param	lNew modified long
   * @param	lOld old long
   * @param	lBase original long (before any modifications)
   * @return	the merged long; this may either be the old or the new one
   */
  private long merge(long lNew, long lOld, long lBase)
  { return (lNew == lBase) ? lOld : lNew; }

  
  /**
   * Checks whether the shorts differ.  Returns the old one if they're
   * the same, the new one if they're different.
   *
   * @param	shNew modified short
   * @param	shOld old short
   * @param	shBase original short (before any modifications)
   * @return	the merged short; this may either be the old or the new one
   */
  private short merge(short shNew, short shOld, short shBase)
  { return (shNew == shBase) ? shOld : shNew; }

  
  /**
   * Checks whether the doubles differ.  Returns the old one if they're
   * the same, the new one if they're different.
   *
   * @param	dNew modified double
   * @param	dOld old double
   * @param	dBase original double (before any modifications)
   * @return	the merged double; this may either be the old or the new one
   */
  private double merge(double dNew, double dOld, double dBase)
  { return (dNew == dBase) ? dOld : dNew; }
  
  
  /**
   * Checks whether the floats differ.  Returns the old one if they're
   * the same, the new one if they're different.
   *
   * @param	fNew modified float
   * @param	fOld old float
   * @param	fBase original float (before any modifications)
   * @return	the merged float; this may either be the old or the new one
   */
  private float merge(float fNew, float fOld, float fBase)
  { return (fNew == fBase) ? fOld : fNew; }
  
}
