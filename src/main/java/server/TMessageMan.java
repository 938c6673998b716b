/*
 * Keeps one user's text messages in a fixed array of 20 slots, alongside a per-slot status byte
 * array that is sent to the client as a whole. New messages are trimmed and given the next
 * sequence number. Each one goes into an empty slot or over an older message. Every cache change
 * is written to the database inside a pushTrans/popTrans pair and reported to the event and
 * cluster managers. Acks, client pings and responses all change status through changeStatus, which
 * empties a slot once its status counts as deleted.
 */
package server;

import com.syvario.voice.server.prompt.SilencePrompt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.Util;

public class TMessageMan extends MessageMan {
	private static final Logger log = LoggerFactory.getLogger(TMessageMan.class);

	/**
	 * Number of slots; tm and byStatus both have this length, and every loop here walks all of
	 * them.
	 */
	public static final int cMaxMessages = 20;
	public static final int cMaxHeader = 50;
	public static final int cMaxText = 256;
	public static final int cMaxTextGen1 = 150;
	public static final int cMaxArchived = 10;

	/**
	 * Message per slot, indexed by the message's own slot number; null means the slot is empty.
	 */
	private TMessage[] tm;
	/**
	 * Status byte per slot, kept equal to the status of the message there; empty slots hold 4, the
	 * value initialize and sweep write.
	 */
	private byte[] byStatus;
	/**
	 * Highest sequence number seen; post hands out the next one, so sequence numbers grow with
	 * arrival order.
	 */
	private int iMaxSeqNo;

	private static final int srRequestResponses = 0;
	private static final int srPlay = 1;
	private static final int srCallback = 2;
	/**
	 * Indices match srRequestResponses, srPlay and srCallback, and handleResponses relies on that
	 * order after looking these strings up through Text.get.
	 */
	private static final String[] saStandardResponses = { "T.", "T.PLAY", "T.CALL" };

	public TMessageMan(User u) {
		super(u);
		initialize();
	}

	/**
	 * loadMessages also calls this to drop the whole cache before refilling it.
	 */
	private void initialize() {
		tm = new TMessage[cMaxMessages];
		byStatus = new byte[cMaxMessages];
		for (int i = 0; i < cMaxMessages; i++) {
			byStatus[i] = 4;
		}
		iMaxSeqNo = 0;
	}

	/**
	 * Each loaded message goes back into the slot stored with it, and iMaxSeqNo is rebuilt from
	 * their sequence numbers.
	 */
	public void load() {
		TMessageSet mss = db.getTMessages(u.getUserName());
		for (int i = 0; i < mss.size(); i++) {
			addMessage(mss.elementAt(i));
		}
	}

	/**
	 * Get all messages.
	 */
	public TMessageSet getMessages() {
		return getMessagesFromParty(null);
	}

	/**
	 * Get all messages for the given party (or for all parties if p=null).
	 */
	public TMessageSet getMessagesFromParty(Party p) {
		TMessageSet tms = new TMessageSet();
		for (int i = 0; i < cMaxMessages; i++) {
			// Parties are compared by reference, not with equals.
			if (tm[i] != null && (p == null || p == tm[i].getFromParty(s))) {
				tms.add(tm[i]);
			}
		}
		return tms;
	}

	/**
	 * Get all new or old (as determined by bOld) messages for the given party
	 * (or for all parties if p=null).
	 */
	public TMessageSet getMessagesFromParty(Party p, boolean bOld) {
		TMessageSet tms = new TMessageSet();
		for (int i = 0; i < cMaxMessages; i++) {
			// (bOld ^ !isRead()) keeps read messages when bOld is true and unread ones when it is
			// false; for example, bOld=true with a read message gives true ^ false = true.
			if (tm[i] != null && (p == null || p == tm[i].getFromParty(s)) && (bOld ^ !tm[i].isRead())) {
				tms.add(tm[i]);
			}
		}
		return tms;
	}

	/**
	 * Load cache and store in DB, resetting the given user's messages.
	 */
	public void loadMessages(TMessageSet ms) {
		db.pushTrans();
		// Clearing the cache first means any slot not filled from ms ends up empty.
		initialize();
		for (int i = 0; i < ms.size(); i++) {
			loadMessage(ms.elementAt(i));
		}
		db.popTrans();
	}

