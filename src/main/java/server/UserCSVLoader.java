/*
 * Imports and exports users and address book entries as CSV files. Each public entry point builds
 * a CSVLoader or CSVUnloader subclass and calls its load or unload. The subclass supplies a reader
 * or writer that maps CSV columns to named fields, plus a per-record action and its progress,
 * error and summary messages. Each loader holds its own UserLoader for record handling and
 * reporting. Validating loaders swap in a UserLoader whose create, update or removeUser has an
 * empty body, so calls to that method during the run have no effect.
 */
package server;

public class UserCSVLoader extends UserLoader {
    public UserCSVLoader( Server s, int iSession ) {
	super( s, iSession );
    }

    /**
     * Runs one full pass over the file: getLoader picks the subclass from iLoadOp and bValidate,
     * then load drives reading and per-record handling. For example, iLoadOp 2 with bValidate true
     * runs ValidateUpdateLoader, whose UserLoader ignores update calls.
     */
    public void loadUsersFromCSV( String sFileName, int iLoadOp, 
				  boolean bValidate ) {
	getLoader( sFileName, iLoadOp, bValidate ).load();
    }

    // iLoadOp: 0 = add, 1 = remove, 2 = update
    private CSVLoader getLoader( String sFileName, int iLoadOp, 
				 boolean bValidate ) {
	// Both switches map the same op codes. Any other value goes to Debug.fail, and the method
	// returns null.
	if( bValidate ) {
	    switch( iLoadOp ) {
	      case 0: return new ValidateAddLoader( s, sFileName );
	      case 1: return new ValidateRemoveLoader( s, sFileName );
	      case 2: return new ValidateUpdateLoader( s, sFileName );
	      default: Debug.fail(); return null;
	    }
	}
	switch( iLoadOp ) {
	  case 0: return new AddLoader( s, sFileName );
	  case 1: return new RemoveLoader( s, sFileName );
	  case 2: return new UpdateLoader( s, sFileName );
	  default: Debug.fail(); return null;
	}
    }

    /**
     * Creates ordinary users from UserReader records. The same udDefault instance is passed to
     * every loadUser call in the run.
     */
    private class AddLoader extends CSVLoader {
	private UserLoader l; private UserData udDefault;

	public AddLoader( Server s, String sFileName ) {
	    super( s, sFileName );
	    l = new UserLoader( s, UserCSVLoader.this.iSession ); udDefault = new UserData( s );
	}

	protected CSVReader getCSVReader() { return new UserReader(); }

	protected void load( VSDataImportStream dis ) 
	    throws DLException {
	    // The status line names the user by full name, with the percent taken from CSVLoader's
	    // progress.
	    UserData ud = l.loadUser( dis, udDefault );
	    l.reportStatus( Text.get( "T.Adding users..." ), ud.ui.p.getFullName(), 
			    getPercentDone() );
	}

	protected void reportLoadError( DLException e ) {
	    l.reportError( Text.get( "T.Adding users..." ),
			   Text.format( "T.Error adding user: %1", 
					e.getMessage() ),
			   getPercentDone() );
	}

	/**
	 * cLoaded and cRead are counters inherited from CSVLoader, so the summary reads, for instance,
	 * "Added 48 of 50 users."
	 */
	protected void reportDone() {
	    l.reportDone( "", 
			  Text.format( "T.Added %1 of %2 users.", 
				       new Integer( cLoaded ), 
				       new Integer( cRead ) ) );
	}

	/**
	 * The error count in this message is the literal 50, not a counted value.
	 */
	protected void reportTooManyErrors() {
	    l.reportDone( "", 
			  Text.format( "T.Added %1 of %2 users.  " +
				       "Stopped after %3 errors.", 
				       new Integer( cLoaded ), 
				       new Integer( cRead ), 
				       new Integer( 50 ) ) );
	}

