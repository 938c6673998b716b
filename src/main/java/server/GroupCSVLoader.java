/*
 * Loads groups and group memberships from CSV files into a server session, and writes them back
 * out to CSV. Each public entry point picks a CSVLoader subclass from the operation code and the
 * validate flag. That loader supplies a CSVReader, which maps column positions to named fields,
 * and a per-record step that hands the resulting import stream to a GroupLoader. Validating
 * loaders use a GroupLoader subclass whose create, update or addMember hook does nothing, so
 * records are parsed and checked without changing any groups. A real add runs three passes over
 * the same file: validate, create with the basic fields, then update with group references and
 * forwarding. Unloaders write the groups of a site through CSVWriters that use the same column
 * positions the readers expect.
 */
package server;

import java.util.Hashtable;

import util.Util;

/**
 * The nested loaders, readers and writers use the server s and session iSession that this object
 * passes to GroupLoader, so every load or unload runs in the session this object was built with.
 */
public class GroupCSVLoader extends GroupLoader
{
	public GroupCSVLoader(Server s, int iSession)
	{
		super(s, iSession);
	}
	
	//
	// Public methods
	//
	
	public void loadGroupsFromCSV(String sFileName, boolean bValidate)
	{
		// Operation code 0 is the add path in getLoader.
		loadGroupsFromCSV(sFileName, 0, bValidate);
	}
	
	public void loadGroupsFromCSV(String sFileName, int iLoadOp, boolean bValidate)
	{
		// The chosen loader's load() runs the whole job; the nested classes only supply the
		// reader, the per-record step, the end-of-pass step and the report texts.
		getLoader(sFileName, iLoadOp, bValidate).load();
	}
	
	//
	// Private methods
	//
	
	private CSVLoader getLoader(String sFileName, int iLoadOp, boolean bValidate)
	{
		// Only codes 0 (add) and 2 (update) are mapped, in both the validating and the real
		// branch; any other value reaches Debug.fail.
		if (bValidate)
		{
			switch (iLoadOp)
			{
				case 0 : return new ValidateAddLoader(s, sFileName);
				case 2 : return new ValidateUpdateLoader(s, sFileName);
				default : Debug.fail(); return null;
			}
		}
		else
		{
			switch (iLoadOp)
			{
				case 0 : return new AddLoader(s, sFileName);
				case 2 : return new UpdateLoader(s, sFileName);
				default : Debug.fail(); return null;
			}
		}
	}
	
	//
	// Private classes
	//
	
	private class AddLoader extends ValidateAddLoader
	{
		/**
		 * Current pass. It starts as validation, and each phase's done() replaces it with the next
		 * one (ValidatePhase, then CreatePhase, then UpdatePhase). The three overrides below
		 * delegate to it, so one restartable read loop runs three different passes over the file.
		 */
		private Phase ph = new ValidatePhase();
		
		// Public Constructor, Methods
		
		public AddLoader(Server s, String sFileName)
		{
			super(s, sFileName);
		}
		
		protected CSVReader getCSVReader()
		{
			return ph.getCSVReader();
		}
		
		protected void load(VSDataImportStream dis) throws DLException
		{
			ph.load(dis);
		}
		
		protected void done()
		{
			ph.done();
		}
		
		protected void reportLoadError(DLException e)
		{
			// By the create and update passes, l refers to a real GroupLoader, so these messages
			// go through the loader that is doing the work.
			l.reportError(Text.get("T.Loading groups..."), Text.format("T.Error loading group: %1", e.getMessage()), getPercentDone());
		}
	   
		protected void reportDone()
		{
			l.reportDone("", Text.format("T.Loaded %1 of %2 groups.", new Integer(cLoaded), new Integer(cRead)));
		}
		
		protected void reportTooManyErrors()
		{
			l.reportDone("", Text.format("T.Loaded %1 of %2 groups.  Stopped after %3 errors.", new Integer(cLoaded), new Integer(cRead), new Integer(50)));
		}
		
		protected void reportReadError(DLException e)
		{
			l.reportError("", Text.format("T.Error reading group load file %1: %2", sFileName, e.getMessage()), 0);
		}
		
		// Private Constructor, Methods
		
		private CSVReader getCSVReaderInSuper()
		{
			// These three bridges let the phase objects reach the ValidateAddLoader
			// implementations, which AddLoader's own overrides hide behind the phase delegation.
			return super.getCSVReader();
		}

