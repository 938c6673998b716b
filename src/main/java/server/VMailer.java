/*
 * Builds a voice-message e-mail by filling in the EMailer constructor: the sender's full name, the
 * recipients' addresses, a subject naming the sender, fixed body text, and the given sound file
 * attached as voicemessage.wav.
 */
package server;

import java.util.Properties;

class VMailer extends EMailer
{
    public VMailer(Server s, MailInfo mi, User uFrom, UserSet usTo, String sAttachFile, Properties p)
    {
        super(s, mi, uFrom.getFullName(), getTo(usTo), 
            getSubject(uFrom), 
            getText(), 
            sAttachFile, 
            "voicemessage.wav",
            true, 
            p, false, 0);
    }


    /**
     * Collects the addresses of recipients whose e-mail is not empty; users without one are
     * skipped, so the result may be empty.
     */
    private static StringSet getTo(UserSet usTo)
    {
        StringSet ssTo = new StringSet();
        for (int i = 0; i < usTo.size(); i++)
        {
            if (!usTo.elementAt(i).getEMail().equals(""))
            {
                ssTo.add(usTo.elementAt(i).getEMail());
            }
        }

        return ssTo;
    }


    /**
     * The localized text carrying the full name is followed by the login in square brackets.
     */
    private static String getSubject(User uFrom)
    {
        return Text.format("T.Voice Message from %1", uFrom.getFullName()) + " [" + uFrom.getLogin() + "]";
    }


    private static String getText()
    {
        StringBuffer sb = new StringBuffer();

        sb.append(Text.get("T.\n\nPlease double click on the attachment to hear this Syvario message."));
        sb.append(Text.get("T.\nIf you wish to reply, keep your message short and make sure your e-mail program is set up to send messages in plain text(not HTML) format"));
        return sb.toString();
    }
}
