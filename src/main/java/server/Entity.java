/*
 * Defines the abstract base for named server entities and the static helpers that classify, look
 * up, sort and validate them by name. The first character of an internal name fixes the entity
 * type through sPrefixes; for users, UserMan further decides the subtype. Static lookups send a
 * name to the matching manager on the given Server. Instance methods build spoken prompts,
 * qualified external names and report or log names from getExtName, getSiteName and the Site
 * resolved through the Server. Many base methods return a neutral default or call Debug.fail, and
 * subclasses override the ones they use.
 */
package server;

import com.syvario.voice.server.prompt.FatPrompt;
import com.syvario.voice.server.prompt.Prompt;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.Util;

public abstract class Entity {
    /**
     * Entity type codes; each value is also the index of its label in saTypeNames and of its name
     * prefix character in sPrefixes.
     */
    public static final int etSystem = 0;
    public static final int etSite = 1;
    public static final int etGroup = 2;
    public static final int etUser = 3;
    public static final int etLocation = 4;
    
    public static final int etDevice = 5;
    public static final int etPhone = 6;
    public static final int etVMI = 7;
    public static final int etEMail = 8;
   
    private static final Logger log=LoggerFactory.getLogger(Entity.class);
    
    private static final String[] saTypeNames = {
    	"T.System", "T.Site", "T.Group", "T.User","T.Location", 
    	"T.Device","T.Phone","T.VMI","T.EMail"};
    
    /**
     * Subtype codes, which split users into ordinary, address and personal kinds; each value is
     * the index of its label in saSubtypeNames.
     */
    public static final int tyUser = 0;
    public static final int tyAddress = 1;
    public static final int tyPersonal = 2;
    public static final int tyGroup = 3;
    public static final int tyLocation = 4;
    public static final int tySite = 5;
    public static final int tyDevice = 6;
    
    public static final int cSubtypes = 7;
    
    private static final String[] saSubtypeNames = {
    	"T.User", "T.Address", 
        "T.Personal", "T.Group", 
        "T.Location", "T.Site", "T.Device"};
    
    // The first character of an internal name selects its entity type by index.
    private static String sPrefixes = "xsguldpvn";
    
    public static final String sSystemName = "x-system";
     
    /**
     * Plurality codes passed to the name and ident prompt overloads; the base implementations
     * ignore them and fall back to the plain prompt.
     */
    public static final int plCollective = 0;
    public static final int plSingular = 1;
    public static final int plPlural = 2;
    public static final int plAll = 3;
 
    /**
     * Maximum lengths, in characters, enforced by the validators below.
     */
    public static final int cMaxName = 50;
    public static final int cMaxIdentPhrase = 100;
    public static final int cMaxDescription = 100;
    public static final int cMaxLoginName = 50;
    public static final int cMaxPhoneNo = 50;
    public static final int cMaxEMail = 60;
    public static final int cMaxNickName = 200;
    
    /**
     * Type code fixed at construction; the is... instance checks compare against this field rather
     * than against the name prefix.
     */
    protected int iType;
    /**
     * Internal name; its first character is expected to match the entity type through sPrefixes.
     */
    protected String sName;
    protected Server s;
    
    protected Entity(int iType, Server s, String sName){
        this.iType=iType;
        this.s = s;
        this.sName=sName;
    }
    
    public int getType(){ 
    	return iType;
    }
    
    /**
     * Maps the first character to its position in sPrefixes, so 'g' at index 2 gives etGroup; an
     * unknown first character or an empty name gives -1.
     */
    public static int getType(String sName) {
        if(sName.length()>0)
            return sPrefixes.indexOf(sName.charAt(0));
        return -1;
    }
    
    public String getTypeName() {
        return Text.get(saTypeNames[iType]);
    }
    
    public static String getTypeName(int iType) {
        return Text.get(saTypeNames[iType]);
    }
    
    public int getSubtype() {
    	return getSubtype(sName);
    }
    