	/**
	 * Read errors are reported with 0 as the percent, while per-record errors pass getPercentDone.
	 */
	protected void reportReadError( DLException e ) {
	    l.reportError( "", 
			   Text.format( "T.Error reading user load file %1: %2", 
					sFileName, e.getMessage() ), 0 );
	}
    }

    /**
     * Parses add records like AddLoader, but its UserLoader has an empty create. It also rejects a
     * login name that repeats within the file.
     */
    private class ValidateAddLoader extends CSVLoader {
	private UserLoader l; private UserData udDefault;

	public ValidateAddLoader( Server s, String sFileName ) {
	    super( s, sFileName );
	    l = new ValidateUserLoader( s, UserCSVLoader.this.iSession );  
	    udDefault = new UserData( s );
	}

	protected CSVReader getCSVReader() { return new UserReader(); }

	protected void load( VSDataImportStream dis ) 
	    throws DLException {
	    UserData ud = l.loadUser( dis, udDefault );
	    // addLoaded returns false for a login already recorded in this run. The check comes after
	    // loadUser, so a record that throws there is never recorded.
	    if( !addLoaded( ud.ui.p.sLogin, "" ) ) {
		l.error( 
		Text.format( "T.Cannot create user with login name %1 - " +
			     "that login name appears in an earlier record",
			     ud.ui.p.sLogin ) );
	    }
	    l.reportStatus( Text.get( "T.Validating user records..." ), 
			    ud.ui.p.getFullName(), getPercentDone() );

	}

	protected void reportLoadError( DLException e ) {
	    l.reportError( Text.get( "T.Validating user records..." ),
			   Text.format( "T.Error validating record: %1", 
					e.getMessage() ),
			   getPercentDone() );
	}
	
	protected void reportDone() {
	    l.reportDone( "", 
			  Text.format( "T.Validated %1 of %2 user records.", 
				       new Integer( cLoaded ), 
				       new Integer( cRead ) ) );
	}
	
	protected void reportTooManyErrors() {
	    l.reportDone( "", 
			  Text.format( "T.Validated %1 of %2 user records.  " +
				       "Stopped after %3 errors.", 
				       new Integer( cLoaded ), 
				       new Integer( cRead ), 
				       new Integer( 50 ) ) );
	}

	protected void reportReadError( DLException e ) {
	    l.reportError( "", 
			   Text.format( "T.Error reading user load file %1: %2", 
					sFileName, e.getMessage() ), 0 );
	}

	/**
	 * Nested here, this class is distinct from the same-named classes in the other validating
	 * loaders, each of which empties a different method.
	 */
	private class ValidateUserLoader extends UserLoader {
	    public ValidateUserLoader( Server s, int iSession ) {
		super( s, iSession );
	    }
	    protected void create( UserData ud ) {}
	}
    }

    /**
     * Maps CSV columns, by zero-based index, to the field names used for ordinary users.
     */
    private class UserReader extends CSVReader {
	protected void processLine() throws DLException {
	    // This overload sets User Type to a fixed value instead of reading a column.
	    getField( "User Type", "Ordinary User" );
	    getField( "Login Name", 0 );
	    getField( "Last Name", 1 );
	    getField( "First Name", 2 );
	    getField( "Ident Phrase", 3 );
	    getField( "Email Address", 4 );
	    getField( "Desk Phone", 5 );
	    getField( "Cell Phone", 6 );
	    getField( "Home Phone", 7 );
	    // Alt Spoken Names spans three columns, 8 to 10.
	    getFields( "Alt Spoken Names", 8, 9, 10 );
	    getField( "MAC Address", 11 );
	    // Column 12 is not read; the writer puts Departments there.
	    getField( "Conference Group", 13 );
	    getField( "Employee ID", 14 );
	    getField( "Pager Phone", 15 );
	    getField( "Site", 16 );
	    getField( "Cost Center", 17 );
	    getField( "PIN", 18 );
	    getField( "Syvario Phone", 19 );
	    getField( "Expire Time", 20 );
	}
    }

