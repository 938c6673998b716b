/*
 * Wraps one recognizer interpretation in which each of three name slots may hold a spoken name,
 * and caches the non-empty names in ssNames. The constructor fills that cache. Each step that
 * changes the recognizer's values for this interpretation, such as resolving an ambiguous name or
 * filtering instances, then calls reevaluateNames so the cache follows. Names are mapped to
 * entities through the server on every lookup, and a null entity marks a deleted one, which
 * checkUndeletedNames and preferUndeletedNameInstances depend on.
 */
package server;

import com.syvario.logging.LoggingUtils;
import com.syvario.voice.server.call.manager.state.ConfirmResult;
import com.syvario.voice.server.prompt.NamesPrompt;
import com.syvario.voice.server.prompt.Prompt;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.Util;

abstract class NameResult extends ConfirmResult {

	/**
	 * Cached result of getNames. It is refreshed only through reevaluateNames, so it reflects the
	 * recognizer as of the last refresh.
	 */
	protected StringSet ssNames;

	private static final Logger log = LoggerFactory.getLogger(NameResult.class);
	public NameResult(Recognizer r, int iInterp) {
		super(r, iInterp);
		ssNames = getNames();
		String sResult = ssNames.toString();
		// With multiple speech packs, the language slot is added only to the logged text, never to
		// ssNames.
		if (getParty().getServer().getConfig().isMultipleSpeechPacks()) {
			String sLang = getName("snLang");
			if (!sLang.isEmpty()) {
				sResult = sResult + ", Lang="+sLang;
			}
		}
		r.logDetail("Constructing NameResult. Names=", sResult);
	}

	@Override
	public StringSet getNames() {
		// Slots are read in the order snName1 to snName3 and empty values are skipped, so an
		// interpretation that fills only snName2 yields a one-element set.
		StringSet ssNames = new StringSet();
		for (int i = 0; i < sSlots.length; i++) {
			String sName = getName(sSlots[i]);
			if (sName.length() > 0)
				ssNames.add(sName);
		}
		return ssNames;
	}

	protected boolean isNameSlot(String sSlot) {
		return Util.findStringInArray(sSlot, sSlots) != -1;
	}

	protected String getName(String sSlot) {
		return r.getValue(iInterp, sSlot);
	}

	protected Prompt getNamesPrompt(int iPlurality) {
		return new NamesPrompt(getParty().getServer(), ssNames, iPlurality, getParty());
	}

	public Entity getEntity(String sName) {
		return Entity.getEntity(r.getServer(), sName);
	}

	public EntitySet getEntities() {
		return Entity.getEntities(r.getServer(), ssNames);
	}

	public boolean checkUndeletedNames() {
		// True only if every cached name still maps to an entity; an empty set gives true.
		for (int i=0;i<ssNames.size();i++) {
			if (getEntity(ssNames.elementAt(i))==null){
				return false;
			}
		}
		return true;
	}

	public boolean isAmbiguousSlot(String sSlot) {
		return r.isAmbiguous(iInterp, sSlot);
	}

	public String getAmbiguousSlot() {
		for (int i=0;i<sSlots.length;i++) {
			if (isAmbiguousSlot(sSlots[i]))
				return sSlots[i];
		}
		// null means that no name slot of this interpretation is ambiguous.
		return null;
	}

	public boolean isMultiSiteAmbiguousSlot(String sSlot) {
		// This local set shadows the field and holds every candidate value of the one slot, not
		// the cached names.
		StringSet ssNames = r.getValues(iInterp, sSlot);
		SiteSet ss = new SiteSet(Entity.getEntities(r.getServer(), ssNames));
		return ss.size()>1;
	}

	public void resolveSiteAmbiguities() {
		// Site ambiguity is considered only on a multi-site server; on other servers the slots are
		// not scanned.
		if (r.getServer().getSiteMan().isMultiSite()) {
			for (int i=0;i<sSlots.length;i++) {
				if (isAmbiguousSlot(sSlots[i]))
					resolveSiteAmbiguities(sSlots[i]);
			}
		}
	}