    /**
     * Non-user types map directly to a subtype. Users need UserMan to pick ordinary, personal or
     * address. System, phone, VMI, email and unknown names give -1.
     */
    public static int getSubtype(String sName) {
    	switch(Entity.getType(sName)) {
    	case etUser:
    		return getExtendedUserType(sName);
    	case etGroup:
    		return tyGroup;
    	case etSite:
    		return tySite;
    	case etLocation:
    		return tyLocation;
    	case etDevice:
    		return tyDevice;
    	default:
    		return -1;
    	}
    }
    
    /**
     * UserMan's codes are not in subtype order: 1 maps to tyPersonal and 2 to tyAddress, while
     * tyAddress is 1 and tyPersonal is 2. Any other code gives -1.
     */
    private static int getExtendedUserType(String sName) {
    	int iUtyp = UserMan.getUserType(sName);
    	switch(iUtyp) {
    	case 0:
    		return tyUser;
    	case 1:
    		return tyPersonal;
    	case 2:
    		return tyAddress;
    	default:
    		return -1;
    	}
    }
    
    public String getSubtypeName() {
    	return getSubtypeName(getSubtype());
    }
    
    /**
     * -1 means no subtype and yields an empty string; any other value indexes saSubtypeNames
     * directly, so it must be a ty constant.
     */
    public static String getSubtypeName(int iSubtype) {
    	if(iSubtype==-1) {
    	   return "";
    	}
    	else {
    		 return Text.get(saSubtypeNames[iSubtype]);
    	}
    }
    
    public static boolean isUserName(String sName) {
        return getType(sName)==Entity.etUser;
    }
    
    public static boolean isGroupName(String sName) {
        return getType(sName)==Entity.etGroup;
    }
    
    public static boolean isLocationName(String sName) {
        return getType(sName)==Entity.etLocation;
    }
    
    public static boolean isPhoneName(String sName) {
        return getType(sName)==Entity.etPhone;
    }
    
    public static boolean isSiteName(String sName) {
        return getType(sName)==Entity.etSite;
    }
    
    public static boolean isDeviceName(String sName) {
        return getType(sName)==Entity.etDevice;
    }
    
    public static boolean isVMIName(String sName) {
        return getType(sName)==Entity.etVMI;
    }
    
    public static boolean isEmailName(String sName) {
        return getType(sName)==Entity.etEMail;
    }
    
    /**
     * These three checks consult UserMan through getSubtype, unlike the prefix-only checks above.
     */
    public static boolean isOrdinaryUserName(String sName) {
    	return getSubtype(sName)==tyUser;
    }
    
    public static boolean isAddressName(String sName) {
    	return getSubtype(sName)==tyAddress;
    }
    
    public static boolean isPersonalName(String sName) {
    	return getSubtype(sName)==tyPersonal;
    }

    public String getName(){
        return sName;
    }
    
   public void setName(String sName) {
        this.sName = sName;
    }
    
   public Server getServer() {
	   return s;
   }
   
   public boolean isGroup() {
       return iType==etGroup;
   }
   
   public boolean isUser() {
       return iType==etUser;
   }
   
   public boolean isPhone() {
       return iType==etPhone;
   }
   
   public boolean isLocation() {
       return iType==etLocation;
   }
   
   public boolean isSite() {
       return iType==etSite;
   }
   
   public boolean isDevice() {
       return iType==etDevice;
   } 
   
   public boolean isVMI() {
       return iType==etVMI;
   }

   public boolean isEMail() {
       return iType==etEMail;
   }
   
   public UserSet expand() {
       return new UserSet();
   }
   
   /**
    * Names that getEntity cannot resolve are skipped; each resolved entity contributes its own
    * expansion, and the base expansion is an empty UserSet.
    */
   public static UserSet expand(Server s, StringSet ssNames) {
       UserSet us=new UserSet();
       for(int i=0;i<ssNames.size();i++) {
           Entity e=Entity.getEntity(s,ssNames.elementAt(i));
           if(e!=null)
               us.add(e.expand());
       }
       return us;
   }
   