    /**
     * Each record updates an existing user found through its login name. Progress shows the login
     * rather than the full name.
     */
    private class UpdateLoader extends CSVLoader {
	private UserLoader l;

	public UpdateLoader( Server s, String sFileName ) {
	    super( s, sFileName );
	    l = new UserLoader( s, UserCSVLoader.this.iSession );
	}

	protected CSVReader getCSVReader() { return new UpdateUserReader(); }

	protected void load( VSDataImportStream dis ) 
	    throws DLException {
	    UserData ud = l.updateUserWithLogin( dis );
	    l.reportStatus( Text.get( "T.Updating users..." ), ud.ui.p.sLogin, 
			    getPercentDone() );
	}

	protected void reportLoadError( DLException e ) {
	    l.reportError( Text.get( "T.Updating users..." ),
			   Text.format( "T.Error updating user: %1", 
					e.getMessage() ),
			   getPercentDone() );
	}
	
	protected void reportDone() {
	    l.reportDone( "", 
			  Text.format( "T.Updated %1 of %2 users.", 
				       new Integer( cLoaded ), 
				       new Integer( cRead ) ) );
	}
	
	protected void reportTooManyErrors() {
	    l.reportDone( "", 
			  Text.format( "T.Updated %1 of %2 users.  " +
				       "Stopped after %3 errors.", 
				       new Integer( cLoaded ), 
				       new Integer( cRead ), 
				       new Integer( 50 ) ) );
	}

	protected void reportReadError( DLException e ) {
	    l.reportError( "", 
			   Text.format( "T.Error reading user update file " +
					"%1: %2", 
					sFileName, e.getMessage() ), 0 );
	}
    }

    /**
     * Runs the update path with a UserLoader whose update does nothing, so the file can be checked
     * record by record.
     */
    private class ValidateUpdateLoader extends CSVLoader {
	private UserLoader l; private UserData udDefault;

	public ValidateUpdateLoader( Server s, String sFileName ) {
	    super( s, sFileName );
	    l = new ValidateUserLoader( s, UserCSVLoader.this.iSession );  
	    udDefault = new UserData( s );
	}

	protected CSVReader getCSVReader() { 
	    return new UpdateUserReader(); 
	}

	protected void load( VSDataImportStream dis ) 
	    throws DLException {
	    UserData ud = l.updateUserWithLogin( dis );
	    l.reportStatus( 
		Text.get( "T.Validating user update records..." ), 
		ud.ui.p.sLogin, getPercentDone() );

	}

	protected void reportLoadError( DLException e ) {
	    l.reportError( 
		Text.get( "T.Validating user update records..." ),
		Text.format( "T.Error validating record: %1", 
			     e.getMessage() ),
		getPercentDone() );
	}
	
	protected void reportDone() {
	    l.reportDone( "", 
			  Text.format( "T.Validated %1 of %2 " +
				       "user update records.", 
				       new Integer( cLoaded ), 
				       new Integer( cRead ) ) );
	}
	
	protected void reportTooManyErrors() {
	    l.reportDone( "", 
			  Text.format( "T.Validated %1 of %2 " +
				       "user update records.  " +
				       "Stopped after %3 errors.", 
				       new Integer( cLoaded ), 
				       new Integer( cRead ), 
				       new Integer( 50 ) ) );
	}

	protected void reportReadError( DLException e ) {
	    l.reportError( "", 
			   Text.format( "T.Error reading user update file " +
					"%1: %2", 
					sFileName, e.getMessage() ), 0 );
	}

	/**
	 * Empty update, so updateUserWithLogin runs without passing changes through this method.
	 */
	private class ValidateUserLoader extends UserLoader {
	    public ValidateUserLoader( Server s, int iSession ) {
		super( s, iSession );
	    }
	    protected void update( String sName, UserInfo ui ) {}
	}
    }

