/*
 * Carries the system's mail settings and serializes them in a binary form and in a keyed set form.
 * One constructor builds the settings from ServerConfig and encrypts both passwords on the way in.
 * Copying and the binary form pass the stored strings through as they are, while the keyed form
 * routes the passwords through writeEncrypted and readEncrypted. The SMTP getters resolve empty
 * SMTP fields to the mailbox values, and the enabled checks build on those resolved values.
 */
package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * System mail settings: the incoming mailbox that is polled (POP3/IMAP) and the SMTP server that
 * sends mail. Passwords are held encrypted (PKCrypto.encryptString).
 */
public class MailInfo
{
    public String sServerType;              // store protocol of the incoming mailbox ("pop3", "imap")
    public String sHost;                    // incoming mail host ("" = incoming mail off)
    public String sUserName;                // mailbox user, also the sender's address
    public String sPassword;                // mailbox password, encrypted
    public String sSMTPHost;                // SMTP host ("" = sHost)
    public String sSMTPUserName;            // SMTP user ("" = sUserName)
    public String sSMTPPassword;            // SMTP password, encrypted ("" = sPassword)
    public boolean bSMTPAuthentication;     // log in to the SMTP server?
    public int iCheckIntervalMillis;        // interval between mailbox checks
    public String sDefaultRecipient;        // recipient of alerts and undeliverable mail
    public String sDomainName;              // domain of the sender's address

    //-----------------------------------------------------------------------
    // MailInfo - the constructor.
    //-----------------------------------------------------------------------
    public MailInfo(ServerConfig sc)
    {
        sServerType = sc.getMailServerType();
        sHost = sc.getMailHost();
        sUserName = sc.getMailUserName();
        // The configuration value is encrypted here; the copy constructor and both read methods
        // take the field as already encrypted.
        sPassword = PKCrypto.encryptString(sc.getMailPassword());
        sSMTPHost = sc.getMailSMTPHost();
        sSMTPUserName = sc.getMailSMTPUserName();
        sSMTPPassword = PKCrypto.encryptString(sc.getMailSMTPPassword());
        bSMTPAuthentication = sc.isMailSMTPAuthentication();
        iCheckIntervalMillis = sc.getMailCheckInterval();
        sDefaultRecipient = sc.getMailDefaultRecipient();
        sDomainName = sc.getMailDomainName();
    }

    //-----------------------------------------------------------------------
    // MailInfo - constructs a deep copy of the given object.
    //-----------------------------------------------------------------------
    public MailInfo(MailInfo mi)
    {
        // The fields are immutable Strings and primitives, so copying the references is enough for
        // the copy to be independent.
        sServerType = mi.sServerType;
        sHost = mi.sHost;
        sUserName = mi.sUserName;
        sPassword = mi.sPassword;
        sSMTPHost = mi.sSMTPHost;
        sSMTPUserName = mi.sSMTPUserName;
        sSMTPPassword = mi.sSMTPPassword;
        bSMTPAuthentication = mi.bSMTPAuthentication;
        iCheckIntervalMillis = mi.iCheckIntervalMillis;
        sDefaultRecipient = mi.sDefaultRecipient;
        sDomainName = mi.sDomainName;
    }

    //-----------------------------------------------------------------------
    // MailInfo - the incomplete constructor, for use in reading from a
    // stream.
    //-----------------------------------------------------------------------
    public MailInfo()
    {
    }

    public MailInfo copy()
    {
        return new MailInfo(this);
    }

    public boolean isIncomingEnabled()
    {
        // Requires sHost to be set; the empty constructor leaves it null until read fills it.
        return !sHost.equals("");
    }

    public boolean isOutgoingEnabled()
    {
        // Because getSMTPHost falls back to sHost, outgoing mail is on whenever either host is
        // set. For example, sHost "" with sSMTPHost "mail1" enables only outgoing mail.
        return !getSMTPHost().equals("");
    }

    // The SMTP settings fall back to the mailbox's own when left empty.
    public String getSMTPHost()
    {
        // Example: sHost "in1" with sSMTPHost "" returns "in1".
        return sSMTPHost.equals("") ? sHost : sSMTPHost;
    }

    public String getSMTPUserName()
    {
        return sSMTPUserName.equals("") ? sUserName : sSMTPUserName;
    }

