/*
 * CallEntityCMState starts a call, an urgent call, a broadcast or an urgent broadcast to one
 * entity. The entity comes either from contact info or from an explicit operation and entity.
 * start rejects a bad operation or a missing entity with a goodbye prompt. Otherwise it hands
 * CheckUserPermissionsCMState three things: the permission mask the operation needs, the prompt
 * chosen for a denial, and the state that places the call. The inner PlaceCall and PlacePhoneCall
 * states then send the caller name where needed, play a short silence, and move to the placing
 * state.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.AtomPrompt;
import com.syvario.voice.server.prompt.Prompt;
import com.syvario.voice.server.prompt.SilencePrompt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallEntityCMState extends CMState {
	private static final Logger log = LoggerFactory.getLogger(CallEntityCMState.class);
	
	public static final int opCall=0;
	public static final int opUrgentCall=1;
	public static final int opBroadcast=2;
	public static final int opUrgentBroadcast=3;
	
	/**
	 * The names are indexed by the op constants 0 to 3, so start's range check against this
	 * array's length also validates iOp.
	 */
	private static final String[] saOps = {"Call", "Urgent Call", "Broadcast", "Urgent Broadcast"};
	
	private int iOp;
	private Entity e;
	
	public CallEntityCMState(CallMan cm, ContactCallInfo cci) {
		super("CallEntity", cm);
		iOp=cci.iOp;
		// A non-empty phone number takes priority over the entity name. The number is turned into
		// a Phone tied to the user's local site and PIN. A name that is not found leaves e null,
		// and start reports that with P.no_such_entity.
		if (!cci.sPhoneNo.equals("")) {
			User u = cm.getUser();
			PhoneNumber pn = PhoneNumber.create(u.getLocalSite(), u, cci.sPhoneNo, u.getPIN());
			Phone ph = new Phone(u.getServer(), pn);
			ph.setUser(u);
			e = ph;
		} else
			e = getEntity(cci.sEntityName);
	}
	
	public CallEntityCMState(CallMan cm, int iOp, Entity e) {
		super("CallEntity", cm);
		this.iOp = iOp;
		this.e = e;
	}

	/**
	 * The order of the checks matters, because getPermissions, getPermissionsPrompt and
	 * getNextState all assume a valid op and a non-null entity.
	 */
	public void start() {
		if (iOp < 0 || iOp >= saOps.length) {
			log.warn("WARNING - Invalid entity calling operation: " + iOp);
			promptBye("P.call_did_not_go_through");
		} else if (e == null)
			promptBye("P.no_such_entity");
		else
			setState(new CheckUserPermissionsCMState(cm, getPermissions(u, e, iOp), getPermissionsPrompt(e), getNextState(e)));
	}
	
	/**
	 * Only the bits for the operation are returned. For example, an urgent call to an entity on
	 * another site needs pUrgentCall plus pIntersite, while the same call on the local site needs
	 * only pUrgentCall. A plain call to a phone takes its mask from the phone number instead of
	 * adding pIntersite.
	 */
	public static long getPermissions(User u, Entity e, int iOp) {
		switch (iOp) {
			case opCall:
				return e.isPhone() ? ((Phone)e).getPhoneNumber().getPermissionsMask() : (e.getSite() == u.getLocalSite() ? 0 : GroupInfo.PermissionsInfo.pIntersite);
			case opUrgentCall:
				return GroupInfo.PermissionsInfo.pUrgentCall | (e.getSite() == u.getLocalSite() ? 0 : GroupInfo.PermissionsInfo.pIntersite);
			case opBroadcast:
				// The broadcast ops assume that e is a Group, and the cast fails for any other
				// entity.
				return getBroadcastPermissions(u, (Group)e);
			case opUrgentBroadcast:
				return getBroadcastPermissions(u, (Group)e) | GroupInfo.PermissionsInfo.pUrgentBroadcast;
			default:
				Debug.fail();
				return 0;
		}
	}
	
	private static long getBroadcastPermissions(User u, Group g) {
		// Broadcasting to the everyone group needs pBroadcastToEveryone in place of pBroadcast,
		// and pIntersite is added for a group on another site.
		return (g.isEveryone() ? GroupInfo.PermissionsInfo.pBroadcastToEveryone : GroupInfo.PermissionsInfo.pBroadcast) | (g.getSite() == u.getLocalSite() ? 0 : GroupInfo.PermissionsInfo.pIntersite);
	}

	private Prompt getPermissionsPrompt(Entity e) {
		switch (iOp) {
			case opCall:
				return e.isPhone() ? ((Phone)e).getPhoneNumber().getPermissionsPrompt() : new AtomPrompt("P.no_permission_connect_to_other_site");
			case opUrgentCall:
				// If the user already has pUrgentCall, the only bit that can be missing is
				// pIntersite, so the other-site prompt is chosen. Otherwise the urgent-call prompt
				// is chosen.
				return u.hasPermissions(GroupInfo.PermissionsInfo.pUrgentCall) ? new AtomPrompt("P.no_permission_connect_to_other_site") : new AtomPrompt("P.no_permission_urgent_call");
			case opBroadcast:
				return getBroadcastPermissionsPrompt((Group)e);
			case opUrgentBroadcast:
				return u.hasPermissions(GroupInfo.PermissionsInfo.pUrgentBroadcast) ? getBroadcastPermissionsPrompt((Group)e) : new AtomPrompt("P.no_permission_urgent_broadcast");
			default:
				Debug.fail("Invalid phone client dialing operation: " + iOp);
				return null;
		}
	}

	private Prompt getBroadcastPermissionsPrompt(Group g) {
		// The intersite check comes first, so a user who lacks cross-site rights hears that prompt
		// before any broadcast-specific one.
		if (g.getSite() != u.getLocalSite() && !u.hasPermissions(GroupInfo.PermissionsInfo.pIntersite))
			return new AtomPrompt("P.no_permission_connect_to_other_site");
		
		return g.isEveryone() ? new AtomPrompt("P.no_permission_broadcast_to_everyone") : new AtomPrompt("P.no_permission_broadcast");
	}
	
	private CMState getNextState(Entity e) {
		// The operation is logged here, while start is still building the permission check. It is
		// logged even if the permission check later refuses the call.
		log(iOp, e);
		switch (iOp) {
			case opCall:
				return e.isPhone() ? new PlacePhoneCall(cm) : new PlaceCall(cm, false);
			case opUrgentCall:
				return new PlaceCall(cm, true);
			case opBroadcast:
				return new GroupBroadcastCMState(cm, e.getName(), false);
			case opUrgentBroadcast:
				return new GroupBroadcastCMState(cm, e.getName(), true);
			default:
				Debug.fail();
				return null;
		}
	}
	
	private void log(int iOp, Entity e) {		
		// This indexes saOps directly and relies on start having already rejected an out-of-range
		// iOp.
		log.info(saOps[iOp] + " from cell phone user " + u.getName() + " to contact " + e.getName());
	}
		
	public void handleCancel() { promptBye("P.cancelled_call"); }
	
	private class PlaceCall extends CMState {
		private boolean bUrgent;
		
		public PlaceCall(CallMan cm, boolean bUrgent) { super("PlaceCall", cm); this.bUrgent = bUrgent; }
		
		public void start() {
			// The caller name is sent before the silence and the hand-off, so it is set before
			// PlaceCMState begins.
			cm.sendCallerName("SYVARIO");
			prompt(new SilencePrompt(0.1), new PlaceCMState(cm, CallEntityCMState.this.e, bUrgent));
		}
	}
	
	private class PlacePhoneCall extends CMState {
		public PlacePhoneCall(CallMan cm) { super("PlacePhoneCall", cm); }
		
		public void start() {
			// The cast to Phone holds, because getNextState chooses PlacePhoneCall only when
			// e.isPhone() is true.
			prompt(new SilencePrompt(0.1), new PlacePhoneCMState(cm, ((Phone)CallEntityCMState.this.e).getPhoneNumber()));
		}
	}
}