		private void loadInSuper(VSDataImportStream dis) throws DLException
		{
			super.load(dis);
		}
		
		private void doneInSuper()
		{
			super.done();
		}
		
		// Private Classes
		
		private abstract class Phase
		{
			/**
			 * Each phase provides the reader, the per-record step and the end-of-pass step for one
			 * pass over the file.
			 */
			public abstract CSVReader getCSVReader();
			public abstract void load(VSDataImportStream dis) throws DLException;
			public abstract void done();
		}
		
		private class ValidatePhase extends Phase
		{
			public CSVReader getCSVReader()
			{
				return getCSVReaderInSuper();
			}
			
			public void load(VSDataImportStream dis) throws DLException
			{
				loadInSuper(dis);
			}
			
			public void done()
			{
				// If validation threw on some record, ValidateAddLoader.done() clears the flag and
				// reruns validation without that record. Otherwise l is replaced by a real
				// GroupLoader, given l.sbError from the validating loader so that errors already
				// collected carry over. The file is then reread as the create pass. An empty file
				// (cRead 0) also goes straight to the create pass.
				if (cRead > 0 && bException)
					doneInSuper();
				else
				{
					ph = new CreatePhase();
					l = new GroupLoader(s, iSession, l.sbError);
					restart();
				}
			}
		}
		
		private class CreatePhase extends Phase
		{
			public CSVReader getCSVReader()
			{
				return new CreateCSVReader();
			}
			
			public void load(VSDataImportStream dis) throws DLException
			{
				// Only records whose name and site are still in qnc are created. An entry removed
				// after failing validation is skipped, and cLoaded is lowered so it is not
				// counted.
				String sGroup = dis.read("Name", "", false);
				String sSite = dis.read("Site", "", false);
				
				if (qnc.isCached(sGroup, sSite))
				{
					// gdDefault is the GroupData built from a fresh GroupInfo in the
					// ValidateAddLoader constructor, and it is shared by every created group.
					l.loadGroup(dis, gdDefault);
					l.reportStatus(Text.get("T.Creating groups..."), sGroup, getPercentDone());
				}
				else
					--cLoaded; // Cancel successful load
			}

			public void done()
			{
				// Once every group is created, the file is read a third time to apply the fields
				// CreateCSVReader left out.
				ph = new UpdatePhase();
				restart();
			}
			
			private class CreateCSVReader extends CSVReader
			{
				/**
				 * Reads everything except forwarding (column 6) and the group references (columns
				 * 16, 17, 18 and 20). UpdatePhase sets those after every valid group in the file
				 * exists, so a reference to a group on a later row finds it already created.
				 */
				protected void processLine() throws DLException
				{
					// Get required fields
					getField("Name", 0);
					getField("Spoken Name", 1);
					getField("Spoken Member Name", 2);
					getField("Spoken Members Name", 3);
					getField("Phone", 4);
					getField("Scheduling Type", 5);
					getField("Site", 7);
					getField("Group Type", 8);
					getField("PIN", 9);
					getField("Cost Center", 10);
					getField("Forwarding When", 11);
					getField("Auto Remove", 12);
					getField("Pager", 13);
					getField("Off Site Calls", 14);	
					getField("Off Site Broadcasts", 15);
					getField("No Call", 19);
				}
			}
		}
		
		private class UpdatePhase extends Phase
		{

			public CSVReader getCSVReader()
			{
				return new UpdateCSVReader();
			}
			
			public void load(VSDataImportStream dis) throws DLException
			{
				String sGroup = dis.read("Name", "", false);
				String sSite = dis.read("Site", "", false);
				
				if (qnc.isCached(sGroup, sSite))
				{
					// Only groups that passed validation, and so were created in the previous
					// pass, are updated here.
					l.updateGroupWithExtName(dis);
					l.reportStatus(Text.get("T.Updating created groups..."), sGroup, getPercentDone());
				}
				else
					--cLoaded; // Cancel successful load
			}
			
			public void done()
			{
				doneInSuper();
			}
			
