/*
 * Call-manager state that connects the caller's party to a named site. If the party is already
 * connected to that site, start plays a prompt saying so and ends the call. Otherwise it plays the
 * site's name, records the site on the party and moves to the menu state.
 */
package server;

import com.syvario.logging.LoggingUtils;
import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.FatPrompt;
import com.syvario.voice.server.prompt.Prompt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectToCMState extends CMState
	{
	private static final Logger log = LoggerFactory.getLogger(ConnectToCMState.class);
    private String sName;
    private Site sit;
    
    public ConnectToCMState(CallMan cm,String sName)
    	{
    	super("ConnectTo",cm);
    	this.sName = sName;
    	// The site is looked up once, and the cast requires the name to resolve to a Site. Its
    	// name prompt is used both by start and by AnnounceConnecting.
    	this.sit = (Site)getEntity(sName);
    	}
    
    @Override
    public void start()
        {
        if (getParty() != null && sName.equals(getParty().getConnectedSiteName()))
	        {
    		promptBye(new FatPrompt("P.you_are_already_connected_to,1",sit.getNamePrompt()));
        	}
        else
            setState(new AnnounceConnecting(cm));
    	}

    // ***************************************************************************
    // *** States
    // ***************************************************************************

	private class AnnounceConnecting extends PromptCMState
		{
        public AnnounceConnecting(CallMan cm)
            { super("AnnounceConnecting",cm); }

        public Prompt getPrompt()
            { return sit.getNamePrompt(); }

        /**
         * Reached once the name prompt finishes. Cancelling during the prompt ends the call with
         * the cancelled-connect prompt instead.
         */
        public CMState getNextState()
        	{
        	return new Connect(cm);
        	}
	  
        public void handleCancel()
            { promptBye("P.cancelled_connect_to"); }

	 	}

	private class Connect extends CMState
		{
		public Connect(CallMan cm)
        	{ super("Connect",cm); }
        
        public void start()
        	{
            Party p = getParty();
        	// With no party, nothing is stored, but the log line and the move to the menu still
        	// happen.
        	if (p != null)
        		p.setConnectedSiteName(sName);
			log.info(LoggingUtils.makeLogLineFirstElementFormat(p,"Connecting to site "+sName));
        	cm.setState(new MenuCMState(cm));
        	}
		}
	}
