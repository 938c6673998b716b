/*
 * Sends one e-mail on its own thread. The constructor stores every message setting, and run hands
 * them to a static synchronized send. That lock is on the class, so only one send runs at a time
 * across all instances. send builds a JavaMail session from the given properties and writes a text
 * or HTML body with an optional file attachment. It sends the message over SMTP and, when iSession
 * is non-zero, sends an acknowledgement on the server stream for both success and failure.
 * Afterwards it deletes the attachment if asked.
 */
package server;

import java.io.File;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class EMailer extends Thread {

    private static final Logger log = LoggerFactory.getLogger(EMailer.class);
	private Server s;
  private MailInfo mi;
  private String sFromName;
  private StringSet ssTo;
  private String sSubject;
  private String sText;
  private String sAttachFile;
  private String sFile;
  private boolean bDelete;
  private Properties p;
  private boolean bHTML;
  private int iSession;
	
	public EMailer(Server sNew, MailInfo miNew, String sFromNameNew, StringSet ssToNew, 
        String sSubjectNew, String sTextNew, String sAttachFileNew, String sFileNew,
        boolean bDeleteNew, Properties pNew, boolean bHTMLNew, int iSessionNew) {
		// The thread is named "EMail", so mail threads can be told apart in thread listings.
		super("EMail");
		s = sNew;
    mi = miNew;
    sFromName = sFromNameNew;
    ssTo = ssToNew;
    sSubject = sSubjectNew;
    sText = sTextNew;
    sAttachFile = sAttachFileNew;
    sFile = sFileNew;
    bDelete = bDeleteNew;
    p = pNew;
    bHTML = bHTMLNew;
    iSession = iSessionNew;
	}
  
	@Override
  public void run() {
    send(s, mi, sFromName, ssTo, sSubject, sText, sAttachFile, sFile, bDelete, p, bHTML, iSession);
  }
  
  /**
   * Static synchronized locks EMailer.class, so concurrent EMailer threads queue here one after
   * another.
   */
  private static synchronized void send(Server s, MailInfo mi, String sFromName, StringSet ssTo, 
          String sSubject, String sText, String sAttachFile, String sFileName, boolean bDelete, Properties p, boolean bHTML, int iSession) {
    Transport t = null;
    String sUsername = null;
    String sPassword = null;
    try {
      // The auth flag is written into the caller's Properties object itself. Without
      // authentication the username and password stay null and are passed to connect as null.
      if (mi.bSMTPAuthentication) {
        p.put("mail.smtp.auth", "TRUE");
        sUsername = mi.getSMTPUserName();
        sPassword = PKCrypto.decryptString(mi.getSMTPPassword());
      }
      else
        p.put("mail.smtp.auth", "false");
      Session se = Session.getInstance(p, null);
      String sFrom = mi.sUserName;
      if (!mi.sDomainName.equals(""))
        sFrom += "@" + mi.sDomainName;
      MimeMessage m = new MimeMessage(se);
      if (sFrom.equals("")) 
        sFrom = "SyvarioServer";      
      // The display name falls back to mi.sUserName when no sender name was given.
      m.setFrom(
          new InternetAddress(
            sFrom, sFromName.equals("") ? mi.sUserName : sFromName));
      m.setSubject(sSubject);
      // A malformed recipient makes InternetAddress throw, which lands in the catch below and is
      // acknowledged as a failure.
      for (int i = 0; i < ssTo.size(); i++)
        m.addRecipient(
            MimeMessage.RecipientType.TO, 
            new InternetAddress(ssTo.elementAt(i)));
      MimeBodyPart bpText = new MimeBodyPart();
      if (bHTML)
        bpText.setContent(sText, "text/html");
      else
        bpText.setText(sText);
      MimeMultipart mp = new MimeMultipart();
      mp.addBodyPart(bpText);
      // An empty path means no attachment. The file is read from sAttachFile but shown to
      // recipients under sFileName.
      if (!sAttachFile.equals("")) {
        MimeBodyPart bpAttachment = new MimeBodyPart();
        bpAttachment.setDataHandler(
            new DataHandler(new FileDataSource(sAttachFile)));
        bpAttachment.setFileName(sFileName);
        mp.addBodyPart(bpAttachment);
      }
      m.setContent(mp);
      // saveChanges fills in the message headers before the message goes to the transport.
      m.saveChanges();
      t = se.getTransport("smtp");
      t.connect(mi.getSMTPHost(), sUsername, sPassword);

      t.sendMessage(m, m.getAllRecipients());
      t.close();
      
      log.info("Sent e-mail to " + ssTo.toString());
      // A zero session skips the acknowledgement; codes 0 and 44 are passed through as given.
      if (iSession != 0)
        s.getServerStream().sendAck(iSession, 0);      
      }    
    catch (Exception e) {
      // t is still null if the failure came before getTransport; otherwise this releases a
      // connection left open by a failed connect or send.
      close(t);
      log.error("Send e-mail from " + sFromName + " failed: " + e.getMessage());
      if (iSession != 0)
        s.getServerStream().sendAck(iSession, 44, e.getMessage());
      }
    // This runs after both the success and failure paths, so a failed send still removes the
    // attachment when bDelete is set.
    if (bDelete)
      deleteAttachment(sAttachFile);
    }
  /**
   * The boolean result of File.delete is ignored; only a SecurityException is logged.
   */
  private static void deleteAttachment(String sAttachFile) {
    try {
    	File file = new File(sAttachFile);
    	file.delete();
    }
    catch (SecurityException e) {
     log.error("deleteAttachment() failed for " + sAttachFile + ": " + 
          e.getMessage());
    }
  }
  
  /**
   * Null-tolerant close that logs instead of throwing, so cleanup inside the catch cannot raise a
   * second exception.
   */
  private static void close(Transport t) { 
    try {
      if (t != null)
        t.close();
    }
    catch (Exception e) {
      log.error("close() of Transport failed in Emailer.send(): " + e.getMessage());
    }

  }
	
	}
