package server;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* This class maintains the name info cache in the server.
*/

public class NameInfoMan {

   private static final Logger log = LoggerFactory.getLogger(NameInfoMan.class);
   // A pointer to the server object
   private Server s;

   // The name info cache for the server
   private NameInfoCache nic;
   
   // The name info delta queue
   private NameInfoDeltaQueue q;
   
   // The index of the most recent Delta to be enqueued
   private int cDeltas;

   // The maximum number of deltas to store
   private static final int cMaxDeltas = 1000;

   // The constructor
   NameInfoMan(Server s) {
      this.s = s;
      initialize();
   }

   /**
   * Clears all transient state.
   */
   public void clear() {
   	initialize();
   }

   /**
   * Initializes all transient state.
   */
   private void initialize() {
      // The queue, the counter and the cache are reset together. A count taken before this point
      // cannot be compared with counts taken after it, because numbering starts again at zero.
      q = new NameInfoDeltaQueue();
      cDeltas = 0;
      nic = new NameInfoCache(false);
   }

   /**
   * Loads all name info into the name info cache.
   */
   public void load() {
      // The cache is reset first, so calling load twice does not leave the first load's entries in
      // place.
      initialize();
      nic.add(s.getUserMan().getUserNameInfo());
      nic.add(s.getGroupMan().getGroupNameInfo());
      nic.add(s.getLocationMan().getLocationNameInfo());
      nic.add(s.getDeviceMan().getDeviceNameInfo());
      nic.add(s.getSiteMan().getSiteNameInfo());
   }	

   /**
   * Gets the cache.
   *
   * @return The name info cache.
   */
   public NameInfoCache getCache() {
   	return nic;
   }

   /**
   * Gets the number of deltas processed since startup.
   *
   * @return Total number of deltas.
   */
   public int getCountDeltas() {
   	return cDeltas;
   }

   /**
   * Determines if the specified number of deltas for which we should return deltas are in the delta cache.
   *
   * @param cDeltasLast The number of deltas requested, of the format as returned from the getCountDeltas
   * method.
   *
   * @return true: All deltas requested are cached; false: Some deltas requested are not cached.
   */
   public boolean areDeltasCached(int cDeltasLast) {
      // Deltas numbered cDeltas - q.size() + 1 through cDeltas are still queued. For example,
      // after 1500 deltas with 1000 queued, a caller at 500 can be served and a caller at 499
      // cannot. A value above cDeltas also passes this test.
      return cDeltas - q.size() <= cDeltasLast;
   }

   /**
   * Gets all deltas updated since the requested number of deltas. 
   *
   * @param cDeltasLast The number of deltas requested, of the format returned from the getCountDeltas
   * method.
   *
   * @return The list of deltas.
   */
   public NameInfoDeltaSet getDeltas(int cDeltasLast) {
      // Returns the newest (cDeltas - cDeltasLast) deltas, e.g. 10 when cDeltas is 1500 and
      // cDeltasLast is 1490. Callers should check areDeltasCached first, because the queue cannot
      // supply deltas it has already dropped.
      return q.getDeltas(cDeltas - cDeltasLast);
   }
   
   /**
   * Gets all deltas held in the delta queue.
   * @return The list of deltas.
   */
   public NameInfoDeltaSet getAllDeltas() {
      return q.getDeltas(q.size());
   }   

   /**
   * Gets all user names on the server.
   *
   * @return A set of <b>User</b> names.
   */
   public StringSet getOrdinaryUserNames() {
      return getOrdinaryUserNames("");
   }
   
   /** 
    * Gets all user names for the given site.
    * @return A set of <b>User</b> names.
    */
   public StringSet getOrdinaryUserNames(String sSite) {
      return getCache().getOrdinaryNameInfo(sSite).getNames();
   }

   /**
   * Gets all address book names.
   *
   * @return A set of <b>Address book</b> names.
   */
   public StringSet getAddressNames() {
      return getAddressNames("");
   }
   