	/**
	 * Load a user's single message into the cache and store it in DB.
	 */
	public void loadMessage(TMessage m) {
		addMessage(m);
		db.addTMessage(m);
	}

	public void postMessage(int iType, String sFrom, String sHeader, String sText) {
		postMessage(iType, sFrom, sHeader, sText, false);
	}

	/**
	 * An urgent message gets priority 2, otherwise 0; the remaining fields are zero or empty and
	 * the message is not a broadcast.
	 */
	public void postMessage(int iType, String sFrom, String sHeader, String sText, boolean bUrgent) {
		postMessage(iType, sFrom, sHeader, sText, 0, bUrgent ? 2 : 0, "",
				"", "", "", false);
	}

	public void postMessage(int iType, String sFrom, String sHeader, String sText, int iMessageID, int iPriority,
			String sPhoneNo, String sResponses, String sWAVFiles, String sClientID, boolean bBroadcast) {
		// Header is cut to 50 characters and text to 256; shorter strings pass through unchanged.
		sHeader = trim(sHeader, cMaxHeader);
		sText = trim(sText, cMaxText);
		TMessage m = new TMessage(getUniqueTimeStamp(), iType, getStatus(iPriority, bBroadcast), sFrom, u.getUserName(),
				0, 0, sHeader, sText, iMessageID, sPhoneNo, TMessage.filterResponses(sResponses), sWAVFiles, sClientID);
		// Give common message manager a chance to intercept this message.
		if (s.getCommonMessageMan().notifyIncomingTextMessage(m, u)) {
			// An intercepted message is never stored, numbered or signalled.
			return;
		}
		post(m, iPriority, bBroadcast);
	}

	/**
	 * Priority 1 or 2 sets bit 0x20 and broadcast sets bit 2; for example, priority 2 with
	 * broadcast gives 0x22, and priority 0 without broadcast gives 0.
	 */
	private int getStatus(int iPriority, boolean bBroadcast) {
		int iStatus = 0;
		if (iPriority == 2 || iPriority == 1)
			iStatus |= 0x20;
		if (bBroadcast)
			iStatus |= 2;
		return iStatus;
	}

	private String trim(String s, int c) {
		return s.length() > c ? s.substring(0, c) : s;
	}

	/**
	 * Associates a message with a slot, and stores it on disk. When slots are
	 * full, a message may be overwritten.
	 */
	public void post(TMessage m, int iPriority, boolean bBroadcast) {
		// Everything up to popTrans, including evicting the previous message, runs inside one
		// database transaction.
		db.pushTrans();
		int iSlot = findSlotForNewMessage();
		Debug.assertx(iSlot < cMaxMessages);

		// A reused slot that still holds a message loses it: the old message is removed from the
		// database and reported deleted before the new one takes its place.
		if (tm[iSlot] != null) {
			db.removeTMessage(tm[iSlot]);
			aem.notifyDeleteTextMessage(u, tm[iSlot].getSeqNo());
		}
		// Sequence number and slot must be set before addMessage, which files the message by its
		// slot.
		m.setSeqNo(++iMaxSeqNo);
		m.setSlot(iSlot);
		addMessage(m);
		db.addTMessage(m);
		aem.notifyIncomingTextMessage(u, m);
		aem.notifyChangeCountNewMessages(u);

		// Non-unified clients get the message and the status array pushed right away.
		if (!u.isUnifiedClient()) {
			downloadChanges(m);
		}

		/**
		 * Class for posting a TMessage to the client.
		 */
		class Post extends Q.Event {
			private TMessage m;

			public Post(TMessage m) {
				this.m = m;
			}

			public void log() {
			}

			public void dispatch() {
				MessageMan.q.post(m);
			}

			@Override
			public String toString() {
				return "TMessage Post Event: " + m.toString();
			}
		}
		// Immediate, non-broadcast messages are also queued as an event that hands them to the
		// shared MessageMan queue.
		if (m.isImmediateDelivery(u, iPriority) && !bBroadcast) {
			s.post(new Post(m));
		}
		if (bBroadcast) {
			s.getVMIMan().notifyRead(m, u);
		}

		// When chime-through-speaker is configured, a smartphone that is not getting the message
		// immediately is sent a copy with empty text instead.
		if (s.getConfig().isMotoMessageChimeThroughSpeaker()) {
			if (!m.isImmediateDelivery(u, iPriority) && !bBroadcast && u.isSmartphone()) {
				TMessage tmEmpty = new TMessage(m.getTimeStamp(), m.getType(), m.sFrom, m.sTo, m.getHeader(), "");
				s.post(new Post(tmEmpty));
			}
		}

		db.popTrans();

	}

