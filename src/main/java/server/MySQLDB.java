package server;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Properties;

/**
 * This class implements the DB methods using a JDBC database connection.
 */
public class MySQLDB extends DB {
	/**
	 * One connection serves every method, so all statements share a single transaction.
	 */
	private Connection con;
	/**
	 * Maps SQL text to its prepared statement on con. Entries are added by getPrepared and never
	 * removed.
	 */
	private Hashtable htPrepared;
	
	private static final String dbUser = "syvario802_11";
	
	/**
	 * Construct a new DB attached to a Server.
	 * @param s The server to attatch this db to.
	 */
	public MySQLDB (Server s) {
		super(s);
		init();
	}
	
	/**
	 * Initialize the DB connection
	 */
	private void init ()
	{
		ServerConfig sc = s.getConfig();

		String sURL = sc.getDbURL();
		String sUser = sc.getDbUserName();
		String sPass = PKCrypto.getDBPassword();
		String sDriver = sc.getDbDriver();
		// The cache is created before connecting, so it exists even if the connection attempt
		// fails.
		htPrepared = new Hashtable();
		// The password is kept out of this log line. Only URL, user name and driver are written.
		log("Init. URL=" + sURL + " User=" + sUser + " Driver=" + sDriver);
		try {
			// Loading the driver class by name lets it register with DriverManager before
			// getConnection looks up the URL.
			Class.forName(sDriver).newInstance();
			Properties pConnection = new Properties ();
			pConnection.setProperty("user", sUser);
			pConnection.setProperty("password", sPass);
			// DatabaseName comes from the dbUser constant, not from the server configuration.
			pConnection.setProperty("DatabaseName", dbUser);
			con = DriverManager.getConnection(sURL, pConnection);
			// With auto-commit off, every insert, update and delete in this class stays pending
			// until commit() is called. A rollback() from any failing method discards all pending
			// work on this connection, not only the statement that failed.
			con.setAutoCommit(false);
			
			// This runs after auto-commit is turned off, so any writes it makes stay pending until
			// a commit.
			checkEmptyDB();
		} catch (SQLException e) {
			fail(e);
		} catch (Exception e) {
			fail(e);
		}
	}
	
	/**
	 * Get a prepared statement for the given sql statement, cache it and return it.
	 */
	private PreparedStatement getPrepared (Connection c, String sStatement)
	{
		// Statements are cached by their exact SQL text. Two strings that differ only in spacing,
		// or in a value spliced into the text, get separate entries. Each cached statement is
		// bound to con and is reused by every later call with the same text.
		PreparedStatement ps = (PreparedStatement)htPrepared.get(sStatement);
		if (ps == null) {
			try {
				ps = c.prepareStatement(sStatement);
			} catch (Exception e) {
				fail(e);
			}
			htPrepared.put(sStatement, ps);
		}
		return ps;
	}
	
	/** 
	 * Commit the previous transactions on this connection.
	 */
	@Override
	public void commit ()
	{
		try {
			// The log line is written only after the commit succeeds.
			con.commit();
			log("Commit");
		} catch (Exception e) {
			fail(e);
		}
	}
	
	/**
	 * Rollback the last transaction on this connection.
	 */
	@Override
	public void rollback ()
	{
		try {
			// This undoes everything since the last commit, including statements from earlier,
			// successful calls.
			con.rollback();
			log("Rollback");
		} catch (Exception e) {
			fail(e);
		}
	}
	
	@Override
	public void deleteAllSyvario ()
	{
		// All the table deletes and the version reset run inside the current transaction, and
		// nothing here commits. The emptied state becomes durable only when the caller commits. A
		// failing delete that calls rollback() also discards the deletes that ran before it.
		deleteSystemInfo();
		deleteAllGroups();
		deleteAllGroupMembers();
		deleteAllUsers();
		deleteAllRefs();
		deleteAllTMessages();
		deleteAllVMessages();
		deleteAllVReminders();
		deleteAllLocations();
		deleteAllDevices();
		deleteAllSites();
		deleteAllEnrollments();
		deleteAllDeptCallInfo();
		
		// The version table is emptied and then refilled, so it ends with a single row holding
		// Version.getSchemaVersion(), which queryVersion then returns.
		deleteVersion();
		insertVersion();
	}
	
	/**
	 * Query the DB for the DB schema version.
	 * @return Datbase version.
	 */
	@Override
	public int queryVersion ()
	{
		String sSelect = "select version_id from version";
		
		try {
			log("Selecting version");
			PreparedStatement ps = getPrepared(con, sSelect);
			ResultSet rs = ps.executeQuery();
			// An empty version table yields 0. If several rows exist, the last one read wins.
			int iVersionId = 0;
			while (rs.next()) {
				iVersionId = rs.getInt("version_id");
			}
			rs.close();
			return iVersionId;
		} catch (Exception e) {
			fail(e);
		}
		// If fail returns, the caller gets 0, the same value an empty version table gives.
		return 0;
	}
	/**
	 * Delete all formatted text messages. Used to get rid of old records.
	 */
	private void deleteAllTMessages ()
	{
		String sDelete = "delete from text_messages";
		try {
			log("Emptying table text_messages");
			PreparedStatement ps = getPrepared(con, sDelete);
			ps.executeUpdate();
			ps.clearParameters();
		} catch (Exception e) {
			rollback();
			fail(e);
		}
	}
	
	/**
	 * Delete all voice messages. Used to get rid of old records.
	 */
	private void deleteAllVMessages ()
	{
		String sDelete = "delete from voice_messages";
		try {
			log("Emptying table voice_messages");
			PreparedStatement ps = getPrepared(con, sDelete);
			ps.executeUpdate();
			ps.clearParameters();
		} catch (Exception e) {
			rollback();
			fail(e);
		}
	}
	
	/**
	 * Delete all voice reminders. Used to get rid of old records.
	 */
	private void deleteAllVReminders ()
	{
		String sDelete = "delete from voice_reminders";
		try {
			log("Emptying table voice_reminders");
			PreparedStatement ps = getPrepared(con, sDelete);
			ps.executeUpdate();
			ps.clearParameters();
		} catch (Exception e) {
			rollback();
			fail(e);
		}
	}
	
	/**
	 * Delete the version table. Used to get rid of old records.
	 */
	private void deleteVersion ()
	{
		String sDelete = "delete from version";
		try {
			log("Emptying table version");
			PreparedStatement ps = getPrepared(con, sDelete);
			ps.executeUpdate();
			ps.clearParameters();
		} catch (Exception e) {
			rollback();
			fail(e);
		}
	}
	
	/**
	 * Query the DB for the system_info record, if any.
	 * @return The system_info bytes.
	 */
	@Override
	public byte [] querySystemInfo ()
	{
		String sSelect = "select info_text from system_info";
		
		try {
			log("Selecting system info");
			PreparedStatement ps = getPrepared(con, sSelect);
			ResultSet rs = ps.executeQuery();
			// An empty table yields null. If several rows exist, the last one read wins.
			byte [] bySystemInfo = null;
			while (rs.next()) {
				bySystemInfo = rs.getBytes("info_text");
			}
			rs.close();
			return bySystemInfo;
		} catch (Exception e) {
			fail(e);
		}
		return null;
	}
			