   /**
	* Return all address names for the given site.
	* @param sSite
	* @return a SET of address names.
	*/
	public StringSet getAddressNames(String sSite) {
   	 return getCache().getAddressNameInfo(sSite).getNames();
	}
	
	/**
	* Return all Personal names.
	* @return a SET of personal names.
	*/
	public StringSet getPersonalNames() {
    return getPersonalNames("");
}

  /**
	* Return all Personal names at a Site
	* @param sSite
	* @return a SET of personal names.
	*/
	public StringSet getPersonalNames(String sSite) {
		return getCache().getPersonalNameInfo(sSite).getNames();
	}

   /**
	* Return all group names.
	* @return a SET of group names.
	*/
	public StringSet getGroupNames() { 
      return getGroupNames("");
   }
   
   /**
	* Return all group names at a Site.
	* @param sSite
	* @return a SET of group names.
	*/
	public StringSet getGroupNames(String sSite) {
   	return getCache().getGroupNameInfo(sSite).getNames();
	}
	   
   /**
	* Return all location names.
	* @return a SET of location names.
	*/
	public StringSet getLocationNames() {
		return getLocationNames("");
	}
	
	/**
	* Return all location names at a Site.
	* @param sSite
	* @return a SET of location names.
	*/
	public StringSet getLocationNames(String sSite) {
		return getCache().getLocationNameInfo(sSite).getNames();
	}
		
	/**
	 * Return all device names.
	 * @return a SET of device names.
	 */
	public StringSet getDeviceNames() {
		return getDeviceNames("");
	}
	
	/**
	 * Return all device names at Site,  
	 * @param sSite
	 * @return a SET of device names. 
	 */
	public StringSet getDeviceNames(String sSite) {
		return getCache().getDeviceNameInfo(sSite).getNames();
	}
	   
	/**
	* Return all site names 
	* @return a SET of site names.
	*/	
	public StringSet getSiteNames() {
   	return getCache().getSiteNameInfo().getNames();
	}

   /**
	* Return all users and group names at "no" site.
	* @return a SET of user and group names
	*/
	public StringSet getUserAndGroupNames() {
		return getUserAndGroupNames("");
	}
	/**
	 * Return all users and group names at Site.
	 * @param sSite
	 * @return a SET of user and group names
	 */
	public StringSet getUserAndGroupNames(String sSite) {		
		return getCache().getUserAndGroupNameInfo(sSite).getNames();
	}
	
	
	/*
	* Return all USERS, GROUPS and ADDRESS names.
	*/
	public StringSet getUserGroupAndAddressNames() {
		return getCache().getUserGroupAndAddressNameInfo("").getNames();
	}
	/**
   * Gets the name info set corresponding to just the specified entity subtype.
   *
   * @param iEntitySubtype The entity subtype.
   * @param cElements The maximum number of elements to return.
   * @param sSortKey The key to position before the first element returned.
   *
   * @return The name info set.
   */
	public NameInfoSet getNameInfoSubset(int iEntitySubtype, String sSortKey, int cElements) {
		NameInfoSet nis = getCache().getNameInfoSubset(iEntitySubtype, sSortKey, cElements);
		int c = nis.size();
		// The log line is guarded because an empty result has no first or last element to read.
		if (c > 0) 
			log.info("Getting " + c + " "+ Entity.getSubtypeName(iEntitySubtype) + " names from " + nis.elementAt(0).getSortKey() + " to " + nis.elementAt(c - 1).getSortKey());
		return nis;
	}

