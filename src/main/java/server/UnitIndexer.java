/*
 * Keeps a Lucene search index of units, with one document for each pairing of a template member
 * group and one of its template infos, tagged with the unit's ID, external name and template type.
 * addIndex expands a unit into documents through createDocList and adds each one, while
 * removeIndex deletes by exact term on two fields. getUnitsWithTemplateMember searches by member
 * name and maps the matching group names back through GroupMan. UnitDocument writes the same field
 * names that UnitSearchCriteria queries, so renaming one side breaks matching.
 */
package server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

class UnitIndexer extends NameInfoIndexer.SearchNameInfoIndexer {
	GroupMan gm;
	SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy HH:mm:ss:SSS");

	UnitIndexer(GroupMan gm, boolean bClean, boolean bCommitIndex) {
		super("UnitTemplateIndexer", bClean, false, bCommitIndex);
		this.gm = gm;
	}

	boolean addIndex(Group g) {
		return addIndex(g.getName(), g.getGroupInfo());
	}

	boolean addIndex(String sUnitID, GroupInfo gi) {
		ArrayList<UnitDocument> alDocs = createDocList(sUnitID, gi);
		return addIndex(alDocs);
	}

	boolean removeIndex(Group g) {
		// Deletes both the documents filed under this unit's ID and those whose Name field equals
		// the group name; the result is true whatever the deletions return.
		removeIndex(UnitDocument.IndexFields.UnitInternalID.name(), g.sName);
		removeIndex(NameInfo.IndexFields.Name.name(), g.sName);
		return true;
	}

	/**
	 * Walks every template type of the unit's category and every member named in that type's set,
	 * skipping names GroupMan no longer knows. For example, one type with 3 known members and 2
	 * template infos yields 6 documents.
	 */
	private ArrayList<UnitDocument> createDocList(String sUnitID, GroupInfo giUnit) {
		GroupInfo.TemplateCategory tc = giUnit.tc;
		StringSet ssTemplateType = tc.getTemplateTypes();
		ArrayList<UnitDocument> alDocs = new ArrayList<UnitDocument>();
		HashMap<String, String> hmVariables = null;
		for (int i = 0; i < ssTemplateType.size(); i++) {
			String sType = ssTemplateType.elementAt(i);
			GroupInfo.TemplateSet ts = tc.getTemplateSet(sType);
			StringSet ssMembers = ts.ms.getMemberNames();
			for (int j = 0; j < ssMembers.size(); j++) {
				Group gMember = gm.getGroup(ssMembers.elementAt(j));
				if (gMember == null)
					continue;
				// A set with no template infos still gives each member one document, with null
				// variables, so getDocument adds no variable fields for it.
				if (ts == null || ts.size() == 0)
					alDocs.add(new UnitDocument(sUnitID, giUnit, gMember, sType, null));
				else {
					for (int k = 0; k < ts.size(); k++) {
						GroupInfo.TemplateInfo ti = ts.elementAt(k);
						// The variables come from parsing the member's external name with this
						// template info, so each document carries the map for its own template.
						hmVariables = ti.parse(gMember.getExtName());
						alDocs.add(new UnitDocument(sUnitID, giUnit, gMember, sType, hmVariables));
					}
				}
			}
		}
		return alDocs;
	}

	/**
	 * Always reports true; the results of the individual adds are not checked.
	 */
	private boolean addIndex(ArrayList<UnitDocument> alDocs) {
		for (UnitDocument td : alDocs)
			addIndex(td);
		return true;
	}

	private boolean removeIndex(String sFieldName, String sValue) {
		// A TermQuery matches the stored term exactly without analysis, which suits the keyword
		// field holding the unit ID.
		Query q = new TermQuery(new Term(sFieldName, sValue));
		return super.deleteDocument(q);
	}

	public NameInfoIndexer.NameInfoSearchResult search(String sQuery) {
		// Integer.MAX_VALUE leaves the number of hits uncapped.
		return find(sQuery, Integer.MAX_VALUE, null, null);
	}

	GroupSet getUnitsWithTemplateMember(String sName) {
		UnitDocument.UnitSearchCriteria usc = new UnitDocument.UnitSearchCriteria();
		usc.sName = sName;
		// Searches on the member name alone, so every unit holding that member as a template
		// member is returned.
		NameInfoSet nis = search(usc.getCriteria()).nis;
		GroupSet gs = new GroupSet();
		StringSet ssNis = nis.getGroupNames();
		for (int i = 0; i < ssNis.size(); i++)
			gs.add(gm.getGroup(ssNis.elementAt(i)));
		return gs;
	}

	/**
	 * UnitDocuments are searched with UnitSearchCriteria.
	 */
	public static class UnitDocument implements Indexer.Indexable {
		NameInfo.GroupNameInfo gniMember;
		String sUnitExtName;
		String sUnitID;
		String sType;
		HashMap<String, String> hmVariables;

		protected enum IndexFields { TemplateType, UnitExtName, UnitInternalID };

		UnitDocument(Group gUnit, Group gMember, String sType, HashMap<String, String> hmVariables) {
			this(gUnit.sName, gUnit.getGroupInfo(), gMember, sType, hmVariables);
		}

		UnitDocument(String sUnitID, GroupInfo giUnit, Group gMember, String sType, HashMap<String, String> hmVariables) {
			NameInfo.GroupNameInfo gni = new NameInfo.GroupNameInfo(gMember.sName, gMember.getGroupInfo());
			this.gniMember = gni;
			this.sType = sType;
			this.hmVariables = hmVariables;
			this.sUnitExtName = giUnit.p.sExtName;
			this.sUnitID = sUnitID;
		}

		@Override
		public Indexer.EntityDocument getDocument(Indexer.SearchType st) {
			// Starts from the member group's own document; suggestion searches get only those
			// member fields and never the unit fields.
			Indexer.EntityDocument ed = gniMember.getDocument(st);
			if (st == Indexer.SearchType.stSuggest)
				return ed;
			ed.add(Indexer.createKeywordField(IndexFields.UnitInternalID.name(), sUnitID));
			ed.add(Indexer.createEntityField(IndexFields.UnitExtName.name(), sUnitExtName));
			ed.add(Indexer.createEntityField(IndexFields.TemplateType.name(), sType));
			if (hmVariables != null) {
				Set<String> sKeys = hmVariables.keySet();
				// Each parsed variable becomes a field named by its key, so template variables can
				// be searched like fixed fields.
				for (String sKey : sKeys)
					ed.add(new Indexer.EntityField(sKey, hmVariables.get(sKey)));
			}
			return ed;
		}

		public static class UnitSearchCriteria extends NameInfo.GroupNameInfo.GroupSearchCriteria {
			public String sUnitID, sUnitExtName, sType;

			public UnitSearchCriteria(Indexer.SearchCriteria.Operator o) {
				super(o);
			}

			public UnitSearchCriteria() {
			}

			// Override
			@Override
			public StringSet getCriteriaSet() {
				// Adds unit-specific clauses to the group criteria, one per unit field, through
				// addNonEmpty.
				StringSet ssCriteria = super.getCriteriaSet();
				ssCriteria.addNonEmpty(buildCriteria(IndexFields.UnitInternalID.name(), sUnitID));
				ssCriteria.addNonEmpty(buildCriteria(IndexFields.UnitExtName.name(), sUnitExtName));
				ssCriteria.addNonEmpty(buildCriteria(IndexFields.TemplateType.name(), sType));
				return ssCriteria;
			}
		}
	}
}
