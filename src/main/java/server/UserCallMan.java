/*
 * Connects call handling to a user's badge. Call events become BadgeSignal messages sent through
 * the user's signal manager, and address and port queries are read from the user's badge and
 * signal managers.
 */
package server;

import java.net.InetAddress;

class UserCallMan extends CallMan {
    private User u;

    public UserCallMan( User u ) {
	super( u );
	this.u = u;
	// Every new instance starts in the inactive call state.
	cs = new InactiveCMState( this );
    }

    public User getUser() { return u; }

    public void setUser( User u ) {
	// Rebinds the party and points the current state back at this manager, so later state actions
	// use the new user.
	this.u = u; setParty( u ); cs.setCallMan( this );
    }

    public InetAddress getIPAddr() { 
	return u.getBadgeMan().getInetAddr(); 
    }

    public String getDottedIPAddr() { 
	return u.getBadgeMan().getDottedIPAddr(); 
    }

    public String getDottedDeviceIPAddr() { 
	return u.getBadgeMan().getDottedDeviceIPAddr(); 
    }

    public int getPortNo() { 
	return u.getSignalMan().getPortNo(); 
    }

    public void sendAudioSettings( AudioSettings as ) {
	sendSignal( new BadgeSignal.StartAudio( u, as, cs ) );
    }

    /**
     * Prompts and hints are dropped while the user is not connected.
     */
    public void playPrompt( String sPrompt, boolean bForceSpeaker ) {
	if( u.isConnected() ) {
	    sendSignal( new BadgeSignal.PlayPrompt( u, sPrompt, bForceSpeaker ) );
	}
    }

    public void sendHint( String sHint ) {
	if( u.isConnected() ) {
	    sendSignal( new BadgeSignal.Hint( u, sHint ) );
	}
    }

    private void sendSignal( Signal s ) {
	u.getSignalMan().sendSignal( (BadgeSignal)s );
    }

    public void sendEndCall() {
	u.getSignalMan().sendEndCall();
    }

    /**
     * Gen1 badges get accented characters mapped first. A null call sends the name alone.
     * Otherwise a phone number is looked up only when the caller is a user, along with the call
     * type and priority.
     */
    public void sendCallerName( String sDisplayName, String sName, Call c ) {
	if( u.isGen1() ) {
	    sDisplayName = Text.mapAccentedChars( sDisplayName );
	}

	if( c == null ) {
	    sendSignal( new BadgeSignal.CallerName( u, sDisplayName ) );
	}
	else {
	    Party pCaller = c.getCaller();
	    String sEntityPhoneNo = pCaller.isUser() ? 
		Entity.getEntityPhoneNo( sName, cs.getConfig() ) : "";
	    int iCallType = c.getCallType();
	    int iPriority = c.getPriority();
	    sendSignal( new BadgeSignal.CallerName( u, sDisplayName,
						    sEntityPhoneNo, sName,
						    iCallType, iPriority ) );
	}
    }

    public void sendName() {
	sendSignal( new BadgeSignal.Name( u ) );
    }

    public void sendHoldStatus() {
	sendSignal( new BadgeSignal.Hold( u, isCallOnHold() ) );
    }

    /**
     * No end-call signal is sent when the link has failed.
     */
    public void endCall( boolean bLinkFailed ) {
	if( !bLinkFailed ) {
	    sendSignal( new BadgeSignal.EndCall( u ) );
	}
    }

    public boolean isConnected() { 
	return u.getBadgeMan().isConnected(); 
    }

    /**
     * Sends this badge the old address together with uOther's current one.
     */
    public void changeIPAddr( User uOther, InetAddress ipAddrOld ) {
	sendSignal( new BadgeSignal.ChangeIPAddr( u, ipAddrOld, 
						  uOther.getIPAddr() ) );
    }

    public void changeIPAddr() {
	setIPAddress( p );	
    }
}