	/**
	 * Insert/Update the system_info record.
	 * @param bySystemInfo The system_info bytes.
	 */
	@Override
	public void updateSystemInfo (byte [] bySystemInfo)
	{
		String sSelect = " select count(*) theCount from system_info ";
		
		try {
			PreparedStatement psSelect = getPrepared(con, sSelect);
			ResultSet rs = psSelect.executeQuery();
			int iCount = 0;
			while (rs.next()) {
				iCount = rs.getInt("theCount");
			}
			rs.close();
			
			String sUpdate;
			// The count decides between update and insert. The update has no where clause and
			// rewrites info_text in every row. Starting from an empty table, the first call
			// inserts and every later call updates, so exactly one row remains.
			if (iCount > 0)
			{
				log("Updating system info");
				sUpdate = "update system_info set info_text = ?";				
			} else	{
				log("Inserting system info");
			    sUpdate = "insert into system_info (info_text) values (?)";				
			}
			
			PreparedStatement psUpdate = getPrepared(con, sUpdate);
			psUpdate.setBytes(1, bySystemInfo);
			psUpdate.executeUpdate();
			psUpdate.clearParameters();
		} catch (Exception e) {
			rollback();
			fail(e);
		}
	}
	
	/**
	 * Delete the system_info record.
	 */
	private void deleteSystemInfo ()
	{
		String sDelete = "delete from system_info";
		try {
			log("Emptying table system_info");
			PreparedStatement ps = getPrepared(con, sDelete);
			ps.executeUpdate();
			ps.clearParameters();
		} catch (Exception e) {
			rollback();
			fail(e);
		}
	}
			
	/**
	 * Insert a single user's user_info record.
	 * @param sUserName The user name (Short name in EBC)
	 * @param sSiteName Site name.
	 * @param sLast Last name.
	 * @param sFirst First name.
	 * @param sMACAddr MAC address.
	 * @param sLogin Login/Phone number.
	 * @param sDeskPhone Desk phone.
	 * @param sOwner Owner.
	 * @param byUserInfo The bytes of a user_info record.
	 */
	@Override
	public void insertUserInfo (String sUserName, String sSiteName, String sLast, String sFirst, String sMACAddr, String sLogin, String sDeskPhone, String sOwner, byte [] byUserInfo)
	{
		String sInsert = "insert into user_info (user_name, site_name, last_name, first_name, login, mac_addr, desk_phone, owner, user_desc) values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
		
		try {
			log("Adding user. UserName=" + sUserName + " sitename=" + sSiteName + " sLast=" + sLast + " sFirst=" + sFirst + " login=" + sLogin + " mac_addr=" + sMACAddr + " desk phone=" + sDeskPhone + " sOwner=" + sOwner);
			PreparedStatement ps = getPrepared(con, sInsert);
			ps.setString(1, sUserName);
			ps.setString(2, sSiteName);
			ps.setString(3, sLast);
			ps.setString(4, sFirst);
			// The column list names login before mac_addr, so sLogin binds to position 5 and
			// sMACAddr to 6. The method parameters come the other way round.
			ps.setString(5, sLogin);
			ps.setString(6, sMACAddr);
			ps.setString(7, sDeskPhone);
			ps.setString(8, sOwner);
			ps.setBytes(9, byUserInfo);
			ps.executeUpdate();
			// The same statement object goes to the next caller with this SQL, so its bound values
			// are cleared once the update has run. Every method here sets all of its parameters
			// before executing.
			ps.clearParameters();
		} catch (Exception e) {
			rollback();
			fail(e);
		}
	}
	
	/**
	 * Delete all user_info records.
	 */
	private void deleteAllUsers ()
	{
		String sDelete = "delete from user_info";
		try {
			log("Emptying table user_info");
			PreparedStatement ps = getPrepared(con, sDelete);
			ps.executeUpdate();
			ps.clearParameters();
		} catch (Exception e) {
			rollback();
			fail(e);
		}
	}
	
	/**
	 * Delete a user_info that matches this user name.
	 */
	@Override
	public void deleteUserInfo (String sUserName)
	{
		String sDelete = "delete from user_info where user_name = ?";
		
		try {
			log("Deleting user. UserName=" + sUserName);
			PreparedStatement ps = getPrepared(con, sDelete);
			ps.setString(1, sUserName);
			ps.executeUpdate();
			ps.clearParameters();
		} catch (Exception e) {
			rollback();
			fail(e);
		}
	}
	