			private class UpdateCSVReader extends CSVReader
			{
				/**
				 * Sets only the fields the create pass skipped, plus Name and Site to find the
				 * group again.
				 */
				protected void processLine() throws DLException
				{
					// Get required fields
					getField("Name", 0);	
					
					// Get non-required fields
					getField("Site", getSiteField());
					getUpdateField("Manager Group", 16);
					getUpdateField("Member Domain Group", 17);
					getUpdateField("Device Manager Group", 18);
					getUpdateField("Panic Group", 20);
					getUpdateForwardingField();
				}
				
				private String getSiteField()
				{
					// An empty column 7 becomes SiteMan.getGlobalExtName(), the same default that
					// QualNameCache.makeFullQualName applies when building its keys.
					return getField(7).equals("") ? SiteMan.getGlobalExtName() : getField(7);
				}
				
				private void getUpdateForwardingField()
				{
					// Forwarding column decoding: an empty value sets nothing. "Pager" sets Pager.
					// A value wrapped in brackets, such as "[Ops]", sets User with Forwarding Name
					// "Ops". Anything else is treated as a phone number. The empty check comes
					// first so that charAt(0) always has a character; "[" alone ends in '[' and so
					// is taken as a phone number.
					String sForwarding = getField(6);
					if (sForwarding.equals(""))
						return;
					
					// Now, fill in update fields
					if (sForwarding.equals("Pager"))		
						getField("Forwarding", "Pager");
					else if (sForwarding.charAt(0) == '[' && sForwarding.charAt(sForwarding.length() - 1) == ']')
					{
						String sQualName = sForwarding.substring(1, sForwarding.length() - 1);
						getField("Forwarding", "User");
						getField("Forwarding Name", sQualName);
					}
					else
					{
						getField("Forwarding", "Phone");
						getField("Forwarding Number", sForwarding);
					}
				}
			}
		}
	}

	/**
	 * Validates an add file without creating any group, and is also the base that AddLoader reuses
	 * for its first pass.
	 */
	private class ValidateAddLoader extends CSVLoader
	{	
		// Public Constructor, Methods
		
		public ValidateAddLoader(Server s, String sFileName)
		{
			super(s, sFileName);
			// gdDefault supplies the default data for new groups; l is the loader whose create()
			// does nothing.
			gdDefault = new GroupData(new GroupInfo());
			l = new ValidateGroupLoader(s, iSession);
		}
		
		public void load()
		{
			// The cache of every name and site in the file must be built before reading starts,
			// because the reader and load(dis) both consult it. A read failure here is ignored and
			// left for super.load() to report.
			qnc.load(sFileName);
			super.load();
		}
		
		// Protected Constuctor, Methods
		
		protected CSVReader getCSVReader()
		{
			return new ValidateAddCSVReader();
		}
		
		protected void load(VSDataImportStream dis) throws DLException
		{
			String sGroup = dis.read("Name", "", false);
			String sSite = dis.read("Site", "", false);
			
			if (qnc.isCached(sGroup, sSite))
			{
				try
				{
					l.loadGroup(dis, gdDefault);
					// The name is upper-cased before addLoaded, so two rows that differ only in
					// the case of the name and have the same site count as a duplicate.
					if (!addLoaded(Text.toUpperCase(sGroup), sSite))
						error(cLoaded + 1, Text.format("T.Cannot create group %1 in site %2 - a group with that name and site appears in an earlier record.", sGroup, sSite));
					
					l.reportStatus(Text.get("T.Validating groups..."), sGroup, getPercentDone());
				}
				catch (DLException e)
				{
					// On failure the record is flagged and its name and site are dropped from qnc,
					// and the exception is rethrown. On the next pass the record is skipped, and
					// any reference to it is no longer treated as an in-file group, so that
					// reference is checked against existing groups instead.
					bException = true;
					qnc.remove(sGroup, sSite);
					throw e;
				}
			}
			else
				--cLoaded;
		}

		protected void done()
		{
			// Validation repeats until a pass throws nothing. Example: rows A, B and C, where B
			// fails. Pass 1 sets bException and removes B from qnc. Pass 2 skips B, throws
			// nothing, and finishes through super.done(). Each failing pass removes at least one
			// cache entry, so the loop ends.
			if (cRead > 0 && bException)
			{
				bException = false; // Validate again without the failed records
				restart();
			}
			else
				super.done();
		}
		
		protected void restart()
		{
			// Rereads the same file; AddLoader's phases also call it to start each new pass.
			reload();
		}
		
		protected void reportLoadError(DLException e)
		{
			l.reportError(Text.get("T.Validating group records..."), Text.format("T.Error validating record: %1", e.getMessage()), getPercentDone());
		}
	   
