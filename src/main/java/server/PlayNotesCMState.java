/*
 * Plays a group's recorded notes as a call-manager state. On start it asks NotesMan for a note
 * file by index and either hands off to the inner Play state or says goodbye naming the group. The
 * field iMostRecent is a cursor shared with Play: each getNextFileName call reads it and advances
 * it. Play announces each file's timestamp, with the group name before the first one. When
 * bEarlier is set, Play keeps advancing until no file is returned and then moves to
 * GoodbyeCMState.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.FatPrompt;
import com.syvario.voice.server.prompt.Prompt;
import com.syvario.voice.server.prompt.TimeDatePrompt;

import java.io.File;
import java.util.Date;

public class PlayNotesCMState extends CMState
{
    private Group g;
    private String sFileName;
    private NotesMan nm;
    private boolean bEarlier;
    private int iMostRecent;

    public PlayNotesCMState(CallMan cm, String sGroupName, boolean bEarlier)
    {
        super("PlayNotes", cm);
        g = (Group)getEntity(sGroupName);
        nm = getServer().getNotesMan();
        this.bEarlier = bEarlier;
        // The cursor starts at index 1 when bEarlier is set and at 0 otherwise, so earlier notes
        // skip index 0. For example, with bEarlier set, the lookups use indexes 1, 2, 3 and so on.
        iMostRecent = bEarlier ? 1 : 0;
    }

    public void start()
    {
        // getNextFileName has to run before Play is built, because Play reads sFileName for its
        // timestamp.
        if (getNextFileName())
            setState(new Play(cm, true));
        else
            //tell them what group and time period are involved
            if (bEarlier)
                promptBye(new FatPrompt("P.no_earlier_notes_for,1", g.getNamePrompt()));
            else
                promptBye(new FatPrompt("P.no_notes_for,1", g.getNamePrompt()));
    }

    private boolean getNextFileName()
    {
        // The post-increment means each lookup uses the current index and the field then moves one
        // step forward, so repeated calls walk through successive indexes. A null result ends the
        // walk.
        sFileName = nm.getFileName(g, iMostRecent++);
        return sFileName != null;
    }

    public void handleCancel()
    {
        promptBye("P.cancelled_notes");
    }

    private class Play extends PlayerCMState
    {
        private boolean bFirstTime;

        public Play(CallMan cm, boolean bFirstTime)
        {
            super(cm);
            this.bFirstTime = bFirstTime;
        }

        public Prompt getPrompt()
        {
            // Only the file's bare name (the path is stripped by File.getName) is passed to
            // extractTimestamp along with the group.
            Prompt pTimestamp = new TimeDatePrompt(
                new Date(nm.extractTimestamp(g, 
                                             new File(sFileName).getName())),
                true);
            // Only the first Play, which start creates with true, puts the group name before the
            // timestamp. Plays created in handleDone pass false.
            if (bFirstTime)
                return new CatPrompt(g.getNamePrompt(), pTimestamp);
            return pTimestamp;
        }

        public void handleDone()
        {
            // The && short-circuits, so without bEarlier the cursor never advances and only one
            // note plays before goodbye.
            if (bEarlier && getNextFileName())
                setState(new Play(cm, false));
            else
                setState(new GoodbyeCMState(cm));
        }

        /**
         * Cancel, urgent calls and link failure are forwarded to the outer state, so they behave
         * the same during playback as before it.
         */
        public void handleCancel()
        {
            PlayNotesCMState.this.handleCancel();
        }

        public void handleUrgent(Call c)
        {
            PlayNotesCMState.this.handleUrgent(c);
        }

        public void handleLinkFailed()
        {
            PlayNotesCMState.this.handleLinkFailed();
        }

        /**
         * Returns the shared sFileName, which getNextFileName replaces before each new Play is
         * built.
         */
        public String getFileName()
        {
            return sFileName;
        }
    }
}