   public boolean isGreeting() {
       return false;
   }
   
   /**
    * Methods whose base body calls Debug.fail are valid only on subclasses that override them; the
    * matching is... or has... method reports whether the feature applies.
    */
   public Prompt getGreetingPrompt() {
       Debug.fail();
       return null;
   }
   
   public String getGreetingPromptFile() {
       Debug.fail();
       return null;
   }

   public boolean isForwarding() {
   	return false;
   }
   	
   public boolean hasForwardingPermissions() {
       return false;
   }
   
   public String getForwardingName() {
       Debug.fail();
       return null;
   }
   
   public PhoneNumber getForwardingNo(Party pCaller) {
       Debug.fail();
       return null;
   }
   
   public boolean isBlockingCallsFrom(Party p) {
       return false;
   }
   
   public boolean isPageable() {
       return false;
   }
   
   public String getPagerPhone() {
       Debug.fail();
       return null;
   }
   
   public String getSpokenName() {
       Debug.fail();
       return null;
   }
   
   public StringSet getSpokenNames() {
       Debug.fail();
       return null;
   }
   
   /**
    * Counts only users, groups, locations and sites for the given site; devices and phones are not
    * included.
    */
   public static int getCountNames(Server s, String sSite) {
       int c=s.getUserMan().getCountNames(sSite);
       c+=s.getGroupMan().getCountNames(sSite);
       c+=s.getLocationMan().getCountNames(sSite);
       c+=s.getSiteMan().getCountNames(sSite);
           
      return c;
   }
   
   public boolean isIdentPhrase() {
       return false;
   }
   
   public Prompt getIdentPrompt() {
       Debug.fail();
       return null;
   }
   
   public String getIdentPromptText() {
       Debug.fail();
       return null;
   }

   public boolean isAvailable(Party pCall, int iPriority, boolean bMessage, boolean bForwarding) {
       Debug.fail();
       return false;
   }
   
   public abstract Prompt getNamePrompt();
   
    public abstract String getExtName();
    
   public EntityData getEntityData() {
	   Debug.fail();
	   return null;
   }

   /**
    * An entity at the default site gets its bare external name; otherwise the site's external name
    * follows a colon, e.g. "Ann" at a site named "North" gives "Ann:North", which parseExtName and
    * parseSiteName split back apart.
    */
   public String getQualExtName(String sDefaultSite) {
       if(getSiteName().equals(sDefaultSite))
           return getExtName();
       else
           return getExtName()+":"+getSite().getExtName(); 
   }
 
   public String getQualExtName() {
       if(getSiteName().equals(SiteMan.getGlobal()))
           return getExtName();
       else
           return getExtName()+":"+getSite().getExtName();
   }
   
   public String getPIN() {
       Debug.fail();
       return null;
   }
   
   /**
    * A name containing a comma is wrapped in double quotes, then a non-global site is appended
    * after "::". For example, internal name "u..." with external name "Smith, Ann" at site "North"
    * gives "\"U-Smith, Ann\"::North".
    */
   public String getReportName() {
       String sReportName=getQualName();
       if(sReportName.indexOf(",")!=-1)
          sReportName="\""+sReportName+"\""; 
       if(!getSiteName().equals(SiteMan.getGlobal()))
          sReportName+="::"+getSite().getExtName();  
       return sReportName;
   }
   
   /**
    * The internal name's first character, uppercased, acts as a type tag before the external name;
    * for example, a user with external name "Ann" gives "U-Ann". Requires a non-empty internal
    * name.
    */
   public String getQualName() {
       return Character.toUpperCase(sName.charAt(0))+"-"+getExtName();

   }
   
   public abstract String getSiteName();
   
   public Site getSite() {
       return s.getSiteMan().getSite(getSiteName());
   }
   
   /**
    * The base local site is the home site; subclasses may return a different current site, which
    * the prompt methods below report as "currently in".
    */
   public Site getLocalSite() {
       return getSite();
   }
   
