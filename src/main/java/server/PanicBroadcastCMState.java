/*
 * Turns a group broadcast into a panic broadcast by overriding three hooks of
 * GroupBroadcastCMState. Chime suppression follows the site's panic setting, the announcement is
 * zero-length silence, and isPanicBroadcast reports true.
 */
package server;

import com.syvario.voice.server.prompt.Prompt;
import com.syvario.voice.server.prompt.SilencePrompt;

/**
A panic broadcast.  Acts just like an ordinary group
broadcast except that it uses the site's panic chime
setting and makes no spoken announcement.
*/

public class PanicBroadcastCMState extends GroupBroadcastCMState {

    public PanicBroadcastCMState(CallMan cm,
                                 String sGroupName) { 
        super("PanicBroadcast",cm,sGroupName,true);
    }
        
    @Override
    protected boolean isInhibitChime() {
        // Chime suppression depends on the panic-chime flag of the site that g belongs to.
        return g.getSite().isInhibitPanicChime();
    }
    
    @Override
    protected Prompt getAnnounceBroadcastPrompt() {
        // Panic broadcasts don't say anything.
        return new SilencePrompt(0.0);
    }
    
    @Override
    protected boolean isPanicBroadcast() {
        return true;
    }
}