	private void resolveSiteAmbiguities(String sSlot) {
		SiteSet sisLocal = r.getParty().getLocalSites();
		StringSet ssNames = r.getValues(iInterp, sSlot);
		StringSet ssNonLocals = new StringSet();
		for (int i=0;i<ssNames.size();i++) {
			Entity e = Entity.getEntity(r.getServer(), ssNames.elementAt(i));
			// A name with no entity is not counted as non-local, so this pass never removes it.
			if (e!=null && !sisLocal.contains(e.getLocalSite()))
				ssNonLocals.add(ssNames.elementAt(i));
		}
		// Non-local candidates are removed only when at least one candidate is local, so the
		// choice is never emptied. For example, local A with remote B and C removes B and C, while
		// all-remote candidates stay as they are.
		if (ssNonLocals.size()<ssNames.size()) {
			for (int j=0;j<ssNonLocals.size();j++)
				resolveAmbiguousName(ssNonLocals.elementAt(j), false);
		}
	}

	// Assumes there's only one slot with ambiguities
	public void resolveAmbiguousName(String sName, boolean bConfirm) {
		for (int i=0;i<sSlots.length;i++) {
			// Only the first ambiguous slot that holds the name is resolved, which matches the
			// single-slot assumption above.
			if (r.isAmbiguous(iInterp, sSlots[i]) && r.getValues(iInterp, sSlots[i]).contains(sName)) {
				r.resolveAmbiguity(iInterp, sSlots[i], sName, bConfirm);
				break;
			}
		}
		// Resolution changes the recognizer's values, so the cached names are rebuilt.
		reevaluateNames();
	}

	@Override
	public void preferUndeletedNameInstances() {
		// Filtering happens only with several instances and at least one non-rejected instance
		// free of deleted names, so deleted names are never removed when no usable instance would
		// remain.
		if (r.getCountInstances(iInterp)>1 && existsUndeletedNameInstance()) {
			for (int i=0;i<sSlots.length;i++) {
				StringSet ssNames = r.getValues(iInterp, sSlots[i]);
				for (int j = 0; j < ssNames.size(); j++) {
					String sName = ssNames.elementAt(j);
					if (getEntity(sName)==null) {
						log.info(LoggingUtils.makeLogLineFirstElementFormat(r.getUser())+" Filtering interpretation instance with deleted entity "+sName);
						r.resolveAmbiguity(iInterp, sSlots[i], sName, false);
						// Refreshes the cache after each removal so that ssNames matches the
						// recognizer.
						reevaluateNames();
					}
				}
			}
		}
	}

	protected void reevaluateNames() {
		ssNames = getNames();
	}

	private boolean existsUndeletedNameInstance() {
		for (int i = 0; i < r.getCountInstances(iInterp); i++)
			if (!r.isRejectedInstance(iInterp, i) && isUndeletedNameInstance(i))
				return true;
		return false;
	}

	private boolean isUndeletedNameInstance(int i) {
		for (int j=0;j<sSlots.length;j++) {
			String sName = r.getValue(iInterp, i, sSlots[j]);
			// An empty slot does not disqualify an instance; only a non-empty name that has no
			// entity does.
			if (!sName.equals("") && getEntity(sName)==null)
				return false;
		}
		return true;
	}

	public boolean isIsomorphic(DialogResult dr) {
		// Isomorphic means the same assigned slots in the same list order, with every non-name
		// slot holding equal values; the names themselves may differ.
		List<String> ssSlots = r.getAssignedSlots(iInterp);
		if (!ssSlots.equals(r.getAssignedSlots(dr.getInterpNo())))
			return false;
		for (int i=0;i<ssSlots.size();i++) {
			String sSlot = ssSlots.get(i);
			if (!isNameSlot(sSlot) && !getValue(sSlot).equals(dr.getValue(sSlot)))
				return false;
		}
		return true;
	}

	public String toString() {
		String s = "";
		// Recomputes the names from the recognizer rather than the cache and logs entity log
		// names, using "Unknown Entity" for names that no longer resolve.
		StringSet ssNames = getNames();
		StringSet ssLogNames = new StringSet();
		for (int i=0;i<ssNames.size();i++) {
			Entity e = Entity.getEntity(r.getServer(), ssNames.elementAt(i));
			if (e != null) {
				ssLogNames.add(e.getLogName());
			} else {
				ssLogNames.add("Unknown Entity");
			}
		}
		return ssLogNames.toString();
	}

	/**
	 * The name slots that every loop in this class scans, in this order.
	 */
	private static String[] sSlots = {"snName1", "snName2", "snName3"};
}
