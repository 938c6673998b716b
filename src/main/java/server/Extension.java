/*
 * Models an internal extension as a PhoneNumber that is always internal and toll free, needs the
 * internal-calls permission, and picks paging set-up strings for inside calls.
 */
package server;

import com.syvario.voice.server.prompt.AtomPrompt;
import com.syvario.voice.server.prompt.Prompt;

class Extension extends PhoneNumber {
    public Extension(Site sit, String sExtension, String sPost) {
        super(1, sit, sExtension, sPost, "");
    }
    
    public boolean isInternal() { 
        return true; 
    }
    
    public boolean isTollFree() { 
        return true; 
    }
    
    /**
     * Empty when sit is the same object as sitPBX; otherwise sitPBX supplies the prefix for this
     * site's name.
     */
    public String getAccessCode() {
        return sit == sitPBX ? "" : sitPBX.getExtensionPrefix(sit.getName()); 
    }
    
    /**
     * A non-empty callback wins, then a User with a non-empty DID phone, then the plain inside
     * set-up. getPageSetUpTypeString follows the same order.
     */
    protected String getPageSetUp(Entity eMacros, String sCallback) {
        if (!sCallback.equals("")) 
            return ti.pi.getInsidePageSetUpDI();
        else if (eMacros.isUser() && !((User) eMacros).getDIDPhone().equals(""))
            return ti.pi.getInsidePageSetUpDID();
        else
            return ti.pi.getInsidePageSetUp();
    }
    
    protected String getPageSetUpTypeString(Entity eMacros, String sCallback) {
        if (!sCallback.equals("")) 
            return TelephonyInfo.PagingInfo.piSetUpString[3];
        else if (eMacros.isUser() && !((User) eMacros).getDIDPhone().equals(""))
            return TelephonyInfo.PagingInfo.piSetUpString[5];
        else
            return TelephonyInfo.PagingInfo.piSetUpString[1];
    }
    
    public long getPermissionsMask() {
        return GroupInfo.PermissionsInfo.pInternalCalls; 
    }
    
    public Prompt getPermissionsPrompt() {
        return new AtomPrompt("P.no_permission_inside_calls");
    }
}