		protected void reportDone()
		{
			l.reportDone("", Text.format("T.Validated %1 of %2 group records.", new Integer(cLoaded), new Integer(cRead)));
		}
		
		protected void reportTooManyErrors()
		{
			l.reportDone("", Text.format("T.Validated %1 of %2 group records.  Stopped after %3 errors.", new Integer(cLoaded), new Integer(cRead), new Integer(50)));
		}
		
		protected void reportReadError(DLException e)
		{
			l.reportError("", Text.format("T.Error reading group load file %1: %2", sFileName, e.getMessage()), 0);
		}
		
		// Private Classes
		
		private class ValidateGroupLoader extends GroupLoader
		{
			// Public Constructor
			
			public ValidateGroupLoader(Server s, int iSession)
			{
				super(s, iSession);
			}
			
			// Protected Methods
			
			protected void create(GroupData gd)
			{
			}
		}
		
		/**
		 * Reads every column as a create would. Group references that name a group defined in the
		 * same file are left out, because that group does not exist yet during validation.
		 */
		private class ValidateAddCSVReader extends CSVReader
		{
			protected void processLine() throws DLException
			{
				// Get required fields
				getField("Name", 0);
				getField("Spoken Name", 1);
				getField("Spoken Member Name", 2);
				getField("Spoken Members Name", 3);
				getField("Phone", 4);
				getField("Scheduling Type", 5);
				getField("Site", 7);
				getField("Group Type", 8);
				getField("PIN", 9);
				getField("Cost Center", 10);
				getField("Forwarding When", 11);
				getField("Auto Remove", 12);
				getField("Pager", 13);
				getField("Off Site Calls", 14);	
				getField("Off Site Broadcasts", 15);
				
				// Get non-required fields
				getEntityNameField("Manager Group", 16);
				getEntityNameField("Member Domain Group", 17);
				getEntityNameField("Device Manager Group", 18);
				getField("No Call", 19);	
				getEntityNameField("Panic Group", 20);
				getForwardingField();
			}

			// Private Methods
			
			private void getEntityNameField(String sKey, int iField)
			{
				// If a Manager Group value such as "Sales" is itself a row of this file, the field
				// is not set; any other value is set so that loading checks it.
				if (!qnc.isCached(getField(iField)))
					getField(sKey, iField);
			}
			
			private void getForwardingField() throws DLException
			{
				String sForwarding = getField(6);
				if (sForwarding.equals(""))
					return;
				
				// Now, fill in update fields
				if (sForwarding.equals("Pager"))		
					getField("Forwarding", "Pager");
				else if (sForwarding.charAt(0) == '[' && sForwarding.charAt(sForwarding.length() - 1) == ']')
				{
					String sQualName = sForwarding.substring(1, sForwarding.length() - 1);
					// A bracketed name that is a group in this file is skipped for the same reason
					// as getEntityNameField.
					if (!qnc.isCached(sQualName))
					{
						// It's a user, and we cannot validate if it is already there....
						getField("Forwarding", "User");
						getField("Forwarding Name", sQualName);
					}
				}
				else
				{
					getField("Forwarding", "Phone");
					getField("Forwarding Number", sForwarding);
				}
			}
		}

		/**
		 * Set of upper-cased "name:site" keys for every row of the file, stored in the Hashtable
		 * with empty values; only the presence of a key matters.
		 */
		private class QualNameCache extends CSVLineReader
		{
			// Private Data
			private Hashtable ht = new Hashtable(1000);
			
			// Public Constructor, Methods
			
			public QualNameCache()
			{
				
			}
			
			public void load(String sFileName)
			{
				try
				{
					// read() goes through the file, calling process() for each line.
					read(sFileName);
				}
				catch (DLException e)
				{
					// Ignore--if the file can't be read, the loader itself reports the error
				}
			}
			
			public boolean isCached(String sQualExtName)
			{
				// Splits a qualified external name into group and site, so references and row keys
				// compare in the same form.
				return isCached(Entity.parseExtName(sQualExtName), Entity.parseSiteName(sQualExtName));
			}
			
			public boolean isCached(String sGroup, String sSite)
			{
				return ht.get(Text.toUpperCase(makeFullQualName(sGroup, sSite))) != null;
			}
			
			// Protected Methods
			
