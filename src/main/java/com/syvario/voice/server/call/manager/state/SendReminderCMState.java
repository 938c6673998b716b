/*
 * Records a voice reminder for the caller or for named users and groups, and posts it with a
 * chosen schedule. The outer state resolves the names, fixes the send time, sender and file name,
 * and rejects empty groups and personal names. The inner states ask for the time, announce and
 * record the message, confirm it and post one reminder per recipient. Recording goes through a
 * FileSaver: save() runs before recording, commit() on sending or hang-up, and restore() on
 * cancel, urgent call or link failure.
 */
package com.syvario.voice.server.call.manager.state;

import com.syvario.voice.server.prompt.AtomPrompt;
import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.FatPrompt;
import com.syvario.voice.server.prompt.NamesPrompt;
import com.syvario.voice.server.prompt.Prompt;
import com.syvario.voice.server.prompt.SilencePrompt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import server.Call;
import server.CallMan;
import server.Entity;
import server.EntitySet;
import server.FileSaver;
import server.Group;
import server.InactiveCMState;
import server.Party;
import server.PromptCMState;
import server.RecordLongCMState;
import server.ReminderDetails;
import server.StringSet;
import server.User;
import server.UserMan;
import server.UserSet;
import server.VMessage;
import server.VMessageMan;
import server.VReminder;
import server.YesOrNoCMState;

import util.Util;

public class SendReminderCMState extends CMState {
	private EntitySet es;
	private UserSet us;
	private boolean bUrgent;
	private long iSendTime;
	private Party pFrom;
	private String sFileName;
	private FileSaver fs;
	private long iDeliveryTime;
	private ReminderDetails reDetails;

	/**
	 * Names are expanded into users once, here; an empty user set later means a reminder to the
	 * sender. The unique send time both names the recording file and is stored in each reminder
	 * built from this state.
	 */
	public SendReminderCMState(CallMan cm, StringSet ssNames, boolean bUrgent) {
		super("SendReminder", cm);

		es = Entity.getEntities(cm.getServer(), ssNames);
		us = es.expand();
		this.bUrgent = bUrgent;

		iSendTime = VMessageMan.getUniqueTimeStamp();
		pFrom = getUser() == null ? getParty() : getUser();
		sFileName = VMessage.getFullFileName(pFrom, iSendTime);
		fs = new FileSaver(getServer());
	}

	public void start() {
		// On a failed check a goodbye prompt is already under way, so no next state is set.
		if (checkEmptyGroupsAndOutsideBuddies()) {
			setState(new AskForTime(cm));
		}
	}

	/**
	 * Stops at the first entity that is an empty group or a personal name and plays a goodbye
	 * prompt with that entity's name. For example, an empty group listed before a valid user fails
	 * on the group, and the user is never examined.
	 */
	private boolean checkEmptyGroupsAndOutsideBuddies() {
		Entity e;

		for (int i = 0; i < es.size(); i++) {
			e = es.elementAt(i);

			if (e.isGroup() && ((Group) e).isEmpty()) {
				promptBye(new FatPrompt("P.no_members_in_group,1", e.getNamePrompt(getParty())));

				return false;
			} else if (e.isUser() && UserMan.isPersonalName(e.getName())) {
				promptBye(new FatPrompt("P.cannot_record_message_for_outside_contact,1", e.getNamePrompt(getParty())));

				return false;
			}
		}

		return true;
	}

	public void handleCancel() {
		promptBye("P.reminder_cancelled");
	}

	public void handleLinkFailed() {
		fs.restore();
		super.handleLinkFailed();
	}

	private class AskForTime extends AskForTimeCMState {
		static final String prInit = "P.reminder_collect_time_initial";
		static final String prRetry = "P.reminder_collect_time_retry";

		public AskForTime(CallMan cm) {
			this(cm, new CatPrompt(prInit, "P.beep"));
		}

		public AskForTime(CallMan cm, Prompt p) {
			super("AskForTime", cm, true);
		}

		private Prompt getInitialPrompt() {
			CatPrompt p = new CatPrompt();

			// With no expanded users the reminder is for oneself, so the "you" prompts are used;
			// otherwise the prompt also names the recipients.
			if (us.isEmpty()) {
				if (bUrgent)
					p.add("P.reminder_collect_time_initial_urgent_you");
				else
					p.add("P.reminder_collect_time_initial_you");
			} else {
				if (bUrgent)
					p.add("P.reminder_collect_time_initial_urgent_other");
				else
					p.add("P.reminder_collect_time_initial_other");

				p.add(new NamesPrompt(es, 2, getParty()));
			}

			p.add("P.reminder_collect_time_initial_rest");

			return p;
		}

		public Prompt getPrompt() {
			Prompt p = getInitialPrompt();

			// After any rejected recognition in this session, the full opening is replaced by the
			// short retry prompt; the beep is appended in both cases.
			if (getRecRejectionsInSession() > 0)
				p = new AtomPrompt(prRetry);

			return new CatPrompt(p, "P.beep");
		}

		public Prompt getConfirmPrompt() {
			return new CatPrompt(prRetry, "P.beep");
		}

		/**
		 * Stores the recognised schedule, which the confirmation prompt and createReminder both
		 * read later.
		 */
		public CMState getNextState(ReminderDetails reminderDetails) {
			iDeliveryTime = reminderDetails.getDate().getTime();
			reDetails = reminderDetails;
			return new AnnounceRecord(cm);
		}

