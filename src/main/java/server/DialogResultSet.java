/*
 * Keeps an ordered list of DialogResult objects in a Vector; addMulti appends and the other
 * methods read by index. copy builds a new set that holds the same result objects.
 */
package server;

import java.util.Vector;

public class DialogResultSet {
  private Vector vDialogResults;

  public DialogResultSet()                         {vDialogResults = new Vector();}
  public DialogResultSet(DialogResult r)      {this();addMulti(r);}
  public DialogResultSet(DialogResultSet rs) {this();addMulti(rs);}
  public DialogResultSet copy()              {return new DialogResultSet(this);}
  public void addMulti(DialogResult r)        {vDialogResults.addElement(r);}
  
  public void addMulti(DialogResultSet rs)   {for (int i = 0;i < rs.size();i++) addMulti(rs.elementAt(i));}
  /**
   * The index must lie in 0..size()-1; Debug.assertx checks this before the Vector lookup.
   */
  public DialogResult elementAt(int i)  {Debug.assertx(0 <= i && i < size());
                                                     return (DialogResult) vDialogResults.elementAt(i);}
  public DialogResult getFirst()        {return elementAt(0);}
  /**
   * Needs at least two results, otherwise the assertion in elementAt is reached.
   */
  public DialogResult getSecond()       {return elementAt(1);}
  /**
   * Removes only the first element equal to r; later duplicates stay.
   */
  public void   remove(DialogResult r)        {vDialogResults.removeElement(r);}
  public int    size()                  {return vDialogResults.size();}
  /**
   * Joins the entries with "; ", each being the result's text followed by " Conf=" and its
   * confidence, e.g. two results give "A Conf=0.8; B Conf=0.4". An empty set gives an empty
   * string.
   */
  public String toString() {String sResults = "";
                                                      for (int i = 0;i < size();i++) {
                                                        if (i != 0) sResults += "; ";
                                                      sResults += elementAt(i) + " Conf=" + elementAt(i).getConfidence();}
                                                      return sResults;}
}