			protected void process() throws DLException
			{
				// Column 0 (required) and column 7 give the name and site, the same positions the
				// readers use.
				ht.put(Text.toUpperCase(makeFullQualName(getRequiredField(0), getField(7))), "");
			}

  			// Public Methods
  			
  			public void remove(String sGroup, String sSite)
  			{
  				// Used after a record fails validation, so later passes treat it as absent.
  				ht.remove(Text.toUpperCase(makeFullQualName(sGroup, sSite)));
  			}
  			
			// Private Methods
			
			private String makeFullQualName(String sGroup, String sSite)
			{
				// Example: group "Sales" with an empty site becomes "Sales:" followed by the
				// global site name, and callers upper-case the whole key.
				return sGroup + ":" + (sSite.equals("") ? SiteMan.getGlobalExtName() : sSite);
			}
		}
		
		// Protected Data
		
		protected GroupLoader l;
		/**
		 * Default group data passed to loadGroup for each new group.
		 */
		protected GroupData gdDefault;
		protected QualNameCache qnc = new QualNameCache();
		/**
		 * Set when any record fails during a validation pass; done() reads it to decide whether to
		 * run validation again.
		 */
		protected boolean bException = false;
	}
	
	/**
	 * A single update pass through a real GroupLoader; groups are found by their external name.
	 */
	private class UpdateLoader extends CSVLoader
	{	
		// Public Constructor, Methods
		
		public UpdateLoader(Server s, String sFileName)
		{
			super(s, sFileName);
			l = new GroupLoader(s, iSession);
		}
		
		// Protected Methods
		
		protected CSVReader getCSVReader()
		{
			return new UpdateGroupReader();
		}

		protected void load(VSDataImportStream dis) throws DLException
		{
			// The returned GroupData supplies the external name shown in the progress status.
			GroupData gd = l.updateGroupWithExtName(dis);
			l.reportStatus(Text.get("T.Updating groups..."), gd.gi.p.sExtName, getPercentDone());
		}
		
		protected void reportLoadError(DLException e)
		{
			l.reportError(Text.get("T.Updating groups..."), Text.format("T.Error updating group: %1", e.getMessage()), getPercentDone());
		}
	   
		protected void reportDone()
		{
			l.reportDone("", Text.format("T.Updated %1 of %2 groups.", new Integer(cLoaded), new Integer(cRead)));
		}
		
		protected void reportTooManyErrors()
		{
			l.reportDone("", Text.format("T.Updated %1 of %2 groups.  Stopped after %3 errors.", new Integer(cLoaded), new Integer(cRead), new Integer(50)));
		}
		
		protected void reportReadError(DLException e)
		{
			l.reportError("", Text.format("T.Error reading group update file %1: %2", sFileName, e.getMessage()), 0);
		}
		
		// Private Data
		
		private GroupLoader l;
	}

	/**
	 * Same reader and per-record step as UpdateLoader, but through a loader whose update() does
	 * nothing, so records are checked without being saved.
	 */
	private class ValidateUpdateLoader extends CSVLoader
	{	
		// Public Constructor, Methods
		
		public ValidateUpdateLoader(Server s, String sFileName)
		{
			super(s, sFileName);
			l = new ValidateGroupLoader(s, iSession);
			gdDefault = new GroupData();
		}
		
		// Protected Methods
		
		protected CSVReader getCSVReader()
		{
			return new UpdateGroupReader();
		}

		protected void load(VSDataImportStream dis) throws DLException
		{
			GroupData gd = l.updateGroupWithExtName(dis);
			l.reportStatus(Text.get("T.Validating group update records..."), gd.gi.p.sExtName, getPercentDone());
		}
		
		protected void reportLoadError(DLException e)
		{
			l.reportError(Text.get("T.Validating group update records..."), Text.format("T.Error validating record: %1", e.getMessage()), getPercentDone());
		}
	   
		protected void reportDone()
		{
			l.reportDone("", Text.format("T.Validated %1 of %2 group update records.", new Integer(cLoaded), new Integer(cRead)));
		}
		
		protected void reportTooManyErrors()
		{
			l.reportDone("", Text.format("T.Validated %1 of %2 group update records.  Stopped after %3 errors.", new Integer(cLoaded), new Integer(cRead), new Integer(50)));
		}
		
