/*
 * Holds entities as a NameInfoSet and builds an Entity from the stored NameInfo each time entityAt
 * is called. Adding an entity stores only its NameInfo through insertSorted, and the StringSet
 * form resolves each internal name through VAI before adding it.
 */
package vai;

import server.NameInfoSet;
import server.StringSet;

//***************************** Class EntitySet *****************************************
 
public class EntitySet {
	
	public EntitySet(VAI vai) {
		this(vai, new NameInfoSet());
	}
	
	EntitySet(VAI vai, NameInfoSet nis) {
		this.vai = vai;
		this.nis = nis;
	}

	EntitySet(VAI vai, StringSet ssEntities) throws VAIException {
		this(vai);
		add(ssEntities);
	}
	
	public int size() { return nis.size(); }
	public Entity entityAt(int i) { return Entity.create(vai, nis.elementAt(i)); }
	
	public void add(Entity e) {
		// Only the entity's NameInfo is kept, placed by insertSorted rather than appended.
		nis.insertSorted(e.ni);
	}
	
	public void add(EntitySet es) {
		for (int i = 0; i < es.size(); i++)
			add(es.entityAt(i));
	}
	
	public int findEntityWithInternalName(String sInternalName) {
		for (int i = 0; i < nis.size(); i++) {
			// Linear scan over internal names, returning the first index or -1 when absent.
			if (sInternalName.equals(nis.elementAt(i).getName()))
				return i;
		}
		
		return -1;
	}
	
	public String toString() {
		// Caps the output, e.g. 25 entities print the first 20 joined by ", " followed by " ...".
		int c = Math.min(size(), cMaxToString);
		StringBuffer sb = new StringBuffer();
		
		for (int i = 0; i < c; i++) {
			if (i > 0) sb.append(", ");
			sb.append(entityAt(i).toString());
		}
		
		if (c < size())
			 sb.append(" ...");
		
		return sb.toString();
	}
	
	void add(StringSet ssEntities) throws VAIException {
		for (int i = 0; i < ssEntities.size(); i++)
			add(vai.getEntityWithInternalName(ssEntities.elementAt(i)));
	}
	
	StringSet getInternalNames() {
		StringSet ssNames = new StringSet();
		
		for (int i = 0; i < size(); i++)
			ssNames.addMulti(entityAt(i).getInternalName());
		
		return ssNames;
	}
	
	protected VAI vai;
	protected NameInfoSet nis;	
	
	public final int cMaxToString = 20;
}