   public String getLocalSiteName() {
       return getLocalSite().getName();
   }
   
   public SiteSet getLocalSites() {
       return new SiteSet(getLocalSite());
   }
   
   public boolean isGlobal() {
	   return getSiteName().equals("s-global");
   }
    
   public Prompt getNamePrompt(int iPlurality) {
       return getNamePrompt();
   }
   
   /**
    * The site is added only for a non-global entity whose local site is a different object from
    * the party's local site. The template with P.in is used when the entity is at its home site,
    * and the one with P.currently_in when its local site differs from its home site.
    */
   public Prompt getNamePrompt(Party p) {
       if(!isGlobal() && getLocalSite()!=p.getLocalSite()) {
             if(getLocalSite().equals(getSite()))
                 return new FatPrompt("1,P.in,2",getNamePrompt(),getLocalSite().getNamePrompt());
             else
                 return new FatPrompt("1,P.currently_in,2",getNamePrompt(),getLocalSite().getNamePrompt());
       }
       else
           return getNamePrompt();
   }
   
   /**
    * Same site qualification as getNamePrompt(Party), but wraps the plurality-specific name
    * prompt.
    */
   public Prompt getNamePrompt(Party p, int iPlurality) {
       if(!isGlobal() && getLocalSite()!=p.getLocalSite()) {
           if(getLocalSite().equals(getSite()))
               return new FatPrompt("1,P.in,2",getNamePrompt(iPlurality),
                          getLocalSite().getNamePrompt());
           else
               return new FatPrompt("1,P.currently_in,2",getNamePrompt(iPlurality),
                          getLocalSite().getNamePrompt());
       }
       else
           return getNamePrompt(iPlurality);
   }
   
   public Prompt getIdentPrompt(Party p) {
	   return getIdentPrompt(plCollective,p);
   }
   
   /**
    * A null party always takes the qualified branch. Otherwise the "from" site is added only for a
    * non-global entity whose home site is not the party's local site.
    */
   public Prompt getIdentPrompt(int iPlurality, Party p) {
       if(p!=null && (isGlobal() || getSite()==p.getLocalSite())) 
           return getIdentPrompt(iPlurality);
       else
           return new FatPrompt("1,P.from,2",getIdentPrompt(iPlurality),
                  getSite().getNamePrompt());  
   }
   
   public Prompt getIdentPrompt(int iPlurality) {
       return getIdentPrompt();
   }
   
   /**
    * Only site, group, user, location, device and phone names are routed to a manager. System,
    * VMI, email and unrecognized names log a warning and return null, as does any name the manager
    * cannot find.
    */
   public static Entity getEntity(Server s, String sName) {
       switch(getType(sName)) {
       case Entity.etSite:
           return s.getSiteMan().getSite(sName);
       case Entity.etGroup:
           return s.getGroupMan().getGroup(sName);
       case Entity.etUser:
           return s.getUserMan().getUser(sName);
       case Entity.etLocation:
           return s.getLocationMan().getLocation(sName);
       case Entity.etDevice:
           return s.getDeviceMan().getDevice(sName);
       case Entity.etPhone:
           return s.getPhoneMan().getPhone(sName);
       default:
       }
       log.warn("WARNING - Unrecognized type for entity name: "+sName);
       return null;
   }
   
   /**
    * Adds getEntity's result for every name, without the null filter that expand(Server,
    * StringSet) applies.
    */
   public static EntitySet getEntities(Server s, StringSet ssNames) {
       EntitySet es=new EntitySet();
       for(int i=0;i<ssNames.size();i++)
           es.add(Entity.getEntity(s,ssNames.elementAt(i)));
       return es;
   }
   
