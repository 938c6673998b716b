/*
 * Plays a caller's voice messages by filling in the hooks of the shared message-playing state with
 * voice-specific behaviour. Message lookup, delete, archive, delivery and existence checks all go
 * through the voice message manager fetched at construction. The reply, touch-response and
 * archive-limit hooks are switched off, so playback of a voice message offers none of those
 * branches.
 */
package server;

////////////////////////////////////////////////////////////////////////////////
//
//	PLAY VOICE MESSAGES
//
////////////////////////////////////////////////////////////////////////////////

// Play voice messages

public class PlayVMessagesCMState extends PlayMessagesCMState
{
	// Instance variables

	private VMessageMan mm;

	// Public interface

	public PlayVMessagesCMState
	(
        CallMan cm,
		Message m,
		boolean bAnnounceFrom,
		MessageCall c
	)
	{
		// The manager is assigned only after the superclass constructor returns, so any override
		// below that uses mm would see null if the base constructor called it.
		super("PlayVMessage", cm, m, bAnnounceFrom, c);
		mm = u.getVMessageMan();
	}

	public PlayVMessagesCMState
	(
        CallMan cm,
		StringSet ssNames,
		boolean bOld,
		MessageCall c
	)
	{
		// Same lookup order as the single-message constructor, so the same rule about mm applies.
		super("PlayVMessages", cm, ssNames, bOld, true, c);
		mm = u.getVMessageMan();
	}

	// Implementation

	// Overrides

	protected boolean isText()
	{
		return false;
	}

	protected MessageSet getMessagesFromParty
	(
		Party p,
		boolean bOld
	)
	{
		// Only the last argument depends on bOld; the other two are the same for old and new
		// listings.
		return mm.getMessages(p, 1, bOld ? 4 : 3);
	}

	protected boolean isVerify()
	{
		// Verification needs both the user setting and a voiceprint registered for this call's
		// speech port; either one alone gives false.
		return u.isVerifyOnMessagePlay() &&
			u.isVoiceprint(getSpeechPort());
	}

	protected void handleDelete
	(
		Message m
	)
	{
		mm.handleDelete((VMessage)m);
	}

	protected void handleArchive
	(
		Message m
	)
	{
		mm.handleArchive((VMessage)m);
	}

	protected void handleDelivery
	(
		Message m
	)
	{
		mm.handleDelivery((VMessage)m, 0);
	}

	protected boolean checkExists
	(
		Message m
	)
	{
		return !mm.isDeleted((VMessage)m);
	}

	protected boolean isAtMaxArchived()
	{
		return false;
	}

	/**
	 * This and the three touch-response checks below report no response for any voice message.
	 */
	protected boolean checkForResponses
	(
		Message m
	)
	{
		return false;
	}

	protected boolean checkForTouchCallResponse
	(
		Message m
	)
	{
		return false;
	}

	protected boolean checkForTouchDNDResponse
	(
		Message m
	)
	{
		return false;
	}

	protected boolean checkForTouchCallHoldResponse
	(
		Message m
	)
	{
		return false;
	}

	protected boolean isSpeakMessageDate()
	{
		return u.isSpeakVMessageDate();
	}
}