    /**
     * Login Name uses getField as the key for finding the user. Every other column goes through
     * getUpdateField.
     */
    private class UpdateUserReader extends CSVReader {
	protected void processLine() throws DLException {
	    getField( "User Type", "Ordinary User" );
	    getField( "Login Name", 0 );
	    getUpdateField( "Last Name", 1 );
	    getUpdateField( "First Name", 2 );
	    getUpdateField( "Ident Phrase", 3 );
	    getUpdateField( "Email Address", 4 );
	    getUpdateField( "Desk Phone", 5 );
	    getUpdateField( "Cell Phone", 6 );
	    getUpdateField( "Home Phone", 7 );
	    getUpdateFields( "Alt Spoken Names", 8, 9, 10 );
	    getUpdateField( "MAC Address", 11 );
	    getUpdateField( "Conference Group", 13 );
	    getUpdateField( "Employee ID", 14 );
	    getUpdateField( "Pager Phone", 15 );
	    // Site is the only update field given a third argument, "Global".
	    getUpdateField( "Site", 16, "Global" );
	    getUpdateField( "Cost Center", 17 );
	    getUpdateField( "PIN", 18 );
	    getUpdateField( "Syvario Phone", 19 );
	    getUpdateField( "Expire Time", 20 );
	}
    }

    /**
     * Each record carries only a login name. removeUser returns that login for the status line.
     */
    private class RemoveLoader extends CSVLoader {
	private UserLoader l;

	public RemoveLoader( Server s, String sFileName ) {
	    super( s, sFileName );
	    l = new UserLoader( s, UserCSVLoader.this.iSession );
	}

	protected CSVReader getCSVReader() { return new RemoveUserReader(); }

	protected void load( VSDataImportStream dis ) 
	    throws DLException {
	    String sLogin = l.removeUser( dis );
	    l.reportStatus( Text.get( "T.Removing users..." ), sLogin, 
			    getPercentDone() );
	}

	protected void reportLoadError( DLException e ) {
	    l.reportError( Text.get( "T.Removing users..." ),
			   Text.format( "T.Error removing user: %1", 
					e.getMessage() ),
			   getPercentDone() );
	}
	
	protected void reportDone() {
	    l.reportDone( "", 
			  Text.format( "T.Removed %1 of %2 users.", 
				       new Integer( cLoaded ), 
				       new Integer( cRead ) ) );
	}
	
	protected void reportTooManyErrors() {
	    l.reportDone( "", 
			  Text.format( "T.Removed %1 of %2 users.  " + 
				       "Stopped after %3 errors.", 
				       new Integer( cLoaded ), 
				       new Integer( cRead ), 
				       new Integer( 50 ) ) );
	}

	protected void reportReadError( DLException e ) {
	    l.reportError( "", 
			   Text.format( "T.Error reading user removal file " + 
					"%1: %2", 
					sFileName, e.getMessage() ), 0 );
	}
    }

    /**
     * Runs the removal path through a UserLoader that overrides removeUser.
     */
    private class ValidateRemoveLoader extends CSVLoader {
	private UserLoader l; private UserData udDefault;

	public ValidateRemoveLoader( Server s, String sFileName ) {
	    super( s, sFileName );
	    l = new ValidateUserLoader( s, UserCSVLoader.this.iSession );  
	    udDefault = new UserData( s );
	}

	protected CSVReader getCSVReader() { return new RemoveUserReader(); }

	protected void load( VSDataImportStream dis ) 
	    throws DLException {
	    String sLogin = l.removeUser( dis );
	    l.reportStatus( Text.get( "T.Validating user records..." ), 
			    sLogin, getPercentDone() );

	}

	protected void reportLoadError( DLException e ) {
	    l.reportError( Text.get( "T.Validating user records..." ),
			   Text.format( "T.Error validating record: %1", 
					e.getMessage() ),
			   getPercentDone() );
	}
	
