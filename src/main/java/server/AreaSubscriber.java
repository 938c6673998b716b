package server;

// Aliases for a subscriber in an area.

class AreaSubscriber extends PhoneNumber
{  
    public AreaSubscriber(Site sit, String sPhoneNo, String sPost, String sPIN)
    {
        super(3, sit, sPhoneNo, sPost, sPIN);
    }
    
    public AreaSubscriber(Site sit, AreaCode pnArea, Subscriber pnSubscriber, String sPIN)
    {
        // The number is the area digits followed by the subscriber digits, with an empty post-dial
        // string.
        this(sit, pnArea.sPhoneNo + pnSubscriber.sPhoneNo, "", sPIN);
    }
    
    // Return dialing prefix.
    public String getAccessCode()
    {
        // An access code configured for the digits overrides the local and long-distance defaults.
        String sAccessCode = ti.acs.getAccessCode(sDigits);
        if (sAccessCode != null) return sAccessCode; // outside switch
        if (sDigits.startsWith(ti.sAreaCode))
            return ti.sLocalAccess;
        else // long-distance
            return ti.sLongDistanceAccess;
    }
    
    // Return actual phone number.
    public String getPhoneNo()
    {
        // Only local numbers under seven-digit dialing lose their area code.
        if (sDigits.startsWith(ti.sAreaCode) && ti.bSevenDigit)
            return stripLocalAreaCode();
        else  
            return sPhoneNo;
    }
    
    // Return true if internal subscriber.
    public boolean isInternal() { return false; }
    
    // Return true iff toll-free.
    public boolean isTollFree() 
    { 
        Boolean bTollFree = ti.tis.isTollFree(sDigits);
        // With no toll-free rule, a number is toll-free exactly when it is local.
        if (bTollFree == null) return sDigits.startsWith(ti.sAreaCode); // default true if local call
        return bTollFree;
    }
    
    // Strip area code prefix to comply with 7-digit local calling conventions.  
    // We remove the first prefix of digits that matches the area code.
    private String stripLocalAreaCode()
    {
        // Separators are kept and only the first digits are dropped: area "617" with "(617)
        // 555-1212" gives "() 555-1212".
        StringBuffer sb = new StringBuffer();
        int cAreaCode = ti.sAreaCode.length();
        int cStripped = 0;
        for (int i = 0; i < sPhoneNo.length(); ++i) {
            char c = sPhoneNo.charAt(i);
            if (cStripped < cAreaCode && Character.isDigit(c))
                ++cStripped;
            else
                sb.append(c);
        }
        return sb.toString();
    }
}