   /**
    * Site and device names are returned for the whole server, and sSite is ignored for them; other
    * types are filtered by site.
    */
   public static StringSet getEntityNames(Server s,int iEntityType, String sSite) {
       switch(iEntityType) {
       case Entity.etSite:
           return s.getSiteMan().getSiteNames();
       case Entity.etGroup:
           return s.getGroupMan().getGroupNames(sSite);
       case Entity.etUser:
           return s.getUserMan().getUserNames(sSite);
       case Entity.etLocation:
           return s.getLocationMan().getLocationNames(sSite);
       case Entity.etDevice:
           return s.getDeviceMan().getDeviceNames();
       default:
       }
       Debug.fail();
       return null;
   }
   
   public static NameInfoSet getNameInfoSet(Server s, String sSiteName) {
       return s.getNameInfoMan().getCache().getUserAndGroupNameInfo(sSiteName);
   }
   
   public String getLogName() {
	   if(getSiteName().equals(SiteMan.getGlobal()))
		   return getDisplayName();
	   else
		   return getDisplayName()+"-"+getSite().getAbbrevName();
   }
   
   public String getDisplayName() {
       return getExtName();
   }
     
   public String getQualDisplayName() {
       return getDisplayName();
   }
   
   /**
    * Sorts a copy, so the caller's set keeps its order, unlike sort which reorders its argument.
    */
   public static StringSet getSortedNames(Server s, StringSet ssNames) {
       StringSet ssSorted=ssNames.copy();
       sort(s,ssSorted);
       return ssSorted;
   }
   
   /**
    * Builds one sort key per name in the same order, so position i in both lists refers to the
    * same entity. sortCI then reorders ssNames in place by those keys, and the same set is
    * returned.
    */
   public static StringSet sort(Server s, StringSet ssNames) {
       StringSet ssKeys=new StringSet();
       for(int i=0;i<ssNames.size();i++) {
           Object o=getEntity(s,ssNames.elementAt(i));
           ssKeys.addMulti(((Entity)o).getSortKey());
       }
       ssNames.sortCI(ssKeys);
       return ssNames;
   }
   
   public String getSortKey(){
       return getExtName();
    }
   
   /**
    * Subclasses add the paths of their files; the base adds none, so getExistingFileNames adds
    * nothing for it.
    */
   public void getFileNames(StringSet ssFileNames){
   }
   
   /**
    * Collects candidate paths into a private set first, then copies into ssExisting only those
    * that exist on disk, leaving earlier contents of ssExisting in place.
    */
   public void getExistingFileNames(StringSet ssExisting) {
       StringSet ssFileNames=new StringSet();
       getFileNames(ssFileNames);
       for(int i=0;i<ssFileNames.size();i++) 
           if(Util.fileExists(ssFileNames.elementAt(i)))
               ssExisting.addMulti(ssFileNames.elementAt(i));  
   }
   
   /**
    * Valid only if every character is a permitted name character, the name is all lowercase and
    * its first character is a known type prefix. An empty name fails because getType returns -1.
    */
   public static boolean isValidInternalName(String sName) {
       for(int i=0;i<sName.length();i++)
           if(Text.getValidNameChars().indexOf(sName.charAt(i))==-1)
               return false;
       return sName.equals(sName.toLowerCase()) && getType(sName)!=-1;
    }
   
   public static boolean isValidLoginName(String sName) {
       return isValidLoginName(sName, new StringBuffer());
   }
   
   /**
    * Checks in order: not empty, only permitted login characters, at most cMaxLoginName
    * characters, no surrounding whitespace. The first failure appends one message to sbError and
    * returns false.
    */
   public static boolean isValidLoginName(String sName, StringBuffer sbError) {
       if(sName.length()==0) {
    	  sbError.append(Text.get("T.Login name must be provided"));
    	  return false;
       }
       for(int i=0;i<sName.length();i++) {
           if(Text.getValidLoginChars().indexOf(sName.charAt(i))==-1) {
        	   sbError.append(Text.format("T.User ID %1 contains invalid character: %2",sName,""+sName.charAt(i)));
               return false;
           }
       }
       if(sName.length()>cMaxLoginName) {
    	   sbError.append(Text.format("T.Length of User ID %1 exceeds %2 characters",sName,new Integer(cMaxLoginName)));
           return false;
       }
       if(!sName.equals(sName.trim())) {
    	   sbError.append(Text.format("T.User ID %1 begins or ends with a space character",sName));
           return false;
       }
       return true;
   }
   