		protected void reportReadError(DLException e)
		{
			l.reportError("", Text.format("T.Error reading group update file %1: %2", sFileName, e.getMessage()), 0);
		}
		
		// Private Classes
		
		private class ValidateGroupLoader extends GroupLoader
		{
			// Public Constructor
			
			public ValidateGroupLoader(Server s, int iSession)
			{
				super(s, iSession);
			}
			
			// Protected Methods
			
			protected void update(String sName, GroupInfo gi)
			{
			}
		}
		
		// Private Data
		
		private GroupLoader l;
		private GroupData gdDefault;
	}
	
	/**
	 * Only Name is required. Every other column uses getUpdateField, so a row can change just some
	 * fields. Unlike UpdateCSVReader, Site is taken as written.
	 */
	private class UpdateGroupReader extends CSVReader
	{
		protected void processLine() throws DLException
		{
			// Get required fields
			getField("Name", 0);
			
			// Get non-required fields
			getField("Site", 7);
			getUpdateField("Spoken Name", 1);
			getUpdateField("Spoken Member Name", 2);
			getUpdateField("Spoken Members Name", 3);
			getUpdateField("Phone", 4);
			getUpdateField("Scheduling Type", 5);
			getUpdateField("Group Type", 8);
			getUpdateField("PIN", 9);
			getUpdateField("Cost Center", 10);
			getUpdateField("Forwarding When", 11);
			getUpdateField("Auto Remove", 12);
			getUpdateField("Pager", 13);
			getUpdateField("Off Site Calls", 14);	
			getUpdateField("Off Site Broadcasts", 15);
			getUpdateField("Manager Group", 16);
			getUpdateField("Member Domain Group", 17);
			getUpdateField("Device Manager Group", 18);
			getUpdateField("No Call", 19);	
			getUpdateField("Panic Group", 20);
			getUpdateForwardingField();
		}

		// Private Methods
		
		private void getUpdateForwardingField()
		{
			// An empty forwarding column sets no Forwarding field at all, while the literal
			// *blank* sets it to None. Pager, bracketed names and phone numbers are decoded as in
			// the add readers.
			String sForwarding = getField(6);
			if (sForwarding.equals(""))
				return;
			
			// Now, fill in update fields
			if (sForwarding.equals("*blank*"))		
				getField("Forwarding", "None");
			else if (sForwarding.equals("Pager"))		
				getField("Forwarding", "Pager");
			else if (sForwarding.charAt(0) == '[' && sForwarding.charAt(sForwarding.length() - 1) == ']')
			{
				String sQualName = sForwarding.substring(1, sForwarding.length() - 1);
				getField("Forwarding", "User");
				getField("Forwarding Name", sQualName);
			}
			else
			{
				getField("Forwarding", "Phone");
				getField("Forwarding Number", sForwarding);
			}
		}
	}
	
	public void unloadGroupsToCSV(String sFileName, String sSite)
	{
		// Exports the groups of the given site to sFileName.
		new GroupUnloader(s, iSession, sFileName, sSite).unload();
	}
	
	private class GroupUnloader extends CSVUnloader
	{
		// Public Constructor
		
		public GroupUnloader(Server s, int iSession, String sFileName, String sSite)
		{
			super(s, sFileName);
			this.sSite = sSite;
			l = new GroupLoader(s, iSession);
		}
		
		// Protected Methods
		
		protected StringSet getEntityNames()
		{
			// The group names to export come from the server's name info manager, filtered by
			// site.
			return s.getNameInfoMan().getGroupNames(sSite);
		}
		
		protected CSVWriter getCSVWriter()
		{
			return new GroupWriter(s, this, sFileName);
		}
		
		protected boolean checkUnloadEntity(Entity e)
		{
			// The everyone group is never unloaded
			return !GroupMan.isEveryoneGroupName(e.getName());
		}
		
		protected void unload(VSDataExportStream dos, Entity e)
		{
			((Group) e).getGroupData().write(dos);
			l.reportStatus(Text.get("T.Unloading groups..."), e.getExtName(), getPercentDone());
		}
		
		protected void reportDone()
		{
			l.reportDone("", Text.format("T.Unloaded %1 groups.", new Integer(cUnloaded)));
		}
		
		protected void reportError(DLException e)
		{
			l.reportError("", Text.format("T.Error unloading groups to %1: %2", sFileName, e.getMessage()), 0);
			// After an error, a done report with zero records is also sent, so the progress report
			// still gets a final message.
			l.reportDone("", Text.format("T.Unloaded 0 records"));
		}
		
