/*
 * Keeps an ordered list of named members and offers set-style operations on it: name-unique
 * insertion, copying, difference, intersection, equality and serialization. add and find match
 * members by name. difference, intersection and containsEqual match them through each member's
 * isEqual, so the two tests can disagree. difference and intersection build their results with
 * createNew, so the result has the subclass's concrete type.
 */
package server;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Abstract generic set.
 */
public abstract class GenericSet<T extends GenericMember> extends Vector<T> {

   public GenericSet() {
   }

   /**
    * Goes through addMulti, so the single member is stored without the name check.
    */
   public GenericSet(T e) {
      this();
      addMulti(e);
   }

   @SuppressWarnings("unchecked")
   public GenericSet(GenericSet<T> ms) {
      this();
      for (int i = 0; i < ms.size(); i++)
         addElement((T) ms.elementAt(i).copy());
   }

   // Return a set created by the current class.
   public abstract GenericSet<T> createNew();

   // Only adds m if no member with the same name is already in the set.
   public boolean add(T m) {
      // The name lookup is linear; if a member with the same name exists, the set is left
      // unchanged.
      if (find(m.getName()) != null)
         return false;
      addElement(m);
      return true;
   }

   public void addMulti(T m) {
      addElement(m);
   }

   @SuppressWarnings("unchecked")
   public void add(GenericSet<T> gs) {
      // Merges through add(T), so names already present are skipped; e.g. merging {a,b} into {b,c}
      // gives {b,c,a}.
      for (int i = 0; i < gs.size(); i++)
         add((T) gs.get(i));
   }

   public void remove(T m) {
      removeElement(m);
   }

   @SuppressWarnings({ "unchecked", "rawtypes" })
   public GenericSet difference (GenericSet<T> gs) {
      // Keeps, in this set's order, each member with no isEqual match in gs. Duplicates here all
      // survive because addMulti skips the name check.
      GenericSet<T> msD = createNew();
      for (int i = 0; i < size(); i++)
         if (!((GenericSet) gs).containsEqual((GenericMember)get(i)))
            msD.addMulti(elementAt(i));
      return(msD);
   }

   public boolean isEqual(GenericSet<T> gs) {
      // Members are compared position by position, so the same members in another order make the
      // sets unequal.
      if (size() != gs.size())
         return false;
      for (int i = 0; i < gs.size(); i++)
         if (!gs.elementAt(i).isEqual(elementAt(i)))
            return false;
      return true;
   }

   @SuppressWarnings({ "unchecked", "rawtypes" })
   public GenericSet intersection (GenericSet<T> ms) {
      GenericSet<T> gsI = createNew();
      // Keeps this set's members that have an isEqual match in ms, in this set's order and with
      // duplicates.
      for (int i = 0; i < size(); i++) 
         if (ms.containsEqual(elementAt(i)))
            gsI.addMulti(elementAt(i));
      return(gsI);
   }

   public boolean contains(GenericMember m) {
      // Uses the Vector's equals test, not isEqual as containsEqual does.
      return super.contains(m);
   }

   @SuppressWarnings("unchecked")
   public boolean containsEqual(GenericSet<T> gs) {
      // True only when every member of gs has an isEqual match here; an empty gs gives true.
      for (int i = 0; i < gs.size(); i++)
         if (!containsEqual((T)gs.get(i)))
            return false;
      return true;
   }

   public boolean containsEqual(T m) {
      for (int i = 0; i < size(); i++)
         if (((GenericMember)get(i)).isEqual(m))
            return true;
      return false;
   }

   public T elementAt(int i) {
      return (T)get(i);
   }

   public void setElementAt(int i, T m) {
      // Swaps the arguments into Vector's (element, index) order.
      setElementAt(m,i);
   }

   @SuppressWarnings("rawtypes")
   public GenericMember find(String sName) {
      // Returns the first member whose name matches, or null.
      for (int i = 0; i < size(); i++)
         if (elementAt(i).getName().equals(sName))
            return elementAt(i);
      return null;
   }

   public StringSet getNames() {
      StringSet ss = new StringSet();
      // The names keep this set's order and any duplicates.
      for (int i = 0; i < size(); i++)
         ss.addMulti(elementAt(i).getName());
      return(ss);
   }

   public void empty() {
      removeAllElements();
   }

   public String toString() {
      String s = "";
      // Members are joined by single spaces; an empty set gives "".
      for (int i = 0; i < size(); i++) {
         if (i != 0)
            s += " ";
         s += elementAt(i);
      }
      return s;
   }

   public void write(DataOutputStream s) throws IOException {
      // The count is written first so a reader knows how many members follow.
      s.writeInt(size());
      for (int i = 0; i < size(); i++)
         elementAt(i).write(s);
   }

   public void write(VSDataOutputStream s, String sKey) {
      // Opens a keyed set, wraps each member in its own nested set, then closes the outer set.
      s.writeSetX(sKey);
      int c = size();
      for (int i = 0; i < c; i++) {
         s.writeSet();
         elementAt(i).write(s);
         s.endWriteSet();
      }
      s.endWriteSet();
   }
}