   public static boolean isValidExternalName(String sName) {
	   return isValidName(sName);
   }
   
   public static boolean isValidName(String sName) {
	   return isValidName(sName,cMaxName);
   }
   
   public static boolean isValidName(String sName, StringBuffer sb) {
	   return isValidName(sName,cMaxName,sb);
   }
   
   public static boolean isValidNickName(String sName, StringBuffer sb) {
       return isValidName(sName,cMaxNickName,sb);
   }
   
   public static boolean isValidIdentPhrase(String sName) {
       return isValidName(sName,cMaxIdentPhrase);
   }
   
   public static boolean isValidIdentPhrase(String sName, StringBuffer sb) {
       return isValidName(sName,cMaxIdentPhrase,sb);
   }
   
   private static boolean isValidName(String sName, int cMaxLength) {
	   return isValidName(sName,cMaxLength,new StringBuffer());
   }
   
   /**
    * An empty name is valid. Otherwise the checks run in order: permitted characters, length
    * limit, first character a letter or digit, and no surrounding whitespace; the first failure
    * appends one message to sb. A leading space already fails the first-character check, so the
    * trim check only rejects trailing whitespace.
    */
   private static boolean isValidName(String sName, int cMaxLength, StringBuffer sb) {
       if(sName.equals(""))
           return true;
       for(int i=0;i<sName.length();i++) {
           if(Text.getValidNameChars().indexOf(sName.charAt(i))==-1) {
        	   sb.append(Text.format("T.Name %1 has invalid character: %2",sName,""+sName.charAt(i)));
        	   return false;
           }
       }
       if(sName.length()>cMaxLength) {
           sb.append(Text.format("T.Length of name %1 exceeds %2 characters",sName,new Integer(cMaxLength)));
           return false;
       }
       if(!Character.isLetter(sName.charAt(0)) && !Character.isDigit(sName.charAt(0))) {
           sb.append(Text.format("T.Name %1 does not start with a letter or digit: %1",sName));
           return false;
       }
       if(!sName.equals(sName.trim())) {
    	   sb.append(Text.format("T.Name %1 ends with one or more space characters",sName));
           return false;
       }
       return true;
   }
   
   /**
    * Only the length is checked: 50 characters pass and 51 fail.
    */
   public static boolean isValidPhoneNo(String sPhoneNo, StringBuffer sb) {
       if(sPhoneNo.length()>cMaxPhoneNo) {
           sb.append(Text.format("Phone number %1 has more than %2 characters",sPhoneNo, new Integer(cMaxPhoneNo)));
           return false;
       }
       return true;
   }
   
   public static boolean isValidEMailAddr(String sEMail, StringBuffer sb) {
       if(sEMail.length()>cMaxEMail) {
           sb.append(Text.format("Email address %1 has more than %2 characters",sEMail, new Integer(cMaxEMail)));
           return false;
       }
       return true;
   }
   
   public static boolean isValidDescription(String sDescription, StringBuffer sb) {
       if(sDescription.length()>cMaxDescription) {
           sb.append(Text.format("T.Description %1 has more than %2 characters",sDescription,new Integer(cMaxDescription)));
           return false;
       }
       return true;
   }
   
   public static String getEntityPhoneNo(String sName, ServerConfig sc){
       return EntityPhoneNumberMan.getPhoneNo(sName,sc);
    }
   
