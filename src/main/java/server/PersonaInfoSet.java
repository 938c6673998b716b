/*
 * Keeps an ordered list of PersonaInfo entries that can be copied, sorted by persona name, and
 * serialized. On the stream the list is written as a count followed by each entry in list order.
 */
package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A set of PersonaInfo
 */
public class PersonaInfoSet
{
  private Vector vPersonaInfo = new Vector();

  public PersonaInfoSet()
  {
  }

  /**
   * This is a shallow copy: the new set gets its own list but holds the same PersonaInfo objects,
   * so changing a field through one set is visible through the other.
   */
  public PersonaInfoSet(PersonaInfoSet pis)
  {
    this();
    for(int i=0;i<pis.size();i++)
      add(pis.elementAt(i));
  }

  public PersonaInfoSet copy()
  {
    return new PersonaInfoSet(this);
  }

  public void add(PersonaInfo p)
  {
    vPersonaInfo.addElement(p);
  }

  public PersonaInfo elementAt(int i)
  {
    return (PersonaInfo) vPersonaInfo.elementAt(i);
  }

  public void setElementAt(PersonaInfo pi, int i)
  {
    vPersonaInfo.setElementAt(pi, i);
  }

  public int size()
  {
    return vPersonaInfo.size();
  }

  public StringSet getNames()
  {
    StringSet ssNames = new StringSet();
    for(int i=0;i<size();i++)
    {
      ssNames.add(elementAt(i).sPersona);
    }
    return ssNames;
  }
  
  /**
   * Sorts a copy keyed on the persona names and leaves this set's own order untouched.
   */
  public PersonaInfoSet sortCI()
  {
    PersonaInfoSet pisSorted = (PersonaInfoSet)copy();
    pisSorted.sortCI(getNames());
    return pisSorted;
  }

  private void sort(StringSet ssKeys)
  {
    Text.sort(vPersonaInfo, getNames());
  }

  private void sortCI(StringSet ssKeys)
  {
    Text.sort(vPersonaInfo, getNames());
  }

  public static PersonaInfoSet read(DataInputStream s) throws IOException
  {
    PersonaInfoSet pis = new PersonaInfoSet();
    int c = s.readInt();
    // A zero or negative count reads no entries.
    while(c-- > 0)
      pis.add(PersonaInfo.read(s));
    return pis;
  }

  public void write(DataOutputStream s) throws IOException
  {
    int c = size();
    s.writeInt(c);
    for(int i=0;i<c;i++)
      this.elementAt(i).write(s);
  }
}
