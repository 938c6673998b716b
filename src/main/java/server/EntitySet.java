/*
 * Keeps an ordered collection of Entity objects with no two equal members, backed by a Vector
 * whose contains and indexOf use equals. The constructors and the EntitySet overload of add all go
 * through add(Entity), so duplicates are dropped and insertion order is kept. difference,
 * intersection, copy and union build new sets and leave this one unchanged. The name helpers walk
 * members in order and either collect or join their names.
 */
package server;

import java.util.Vector;

public class EntitySet {
    /**
     * Shared instance built by the no-argument constructor, so it starts with size 0.
     */
    public static final EntitySet esNull = new EntitySet();
    
    private Vector vEntities = new Vector();
    
    public EntitySet() {        
    }
    
    public EntitySet(Entity e) {
        this();
        add(e);
    }
    
    public EntitySet(UserSet us) {
        this();
        for (int i = 0; i < us.size(); ++i)
            add(us.elementAt(i));
    }
    
    public EntitySet(GroupSet gs) {
        this();
        for (int i = 0; i < gs.size(); ++i)
            add(gs.elementAt(i));
    }
    
    public EntitySet(SiteSet ss) {
        this();
        for (int i = 0; i < ss.size(); ++i)
            add(ss.elementAt(i));
    }
    
    public EntitySet(PartySet ps) {
        this();
        for (int i = 0; i < ps.size(); ++i)
            add(ps.elementAt(i));
    }
    
    public EntitySet(EntitySet es) {
        this();
        add(es);
    }

    /**
     * Returns false and leaves the set unchanged when an equal entity is already present, so
     * adding a, b, a yields [a, b].
     */
    public boolean add(Entity e) {
        if (vEntities.contains(e))
            return false;
        vEntities.addElement(e);
        return true;
    }
    
    public void add(EntitySet es) {
        for (int i = 0; i < es.size(); ++i)
            add(es.elementAt(i));            
    }

    public void remove(Entity e) {
        vEntities.removeElement(e);
    }
    
    public void remove(EntitySet es) {
        for (int i = 0; i < es.size(); ++i)
            remove(es.elementAt(i)); 
    }
    
    /**
     * Keeps the members of this set that us does not contain, in this set's order: [a, b, c] minus
     * [b] gives [a, c].
     */
    public EntitySet difference(EntitySet us) {
        EntitySet esD = new EntitySet();
        for (int i = 0; i < size(); ++i)
            if (!us.contains(elementAt(i)))
                esD.add(elementAt(i));
        return esD;
    }
    
    public int indexOf(Entity e) {
        return vEntities.indexOf(e);
    }

    public boolean contains(Entity e) {
        return vEntities.contains(e);
    }

    public Entity elementAt(int i) {
        Debug.assertx( 0 <= i && i < size() );
        return (Entity) vEntities.elementAt(i);
    }
    
    /**
     * Replaces in place without the duplicate check that add performs.
     */
    public void setElementAt(int i, Entity e) {
        Debug.assertx( 0 <= i && i <= size() );
        vEntities.setElementAt(e, i);
    }
    
    public EntitySet intersection(EntitySet es) {
        EntitySet esI = new EntitySet();
        for (int i = 0; i < size(); ++i)
            if (es.contains(elementAt(i)))
                esI.add(elementAt(i));
        return esI;
    }

    public int size() {
        return vEntities.size();
    }

    public boolean isEmpty() {
        return size() == 0;
    }
    
    /**
     * Linear scan returning the first member whose getName equals sName, or null when none match
     * or the set is empty.
     */
    public Entity find(String sName)  {
        for (int i = 0; i < size(); ++i)
            if (elementAt(i).getName().equals(sName))
                return elementAt(i);
        return null;
    }
    
    /**
     * Matches by reference rather than equals, and replaces every position holding eOld while
     * keeping its index.
     */
    public void replace(Entity eOld, Entity eNew) {
        for (int i = 0; i < size(); ++i)
            if (elementAt(i) == eOld)
                setElementAt(i, eNew);
    }
    
    /**
     * Collects the UserSet returned by each member's expand into one UserSet.
     */
    public UserSet expand() {
        UserSet us = new UserSet();
        
        for (int i = 0; i < size(); ++i)
            us.add(elementAt(i).expand());
        
        return us;
    }
    
    /**
     * Shallow copy: the new set holds the same Entity references.
     */
    public EntitySet copy() {
        EntitySet esCopy = new EntitySet();
        esCopy.add(this);
        return esCopy;
    }
    
    /**
     * Puts e first, then this set's members in order, skipping any member equal to e.
     */
    public EntitySet union(Entity e) {
        EntitySet esUnion = new EntitySet(e);
        esUnion.add(this);
        return esUnion;
    }
    
    /**
     * Returns true as soon as any member reports available with the same arguments; an empty set
     * yields false.
     */
    public boolean isAvailable(Party pCaller, int iPriority, boolean bMessage, boolean bForwarding) {
        for (int i = 0; i < size(); ++i)
            if (elementAt(i).isAvailable(pCaller, iPriority, bMessage, bForwarding))
                return true;
        return false;
    }    
    
    public StringSet getNames() {
    	StringSet ssNames = new StringSet();
    	
        for (int i = 0; i < size(); ++i)
        	ssNames.addMulti(elementAt(i).getName());
        
        return ssNames;
    }
    
    /**
     * Same walk as getExtNamesMulti, except it uses StringSet.add rather than addMulti.
     */
    public StringSet getExtNames() {
    	StringSet ssExtNames = new StringSet();
    	
        for (int i = 0; i < size(); ++i)
        	ssExtNames.add(elementAt(i).getExtName());
        
        return ssExtNames;
    }
    
    public StringSet getExtNamesMulti() {
    	StringSet ssExtNames = new StringSet();
    	
        for (int i = 0; i < size(); ++i)
        	ssExtNames.addMulti(elementAt(i).getExtName());
        
        return ssExtNames;
    }
    
    /**
     * Joins report names with commas and no spaces, giving "" for an empty set and "a,b" for two
     * members.
     */
    public String getReportNames() {
        String s = "";
        for (int i = 0; i < size(); ++i)
            s += ((i != 0) ? "," : "") + elementAt(i).getReportName();
        return s;
    }
    
    public String getLogNames() {
        String s = "";
        for (int i = 0; i < size(); ++i)
            s += ((i != 0) ? "," : "") + elementAt(i).getLogName();
        return s;
    }
    
    public String toString() {
        String s = "";        
        for (int i = 0; i < size(); ++i)
            s += ((i != 0) ? "," : "") + elementAt(i);
        return s;
    }
}
