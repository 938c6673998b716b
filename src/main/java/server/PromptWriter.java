/*
 * Renders a prompt into one SSML string for a party. write opens the SSML writer, lets the prompt
 * call back into the append methods in its own order, closes the writer and returns the buffered
 * text. resolveURI maps recorded prompt names to file URIs using the party's prompt path, and the
 * locale accessors give prompts what they need while rendering.
 */
package server;

import com.syvario.voice.server.prompt.Prompt;

import java.io.File;
import java.io.StringWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.Util;

////////////////////////////////////////////////////////////////////////////////
//
//  PROMPT WRITER
//
////////////////////////////////////////////////////////////////////////////////

public class PromptWriter
{
    private static final Logger log = LoggerFactory.getLogger(PromptWriter.class);
    private Party p;
    private Prompt pr;
    private String[] sPromptPath;
    private StringWriter sw;
    private SSMLWriter w;
    
    /**
     * Size of a WAV header; a file of this size or smaller holds no audio.
     */
    private final int WAV_HEADER_NUM_BYTES = 44;

    public PromptWriter
    (
        Prompt pr,
        Party p
    )
    {
        this.pr = pr;
        this.p = p;

        sPromptPath = p.getPromptPath();
        // One buffer per instance, so a second call to write appends a second document after the
        // first.
        sw = new StringWriter();
        w = new SSMLWriter(sw, p);
    }

    public Party getParty()
    {
        return p;
    }

    public String write()
    {
        w.start();
        // The prompt drives the output by calling appendTTS, appendAudio, appendSilence and
        // appendDigits.
        pr.appendTo(this);
        w.end();
        return sw.toString();
    }

    public void appendTTS(String sText)
    {
        w.writeText(sText);
    }

    public void appendAudio(String sURI, String sText)
    {
        w.writeAudio(sURI, sText);
    }

    public void appendSilence(double dSecs)
    {
        w.writeSilence(dSecs);
    }

    public void appendDigits(String sDigits)
    {
        w.writeDigits(sDigits);
    }

    // Resolves a file name to a file URI by searching the party's prompt path.
    // The first matching file decides: if it holds no more than a WAV header it
    // is deleted and null is returned. Returns null if no file is found.
    public String resolveURI(String sFileName)
    {
        for (int i = 0; i < sPromptPath.length; ++i)
        {
            // Directories are tried in prompt-path order, and ".wav" is always added to the name.
            File f = new File(sPromptPath[i], sFileName + ".wav");
            if (f.isFile())
            {
                String sFullFileName = f.getPath();
                if (f.length() > WAV_HEADER_NUM_BYTES)
                    return "file://" + Util.replaceString(sFullFileName, "\\", "/");
                else
                {
                    log.warn("Warning: Prompt:file://" + Util.replaceString(sFullFileName, "\\", "/") + " is empty, hence deleting...");
                    new File(sFullFileName).delete();
                    return null;
                }
            }
        }

        return null;
    }

    public LocaleMan getLocaleMan()
    {
        return p.getServer().getLocaleMan();
    }

    public String getLocale()
    {
        return p.getLocale();
    }
}