	protected void reportDone() {
	    l.reportDone( "", 
			  Text.format( "T.Validated %1 of %2 user records.", 
				       new Integer( cLoaded ), 
				       new Integer( cRead ) ) );
	}
	
	protected void reportTooManyErrors() {
	    l.reportDone( "", 
			  Text.format( "T.Validated %1 of %2 user records.  " +
				       "Stopped after %3 errors.", 
				       new Integer( cLoaded ), 
				       new Integer( cRead ), 
				       new Integer( 50 ) ) );
	}

	protected void reportReadError( DLException e ) {
	    l.reportError( "", 
			   Text.format( "T.Error reading user remove file " +
					"%1: %2", 
					sFileName, e.getMessage() ), 0 );
	}

	private class ValidateUserLoader extends UserLoader {
	    public ValidateUserLoader( Server s, int iSession ) {
		super( s, iSession );
	    }
	    /**
	     * This empties the removeUser overload that takes a login name. load calls the overload
	     * that takes the import stream.
	     */
	    public void removeUser( String sUserName ) {}
	}
    }

    /**
     * Removal files need just column 0, the login name.
     */
    private class RemoveUserReader extends CSVReader {
	protected void processLine() throws DLException {
	    getField( "Login Name", 0 );
	}
    }

    /**
     * Exports the ordinary users of the given site.
     */
    public void unloadUsersToCSV( String sFileName, String sSite ) {
	new UserUnloader( s, iSession, sFileName, sSite ).unload();
    }

    /**
     * Lists the site's ordinary user names, writes each entity's UserData through UserWriter, and
     * reports progress. AddressUnloader reuses this class and overrides the name source, writer
     * and messages.
     */
    private class UserUnloader extends CSVUnloader {
	protected String sSite; protected UserLoader l;

	public UserUnloader( Server s, int iSession, String sFileName, 
			     String sSite ) {
	    super( s, sFileName );
	    this.sSite = sSite;
	    l  = new UserLoader( s, iSession );
	}

	protected StringSet getEntityNames() {
	    return s.getNameInfoMan().getOrdinaryUserNames( sSite );
	}

	protected CSVWriter getCSVWriter() {
	    return new UserWriter( s, this, sFileName );
	}

	/**
	 * The cast assumes every entity reached from getEntityNames is a User.
	 */
	protected void unload( VSDataExportStream dos, Entity e ) {
	    ((User)e).getUserData().write( dos );
	    l.reportStatus( Text.get( "T.Unloading users..." ), e.getExtName(), 
			    getPercentDone() );
	}

	protected void reportDone() {
	    l.reportDone( "", 
			  Text.format( "T.Unloaded %1 users.", 
				       new Integer( cUnloaded ) ) );
	}

	/**
	 * An unload error is reported first, then followed by a zero-record summary so the run still
	 * ends with a done message.
	 */
	protected void reportError( DLException e ) {
	    l.reportError( "",
			   Text.format( "T.Error unloading users to %1: %2", 
					sFileName, e.getMessage() ), 0 );
	    l.reportDone( "",
			  Text.format( "T.Unloaded 0 records" ) );
	}
    }

    /**
     * Writes columns in the same order UserReader reads them. putStrings fills columns 8 to 10 and
     * Departments lands at 12.
     */
    private class UserWriter extends CSVWriter {
	public UserWriter( Server s, UserUnloader ul, String sFileName ) {
	    super( s, ul, sFileName );
	}
	
	public void write() throws DLException {
	    putString( "User ID" );
	    putString( "Last Name" );
	    putString( "First Name" );
	    putString( "Ident Phrase" );
	    putString( "Email Address" );
	    putString( "Desk Phone" );
	    putString( "Cell Phone" );
	    putString( "Home Phone" );
	    putStrings( "Alt Spoken Names", 3 );
	    putString( "MAC Address" );
	    // Departments go into one column, joined with ";".
	    putDelimited( "Departments", ";" );
	    putString( "Conference Group" );
	    putString( "Employee ID" );
	    putString( "Pager Phone" );
	    putString( "Site" );
	    putString( "Cost Center" );
	    putString( "PIN" );
	    putString( "Syvario Phone" );
	    putString( "Expire Time" );
	}
    }