    /**
     * Both fields hold encrypted passwords, so the result is encrypted as well.
     */
    public String getSMTPPassword()
    {
        return sSMTPPassword.equals("") ? sPassword : sSMTPPassword;
    }

    //********************************** ANONYMOUS I/O ***********************************************************************
    public void write(DataOutputStream s) throws IOException
    {
        // Eleven fields in a fixed order. read(DataInputStream) must consume them in exactly this
        // sequence and with these types, so a new field goes in at the same place in both methods.
        s.writeUTF(sServerType);
        s.writeUTF(sHost);
        s.writeUTF(sUserName);
        s.writeUTF(sPassword);
        s.writeUTF(sSMTPHost);
        s.writeUTF(sSMTPUserName);
        s.writeUTF(sSMTPPassword);
        s.writeBoolean(bSMTPAuthentication);
        s.writeInt(iCheckIntervalMillis);
        s.writeUTF(sDefaultRecipient);
        s.writeUTF(sDomainName);
    }

    public static MailInfo read(DataInputStream s) throws IOException
    {
        // Same order as write(DataOutputStream).
        MailInfo mi = new MailInfo();
        mi.sServerType = s.readUTF();
        mi.sHost = s.readUTF();
        mi.sUserName = s.readUTF();
        mi.sPassword = s.readUTF();
        mi.sSMTPHost = s.readUTF();
        mi.sSMTPUserName = s.readUTF();
        mi.sSMTPPassword = s.readUTF();
        mi.bSMTPAuthentication = s.readBoolean();
        mi.iCheckIntervalMillis = s.readInt();
        mi.sDefaultRecipient = s.readUTF();
        mi.sDomainName = s.readUTF();
        return mi;
    }

    //**************************************** XML I/O ***********************************************************************
    public void write(VSDataOutputStream s, String sKey)
    {
        // The fields are written inside a set named sKey and closed by endWriteSet;
        // read(VSDataInputStream) opens the same key with readSet.
        s.writeSet(sKey);
        s.write("Server Type", sServerType);
        s.write("Host", sHost);
        s.write("User Name", sUserName);
        s.writeEncrypted("Password", sPassword);
        s.write("SMTP Host", sSMTPHost);
        s.write("SMTP User Name", sSMTPUserName);
        s.writeEncrypted("SMTP Password", sSMTPPassword);
        s.write("SMTP Authentication", bSMTPAuthentication);
        // The value is in milliseconds, although its key says only "Mail Check Interval".
        s.write("Mail Check Interval", iCheckIntervalMillis);
        s.write("Default Recipient", sDefaultRecipient);
        s.write("Domain Name", sDomainName);
        s.endWriteSet();
    }

    public static MailInfo read(VSDataInputStream s, String sKey, MailInfo miDefault) throws DLException
    {
        // A missing set yields a copy of miDefault. Otherwise each absent key falls back to the
        // matching default field.
        if (!s.readSet(sKey))
            return miDefault.copy();
        // The object starts from the empty constructor, so any field not assigned below would stay
        // null.
        MailInfo mi = new MailInfo();
        mi.sServerType = s.read("Server Type", miDefault.sServerType);
        mi.sHost = s.read("Host", miDefault.sHost);
        mi.sUserName = s.read("User Name", miDefault.sUserName);
        mi.sPassword = s.readEncrypted("Password", miDefault.sPassword);
        mi.sSMTPHost = s.read("SMTP Host", miDefault.sSMTPHost);
        mi.sSMTPUserName = s.read("SMTP User Name", miDefault.sSMTPUserName);
        mi.sSMTPPassword = s.readEncrypted("SMTP Password", miDefault.sSMTPPassword);
        mi.bSMTPAuthentication = s.read("SMTP Authentication", miDefault.bSMTPAuthentication);
        mi.iCheckIntervalMillis = s.read("Mail Check Interval", miDefault.iCheckIntervalMillis);
        mi.sDefaultRecipient = s.read("Default Recipient", miDefault.sDefaultRecipient);
        mi.sDomainName = s.read("Domain Name", miDefault.sDomainName);
        // Closes the set that readSet opened; it is reached only when the set was present.
        s.endReadSet();
        return mi;
    }
}