   /**
   * Updates the user name info set based on a change to a user.
   *
   * @param sUserName The user's name.
   * @param uiOld The user's previous user info.
   * @param uiNew The user's new user info.
   */
   public void update(String sUserName, UserInfo uiOld, UserInfo uiNew) {
      // A Remove delta is queued even when the name was never cached.
      if (uiNew.isNull()) {
         // remove the name
         nic.remove(sUserName);
         addRemoveDelta(sUserName);
      }
      else {
         NameInfo ni = new NameInfo.UserNameInfo(sUserName, uiNew);
         if (uiOld.isNull()) {
            // add the name
            nic.add(ni);            
            addAddDelta(ni);
         }
         else if (!ni.equals(nic.find(sUserName))) {
            // update the name
            nic.update(ni);
            addUpdateDelta(ni);
         }
      }
   }

   /**
   * Updates the user name info set based on a change to a group.
   *
   * @param sGroupName The group's name.
   * @param giOld The group's previous group info.
   * @param giNew The group's new group info.
   */
   public void update(String sGroupName, GroupInfo giOld, GroupInfo giNew) {
      if (giNew.isNull()) {
         // remove the name
         nic.remove(sGroupName);
         addRemoveDelta(sGroupName);
      }
      else {
         NameInfo ni = new NameInfo.GroupNameInfo(sGroupName, giNew);
         if (giOld.isNull()) {
            // add the name
            nic.add(ni);            
            addAddDelta(ni);
         }
         else if (!ni.equals(nic.find(sGroupName))) {
            // update the name
            nic.update(ni); 
            addUpdateDelta(ni);
         }
      }
   }
   
   /**
   * Updates the name info of the group if it has changed.
   *
   * @param sGroupName The group's name.
   * @param gi The group's group info.
   */
   public void update(String sGroupName, GroupInfo gi) {
      NameInfo ni = new NameInfo.GroupNameInfo(sGroupName, gi);
      // This overload never adds or removes entries. It only replaces an entry whose name info
      // differs from the cached one.
      if (!ni.equals(nic.find(sGroupName))) {
         nic.update(ni);
         addUpdateDelta(ni);
      }
   }
   

   /**
   * Updates the location name info set based on a change to a location.
   *
   * @param sLocationName The location's name.
   * @param liOld The location's previous location info.
   * @param liNew The location's new location info.
   */
   public void update(String sLocationName, LocationInfo liOld, LocationInfo liNew) {
      if (liNew.isNull()) {
         // remove the name
         nic.remove(sLocationName);
         addRemoveDelta(sLocationName);
      }
      else {
         NameInfo ni = new NameInfo.LocationNameInfo(sLocationName, liNew);
         if (liOld.isNull()) {
            // add the name
            nic.add(ni);            
            addAddDelta(ni);
         }
         else if (!ni.equals(nic.find(sLocationName))) {
            // update the name
            nic.update(ni);    
            addUpdateDelta(ni);
         }
      }
   }
   
   /**
   * Updates the device name info set based on a change to a device.
   *
   * @param sDeviceName The device's name.
   * @param diOld The device's previous device info.
   * @param diNew The device's new device info.
   */
   public void update(String sDeviceName, DeviceInfo diOld, DeviceInfo diNew) {
      if (diNew.isNull()) {
         // remove the name
         nic.remove(sDeviceName);
         addRemoveDelta(sDeviceName);
      }
      else {
         NameInfo ni = new NameInfo.DeviceNameInfo(sDeviceName, diNew);
         if (diOld.isNull()) {
            // add the name
            nic.add(ni);            
            addAddDelta(ni);
         }
         else if (!ni.equals(nic.find(sDeviceName))) {
            // update the name
            nic.update(ni);    
            addUpdateDelta(ni);
         }
      }
   }