		// Protected Data
		
		protected String sSite;
		protected GroupLoader l;
	}
	
	/**
	 * Writes columns 0 to 20 in the same order the readers index them, with forwarding encoded
	 * into column 6.
	 */
	private class GroupWriter extends CSVWriter
	{
		// Public Constructor, Methods
		
		public GroupWriter(Server s, GroupUnloader ul, String sFileName)
		{
			// The unloader ul is handed to CSVWriter along with the file name.
			super(s, ul, sFileName);
		}
		
		public void write() throws DLException
		{
			putString("Name");
			putString("Spoken Name");
			putString("Spoken Member Name");
			putString("Spoken Members Name");
			putString("Phone");
			putString("Scheduling Type");
			putForwarding();
			putString("Site");
			putString("Group Type");
			putString("PIN");
			putString("Cost Center");
			putString("Forwarding When");
			putBoolean("Auto Remove");
			putString("Pager");
			putBoolean("Off Site Calls");
			putBoolean("Off Site Broadcasts");
			putString("Manager Group");
			putString("Member Domain Group");
			putString("Device Manager Group");
			putBoolean("No Call");
			putString("Panic Group");
		}
		
		// Private Methods
		
		private void putForwarding() throws DLException
		{
			// Phone numbers as is, users in brackets, pager by keyword
			int iType = Util.findStringInArray(is.read("Forwarding", ""), GroupInfo.ForwardingInfo.saForwarding);
			// iType is the position of the stored Forwarding value in
			// GroupInfo.ForwardingInfo.saForwarding. Index 1 writes the number, 2 writes the name
			// in brackets, and 3 writes "Pager", which are the forms the readers decode back. Any
			// other index writes an empty cell.
			switch (iType)
			{
				case 1 : putField(is.read("Forwarding Number", "")); break;
				case 2 : putField("[" + is.read("Forwarding Name", "") + "]"); break;
				case 3 : putField("Pager"); break;
				default : putField(""); break;
			}
		}
	}
	
	public void loadMembersFromCSV(String sFileName, boolean bValidate)
	{
		// There is no operation code here; members are only added, either for real or as a
		// validation.
		getMemberLoader(sFileName, bValidate).load();
	}
	
	private CSVLoader getMemberLoader(String sFileName, boolean bValidate)
	{
		// A validation run uses a loader whose addMember does nothing.
		if (bValidate)
			return new ValidateMemberLoader(s, sFileName);
		else
			return new MemberLoader(s, sFileName);
	}
	
	/**
	 * Each row names a group in column 0 and a member in column 1 (see MemberReader), and
	 * GroupLoader.loadMember adds it.
	 */
	private class MemberLoader extends CSVLoader
	{
		// Public Constructor
		
		public MemberLoader(Server s, String sFileName)
		{
			super(s, sFileName);
			l = new GroupLoader(s, iSession);
		}
		
		// Protected Methods
		
		protected CSVReader getCSVReader()
		{
			return new MemberReader();
		}
		
		protected void load(VSDataImportStream dis) throws DLException
		{
			MemberData md = l.loadMember(dis);
			// The returned MemberData holds internal names, so the entity and group are looked up
			// again to show their external names.
			l.reportStatus(Text.get("T.Loading group members..."), Text.format("T.Loading %1 into %2", Entity.getEntity(s, md.sMemberName).getExtName(), s.getGroupMan().getGroup(md.sGroupName).getExtName()), getPercentDone());
		}
		
		protected void reportLoadError(DLException e)
		{
			l.reportError(Text.get("T.Loading group members..."), Text.format("T.Error loading group member: %1", e.getMessage()), getPercentDone());
		}
		
		protected void reportDone()
		{
			l.reportDone("", Text.format("T.Loaded %1 of %2 group members.", new Integer(cLoaded), new Integer(cRead)));
		}
		
		protected void reportTooManyErrors()
		{
			l.reportDone("", Text.format("T.Loaded %1 of %2 group members.  Stopped after %3 errors.", new Integer(cLoaded), new Integer(cRead), new Integer(50)));
		}
		
		protected void reportReadError(DLException e)
		{
			l.reportError("", Text.format("T.Error reading member load file %1: %2", sFileName, e.getMessage()), 0);
		}
		