	/**
	 * Get the NamePair.Set, where name is user_name and value is bytesof user_info records.
	 * @return A NamePair.Set of UserName, User Info pairs.
	 */
	@Override
	public NamePair.Set queryUserInfo ()
	{
		String sSelect = "select user_name, user_desc from user_info";
		// The set is filled row by row. If fail returns after a mid-read error, the caller gets
		// null, not the partial set.
		NamePair.Set nps = new NamePair.Set();
		
		try {
			log("Selecting all users.");
			PreparedStatement ps = getPrepared(con, sSelect);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				String sName = rs.getString("user_name");
				byte [] byUserInfo = rs.getBytes("user_desc");
				nps.addMulti(new NamePair(sName, byUserInfo));
			}
			rs.close();
			return nps;
		} catch (Exception e) {
			fail(e);
		}
		return null;
	}
	
	/**
	 * Insert the database schema version.
	 */
	@Override
	public void insertVersion ()
	{
		String sInsert = "insert into version (version_id) values (?)";
		try {
			log("Inserting database version. version_id=" + Version.getSchemaVersion());
			PreparedStatement ps = getPrepared(con, sInsert);
			ps.setInt(1, Version.getSchemaVersion());
			ps.executeUpdate();
			ps.clearParameters();
		} catch (Exception e) {
			rollback();
			fail(e);
		}
	}
	
	/**
	 * Query the DB for all refs into a RefSet.
	 * @return RefSet containing all refs.
	 */
	@Override
	public RefSet queryRefs ()
	{
		String sSelect = "select name, type, ref from refs";
		
		try {
			log("Selecting all refs.");
			PreparedStatement ps = getPrepared(con, sSelect);
			ResultSet rs = ps.executeQuery();
			RefSet res = new RefSet();
			while (rs.next()) {
				// Ref takes type, name and ref in that order, which differs from the order of the
				// selected columns.
				res.addMulti(new Ref(rs.getInt("type"), rs.getString("name"), rs.getString("ref")));
			}
			rs.close();
			return res;
		} catch (Exception e) {
			fail(e);
		}
		return null;
	}
	
	/**
	 * Insert a ref into the DB.
	 * @param sName This ref's short name.
	 * @param sRef This ref's reference.
	 * @param iType This ref's type.
	 */
	@Override
	public void insertRef (String sName, String sRef, int iType)
	{
		String sInsert = "insert into refs (name, ref, type) values (?, ?, ?)";
		try {
			log("Inserting Ref. Name=" + sName + " Ref=" + sRef + " Type=" + iType);
			PreparedStatement ps = getPrepared(con, sInsert);
			ps.setString(1, sName);
			ps.setString(2, sRef);
			ps.setInt(3, iType);
			ps.executeUpdate();
			ps.clearParameters();
		} catch (Exception e) {
			rollback();
			fail(e);
		}
	}
	
	/**
	 * Delete the ref that matches ALL three field.
	 * @param sName Ref short name.
	 * @param sRef Ref ref.
	 * @param iType Ref type.
	 */
	@Override
	public void deleteRef (String sName, String sRef, int iType)
	{
		// All three fields must match. Every row equal on all three is removed, so exact
		// duplicates go together.
		String sDelete = "delete from refs where name = ? and ref = ? and type = ?";
		try {
			log("Deleting refs. Name=" + sName + " Ref=" + sRef + " Type=" + iType);
			PreparedStatement ps = getPrepared(con, sDelete);
			ps.setString(1, sName);
			ps.setString(2, sRef);
			ps.setInt(3, iType);
			ps.executeUpdate();
			ps.clearParameters();
		} catch (Exception e) {
			rollback();
			fail(e);
		}
	}
	
	/** 
	 * Delete all refs.
	 */
	private void deleteAllRefs ()
	{
		String sDelete = "delete from refs";
		try {
			log("Emptying table refs");
			PreparedStatement ps = getPrepared(con, sDelete);
			ps.executeUpdate();
			ps.clearParameters();
		} catch (Exception e) {
			rollback();
			fail(e);
		}
	}
	
	/**
	 * Query the database for records destined for that user.
	 * @param sUserName Query all messages with this destination.
	 * @return VMessageSet containing all matching messages.
	 */
	@Override
	public VMessageSet queryVMessages (String sUserName)
	{
		// Only messages addressed to sUserName are returned. Messages sent by that user are not
		// included.
		String sSelect = "select time_stamp, type, status, message_from, message_to, priority, reminder from voice_messages where message_to = ?";
		VMessageSet vms = new VMessageSet();
		try {
			log("Selecting VMessages. To=" + sUserName);
			PreparedStatement ps = getPrepared(con, sSelect);
			ps.setString(1, sUserName);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				int reminder = 0;
				// A failure reading the reminder column is logged, and the message is still added
				// with reminder 0. The rest of the query carries on.
				try {
					reminder = rs.getInt("reminder");
				}
				catch (Exception ex)
				{
					log("Ignoring Exception in queryVMessages for " + sUserName + ", Exception: " + ex.toString());
				}
				vms.addMulti(new VMessage(rs.getLong("time_stamp"), rs.getInt("status"), rs.getInt("type"), rs.getString("message_from"), rs.getString("message_to"), rs.getInt("priority"), reminder));
			}
			rs.close();
			return vms;
		} catch (Exception e) {
			fail(e);
		}
		return null;
	}
	/**
	 * Insert a voicemessage.
	 * @param iTimeStamp VMessage timestamp.
	 * @param iStatus VMessage status
	 * @param sFrom Sender of vmessage.
	 * @param sTo Destination of vmessage.
	 * @param iReminder, the index of this reminder.
	 */
	@Override
	public void insertVMessage (long iTimeStamp, int iType, int iStatus, String sFrom, String sTo, int iPriority, int iReminder)
	{
		String sInsert = "insert into voice_messages (time_stamp, type, status, message_from, message_to, priority, reminder) values ( ?, ?, ?, ?, ?, ?, ? )";		
		try {
			log("Inserting VMessage. TimeStamp=" + iTimeStamp + " From= " + sFrom + " To= " + sTo);
			PreparedStatement ps = getPrepared(con, sInsert);
			ps.setLong(1, iTimeStamp);
			ps.setInt(2, iType);
			ps.setInt(3, iStatus);
			ps.setString(4, sFrom);
			ps.setString(5, sTo);
			ps.setInt(6, iPriority);
			ps.setInt(7, iReminder);
			ps.executeUpdate();
			ps.clearParameters();
		} catch (Exception e) {
			rollback();
			fail(e);
		}
	}

	/**
	 * Delete the vmessage that matches timestamp and destination.
	 * @param iTimeStamp VMessage timestamp.
	 * @param sTo VMessage destination.
	 */
	@Override
	public void deleteVMessage (long iTimeStamp, String sTo)
	{
		// Every row with this time_stamp and message_to is removed, which may be more than one.
		String sDelete = "delete from voice_messages where time_stamp = ? and message_to = ?";
		try {
			log("Deleting VMessage. Timestamp=" + iTimeStamp + " To=" + sTo);
			PreparedStatement ps = getPrepared(con, sDelete);
			ps.setLong(1, iTimeStamp);
			ps.setString(2, sTo);
			ps.executeUpdate();
			ps.clearParameters();
		} catch (Exception e) {
			rollback();
			fail(e);
		}
	}

	/**
	 * Delete the vmessages that are older than iTimestamp. Do not delte those with statusmask set
	 * @param iTimeStamp The cutoff for what is an old vmessage.
	 * @param iExcludeStatusMask Do not delete those that've these bits set.
	 */
	@Override
	public void deleteVMessages (long iTimeStamp, int iExcludeStatusMask)
	{
		// The mask is written into the SQL text, so each distinct mask value gets its own cached
		// statement. A row is deleted only when it is older than the cutoff and shares no bit with
		// the mask. With mask 6, status 8 is deleted while status 2, 4 or 6 is kept. A row whose
		// time_stamp equals the cutoff is kept, since the test is strictly less than.
		String sDelete = "delete from voice_messages where time_stamp < ? and status & " + Integer.toString(iExcludeStatusMask) + " = 0";
		try {
			log("Deleting old VMessages. TimeStamp=" + iTimeStamp);
			PreparedStatement ps = getPrepared(con, sDelete);
			ps.setLong(1, iTimeStamp);
			ps.executeUpdate();
			ps.clearParameters();
		} catch (Exception e) {
			rollback();
			fail(e);
		}
	}
	
	@Override
	public void updateVMessage (long iTimeStamp, int iType, int iStatus, String sFrom, String sTo, int iPriority)
	{
		// sTo is bound both as the new message_to and in the where clause, so message_to never
		// changes. A message is identified by time_stamp plus message_to, and only type, status,
		// message_from and priority are rewritten.
		String sUpdate = "update voice_messages set type = ?, status = ?, message_from = ?, message_to = ?, priority = ? where time_stamp = ?  and  message_to = ?";
		try {
			log("Updating VMessage. TimeStamp=" + iTimeStamp + " From= " + sFrom + " To= " + sTo);
			PreparedStatement ps = getPrepared(con, sUpdate);
			ps.setInt(1, iType);
			ps.setInt(2, iStatus);
			ps.setString(3, sFrom);
			ps.setString(4, sTo);
			ps.setInt(5, iPriority);
			ps.setLong(6, iTimeStamp);
			ps.setString(7, sTo);
			ps.executeUpdate();
			ps.clearParameters();
		} catch (Exception e) {
			rollback();
			fail(e);
		}	
	}
	
	@Override
	public VReminderSet queryVRemindersFor (String sUserName)
	{
		// Matches on message_to. queryVRemindersFrom is the counterpart that matches on
		// message_from.
		String sSelect = "select time_stamp, status, message_from, message_to, priority, start_time, end_time, repeat_interval, last_sent_time from voice_reminders where message_to = ?";
		VReminderSet vms = new VReminderSet();
		try {
			log("Selecting VReminders. To=" + sUserName);
			PreparedStatement ps = getPrepared(con, sSelect);
			ps.setString(1, sUserName);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				vms.addMulti(new VReminder(rs.getLong("time_stamp"), rs.getInt("status"), rs.getString("message_from"), rs.getString("message_to"), rs.getInt("priority"), rs.getLong("start_time"), rs.getLong("end_time"), rs.getLong("repeat_interval"), rs.getLong("last_sent_time")));
			}
			rs.close();
			return vms;
		} catch (Exception e) {
			fail(e);
		}
		return null;
	}
	
	@Override
	public VReminderSet queryVRemindersFrom (String sFrom)
	{
		// Matches on message_from, so this returns reminders the user sent rather than received.
		String sSelect = "select time_stamp, status, message_from, message_to, priority, start_time, end_time, repeat_interval, last_sent_time from voice_reminders where message_from = ?";
		VReminderSet vms = new VReminderSet();
		try {
			log("Selecting VReminders. From=" + sFrom);
			PreparedStatement ps = getPrepared(con, sSelect);
			ps.setString(1, sFrom);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				vms.addMulti(new VReminder(rs.getLong("time_stamp"), rs.getInt("status"), rs.getString("message_from"), rs.getString("message_to"), rs.getInt("priority"), rs.getLong("start_time"), rs.getLong("end_time"), rs.getLong("repeat_interval"), rs.getLong("last_sent_time")));
			}
			rs.close();
			return vms;
		} catch (Exception e) {
			fail(e);
		}
		return null;
	}
	
	/**
	 * @param iTimeStamp VMessage timestamp.
	 * @param iStatus VMessage status
	 * @param sFrom Sender of vmessage.
	 * @param sTo Destination of vmessage.
	 */
	@Override
	public void insertVReminder (long iTimeStamp, int iStatus, String sFrom, String sTo, int iPriority, long startTime, long endTime, long iInterval, long lastSentTime)
	{
		String sInsert = "insert into voice_reminders (time_stamp, status, message_from, message_to, priority, start_time, end_time, repeat_interval, last_sent_time) values ( ?, ?, ?, ?, ?, ?, ?, ?, ? )";		
		try {
			log("Inserting VReminder. TimeStamp=" + iTimeStamp + " From= " + sFrom + " To= " + sTo + " Interval=" + iInterval + " LastSentTimw=" + lastSentTime);
			PreparedStatement ps = getPrepared(con, sInsert);
			ps.setLong(1, iTimeStamp);
			ps.setInt(2, iStatus);
			ps.setString(3, sFrom);
			ps.setString(4, sTo);
			ps.setInt(5, iPriority);
			ps.setLong(6, startTime);
			ps.setLong(7, endTime);
			ps.setLong(8, iInterval);
			ps.setLong(9, lastSentTime);
			ps.executeUpdate();
			ps.clearParameters();
		} catch (Exception e) {
			rollback();
			fail(e);
		}
	}

	/**
	 * Delete the vreminder that matches timestamp and destination.
	 * @param iTimeStamp VReminder timestamp.
	 * @param sTo VReminder destination.
	 */
	@Override
	public void deleteVReminder (long iTimeStamp, String sTo)
	{
		// Every reminder with this time_stamp and message_to is removed.
		String sDelete = "delete from voice_reminders where time_stamp = ? and message_to = ?";
		try {
			log("Deleting VReminder. Timestamp=" + iTimeStamp + " To=" + sTo);
			PreparedStatement ps = getPrepared(con, sDelete);
			ps.setLong(1, iTimeStamp);
			ps.setString(2, sTo);
			ps.executeUpdate();
			ps.clearParameters();
		} catch (Exception e) {
			rollback();
			fail(e);
		}
	}

	/**
	 * Delete the vreminders that are older than iTimestamp. 
	 * @param iTimeStamp The cutoff for what is an old vreminder.
	 */
	@Override
	public void deleteVReminders (long iTimeStamp)
	{
		// There is no status mask here. Every reminder strictly older than the cutoff is removed
		// whatever its status.
		String sDelete = "delete from voice_reminders where time_stamp < ?";
		try {
			log("Deleting old VReminders. TimeStamp=" + iTimeStamp);
			PreparedStatement ps = getPrepared(con, sDelete);
			ps.setLong(1, iTimeStamp);
			ps.executeUpdate();
			ps.clearParameters();
		} catch (Exception e) {
			rollback();
			fail(e);
		}
	}
	
	@Override
	public void updateVReminder (long iTimeStamp, int iStatus, String sFrom, String sTo, long iLastSentTime)
	{
		// Only status and last_sent_time are rewritten. The row is matched on time_stamp and
		// message_to, the same pair that deleteVReminder uses.
		String sUpdate = "update voice_reminders set status = ?, last_sent_time = ? where time_stamp = ?  and  message_to = ?";
		try {
			log("Updating VReminder. TimeStamp=" + iTimeStamp + " To= " + sTo + " Updates lastsenttime=" + iLastSentTime);
			PreparedStatement ps = getPrepared(con, sUpdate);
			ps.setInt(1, iStatus);
			ps.setLong(2, iLastSentTime);
			ps.setLong(3, iTimeStamp);
			ps.setString(4, sTo);
			ps.executeUpdate();
			ps.clearParameters();
		} catch (Exception e) {
			rollback();
			fail(e);
		}	
	}
	/**
	 * Get all text messages that match this destination.
	 * @param sTo Text message destination.
	 * @return A TMessageSet containing all messages with destination sTo.
	 */
	@Override
	public TMessageSet queryTMessages (String sTo)
	{
		String sSelect = "select time_stamp, status, message_to, message_info from text_messages where message_to = ?";
		TMessageSet tms = new TMessageSet();
		
		try {
			log("Selecting TMessages. To=" + sTo);
			PreparedStatement ps = getPrepared(con, sSelect);
			ps.setString(1, sTo);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				byte [] byMessage = rs.getBytes("message_info");
				rs.getInt("status");
				// Each message is rebuilt from the message_info bytes alone. The separate status
				// column is what deleteTMessages filters on, so it has to match the status inside
				// the stored message.
				tms.addMulti(TMessage.fromByteArray(byMessage));
			}
			rs.close();
			return tms;
		} catch (Exception e) {
			// A failure in this query also rolls back any pending work on the connection.
			rollback();
			fail(e);
		}
		return null;
	}
	
	/**
	 * Insert a text message into the database.
	 * @param m The message to insert.
	 */
	@Override
	public void insertTMessage (TMessage m)
	{
		String sInsert = "insert into text_messages (time_stamp, status, message_to, message_info) values (?, ?, ?, ?)";
		try {
			log("Inserting TMessage. Timestamp=" + m.getTimeStamp() + " From= " + m.getFrom() + " To=" + m.getTo());
			PreparedStatement ps = getPrepared(con, sInsert);
			ps.setLong(1, m.getTimeStamp());
			ps.setInt(2, m.getStatus());
			ps.setString(3, m.getTo());
			ps.setBytes(4, m.toByteArray());
			ps.executeUpdate();
			ps.clearParameters();
		} catch (Exception e) {
			rollback();
			fail(e);
		}	
	}
	
	/**
	 * Delete the one text message that has timestamp and To.
	 * @param iTimeStamp The timstamp of the message to delete.
	 * @param sTo The destination of the message to delete.
	 */
	@Override
	public void deleteTMessage (long iTimeStamp, String sTo)
	{
		// Every text message with this time_stamp and message_to is removed.
		String sDelete = "delete from text_messages where time_stamp = ? and message_to = ?";		
		try {
			log("Deleting TMessage. Timestamp=" + iTimeStamp + " To=" + sTo);
			PreparedStatement ps = getPrepared(con, sDelete);
			ps.setLong(1, iTimeStamp);
			ps.setString(2, sTo);
			ps.executeUpdate();
			ps.clearParameters();
		} catch (Exception e) {
			rollback();
			fail(e);
		}
	}
	
	/**
	 * Delete all messages older than a certain age regardless of destination/
	 * @param iTimeStamp The age to use as the oldest possible message.
	 * @param iExcludeStatusMask These records to mandatorily keep. Mask of all keepable TMessages by status. 
	 */
	@Override
	public void deleteTMessages (long iTimeStamp, int iExcludeStatusMask)
	{
		// Same rule as deleteVMessages, applied to the status column of text_messages. With mask
		// 1, status 3 is kept and status 2 is deleted if older than the cutoff. The mask is part
		// of the SQL text, so each mask value gets its own cached statement.
		String sDelete = "delete from text_messages where time_stamp < ? and status & " + Integer.toString(iExcludeStatusMask) + " = 0 ";		
		try {
			log("Deleting old TMessages. Timestamp=" + iTimeStamp);
			PreparedStatement ps = getPrepared(con, sDelete);
			ps.setLong(1, iTimeStamp);
			ps.executeUpdate();
			ps.clearParameters();
		} catch (Exception e) {
			rollback();
			fail(e);
		}
	}
	
	/**
	 * Update the status and full contents of this TMessage.
	 * @param m The message which contain updates to apply.
	 */
	@Override
	public void updateTextMessage (TMessage m)
	{
		// Status and the serialized message are written together, so the status column used by
		// deleteTMessages stays in step with message_info. time_stamp and message_to come from m
		// and identify the row. They are not changed.
		String sUpdate = "update text_messages set status = ?, message_info = ? where time_stamp = ? and message_to = ?";
		try {
			log("Updating TMessage. Timestamp=" + m.getTimeStamp() + " To=" + m.getTo() + " From= " + m.getFrom() + " Status= " + m.getStatus());
			PreparedStatement ps = getPrepared(con, sUpdate);
			ps.setInt(1, m.getStatus());
			ps.setBytes(2, m.toByteArray());
			ps.setLong(3, m.getTimeStamp());
			ps.setString(4, m.getTo());
			ps.executeUpdate();
			ps.clearParameters();
		} catch (Exception e) {
			rollback();
			fail(e);
		}
	}
	
	/**
	 * Get a NamePair.Set with the name/value pairs for each group.
	 * @return NamePair.Set with all the group name/group info.
	 */
	@Override
	public NamePair.Set queryGroupInfo ()
	{
		String sSelect = "select group_name, profile from groups";
		NamePair.Set nps = new NamePair.Set();
		
		try {
			log("Selecting all groups.");
			PreparedStatement ps = getPrepared(con, sSelect);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				String sName = rs.getString("group_name");
				byte [] byGroupInfo = rs.getBytes("profile");
				nps.addMulti(new NamePair(sName, byGroupInfo));
			}
			rs.close();
			return nps;
		} catch (Exception e) {
			fail(e);
		}
		return null;
	}
	
	/**
	 * Insert a group's group info into the database.
	 * @param sGroupName Group name, short (unique) name.
	 * @param byGroupInfo This group's group info.
	 */
	@Override
	public void insertGroupInfo (String sGroupName, String sSiteName, String sExtName, String sPhone, String sOwner, byte [] byGroupInfo, int iGroupType)
	{
		String sInsert = "insert into groups (group_name, site_name, ext_name, phone, owner, profile, group_type) values(?, ?, ?, ?, ?, ?, ?)";
		try {			
			log("Inserting group info. GroupName=" + sGroupName);
			PreparedStatement ps = getPrepared(con, sInsert);
			ps.setString(1, sGroupName);
			ps.setString(2, sSiteName);
			ps.setString(3, sExtName);
			ps.setString(4, sPhone);
			ps.setString(5, sOwner);
			ps.setBytes(6, byGroupInfo);
			ps.setInt(7, iGroupType);
			ps.executeUpdate();
			ps.clearParameters();
		} catch (Exception e) {
			rollback();
			fail(e);
		}
	}
	
	/**
	 * Delete a group's group info record.
	 * @param sGroupName Short name of group.
	 */
	@Override
	public void deleteGroupInfo (String sGroupName)
	{
		String sDelete = "delete from groups where group_name = ?";
			try {
			log("Deleting groupInfo. GroupName=" + sGroupName);
			PreparedStatement ps = getPrepared(con, sDelete);
			ps.setString(1, sGroupName);
			ps.executeUpdate();
			ps.clearParameters();
		} catch (Exception e) {
			// Failures in the group, member, location, device, site and enrollment methods are not
			// rolled back here. Earlier uncommitted work stays pending, and any rollback is left
			// to the caller.
			fail(e);
		}
	}
	
	/**
	 * Delete all groups.
	 */
	private void deleteAllGroups ()
	{
		String sDelete = "delete from groups";
		try {
			log("Emptying table groups");
			PreparedStatement ps = getPrepared(con, sDelete);
			ps.executeUpdate();
			ps.clearParameters();
		} catch (Exception e) {
			fail(e);
		}
	}
	
	/**
	 * Get a list of members of a group.
	 * @param sGroupName Short name of group.
	 * @return MemberSet with this groups members.
	 */
	@Override
	public GroupInfo.MemberSet queryGroupMembers (String sGroupName)
	{
		// Rows are ordered by id so members come back in a stable order rather than in whatever
		// order the database returns.
		String sSelect = "select user_name, time_stamp from group_members where group_name =  ? Order By id";
		
		try {
			log("Selecting group members. GroupName=" + sGroupName);
			PreparedStatement ps = getPrepared(con, sSelect);
			ps.setString(1, sGroupName);
			ResultSet rs = ps.executeQuery();
			GroupInfo.MemberSet ms = new GroupInfo.MemberSet();
			while (rs.next()) {
				ms.addMulti(new GroupInfo.Member(rs.getString("user_name"), rs.getLong("time_stamp")));
			}
			rs.close();
			return ms;
		} catch (Exception e) {
			fail(e);
		}
		return null;
	}
	
	/**
	 * Add a group member to the group's membership.
	 * @param sGroupName The short name of the group to insert in to.
	 * @param sName Short name of the new member.
	 */
	@Override
	public void insertGroupMember (String sGroupName, String sName, long iTimeStamp)
	{
		// No duplicate check is made here, so inserting the same group and user pair twice gives
		// two rows unless the table forbids it.
		String sInsert = "insert into group_members (group_name, user_name, time_stamp) values (?, ?, ?)";
		try {
			log("Inserting group member. GroupName=" + sGroupName + " Member=" + sName);
			PreparedStatement ps = getPrepared(con, sInsert);
			ps.setString(1, sGroupName);
			ps.setString(2, sName);
			ps.setLong(3, iTimeStamp);
			ps.executeUpdate();
			ps.clearParameters();
		} catch (Exception e) {
			fail(e);
		}
	}
	
	@Override
	public void updateTimeStamp (String sGroupName, String sMemberName, long iTimeStamp)
	{
		// Every row for this group and user pair gets the new timestamp.
		String sUpdate = "update group_members set time_stamp = ? where group_name = ? and user_name = ?";
		try {
			log ("Updating group member timestamp. GroupName=" + sGroupName + " Member=" + sMemberName + " TimeStamp=" + iTimeStamp);
			PreparedStatement ps = getPrepared(con, sUpdate);
			ps.setLong(1, iTimeStamp);
			ps.setString(2, sGroupName);
			ps.setString(3, sMemberName);
			ps.executeUpdate();
			ps.clearParameters();
		} catch (Exception e) {
			fail(e);
		}
	}
	
	
	/**
	 * Delete all group members.
	 */
	public void deleteAllGroupMembers ()
	{
		String sDelete = "delete from group_members";
		try {
			log("Emptying table group_members");
			PreparedStatement ps = getPrepared(con, sDelete);
			ps.executeUpdate();
			ps.clearParameters();
		} catch (Exception e) {			
			fail(e);
		}
	}
	
	@Override
	public void deleteGroupMembers (String sGroupName)
	{
		// Removes the whole membership of one group. The groups row itself is left in place.
		String sDelete = "delete from group_members where group_name = ?";		
		try {
			log("Deleting group members.  GroupName=" + sGroupName);
			PreparedStatement ps = getPrepared(con, sDelete);
			ps.setString(1, sGroupName);
			ps.executeUpdate();
			ps.clearParameters();
		} catch (Exception e) {
			fail(e);
		}
	}
	
	/**
	 * Delete a group member from the database. Match only the exact group/member pair.
	 * @param sGroupName Group name, short name.
	 * @param sName Name of member, short name.
	 */
	@Override
	public void deleteGroupMember (String sGroupName, String sName)
	{
		// Only the row for this exact group and member pair is removed. Other groups the member
		// belongs to are untouched.
		String sDelete = "delete from group_members where group_name = ? and user_name = ?";		
		try {
			log("Deleting group member.  GroupName=" + sGroupName + " MemberName=" + sName);
			PreparedStatement ps = getPrepared(con, sDelete);
			ps.setString(1, sGroupName);
			ps.setString(2, sName);
			ps.executeUpdate();
			ps.clearParameters();
		} catch (Exception e) {
			fail(e);
		}
	}
		
	/**
	 * Insert a location into the database.
	 * @param sLocationName The location short name.
	 * @param byLocationInfo The bytes of the location info.
	 */
	@Override
	public void insertLocationInfo (String sLocationName, String sSiteName, byte [] byLocationInfo)
	{
		String sInsert = "insert into locations (location_name, site_name, location_info) values (?, ?, ?)";
		try {
			log("Inserting location. LocationName=" + sLocationName);
			PreparedStatement ps = getPrepared(con, sInsert);
			ps.setString(1, sLocationName);
			ps.setString(2, sSiteName);
			ps.setBytes(3, byLocationInfo);
			ps.executeUpdate();
			ps.clearParameters();
		} catch (Exception e) {
			fail(e);
		}
	}
	
	/**
	 * Delete the one location that matches a short name.
	 * @param sLocationName The location short name of the loctaion to delete.
	 */
	@Override
	public void deleteLocationInfo (String sLocationName)
	{
		String sDelete = "delete from locations where location_name = ?";
		try {
			log("Deleting location. LocationName=" + sLocationName);
			PreparedStatement ps = getPrepared(con, sDelete);
			ps.setString(1, sLocationName);
			ps.executeUpdate();
			ps.clearParameters();
		} catch (Exception e) {
			fail(e);
		}
	}
	
	/**
	 * Get all locations into a NamePair.Set with Name being location name and value being location info.
	 * @return NamePair.Set containing all locations/location infos.
	 */
	@Override
	public NamePair.Set queryLocationInfo ()
	{
		String sSelect = "select location_name, location_info from locations";
		NamePair.Set nps = new NamePair.Set();
		try {
			log("Selecting all locations.");
			PreparedStatement ps = getPrepared(con, sSelect);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				String sName = rs.getString("location_name");
				byte [] byLocationInfo = rs.getBytes("location_info");
				nps.addMulti(new NamePair(sName, byLocationInfo));
			}
			rs.close();
			return nps;
		} catch (Exception e) {
			fail(e);
		}
		return null;
	}
	
	/**
	 * Delete ALL locations.
	 */
	private void deleteAllLocations ()
	{
		// The surrounding spaces make this text differ from any other delete on locations, so it
		// gets its own cache entry.
		String sDelete = " delete from locations ";
		try {
			log("Emptying table locations");
			PreparedStatement ps = getPrepared(con, sDelete);
			ps.executeUpdate();
			ps.clearParameters();
		} catch (Exception e) {
			fail(e);
		}
	}
	
	/**
	 * Insert a device into the database.
	 * @param sDeviceName The device short name.
	 * @param byDeviceInfo The bytes of the device info.
	 */
	@Override
	public void insertDeviceInfo (String sDeviceName, byte [] byDeviceInfo)
	{
		String sInsert = "insert into devices (device_name, device_info) values (?, ?)";
		try {
			log("Inserting device. DeviceName=" + sDeviceName);
			PreparedStatement ps = getPrepared(con, sInsert);
			ps.setString(1, sDeviceName);
			ps.setBytes(2, byDeviceInfo);
			ps.executeUpdate();
			ps.clearParameters();
		} catch (Exception e) {
			fail(e);
		}
	}
	
	/**
	 * Delete the one device that matches a short name.
	 * @param sDeviceName The short name of the device to delete.
	 */
	@Override
	public void deleteDeviceInfo (String sDeviceName)
	{
		String sDelete = "delete from devices where device_name = ?";
		try {
			log("Deleting device. DeviceName=" + sDeviceName);
			PreparedStatement ps = getPrepared(con, sDelete);
			ps.setString(1, sDeviceName);
			ps.executeUpdate();
			ps.clearParameters();
		} catch (Exception e) {
			fail(e);
		}
	}
	
	/**
	 * Get all devices into a NamePair.Set with Name being device name and value being device info.
	 * @return NamePair.Set containing all devices/device infos.
	 */
	@Override
	public NamePair.Set queryDeviceInfo ()
	{
		String sSelect = "select device_name, device_info from devices";
		NamePair.Set nps = new NamePair.Set();
		try {
			log("Selecting all devices.");
			PreparedStatement ps = getPrepared(con, sSelect);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				String sName = rs.getString("device_name");
				byte [] byDeviceInfo = rs.getBytes("device_info");
				nps.addMulti(new NamePair(sName, byDeviceInfo));
			}
			rs.close();
			return nps;
		} catch (Exception e) {
			fail(e);
		}
		return null;
	}
	
	/**
	 * Delete ALL devices.
	 */
	private void deleteAllDevices ()
	{
		// The surrounding spaces make this text differ from any other delete on devices, so it
		// gets its own cache entry.
		String sDelete = " delete from devices ";
		try {
			log("Emptying table devices");
			PreparedStatement ps = getPrepared(con, sDelete);
			ps.executeUpdate();
			ps.clearParameters();
		} catch (Exception e) {
			fail(e);
		}
	}
	
	/**
	 * Set the status of all devices having sOldStatus to sNewStatus.
	 */
	@Override
	public void updateDeviceStatus (String sOldStatus, String sNewStatus)
	{
		// All devices whose status equals sOldStatus change at once. The new value is bound first
		// and the old one second, matching the set and where order.
		String sUpdate = "update devices set device_status = ? where device_status = ?";
		try {
			log("Updating devices with status " + sOldStatus + " to have new status " + sNewStatus + ".");
			PreparedStatement ps = getPrepared(con, sUpdate);
			ps.setString(1, sNewStatus);
			ps.setString(2, sOldStatus);
			ps.executeUpdate();
			ps.clearParameters();
		} catch (Exception e) {
			rollback();
			fail(e);
		}
	}
	
	/** 
	 * Get all site names to site info in a NamePair.
	 * @return NamePair containing all names and infos.
	 */
	@Override
	public NamePair.Set querySiteInfo ()
	{
		String sSelect = "select site_name, site_info from sites";
		NamePair.Set nps = new NamePair.Set();
		
		try {
			log("Selecting all sites.");
			PreparedStatement ps = getPrepared(con, sSelect);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				String sName = rs.getString("site_name");
				byte [] bySiteInfo = rs.getBytes("site_info");
				nps.addMulti(new NamePair(sName, bySiteInfo));
			}
			rs.close();
			return nps;
		} catch (Exception e) {
			fail(e);
		}
		return null;
	}
	
	/**
	 * Insert a site into the database.
	 * @param sSiteName Short name of the site.
	 * @param bySiteInfo Bytes of the SiteInfo struct.
	 */
	@Override
	public void insertSiteInfo (String sSiteName, byte [] bySiteInfo)
	{
		String sInsert = "insert into sites (site_name, site_info) values (?, ?)";
		
		try {
			log("Adding site. SiteName=" + sSiteName);
			PreparedStatement ps = getPrepared(con, sInsert);
			ps.setString(1, sSiteName);
			ps.setBytes(2, bySiteInfo);
			ps.executeUpdate();
			ps.clearParameters();
		} catch (Exception e) {
			fail(e);
		}
	}
	
	/** 
	 * Remove a single site from the database.
	 * @param sSiteName Site name. Short name.
	 */
	@Override
	public void deleteSiteInfo (String sSiteName)
	{
		String sDelete = "delete from sites where site_name = ?";
		try {
			log("Deleting site. SiteName=" + sSiteName);
			PreparedStatement ps = getPrepared(con, sDelete);
			ps.setString(1, sSiteName);
			ps.executeUpdate();
			ps.clearParameters();
		} catch (Exception e) {
			fail(e);
		}
	}
	
	/**
	 * Delete ALL sites.
	 */
	private void deleteAllSites ()
	{
		String sDelete = "delete from sites";
		try {
			log("Emptying table sites");
			PreparedStatement ps = getPrepared(con, sDelete);
			ps.executeUpdate();
			ps.clearParameters();
		} catch (Exception e) {
			fail(e);
		}
	}
	
	/**
	 * Get all enrollments for ALL users.
	 * @return EnrollmentSet contains all enrollments in the system.
	 */
	@Override
	public EnrollmentSet queryEnrollments ()
	{
		try {
			log("Selecting all enrollments.");
			PreparedStatement ps = getPrepared(con, "select user_name, name, phrase_id from enrollments");
			ResultSet rs = ps.executeQuery();
			EnrollmentSet es = new EnrollmentSet();
			while (rs.next()) {
				es.addMulti(new Enrollment(rs.getString("user_name"), rs.getString("name"), rs.getString("phrase_id")));
			}
			rs.close();
			return es;
		} catch (Exception e) {
			fail(e);
		}
		return null;
	}
	
	/**
	 * Insert a single enrollment into the database for the corresponding user.
	 * @param sUserName The user (Short) name of the enrolling user.
	 * @param sName Name of the enrollee.
	 * @param sPhraseID Phrase ID that identifies a specific enrollment or the accept or opt-in phrase.
	 */
	@Override
	public void insertEnrollment (String sUserName, String sName, String sPhraseID)
	{
		String sInsert = "insert into enrollments (user_name, name, phrase_id) values (?, ?, ?)";
		try {
			log("Inserting enrollment.  UserName=" + sUserName + " EnrolledName=" + sName + " PhraseID=" + sPhraseID);
			PreparedStatement ps = getPrepared(con, sInsert);
			ps.setString(1, sUserName);
			ps.setString(2, sName);
			ps.setString(3, sPhraseID);
			ps.executeUpdate();
			ps.clearParameters();
		} catch (Exception e) {
			fail(e);
		}
	}
	
	/**
	 * Delete enrollments matching a user name and/or an enrollment name.
	 * An empty user name or name matches any value.
	 * @param sUserName The user (Short) name of the enrolling user.
	 * @param sName Name of the enrollee.
	 */
	public void deleteEnrollments (String sUserName, String sName)  {
		try {
			log("Deleting enrollments.  UserName=" + sUserName + " EnrollmentName=" + sName);
			PreparedStatement ps;
			// An empty user name matches on name only, and an empty name matches on user name
			// only. Otherwise both must match. When both are empty the first branch runs, so only
			// rows whose name is empty are removed. A null sUserName throws before any statement
			// runs, and the exception is passed to fail.
			if (sUserName.equals("")) {
				ps = getPrepared(con, "delete from enrollments where name = ?");
				ps.setString(1, sName);
			} else if (sName.equals("")) {
				ps = getPrepared(con, "delete from enrollments where user_name = ?");
				ps.setString(1, sUserName);
			} else {
				ps = getPrepared(con, "delete from enrollments where user_name = ? and name = ?");
				ps.setString(1, sUserName);
				ps.setString(2, sName);
			}
			ps.executeUpdate();
			ps.clearParameters();
		} catch (Exception e) {
			fail(e);
		}
	}
	
	/**
	 * Delete a single enrollment for a single user.
	 * @param sUserName The user (Short) name of the enrolling user.
	 * @param sPhraseID The corresponding phrase ID that identifies a specific enrollment or the accept or opt-in phrase.
	 */
	@Override
	public void deleteEnrollment (String sUserName, String sPhraseID) {
		// Only the enrollment with this user name and phrase ID is removed. Other enrollments of
		// the same user remain.
		String sSelect = "delete from enrollments where user_name = ? and phrase_id = ?";
		try {
			log("Deleting enrollment.  UserName=" + sUserName + " PhraseID=" + sPhraseID);
			PreparedStatement ps = getPrepared(con, sSelect);
			ps.setString(1, sUserName);
			ps.setString(2, sPhraseID);
			ps.executeUpdate();
			ps.clearParameters();
		} catch (Exception e) {
			fail(e);
		}
	}
	
	/**
	 * Delete ALL enrollments.
	 */
	public void deleteAllEnrollments () {
		String sDelete = "delete from enrollments";
		try {
			log("Emptying table enrollments");
			PreparedStatement ps = getPrepared(con, sDelete);
			ps.executeUpdate();
			ps.clearParameters();
		} catch (Exception e) {
			fail(e);
		}
	}
	
	/**
	 * Query for all DeptCallInfo records for the department.
	 * @param sDeptName Return all DeptCallInfo records for this department.
	 * @return DeptCalInfoSet contains thos DeptCallInfos.
	 */
	@Override
	public DeptCallInfoSet queryDeptCallInfoSet (String sDeptName)
	{
		String sSelect = "select call_info from dept_call_info where dept_name = ?";
		DeptCallInfoSet dcis = new DeptCallInfoSet();
		try {
			log("Selecting dept call info records. DeptName=" + sDeptName);
			PreparedStatement ps = getPrepared(con, sSelect);
			ps.setString(1, sDeptName);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				// Records are rebuilt solely from call_info. dept_name is used only to filter.
				dcis.addMulti(DeptCallInfo.fromByteArray(rs.getBytes("call_info")));
			}
			rs.close();
			return dcis;
		} catch (Exception e) {
			fail(e);
		}
		return null;
	}
	
	/**
	 * Insert a DeptCallInfo record.
	 * @param sDeptName Department for which this DeptCallInfo applies.
	 * @param dci Record to insert.
	 */
	@Override
	public void insertDeptCallInfo (String sDeptName, DeptCallInfo dci)
	{
		// A row is keyed by dept_name plus called_dept_name, the latter taken from dci.sDeptName.
		// updateDeptCallInfo and deleteDeptCallInfo match on the same pair. The full record is
		// stored serialized in call_info.
		String sInsert = "insert into dept_call_info (dept_name, called_dept_name, call_info) values (?, ?, ?)";
		
		try {
			log("Inserting DeptCallInfo. DeptName=" + sDeptName + " Called DeptName= " + dci.sDeptName);
			PreparedStatement ps = getPrepared(con, sInsert);
			ps.setString(1, sDeptName);
			ps.setString(2, dci.sDeptName);
			ps.setBytes(3, dci.toByteArray());
			ps.executeUpdate();
			ps.clearParameters();
		} catch (Exception e) {
			fail(e);
		}	
	}
	
	/**
	 * Update this DeptCallInfo record.
	 * @param sDeptName Department to which these DeptCallInfo records belong.
	 * @param dci DeptCallInfo to update.
	 */
	@Override
	public void updateDeptCallInfo (String sDeptName, DeptCallInfo dci)
	{
		// Only the serialized call_info is replaced. dept_name and called_dept_name stay as they
		// were and select the row.
		String sUpdate = "update dept_call_info set call_info = ? where dept_name = ?  and  called_dept_name = ?";
		try {
			log("Updating DeptCallInfo. DeptName=" + sDeptName + " Called DeptName= " + dci.sDeptName);
			PreparedStatement ps = getPrepared(con, sUpdate);
			ps.setBytes(1, dci.toByteArray());
			ps.setString(2, sDeptName);
			ps.setString(3, dci.sDeptName);
			ps.executeUpdate();
			ps.clearParameters();
		} catch (Exception e) {
			rollback();
			fail(e);
		}	
	}
	
	/**
	 * Delete a single deptcallinfo record.
	 * @param sDeptName Department to which this record belongs.
	 * @param dci DeptCallInfo to be deleted.
	 */
	@Override
	public void deleteDeptCallInfo (String sDeptName, DeptCallInfo dci)
	{
		// Matches the same dept_name and called_dept_name pair used by insertDeptCallInfo.
		String sDelete = "delete from dept_call_info where dept_name = ? and called_dept_name = ?";
		try {
			log("Deleting DeptCallInfo record. DeptName=" + sDeptName + " Called DeptName= " + dci.sDeptName);
			PreparedStatement ps = getPrepared(con, sDelete);
			ps.setString(1, sDeptName);
			ps.setString(2, dci.sDeptName);
			ps.executeUpdate();
			ps.clearParameters();
		} catch (Exception e) {
			rollback();
			fail(e);
		}	
	}
	
	/**
	 * Delete all DeptCallInfo records for one department.
	 * @param sDeptName Department to which the DeptCallInfo records belong.
	 */
	@Override
	public void deleteDeptCallInfo (String sDeptName)
	{
		// Removes every called-department record of one department.
		String sDelete = "delete from dept_call_info where dept_name = ?";		
		try {
			log("Deleting DeptCallInfo records. DeptName=" + sDeptName);
			PreparedStatement ps = getPrepared(con, sDelete);
			ps.setString(1, sDeptName);
			ps.executeUpdate();
			ps.clearParameters();
		} catch (Exception e) {
			rollback();
			fail(e);
		}
	}
	
	/**
	 * Delete all DeptCallInfo records for all departments.
	 */
	public void deleteAllDeptCallInfo ()
	{
		String sDelete = "delete from dept_call_info";
		try {
			log("Emptying table dept_call_info");
			PreparedStatement ps = getPrepared(con, sDelete);
			ps.executeUpdate();
			ps.clearParameters();
		} catch (Exception e) {
			fail(e);
		}
	}
	
	/**
	 * Every caught exception in this class ends here. When fail returns, the query methods give
	 * null, while a query that matches no rows gives an empty set.
	 */
	private void fail (Exception e)
	{
		Debug.failDB(e);
	}
}