    /**
     * Same flow as loadUsersFromCSV, but with no op code: address entries can only be added.
     */
    public void loadAddressesFromCSV( String sFileName, boolean bValidate ) {
	getLoader( sFileName, bValidate ).load();
    }

    /**
     * This overload, with no op argument, chooses between the two address loaders.
     */
    private CSVLoader getLoader( String sFileName, boolean bValidate ) {
	return bValidate ? new ValidateAddAddressLoader( s, sFileName ) :
	    new AddAddressLoader( s, sFileName );
    }

    /**
     * Adds address book entries from AddressReader records, passing the shared udDefault to each
     * loadUser call.
     */
    private class AddAddressLoader extends CSVLoader {
	private UserLoader l; private UserData udDefault;

	public AddAddressLoader( Server s, String sFileName ) {
	    super( s, sFileName );
	    l = new UserLoader( s, UserCSVLoader.this.iSession ); udDefault = new UserData( s );
	}

	protected CSVReader getCSVReader() { return new AddressReader(); }

	protected void load( VSDataImportStream dis ) 
	    throws DLException {
	    UserData ud = l.loadUser( dis, udDefault );
	    l.reportStatus( Text.get( "T.Loading address book entries..." ), 
			    ud.ui.p.getFullName(), getPercentDone() );
	}

	protected void reportLoadError( DLException e ) {
	    l.reportError( Text.get( "T.Loading address book entries..." ),
			   Text.format( "T.Error loading address book entry: " +
					"%1", e.getMessage() ),
			   getPercentDone() );
	}
	
	protected void reportDone() {
	    l.reportDone( "", 
			  Text.format( "T.Loaded %1 of %2 address book " + 
				       "entries.", 
				       new Integer( cLoaded ), 
				       new Integer( cRead ) ) );
	}
	
	protected void reportTooManyErrors() {
	    l.reportDone( "", 
			  Text.format( "T.Loaded %1 of %2 address book " +
				       "entries.  " +
				       "Stopped after %3 errors.", 
				       new Integer( cLoaded ), 
				       new Integer( cRead ), 
				       new Integer( 50 ) ) );
	}

	protected void reportReadError( DLException e ) {
	    l.reportError( "", 
			   Text.format( "T.Error reading address book entry " +
					"load file %1: %2", sFileName, 
					e.getMessage() ), 0 );
	}
    }

    /**
     * Address counterpart of ValidateAddLoader, without the duplicate-login check.
     */
    private class ValidateAddAddressLoader extends CSVLoader {
	private UserLoader l; private UserData udDefault;

	public ValidateAddAddressLoader( Server s, String sFileName ) {
	    super( s, sFileName );
	    l = new ValidateUserLoader( s, UserCSVLoader.this.iSession );  
	    udDefault = new UserData( s );
	}

	protected CSVReader getCSVReader() { return new AddressReader(); }

	protected void load( VSDataImportStream dis ) 
	    throws DLException {
	    UserData ud = l.loadUser( dis, udDefault );
	    l.reportStatus( 
		Text.get( "T.Validating address book entry records..." ), 
		ud.ui.p.getFullName(), getPercentDone() );

	}

	protected void reportLoadError( DLException e ) {
	    l.reportError( 
		Text.get( "T.Validating address book entry records..." ),
		Text.format( "T.Error validating record: %1", 
			     e.getMessage() ),
		getPercentDone() );
	}
	