	/**
	 * Returns the first slot that is empty or holds a deleted message. Otherwise messages with bit
	 * 8 are never chosen. Among the rest, the lowest sequence number with bit 2 set wins. Only
	 * when no message has bit 2 is the lowest one without it overwritten. For example, given seq 3
	 * without bit 2 and seq 5 with it, the slot of seq 5 is reused.
	 */
	private int findSlotForNewMessage() {
		// A "new" slot has no message in it.
		TMessage mOldest = null;
		TMessage mOldestUnread = null;
		for (int i = 0; i < cMaxMessages; i++) {
			TMessage m = tm[i];
			if (m == null || m.isDeleted()) {
				// New (empty) slot is available, we're done
				return i;
			}
			// Skip archived messages
			if (m.hasStatus(8)) {
				continue;
			}

			if (m.hasStatus(2)) {
				if (mOldest == null || m.getSeqNo() < mOldest.getSeqNo()) {
					mOldest = m;
				}
			} else {
				if (mOldestUnread == null || m.getSeqNo() < mOldestUnread.getSeqNo()) {
					mOldestUnread = m;
				}
			}
		}
		return mOldest == null ? mOldestUnread.getSlot() : mOldest.getSlot();
	}

	/**
	 * Returns false when no cached message matches both the client ID and the message ID;
	 * otherwise sets its status to exactly 4, replacing all other bits.
	 */
	public boolean deleteVMIOrAlertMessage(String sClient, int iMessageID) {
		TMessage m = getVMIOrAlertMessage(sClient, iMessageID);
		if (m == null) {
			return false;
		}
		updateStatus(m, 4);
		return true;
	}

	private TMessage getVMIOrAlertMessage(String sClient, int iMessageID) {
		for (int i = 0; i < cMaxMessages; i++) {
			if (tm[i] == null)
				continue;
			if (iMessageID == tm[i].getMessageID() && sClient.equals(tm[i].getClientID())) {
				return tm[i];
			}
		}
		return null;
	}

	/**
	 * Bits are OR'ed in, so bits already set stay set.
	 */
	public void handleAddStatus(TMessage m, int iStatus) {
		updateStatus(m, m.getStatus() | iStatus);
	}

	/**
	 * Does nothing when the status would not change, so repeats send no signal.
	 */
	private void updateStatus(TMessage m, int iStatus) {
		if (m.getStatus() != iStatus) {
			changeStatus(m.getSlot(), iStatus);
			downloadChanges(m);
		}
	}

	/**
	 * byPingStatus is read at every slot index, so it must hold at least 20 bytes. At most one
	 * status signal goes out at the end, however many slots asked for it.
	 */
	public void updateStatus(byte[] byPingStatus) {
		db.pushTrans();

		boolean bDownloadStatus = false;

		for (int i = 0; i < cMaxMessages; i++) {
			if (updateStatus(i, byStatus[i], byPingStatus[i])) {
				bDownloadStatus = true;
			}
		}

		if (bDownloadStatus) {
			sendStatusSignal();
		}

		db.popTrans();
	}