   /**
    * The site is resolved first, and an unknown site gives null before any lookup. Users are then
    * found by login and sites by external name alone, while the other subtypes are looked up
    * within the resolved site. For example, "Ann:North" with tyGroup looks for group "Ann" at the
    * site whose external name is "North".
    */
   public static Entity getEntityWithQualExtName(Server s, int iSubtype, String sQualExtName) {
       String sSiteName=getSiteNameFromQualExtName(s,sQualExtName);
       if(sSiteName.equals(""))
           return null;
       String sExtName=parseExtName(sQualExtName);
       switch(iSubtype) {
       case tyUser:
           return s.getUserMan().getUserWithLogin(sExtName);
       case tyAddress:
           return s.getUserMan().getAddressWithExtName(sExtName,sSiteName);
       case tyLocation:
           return s.getLocationMan().getLocationWithExtName(sExtName,sSiteName);
       case tyGroup:
           return s.getGroupMan().getGroupWithExtName(sExtName,sSiteName);
       case tyDevice:
           return s.getDeviceMan().getDeviceWithExtName(sExtName,sSiteName);
       case tySite:
           return s.getSiteMan().getSiteWithExtName(sExtName);
       default:
           Debug.fail();
       }
       return null;
   }
   
   /**
    * Each lookup below returns an entry in every path, so each identifier becomes a key, mapped to
    * null when unresolved. LinkedHashMap keeps input order, and a repeated identifier keeps its
    * first position.
    */
   public static LinkedHashMap<String,String> getEntityNamesWithGenericIdentifier(Server s,
                        StringSet ssIdentifiers, int[] iSubtypes) {
	   LinkedHashMap<String,String> lNames=new LinkedHashMap<String,String>(ssIdentifiers.size());
       for(int i=0;i<ssIdentifiers.size();i++) {
           Map.Entry<String,String> e=getEntityWithGenericIdentifier(
               s,ssIdentifiers.elementAt(i),iSubtypes);
           if(e!=null)
               lNames.put(e.getKey(),e.getValue());
       }
       return lNames;
   }
        
   /**
    * Tries the subtypes in the order given, and the first hit wins; a user counts only if it is
    * ordinary. Only tyUser and tyGroup are handled. If nothing matches, the entry holds the
    * identifier with a null internal name.
    */
   public static Map.Entry<String,String> getEntityWithGenericIdentifier(
                                   Server s, String sIdentifier, int[] iSubtypes) {
       for(int i=0;i<iSubtypes.length;i++) {
           switch(iSubtypes[i]) {
	           case tyUser:
	               User u = s.getUserMan().getUserWithGenericIdentifier(sIdentifier);
	               if(u!=null && u.isOrdinary())
	                   return new AbstractMap.SimpleEntry<String,String>(sIdentifier,u.getName());
	               break;
	           case tyGroup:
	               Group g=s.getGroupMan().getGroupWithGenericIdentifier(sIdentifier);
	               if(g!=null)
	                   return new AbstractMap.SimpleEntry<String,String>(sIdentifier,g.getName());
	               break;
	           default:
	               Debug.fail();
          }
       }
       return new AbstractMap.SimpleEntry<String,String>(sIdentifier,null);   
   }
   
   /**
    * Returns the internal name of the site named after the colon, or of the global site when there
    * is no colon; returns "" if no site has that external name.
    */
   public static String getSiteNameFromQualExtName(Server s, String sQualExtName) {
       String sExtSite=parseSiteName(sQualExtName);
       Site sit = s.getSiteMan().getSiteWithExtName(sExtSite);
       return sit==null? "" : sit.getName();      
   }
           
   /**
    * Splits at the first colon only, so "A:B:C" gives "A" here and "B:C" from parseSiteName.
    */
   public static String parseExtName(String sQualExtName) {
       int iColon=sQualExtName.indexOf(":");
       if(iColon==-1)
           return sQualExtName;
       return sQualExtName.substring(0,iColon);
   }
   
   public static String parseSiteName(String sQualExtName) {
       int iColon=sQualExtName.indexOf(":");
       if(iColon==-1)
           return SiteMan.getGlobalExtName();
       return sQualExtName.substring(iColon+1);
   }
   
   public String toString() {
       return sName;
   }

}