		public void handleTouchCall() {
			handleCancel();
		}

		public void handleConfirmFailed() {
			Prompt p = new CatPrompt(prRetry, "P.beep");
			setState(new AskForTime(cm, p));
		}

		public void handleCancel() {
			SendReminderCMState.this.handleCancel();
		}
	}

	private class AnnounceRecord extends PromptCMState {
		public AnnounceRecord(CallMan cm) {
			super("AnnounceRecord", cm);
		}

		public Prompt getPrompt() {
			CatPrompt p = new CatPrompt("P.reminder_record", "P.beep");

			return p;
		}

		public CMState getNextState() {
			return new RecordSpeech(cm, sFileName);
		}

		public void handleCancel() {
			SendReminderCMState.this.handleCancel();
		}
	}

	private class RecordSpeech extends RecordLongCMState {
		private Logger log = LoggerFactory.getLogger(RecordSpeech.class);
		private String sReminderFileName;

		public RecordSpeech(CallMan cm, String sFileName) {
			// Records into the saver's temporary name for the final file; fs.save() in start()
			// runs before super.start() begins recording.
			super("RecordSpeech", cm, fs.getTempName(sFileName), null);
			this.sReminderFileName = sFileName;
		}

		public void start() {
			debugLog("StartRecord");
			fs.save(sReminderFileName);
			super.start();
		}

		@Override
		public boolean isSpeechPortTimeoutEnabled() {
			return false;
		}

		public CMState getNextState() {
			debugLog("EndRecord");
			return new AnnounceConfirmSend(cm);
		}

		public void handleCancel() {
			debugLog("CancelRecord");
			stopRecording();
			fs.restore();
			SendReminderCMState.this.handleCancel();
		}

		public void handleUrgent(Call c) {
			debugLog("CancelRecord");
			stopRecording();
			fs.restore();
			super.handleUrgent(c);
		}

		public void handleLinkFailed() {
			debugLog("LinkFailed");
			stopRecording();
			fs.restore();
			super.handleLinkFailed();
		}

		/**
		 * A hang-up keeps the recording. If the committed file exists, the reminder is posted
		 * without confirmation; otherwise the state goes inactive and nothing is sent.
		 */
		public void handleHangUp() {
			debugLog("EndRecord");
			stopRecording();
			fs.commit();
			setState(Util.fileExists(sReminderFileName) ? new SendMessage(cm) : new InactiveCMState(cm));
		}

		private void debugLog(String sAction) {
			log.debug("[RecordSpeech] [party={}] [action={}] [sessionNo={}]", getParty(), sAction, getParty().getSessionNo());
		}
	}

	private class AnnounceConfirmSend extends CMState {
		public AnnounceConfirmSend(CallMan cm) {
			super("AnnounceConfirmSend", cm);
		}

		public void start() {
			Prompt prTime = reDetails.getReminderDetailsPrompt();

			Prompt p = new CatPrompt("P.reminder_confirm_send", prTime);
			prompt(p, new ConfirmSend(cm));
		}
	}

	private class ConfirmSend extends YesOrNoCMState {
		private ConfirmSend(CallMan cm) {
			super("ConfirmSend", cm, new SilencePrompt(0));
		}

		public void handleYes() {
			// The recording is committed before reminders are posted, and urgent reminders get
			// their own goodbye prompt.
			fs.commit();
			postReminder();

			if (bUrgent) {
				promptBye("P.reminder_urgent_sent");
			} else {
				promptBye("P.reminder_sent");
			}
		}

		public void handleNo() {
			handleCancel();
		}

		public void handleCancel() {
			fs.restore();
			SendReminderCMState.this.handleCancel();
		}

		public void handleUrgent(Call c) {
			fs.restore();
			super.handleUrgent(c);
		}

		public void handleLinkFailed() {
			fs.restore();
			super.handleLinkFailed();
		}
	}

	private class SendMessage extends CMState {
		public SendMessage(CallMan cm) {
			super("SendMessage", cm);
		}

		public void start() {
			postReminder();
			cm.endCall(false);
			setState(new InactiveCMState(cm));
		}
	}

	private void postReminder() {
		// With no expanded users, the reminder goes to the sender's own user. Otherwise each user
		// gets a separate reminder, so a group of three members yields three postReminder calls
		// with the same send time.
		if (us.isEmpty()) {
			User uTo = pFrom.getUser();
			VReminder m = createReminder(uTo);

			uTo.getVReminderMan().postReminder(m, true);
		} else {
			for (int iUser = 0; iUser < us.size(); iUser++) {
				User uTo = us.elementAt(iUser);
				VReminder m = createReminder(uTo);

				uTo.getVReminderMan().postReminder(m, true);
			}
		}
	}

	/**
	 * Reads its schedule from reDetails, so it must run only after AskForTime has stored the
	 * details.
	 */
	private VReminder createReminder(User uTo) {
		VReminder m = new VReminder(iSendTime, 1, pFrom.getName(), uTo.getUserName(), bUrgent, reDetails.getStartTime(), reDetails.getEndTime(), reDetails.getInterval(), 
				 (long)0);

		return m;
	}
}