	/**
	 * Returns true iff we need to signal the client to update its status.
	 */
	private boolean updateStatus(int i, byte byStatus, byte byPingStatus) {

		// The parameter byStatus shadows the field and holds the server's byte for slot i; equal
		// bytes, or two bytes that both count as deleted, need nothing.
		if (byStatus == byPingStatus || (TMessage.isDeleted(byStatus) && TMessage.isDeleted(byPingStatus))) {
			// Nothing changed.
			return false;
		}

		log.debug("In update status. i=" + i + " byStatus=" + byStatus + " byPingStatus=" + byPingStatus);

		// When the server side is deleted or delivered, the two bytes are merged and the server
		// copy is updated unless it is deleted; the result is true when the client's byte differs
		// from the merged one. Any other server status resends the message.
		if (TMessage.isDeleted(byStatus) || TMessage.isDelivered(byStatus)) {
			byte byMerge = merge(byStatus, byPingStatus);
			if (byMerge == byStatus) {
				// Already done.
				return true;
			}
			if (!TMessage.isDeleted(byStatus)) {
				// If current status is not deleted, change it to the
				// merged status.
				changeStatus(i, byMerge);
			}
			// Inform the caller if an update is needed.
			return byMerge != byPingStatus;
		} else {
			// The message was not delivered on our end. Resend it.
			log.info("Downloading changes");
			downloadChanges(tm[i]);
			return true;
		}
	}

	/**
	 * Bits 0x01, 0x02 and 0x04 are OR'ed from both sides, 0x20 and 0x40 come only from the server,
	 * and 0x08 and 0x10 only from the ping. For example, server 0x21 with ping 0x0B gives 0x21 |
	 * 0x0B = 0x2B.
	 */
	private byte merge(byte byStatus, byte byPingStatus) {
		// Merge one status into the other.
		return (byte) ((byStatus & 0x67) | (byPingStatus & 0x1F));
	}

	/**
	 * The status array is always sent; the message itself is sent only while it is not yet
	 * delivered.
	 */
	private void downloadChanges(TMessage m) {
		if (!m.isDelivered()) {
			sendMessageSignal(m);
		}
		sendStatusSignal();
	}

	/**
	 * Sets bit 1 on the message in the slot the acked message names.
	 */
	public void handleMessageAck(TMessage m) {
		int iSlot = m.getSlot();

		log.info("In handleMessageDelivered. iSlot=" + iSlot);

		// Ignore the ack if the slot no longer holds the acknowledged message.
		if (tm[iSlot] != null && tm[iSlot].getSeqNo() == m.getSeqNo()) {
			changeStatus(iSlot, tm[iSlot].getStatus() | 1);
		}

	}

	/**
	 * Phone clients are skipped entirely; each other non-deleted slot has bit 1 cleared and is
	 * resent, followed by one status signal for all slots.
	 */
	public void downloadAll() {
		if (u.isPhoneClient()) {
			return;
		}

		for (int i = 0; i < cMaxMessages; i++) {
			if (TMessage.isDeleted(byStatus[i])) {
				continue;
			}
			// Reset the delivered bit to 0.
			changeStatus(i, byStatus[i] & (~1));
			sendMessageSignal(tm[i]);
		}
		sendStatusSignal();
	}

	/**
	 * When the user is not connected the signal is not sent, and nothing here keeps it for a
	 * retry.
	 */
	private void sendMessageSignal(TMessage m) {
		if (u.isConnected()) {
			u.getSignalMan().sendSignal(new BadgeSignal.Message(u, m));
		}
	}

	private void sendStatusSignal() {
		if (u.isConnected()) {
			u.getSignalMan().sendSignal(new BadgeSignal.MessageStatus(u, byStatus));
		}
	}

	/**
	 * Counts live messages with bit 8; the limit check is exact equality with 10.
	 */
	public boolean isAtMaxArchived() {
		int cArchived = 0;
		for (int i = 0; i < cMaxMessages; i++) {
			TMessage m = tm[i];
			if (m != null && !m.isDeleted() && m.hasStatus(8)) {
				cArchived++;
			}
		}
		return cArchived == cMaxArchived;
	}

	/**
	 * "PLAY" matches in any case without translation. Other strings are looked up
	 * case-insensitively among the translated standard responses, and index 0, 1 or 2 picks a
	 * handler below. Any other result goes to the common message manager. An unknown sequence
	 * number ends the call with nothing done.
	 */
	public void handleResponses(int iSeqNo, String sResponse) {
		int iResponse;
		if (sResponse.equalsIgnoreCase("PLAY")) {
			iResponse = srPlay;
		} else {
			iResponse = Util.findStringInArrayCI(sResponse, Text.get(saStandardResponses));
		}

		TMessage m = getMessageWithSeqNo(iSeqNo);

		if (m == null) {
			return;
		}

		switch (iResponse) {
		case srRequestResponses:
			handleRequestResponses(m);
			break;
		case srPlay:
			handlePlayResponse(m);
			break;
		case srCallback:
			handleCallbackResponse(m);
			break;
		default:
			s.getCommonMessageMan().handleMessageResponse(m, u, sResponse);
			break;
		}
	}