	protected void reportDone() {
	    l.reportDone( "", 
			  Text.format( "T.Validated %1 of %2 address book " +
				       "entry records.", 
				       new Integer( cLoaded ), 
				       new Integer( cRead ) ) );
	}
	
	protected void reportTooManyErrors() {
	    l.reportDone( "", 
			  Text.format( 
			      "T.Validated %1 of %2 address book entry " +
			      "records.  " +
			      "Stopped after %3 errors.", 
			      new Integer( cLoaded ), 
			      new Integer( cRead ), 
			      new Integer( 50 ) ) );
	}

	protected void reportReadError( DLException e ) {
	    l.reportError( "", 
			   Text.format( 
			       "T.Error reading address book entry load file " +
			       "%1: %2", 
			       sFileName, e.getMessage() ), 0 );
	}

	/**
	 * Empty create, as in ValidateAddLoader's inner class.
	 */
	private class ValidateUserLoader extends UserLoader {
	    public ValidateUserLoader( Server s, int iSession ) {
		super( s, iSession );
	    }
	    protected void create( UserData ud ) {}
	}
    }

    /**
     * User Type is fixed to "Address Book Entry", and no login column is read. Columns 0 to 9
     * match AddressWriter's order.
     */
    private class AddressReader extends CSVReader {
	protected void processLine() throws DLException {
	    getField( "User Type", "Address Book Entry" );
	    getField( "Last Name", 0 );
	    getField( "First Name", 1 );
	    getField( "Ident Phrase", 2 );
	    getField( "Email Address", 3 );
	    getField( "Desk Phone", 4 );
	    getFields( "Alt Spoken Names", 5, 6, 7 );
	    getField( "Pager Phone", 8 );
	    getField( "Site", 9 );
	}
    }

    /**
     * Exports the address book entries of the given site.
     */
    public void unloadAddressesToCSV( String sFileName, String sSite ) {
	new AddressUnloader( s, iSession, sFileName, sSite ).unload();
    }

    /**
     * Keeps UserUnloader's flow and changes only the name source, writer and messages.
     */
    private class AddressUnloader extends UserUnloader {
	public AddressUnloader( Server s, int iSession, String sFileName, 
				String sSite ) {
	    super( s, iSession, sFileName, sSite );
	    this.sSite = sSite;
	    l  = new UserLoader( s, iSession );
	}

	protected StringSet getEntityNames() {
	    return s.getNameInfoMan().getAddressNames( sSite );
	}

	protected CSVWriter getCSVWriter() {
	    return new AddressWriter( s, this, sFileName );
	}

	protected void unload( VSDataExportStream dos, Entity e ) {
	    ((User)e).getUserData().write( dos );
	    l.reportStatus( Text.get( "T.Unloading address book entries..." ),
			    e.getExtName(), getPercentDone() );
	}

	protected void reportDone() {
	    l.reportDone( "", 
			  Text.format( "T.Unloaded %1 address book entries", 
				       new Integer( cUnloaded ) ) );
	}

	protected void reportError( DLException e ) {
	    l.reportError( "",
			   Text.format( "T.Error unloading address book " +
					"entries to %1: %2", sFileName, 
					e.getMessage() ), 0 );
	    l.reportDone( "",
			  Text.format( "T.Unloaded 0 records" ) );
	}
    }

    /**
     * Writes the columns AddressReader expects. Alt Spoken Names fills 5 to 7, Pager Phone 8 and
     * Site 9.
     */
    private class AddressWriter extends CSVWriter {
	public AddressWriter( Server s, UserUnloader ul, String sFileName ) {
	    super( s, ul, sFileName );
	}
	
	public void write() throws DLException {
	    putString( "Last Name" );
	    putString( "First Name" );
	    putString( "Ident Phrase" );
	    putString( "Email Address" );
	    putString( "Desk Phone" );
	    putStrings( "Alt Spoken Names", 3 );
	    putString( "Pager Phone" );
	    putString( "Site" );
	}
    }
}