		// Private Data
		
		private GroupLoader l;
	}
	
	/**
	 * Checks member rows through loadMember while the addMember hook does nothing, so no group
	 * changes.
	 */
	private class ValidateMemberLoader extends CSVLoader
	{
		// Public Constructor
		
		public ValidateMemberLoader(Server s, String sFileName)
		{
			super(s, sFileName);
			l = new ValidateGroupLoader(s, iSession);
		}
		
		// Protected Methods
		
		protected CSVReader getCSVReader()
		{
			return new MemberReader();
		}
		
		protected void load(VSDataImportStream dis) throws DLException
		{
			MemberData md = l.loadMember(dis);
			// The status lookups use the same internal names as MemberLoader.
			l.reportStatus(Text.get("T.Validating member records..."), Text.format("T.Validating load of %1 into %2", Entity.getEntity(s, md.sMemberName).getExtName(), s.getGroupMan().getGroup(md.sGroupName).getExtName()), getPercentDone());
		}
		
		protected void reportLoadError(DLException e)
		{
			l.reportError(Text.get("T.Validating member records..."), Text.format("T.Error validating record: %1", e.getMessage()), getPercentDone());
		}
		
		protected void reportDone()
		{
			l.reportDone("", Text.format("T.Validated %1 of %2 member records.", new Integer(cLoaded), new Integer(cRead)));
		}
		
		protected void reportTooManyErrors()
		{
			l.reportDone("", Text.format("T.Validated %1 of %2 member records.  Stopped after %3 errors.", new Integer(cLoaded), new Integer(cRead), new Integer(50)));
		}
		
		protected void reportReadError(DLException e)
		{
			l.reportError("", Text.format("T.Error reading member load file %1: %2", sFileName, e.getMessage()), 0);
		}
		
		// Private Classes
		
		private class ValidateGroupLoader extends GroupLoader
		{
			// Public Constructor
			
			public ValidateGroupLoader(Server s, int iSession)
			{
				super(s, iSession);
			}
			
			// Protected Methods
			
			protected void addMember(Group g, Entity e)
			{
			}
		}
		
		// Private Data
		
		private GroupLoader l;
	}
	
	/**
	 * Exactly two columns are read: group in column 0, member in column 1.
	 */
	private class MemberReader extends CSVReader
	{
		protected void processLine() throws DLException
		{
			getField("Group", 0);
			getField("Member", 1);
		}
	}
	
	public void unloadMembersToCSV(String sFileName, String sSite)
	{
		// Exports memberships for the groups of the given site.
		new MemberUnloader(s, iSession, sFileName, sSite).unload();
	}
	
	/**
	 * Reuses GroupUnloader's group list and its skipping of the everyone group; only the writer,
	 * the status text and the reports differ.
	 */
	private class MemberUnloader extends GroupUnloader
	{
		// Public Constructor
		
		public MemberUnloader(Server s, int iSession, String sFileName, String sSite)
		{
			super(s, iSession, sFileName, sSite);
		}
		
		// Protected Methods
		
		protected CSVWriter getCSVWriter()
		{
			// A member writer replaces the group column writer.
			return new MemberWriter(s, this, sFileName);
		}
		
		protected void unload(VSDataExportStream dos, Entity e)
		{
			((Group) e).getGroupData().write(dos);
			l.reportStatus(Text.get("T.Unloading group members..."), e.getExtName(), getPercentDone());
		}
		
		protected void reportDone()
		{
			l.reportDone("", Text.format("T.Unloaded group members for %1 groups.", new Integer(cUnloaded)));
		}
		
		protected void reportError(DLException e)
		{
			l.reportError("", Text.format("T.Error unloading group members to %1: %2", sFileName, e.getMessage()), 0);
			// As in GroupUnloader, an error is followed by a done report with zero records.
			l.reportDone("", Text.format("T.Unloaded 0 records"));
		}
	}
	
	private class MemberWriter extends CSVWriter
	{
		// Public Constructor
		
		public MemberWriter(Server s, MemberUnloader ul, String sFileName)
		{
			super(s, ul, sFileName);
		}
		
		// Protected Methods
		
		protected void write() throws DLException
		{
			// Writes the Members set of each exported group's data, rather than the group columns.
			putSet("Internal Name", "Members", "Name");
		}
	}
}