	private String getStandardResponse(int iResponse) {
		Debug.assertx(0 <= iResponse && iResponse < saStandardResponses.length);
		return Text.get(saStandardResponses[iResponse]);
	}

	private TMessage getMessageWithSeqNo(int iSeqNo) {

		for (int i = 0; i < cMaxMessages; i++) {
			if (tm[i] != null && tm[i].getSeqNo() == iSeqNo) {
				return tm[i];
			}
		}
		return null;
	}

	private void handleRequestResponses(TMessage m) {
		u.getSignalMan().sendSignal(new BadgeSignal.Responses(u, m.getSeqNo(), getResponses(m)));
	}

	/**
	 * Acts only when the user's state allows a callback for this message. Phone clients hear a 0.1
	 * second silence prompt before the callback state starts; other clients switch to it at once.
	 * Either way, the goodbye state follows it.
	 */
	public void handleCallbackResponse(TMessage m) {
		log.info("Handle callback response for " + m);
		if (u.getState().isCallbackResponseEnabled(m)) {
			if (u.isPhoneClient()) {
				u.getState().prompt(new SilencePrompt(0.1),
						new CallBackCMState(u.getCallMan(), m, new GoodbyeCMState(u.getCallMan())));
			} else {
				u.getState().setState(new CallBackCMState(u.getCallMan(), m, new GoodbyeCMState(u.getCallMan())));
			}
		}
	}

	public void handlePlayResponse(TMessage m) {
		log.info("Handle play response for " + m);
		// A play request is ignored while the user's state is active.
		if (!u.getState().isActive()) {
			u.getState().setState(new PlayTMessagesCMState(u.getCallMan(), m, true, null));
		}
	}

	/**
	 * Builds a comma list from three parts. The translated play option comes first, for phone
	 * clients not in an active state. Then come the message's own responses. Last is the callback
	 * option, when the message has a phone number and the user can call back. A null message gives
	 * an empty string.
	 */
	private String getResponses(TMessage m) {
		if (m == null) {
			return "";
		}

		StringSet ssResponses = new StringSet();

		if (u.isPhoneClient() && !u.getState().isActive()) {
			ssResponses.addMulti(getStandardResponse(srPlay));
		}

		ssResponses.add(StringSet.fromDelimited(m.getResponses(), ","));

		if (!m.getPhoneNo().equals("") && (u.isPhoneClient() || u.getState().isCallbackResponseEnabled(m))) {
			ssResponses.add(getStandardResponse(srCallback));
		}
		return ssResponses.toDelimited(",");
	}

	/* MessageMan interface methods */
	public void handleDelivery(Message m, int iAvailability) {
		// Bit 2 is added only when availability is 0 and the slot still holds this very message.
		if (!isDeleted((TMessage) m) && iAvailability == 0) {
			handleAddStatus((TMessage) m, 2);
		}
	}

	public void handleMessageResponse(TMessage m, String sResponse) {
		s.getCommonMessageMan().handleMessageResponse(m, u, sResponse);
	}

	/**
	 * A message counts as deleted if its slot now holds another object or another sequence number,
	 * so a message overwritten by post reads as deleted even though its own status is unchanged.
	 */
	public boolean isDeleted(TMessage m) {
		TMessage mSlot = tm[m.getSlot()];
		return !(mSlot == m && mSlot.getSeqNo() == m.getSeqNo()) || m.isDeleted();
	}

	/**
	 * Overwrites whatever the message's slot held and copies its status into byStatus; iMaxSeqNo
	 * only ever rises.
	 */
	private void addMessage(TMessage m) {
		notifyPreUpdate(); // Changing messages
		int iSlot = m.getSlot();
		tm[iSlot] = m;
		byStatus[iSlot] = (byte) m.getStatus();
		iMaxSeqNo = Math.max(iMaxSeqNo, m.getSeqNo());
		s.getClusterMan().notifyAddTMessage(u, m);
	}