   /*
	* Update the site name info.
	* @param sSiteName
	* @param siOld
	* @param siNew
	*/
   public void update(String sSiteName, SiteInfo siOld, SiteInfo siNew) {
   	if (siNew.isNull()) {
   		// remove the name
   		nic.remove(sSiteName);
   		addRemoveDelta(sSiteName);
   	}
   	else {
   		// The VAA number is part of the site name info, so a change to that number alone makes the
   		// entry differ and queues an Update delta.
   		String sVAANumber = s.getSiteMan().getVAANumber(sSiteName);
   		NameInfo ni =  new NameInfo.SiteNameInfo(sSiteName, siNew,sVAANumber);
   		if (siOld.isNull()) {
   			// add the name
   			nic.add(ni);
   			addAddDelta(ni);
   		}
   		else if (!ni.equals(nic.find(sSiteName))) {
               // update the name
               nic.update(ni);    
               addUpdateDelta(ni);
            }
        // Shared PBX changes to sync the site information correctly.
        updateSharedPBXSites(siOld, siNew);
   	}
   }
   
    // Updates the name info of all sites sharing a PBX with the changed site.
	private void updateSharedPBXSites(SiteInfo siOld, SiteInfo siNew) {
		// get the shared sites
		StringSet ssSharedSites = getSharedServerInfoSet(siOld, siNew);
		for (int i = 0; i < ssSharedSites.size(); i++) {
			// Sites that no longer exist are skipped. The changed site itself may be listed, but
			// its entry already matches, so it gets no second delta.
			String sSiteName = ssSharedSites.elementAt(i);
			Site sSite = s.getSiteMan().getSite(sSiteName);
			if (sSite != null) {
				SiteInfo siSite = sSite.getSiteInfo();			
				String sVAANumber = s.getSiteMan().getVAANumber(sSiteName);
				NameInfo ni =  new NameInfo.SiteNameInfo(sSiteName, siSite,sVAANumber);
				if (!ni.equals(nic.find(sSiteName))) {
					// update the name
					System.out.println("Update: " + sSiteName +"-> "+ sVAANumber);
					nic.update(ni);
					addUpdateDelta(ni);					
				}
		      }
			}		
	}
	
	
	/*
	* Return all shared sites. 
	*/
	private StringSet getSharedServerInfoSet(SiteInfo siOld, SiteInfo siNew) {
		
		// Sites sharing a PBX before the change and after it are both included, so sites that left
		// the group are refreshed as well.
		StringSet ssSharedSites = siOld.ti.sis.getSiteNames();
		StringSet ssSharedSitesNew = siNew.ti.sis.getSiteNames();
		ssSharedSites = ssSharedSites.union(ssSharedSitesNew);
		// size() is read on every pass, so names added below are also visited.
		for (int i = 0; i < ssSharedSites.size(); i++) {
			String sSiteName = ssSharedSites.elementAt(i);
			Site sSite = s.getSiteMan().getSite(sSiteName);
			if (sSite != null) {
				SiteInfo si = s.getSiteMan().getSite(sSiteName).getSiteInfo();
				// Adds each listed site's own shared set; names already present are not added again.
				ssSharedSites.add(si.ti.sis.getSiteNames());
			}
		}
		return ssSharedSites; 
	}

   /**
   * Adds a add name info delta.
   *
   * @param ni The name info.
   */
   private void addAddDelta(NameInfo ni) {
      enqueue(new NameInfoDelta.Add(ni));
   }   

   /**
   * Adds an update name info delta.
   *
   * @param ni The name info.
   */
   private void addUpdateDelta(NameInfo ni) {
      enqueue(new NameInfoDelta.Update(ni));
   }   

   /**
   * Adds a remove name info delta.
   *
   * @param sName The entity's name.
   */
   private void addRemoveDelta(String sName) {
      enqueue(new NameInfoDelta.Remove(sName));
   }   

   /**
   * Enqueues a name info delta.
   *
   * @param nid The name info delta.
   */
   private void enqueue(NameInfoDelta nid) {
      // if the delta cache is full, dequeue one item
      if (q.size() == cMaxDeltas) {
         q.dequeue();
      }
      q.enqueue(nid);
      // This counts every delta ever queued, including dropped ones, so it is not the queue
      // length. After 1200 enqueues, q.size() is 1000 and cDeltas is 1200.
      cDeltas++;
   }
   
}
