/*
 * Polls the mail store named by mi.sServerType on a repeating event and turns each new e-mail into
 * text messages for the users or group named in its subject; it also sends outgoing text, alert
 * and voice e-mails. start loads the JavaMail properties and posts a check event. Each dispatch of
 * that event starts a MailChecker thread if none is running; the checker reads INBOX, posts a
 * MailEvent per undeleted message and flags the message deleted. Dispatching a MailEvent calls
 * deliverMessage, which either posts a Post event per recipient user or bounces or forwards the
 * mail. The properties in p and the MailInfo in mi are shared by the checker and by the outgoing
 * mailers.
 */
package server;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MailMan {
    private static final Logger log = LoggerFactory.getLogger(MailMan.class);

    private Server s;
    private MailInfo mi;
    /**
     * The only check event allowed to act; an older event that no longer matches this field stops
     * reposting itself.
     */
    private Q.Event evCheck;
    /**
     * Latest checker thread, kept so that a new one is started only after the previous run has
     * ended.
     */
    private MailChecker mc;
    /**
     * JavaMail properties filled in by start and passed to every Session, EMailer and VMailer; the
     * set is empty until start runs.
     */
    private Properties p;
    /**
     * Maps a warning type to the time in milliseconds before which further warnings of that type
     * are suppressed.
     */
    private Hashtable ht;
    /**
     * Looked up once; isUrgent searches the uppercased subject for this text, so it only matches
     * if the looked-up text is itself upper case.
     */
    private final static String sUrgent = Text.get("T.**URGENT**");

    public MailMan(Server s) {
        this.s = s;
        p = new Properties();
        ht = new Hashtable();
    }

    private void loadJavaMailProperties() {
        StringSet ssProps;
        String sConfig;
        int i;

        sConfig = s.getConfig().getJavaMailProps();
        // With no configured properties, 60000 ms connection and read timeouts are used for both
        // POP3 and IMAP.
        if (sConfig.length() == 0)
            sConfig = "pop3.connectiontimeout=60000,pop3.timeout=60000,"
                       + "imap.connectiontimeout=60000,imap.timeout=60000";
        ssProps = StringSet.fromDelimited(sConfig, ",");
        for (i = 0 ; i < ssProps.size() ; i++)
            loadJavaMailProperty(ssProps.elementAt(i).trim());
    }

    /**
     * Each item of the form name=value becomes the property mail.name, split at the first '=' with
     * both sides trimmed. For example, "pop3.timeout = 60000" sets mail.pop3.timeout to 60000.
     * Text without '=' is logged and skipped.
     */
    private void loadJavaMailProperty(String sProp) {
        String sName, sValue;
        int iEquals;

        iEquals = sProp.indexOf('=');
        if (iEquals == -1)
            log.info("Ignoring invalid MailProps property setting: " + sProp);
        else {
            sName = "mail." + sProp.substring(0, iEquals).trim();
            sValue = sProp.substring(iEquals + 1).trim();
            log.info("Setting Java mail property " + sName + " to " + sValue);
            p.put(sName, sValue);
        }
    }

    public void start() {
        mi = s.getSystemInfo().mi;
        log.info("Starting Mail Manager.  Incoming enabled=" + mi.isIncomingEnabled() + " Restoring=" + RestoreMan.isRestoring() + " CheckInterval=" + mi.iCheckIntervalMillis);
        loadJavaMailProperties();

        class CheckMailEvent extends Q.Event {
            public void dispatch() {
                log.info("In CheckMailEvent dispatch");
                // The event acts only while it is still evCheck. A later call to start replaces
                // evCheck, so an event posted by an earlier start does nothing and stops
                // repeating.
                if (this == evCheck) {
                    log.info("About to repost CheckMailEvent");
                    // Reposting comes before the checker test, so the schedule continues even when
                    // a checker is still busy; only that one check is skipped.
                    s.post(mi.iCheckIntervalMillis, this);
                    Log.checkMailLog();
                    if (mc == null || !mc.isAlive()) {
                        log.info("Starting up a MailChecker");
                        mc = new MailChecker(mi);
                        mc.start();
                    }
                }
            }
            public void log() {
                log.info("CheckMail");
            }
            public String toString() {
                return "CheckMailEvent";
            }
        }

        evCheck = new CheckMailEvent();
        // The event is always created but scheduled only when incoming mail is enabled and no
        // restore is running; otherwise no check ever runs.
        if (mi.isIncomingEnabled() && !(RestoreMan.isRestoring()))
            s.post(mi.iCheckIntervalMillis, evCheck);
    }

    private class MailChecker extends Thread {

        private MailInfo mi;

        public MailChecker(MailInfo mi) {
            super("MailChecker");
            this.mi = mi;
        }

        public void run() {
            Session se;
            javax.mail.Message m[];
            Store st;
            Folder f;
            int i, cDeleted, cPosted;

            class MailEvent extends Q.Event {
                private String sSubject;
                private String sFrom;
                private String sContent;
                private Date dSent;
                private boolean bHTML;

                /**
                 * All fields are read here on the checker thread while the folder is still open,
                 * so dispatch needs no mail connection. A null subject or a missing sender becomes
                 * an empty string, and the sender is the string form of the first From address.
                 * Any failure here propagates to run, which logs it.
                 */
                public MailEvent(javax.mail.Message m) throws Exception {
                    sSubject = m.getSubject();
                    if (sSubject == null)
                        sSubject = "";
                    Address[] fromAddress = m.getFrom();
                    if ((fromAddress != null) && (fromAddress.length >= 1))
                        sFrom = "" + m.getFrom()[0];
                    else 
                        sFrom = "";
                    sContent = getContentString(m.getContent());
                    bHTML = isHTML(m);
                    dSent = m.getSentDate();
                }

                /**
                 * Unwraps content recursively. A String is returned as is, a Multipart yields its
                 * first part with non-empty text, and a Part is unwrapped through its own content.
                 * Anything else, such as a stream, counts as empty.
                 */
                private String getContentString(Object o) throws Exception {
                    if (o instanceof String)
                        return (String)o;
                    else if (o instanceof Multipart)
                        return getContentString((Multipart)o);
                    else if (o instanceof Part)
                        return getContentString(((Part)o).getContent());
                    else
                        return "";
                }

                /**
                 * For a multipart/alternative message whose first part is text/plain, the plain
                 * text is returned rather than the HTML part that follows.
                 */
                private String getContentString(Multipart m) throws Exception {
                    BodyPart b;
                    int i;

                    for (i = 0 ; i < m.getCount() ; i++) {
                        b = m.getBodyPart(i);
                        if (!getContentString(b).equals(""))
                            return getContentString(b);
                    }
                    return "";
                }

                /**
                 * True when this part or any nested part is text/html, so a message carrying both
                 * plain and HTML alternatives counts as HTML and deliverMessage refuses it.
                 */
                private boolean isHTML(Object o) throws Exception {
                    if (o instanceof Multipart)
                        return isHTML((Multipart)o);
                    else if (o instanceof Part)
                        return ((Part)o).isMimeType("text/html") || isHTML(((Part)o).getContent());
                    else
                        return false;
                }

                private boolean isHTML(Multipart m) throws Exception {
                    int i;

                    for (i = 0 ; i < m.getCount() ; i++)
                        if (isHTML(m.getBodyPart(i)))
                            return true;
                    return false;
                }

                public void dispatch() {
                    deliverMessage(sSubject, sFrom, sContent, dSent, bHTML);
                }

                public void log() {
                    log.info(toString());
                }

                public String toString() {
                    return "Delivering text message. From: " + sFrom + " Subject: " + sSubject + " HTML: " + bHTML;
                }
            }

            st = null;
            f = null;
            try {
                se = javax.mail.Session.getDefaultInstance(p, null);
                cDeleted = 0;
                cPosted = 0;
                st = se.getStore(mi.sServerType);
                // Connects with the decrypted stored password; INBOX is then opened read-write so
                // that messages can be flagged deleted.
                st.connect(mi.sHost, mi.sUserName, PKCrypto.decryptString(mi.sPassword));
                f = st.getFolder("INBOX");
                f.open(Folder.READ_WRITE);
                m = f.getMessages();
                for (i = 0; i < m.length; i++)
                    if (m[i].isSet(Flags.Flag.DELETED))
                        cDeleted++;
                    else {
                        try {
                            MailEvent me = new MailEvent(m[i]);
                            s.post(me);
                            cPosted++;
                        } catch (Exception e) {
                            log.error("Cannot process received email message: " + e.getMessage());
                        }
                        // Flagged even when building the event failed, so a message that cannot be
                        // parsed is not retried on the next check.
                        m[i].setFlag(Flags.Flag.DELETED, true);
                    }
                log.info("Posted " + cPosted + " of " + m.length + " email messages received: " + cDeleted + " previously deleted messages were skipped.");
            } catch (Exception e) {
                log.error("Mail check failed. " + e.getMessage());
            } finally {
                // Closing with expunge set to true removes the flagged messages from the server.
                // Close errors are swallowed so that the store is still closed.
                try { if (f != null) f.close(true); } catch (Exception e) {}
                try { if (st != null) st.close(); } catch (Exception e) {}
            }
        }
    }

    /**
     * Resolves the subject to a recipient. The login from the [..] part, or the whole subject, is
     * first looked up lowercased as a user, then unchanged as a group in the site named in {..} or
     * in the global site. With no match, the mail goes to the default recipient unless none is set
     * or the config asks for returns, in which case it is bounced to the sender. A matching HTML
     * mail gets a plain-text request instead; otherwise each user of the expanded entity gets a
     * Post event.
     */
    private void deliverMessage(String sSubject, String sFrom, String sContent, Date dSent, boolean bHTML) {
        String sLogin;
        Entity e;
        Site sit;
        UserSet us;
        int i;

        class Post extends Q.Event {
            private User u;

            public Post(User u) {
                this.u = u;
            }

            public void log() {}

            public void dispatch() {
                // Posts with the bare sender address, the first body line as header, the full
                // body, and the urgent flag taken from the subject.
                u.getTMessageMan().postMessage(2, extractFromAddress(sFrom), getEMailHeader(sContent), sContent, isUrgent(sSubject));
            }
        }

        sLogin = extractLoginName(sSubject);
        e = s.getUserMan().getUserWithLogin(sLogin.toLowerCase());
        if (e == null) {
            sit = extractSite(sSubject);
            // extractSite returns null when the braces name an unknown site, and then no group
            // lookup is made.
            if (sit != null)
                e = s.getGroupMan().getGroupWithExtName(sLogin, sit.getName());
        }
        if (e == null)
            if (!mi.sDefaultRecipient.equals("") && !s.getConfig().isReturnEmailsWithInvalidRecipients()) {
                log.info("Forwarding undeliverable e-mail addressed to " + sLogin + " to " + mi.sDefaultRecipient);
                sendTextEMail(sFrom, mi.sDefaultRecipient, Text.format("T.Undeliverable e-mail addressed to %1", sLogin), sContent, false, 0);
            } else {
                log.info("Returning undeliverable e-mail addressed to " + sLogin);
                sendTextEMail(mi.sUserName, sFrom, Text.format("T.Re: Your e-mail addressed to %1", sLogin), Text.format("T.User or group %1 not found. Note: names are case sensitive.\n\n%2", sLogin, sContent), false, 0);
            }
        else
            if (!bHTML) {
                us = e.expand();
                for (i = 0 ; i < us.size() ; i++)
                    s.post(new Post(us.elementAt(i)));
            } else {
                log.info("Received HTML e-mail addressed to " + e.getExtName());
                sendTextEMail(mi.sUserName, sFrom, Text.get("T.Re:") + " [" + sSubject + "]", getHTMLErrorText(sLogin), false, 0);
            }
    }

    private String getHTMLErrorText(String sTo) {
        StringBuffer sb;

        sb = new StringBuffer();
        sb.append(Text.format("T.You sent your message to %1 in HTML format.  Please resend in PLAIN TEXT format.\n\n", sTo));
        sb.append(Text.get("T.If using Outlook, you can select Plain Text from the drop-down near the top of the message window."));
        return sb.toString();
    }

    /**
     * For example, "Note [ sales ] {East}" gives "sales". If either bracket is missing or ']'
     * comes before '[', the whole subject is used as the login.
     */
    private String extractLoginName(String sSubject) {
        int iLeftBracket, iRightBracket;

        iLeftBracket = sSubject.indexOf('[');
        iRightBracket = sSubject.indexOf(']');
        if (iLeftBracket == -1 || iRightBracket == -1 || iRightBracket < iLeftBracket)
            return sSubject;
        else
            return sSubject.substring(iLeftBracket + 1, iRightBracket).trim();
    }

    // If there is no explicit site, the global site is assumed
    private Site extractSite(String sSubject) {
        // For example, "{ East }" looks up the site "East", and the result is null if no site has
        // that name.
        int iLeftBrace, iRightBrace;

        iLeftBrace = sSubject.indexOf('{');
        iRightBrace = sSubject.indexOf('}');
        if (iLeftBrace == -1 || iRightBrace == -1 || iRightBrace < iLeftBrace)
            return s.getSiteMan().getGlobalSite();
        else
            return s.getSiteMan().getSiteWithExtName(sSubject.substring(iLeftBrace + 1, iRightBrace).trim());
    }

    /**
     * Cuts the bare address out around the first '@'. It scans left until a space, '<', a quote or
     * the start, and right until a space, '>', a quote or the end, so "x <a@b>" gives "a@b". A
     * string without '@' is returned whole.
     */
    private String extractFromAddress(String sFrom) {
        int iAtSign, iBegin, iEnd;

        if ((iAtSign = sFrom.indexOf('@')) == -1)
            return sFrom;
        else {
            scanBegin:
            for (iBegin = iAtSign ; iBegin > 0 ; iBegin--)
                switch (sFrom.charAt(iBegin - 1)) {
                    case ' ' :
                    case '<' :
                    case '"' :
                        break scanBegin;
                    default:
                        continue;
                }
            scanEnd:
            for (iEnd = iAtSign + 1 ; iEnd < sFrom.length() ; iEnd++)
                switch (sFrom.charAt(iEnd)) {
                    case ' ' :
                    case '>' :
                    case '"' :
                        break scanEnd;
                    default:
                        continue;
                }
            return sFrom.substring(iBegin, iEnd);
        }
    }

    /**
     * The header is the first line of the trimmed body with carriage returns removed, cut to 50
     * characters; an empty body gives an empty header.
     */
    private String getEMailHeader(String sContent) {
        String sHeader;
        int i;

        sHeader = trim(sContent);
        if ((i = sHeader.indexOf('\n')) != -1)
            sHeader = sHeader.substring(0, i);
        if (sHeader.length() > 50)
            sHeader = sHeader.substring(0, 50);
        return sHeader;
    }

    /**
     * Removes every '\r' as well as leading and trailing whitespace, so CRLF line ends become
     * plain '\n'.
     */
    private String trim(String s) {
        int i;

        s = s.trim();
        while ((i = s.indexOf('\r')) != -1)
            s = s.substring(0, i) + s.substring(i + 1, s.length());
        return s;
    }

    private boolean isUrgent(String sSubject) {
        return Text.toUpperCase(sSubject).indexOf(sUrgent) != -1;
    }

    /**
     * Sends to one recipient without an attachment; each call starts a separate EMailer that uses
     * the shared properties p.
     */
    public void sendTextEMail(String sFromName, String sTo, String sSubject, String sText, boolean bHTML, int iSession) {
        sendTextEMail(sFromName, new StringSet(sTo), sSubject, sText, "", "", false, bHTML, iSession);
    }

    public void sendTextEMail(String sFromName, StringSet ssTo, String sSubject, String sText, String sAttachFile, String sFile, boolean bDelete, boolean bHTML, int iSession) {
        EMailer em;

        em = new EMailer(s, mi, sFromName, ssTo, sSubject, sText, sAttachFile, sFile, bDelete, p, bHTML, iSession);
        em.start();
    }

    public void sendAlert(String sText) {
        // mi is fetched here because alerts can be sent before start has run.
        if (mi == null)
            mi = s.getSystemInfo().mi;
        if (!mi.sDefaultRecipient.equals("")) {
            sText += getAlertTrailerText();
            sendTextEMail("Messaging Server", mi.sDefaultRecipient, Text.get("T.Alert"), sText, false, 0);
        }
        // ReportLog always records the alert; its text includes the trailer only when an e-mail
        // was sent.
        ReportLog.log("Alert", 0, null, sText);
    }

    /*
    * We won't send an e-mail alert if one was sent within cWarningInterval seconds */
    public void sendWarning(String sText, String sWarningType, int cWarningInterval) {
        long iNow = System.currentTimeMillis();
        Long l = (Long) ht.get(sWarningType);
        // For example, an interval of 300 at time T stores T + 300000, so warnings of that type
        // before then are only logged and never reach ReportLog. The product is computed in int,
        // so intervals above 2147483 seconds overflow.
        if (l != null && l.longValue() >= iNow)
            log.info("Inhibiting mailing of warning: " + sText + " Minimum warning interval (secs): " + cWarningInterval);
         else {
            sendAlert(sText);
            ht.put(sWarningType, new Long(iNow + (cWarningInterval * 1000)));
        }
    }

    private String getAlertTrailerText() {
        StringBuffer sb;
        SimpleDateFormat df;
        String sTime;

        // Millisecond precision lets alerts raised within the same second be told apart.
        df = new SimpleDateFormat("MM/dd/yy HH:mm:ss:SSS");
        sTime = df.format(new java.util.Date());
        sb = new StringBuffer();
     sb.append("\nIP of this host: " + NetworkMan.getHostName());
        sb.append("\nCluster members: " + s.getClusterMan().getClusterMembers().toDelimited(","));
        sb.append("\nAlert generated: " + sTime);
        sb.append("\nAlert sent to: " + mi.sDefaultRecipient);
        sb.append("\nE-mail host: " + mi.sHost);
        return sb.toString();
    }

    public void sendVoiceEMail(User uFrom, UserSet usTo, String sAttachFile) {
        VMailer vm;

        // Each voice e-mail runs on its own VMailer, which receives the shared JavaMail
        // properties.
        vm = new VMailer(s, mi, uFrom, usTo, sAttachFile, p);
        vm.start();
    }
}