	/**
	 * Replaces the whole status; unknown sequence numbers are ignored.
	 */
	public void updateMessage(int iSeqNo, int iStatus) {
		TMessage m = getMessageWithSeqNo(iSeqNo);
		if (m != null) {
			changeStatus(m.getSlot(), iStatus);
		}
	}

	private void changeStatus(int iSlot, int iStatus) {
		notifyPreUpdate(); // Changing messages
		db.pushTrans();
		TMessage m = tm[iSlot];
		// Read before the change, so the new-count notice fires only when a message stops being
		// new.
		boolean bNew = m.isNew();

		// Give the common message manager a chance to handle a VMI or alert
		// ack for this message.
		if (s.getClusterMan().isMasterMode()) {
			// The returned value replaces iStatus, so what gets stored can differ from what the
			// caller asked for.
			iStatus = s.getCommonMessageMan().checkSendVMIOrAlertAck(m, u, iStatus);
		}

		m.setStatus(iStatus);
		byStatus[iSlot] = (byte) iStatus;
		// A status that counts as deleted empties the slot and removes the database row, while
		// byStatus keeps that status for the slot.
		if (m.isDeleted()) {
			db.removeTMessage(m);
			tm[iSlot] = null;
			aem.notifyDeleteTextMessage(u, m.getSeqNo());
		} else {
			db.updateTMessage(m);
			aem.notifyChangeTextMessageStatus(u, m.getSeqNo(), iStatus);
		}
		if (bNew && !m.isNew()) {
			aem.notifyChangeCountNewMessages(u);
		}
		db.popTrans();
		// The cluster is notified after the transaction closes, with the message object even when
		// its slot was just cleared.
		s.getClusterMan().notifyUpdateTMessage(u, m);
	}

	public TextMessageSet getTextMessages() {
		TextMessageSet tms = new TextMessageSet();

		for (int i = 0; i < cMaxMessages; i++) {
			TMessage m = tm[i];
			if (m != null && !isDeleted(m)) {
				tms.addMulti(m.toTextMessage(u));
			}
		}
		tms.sort();
		return tms;
	}

	public int getCountNew() {
		int c = 0;

		for (int i = 0; i < tm.length; i++) {
			if (tm[i] != null && !tm[i].isDeleted() && tm[i].isNew()) {
				c++;
			}
		}

		return c;
	}

	/**
	 * Returns 42 for an unknown or deleted message, 43 when adding bit 8 would go past the archive
	 * limit, and 0 otherwise. bAdd ORs the bits in; otherwise they are cleared. For example,
	 * status 0x21 with iStatus 8 becomes 0x29, and clearing 1 from 0x21 gives 0x20.
	 */
	public int changeTextMessageStatus(int iSeqNo, int iStatus, boolean bAdd) {
		TMessage m = getMessageWithSeqNo(iSeqNo);

		if (m == null || m.isDeleted()) {
			return 42;
		}

		if (iStatus == 8 && bAdd && isAtMaxArchived()) {
			return 43;
		}

		updateStatus(m, bAdd ? m.getStatus() | iStatus : m.getStatus() & (~iStatus));
		return 0;

	}

	public StringSet getTextMessageResponses(int iSeqNo) {
		return StringSet.fromDelimited(getResponses(getMessageWithSeqNo(iSeqNo)), ",");
	}

	/**
	 * Works on the database for all users at once, passing iNewest and status bit 8; no cache is
	 * touched.
	 */
	public static void sweep(Server s, long iNewest) {
		s.getDB().removeTMessages(iNewest, 8);
	}

	/**
	 * Empties non-archived slots older than iNewest in the cache only and marks them 4 in
	 * byStatus, with no database call and no status signal.
	 */
	public void sweep(long iNewest) {
		for (int iSlot = 0; iSlot < cMaxMessages; iSlot++) {
			if (tm[iSlot] != null && tm[iSlot].getTimeStamp() < iNewest && !tm[iSlot].hasStatus(8)) {
				aem.notifyDeleteTextMessage(u, tm[iSlot].getSeqNo());
				tm[iSlot] = null;
				byStatus[iSlot] = 4;
			}
		}
	}
}
