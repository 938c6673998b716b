/*
 * Holds the dictation setup: named Config entries and per-login Profiles. Each Config carries its
 * data fields, output directory, maximum recording length, data file extension and
 * save-on-disconnect flag. Each Profile's field list starts with the login and the config name. A
 * login is mapped to its Config by finding its Profile and then the Config with that name. Field
 * types are parsed from short text forms by FieldType.create, which picks the subclass by first
 * letter and throws FieldTypeException on bad syntax.
 */
package server;

import com.syvario.voice.server.prompt.AtomPrompt;
import com.syvario.voice.server.prompt.Prompt;

import java.util.Vector;

public class DictInfo {
    public ConfigSet  cs;
    public ProfileSet ps;

    /**
     * Positions in a Profile's field list: the login comes first and the config name second,
     * matching Profile.getLogin and getConfigName.
     */
    public static final int piLogin     = 0;
    public static final int piConfigName = 1;

    /**
     * The profile must exist; the returned set is the profile's own field list, not a copy.
     */
    public StringSet getProfileFieldValues(String sLogin) {
        Profile p = ps.find(sLogin);
        Debug.assertx(p != null);
        return p.ssFields;
    }

    /**
     * Resolves the login's profile, then looks up the config by the profile's config name; returns
     * null when no config has that name.
     */
    public Config getConfig(String sLogin)
                                {return cs.find(getConfigName(sLogin));}
    public String getConfigName(String sLogin)
                                {return ps.find(sLogin).getConfigName();}

    /**
     * Settings shared by every login whose profile names this config; DictCMState reads dfs to
     * decide which fields to ask for, and in what order.
     */
    public static class Config {
        public String sName;
        public StringSet ssProfileFields;
        public DataFieldSet dfs;
        public String sOutputDir;
        public int cMaxRecordingLength;
        public String sOutputDataFileExt;
        public boolean bSaveOnDisconnect;

        public Config(String sName,StringSet ssProfileFields,DataFieldSet dfs,String sOutputDir,int cMaxRecordingLength,
                      String sOutputDataFileExt,boolean bSaveOnDisconnect) {
            this.sName = sName;
            this.ssProfileFields = ssProfileFields;
            this.dfs = dfs;
            this.sOutputDir = sOutputDir;
            this.cMaxRecordingLength = cMaxRecordingLength;
            this.sOutputDataFileExt = sOutputDataFileExt;
            this.bSaveOnDisconnect = bSaveOnDisconnect;
        }
    }

    public static class ConfigSet {
        private Vector vConfigs = new Vector();

        public void addMulti(Config df)
                                {vConfigs.addElement(df);}
        public Config elementAt(int i)
                                {Debug.assertx(0 <= i && i < size());
                                 return (Config) vConfigs.elementAt(i);}
        public int    size()    {return vConfigs.size();}
        /**
         * The name match ignores case, and the first match in insertion order wins.
         */
        public Config find(String sName)
                                {for (int i = 0;i < size();i++)
                                     if (elementAt(i).sName.equalsIgnoreCase(sName))
                                         return elementAt(i);
                                 return null;
                                }
    }

    /**
     * One value collected before recording: its type decides how it is asked, and bConfirm decides
     * whether the answer is confirmed.
     */
    public static class DataField {
        public String    sName;
        public FieldType ft;
        public Prompt    p;
        public boolean   bConfirm;

        public DataField(String sName,FieldType ft,String sPromptText,boolean bConfirm) {
            this.sName = sName;
            this.ft = ft;
            // The prompt key is P.dict_ plus the lower-cased field name, e.g. field Priority gives
            // P.dict_priority, with sPromptText as the second argument.
            this.p  = new AtomPrompt("P.dict_" + Text.toLowerCase(sName),sPromptText);
            this.bConfirm = bConfirm;
        }

        public String    getName()                {return sName;}
        public FieldType getType()  {return ft;}
        public Prompt    getPrompt()                {return p;}
        public boolean isConfirm() {return bConfirm;}
    }

    public static class DataFieldSet {
        private Vector vDataFields = new Vector();

        public void addMulti(DataField df)
                                {vDataFields.addElement(df);}
        public DataField elementAt(int i)
                                {Debug.assertx(0 <= i && i < size());
                                 return (DataField) vDataFields.elementAt(i);}
        public int    size()    {return vDataFields.size();}
        /**
         * Names are returned in field order.
         */
        public StringSet getNames() {StringSet ssNames = new StringSet();
                                     for (int i = 0;i < size();i++)
                                         ssNames.addMulti(elementAt(i).sName);
                                     return ssNames;}
    }

    public static class FieldType {
        public static final int ftDigits = 0;  // N[count]
        public static final int ftYesNo  = 1;  // Y
        public static final int ftChoice = 2;  // C[opt1,opt2,opt3]

        protected int iType;

        protected  FieldType(int iType) {this.iType = iType;}
        public     int getTypeID()      {return iType;}
        /**
         * Dispatch looks at the first letter only; each subclass's create then checks the full
         * syntax. An unknown letter makes error throw, so the trailing return is not reached that
         * way.
         */
        public static FieldType create(String sFieldType) throws FieldTypeException
                                        {if (sFieldType.startsWith("N"))
                                              return DigitsFieldType.create(sFieldType);
                                          else if (sFieldType.startsWith("Y"))
                                              return YesNoFieldType.create(sFieldType);
                                          else if (sFieldType.startsWith("C"))
                                              return ChoiceFieldType.create(sFieldType);
                                          else
                                              error("Invalid data field type: " + sFieldType);
                                          return null;
                                        }

        protected static class FieldTypeException extends DictMan.DictException {
            public FieldTypeException(String sError)     {super(sError);}
        }

        protected static void error(String s) throws FieldTypeException
                                        {throw new FieldTypeException(s);}
    }

    /**
     * Field whose answer is cDigits keypad digits.
     */
    public static class DigitsFieldType extends FieldType {
        public int cDigits;

        public DigitsFieldType(int cDigits)
                                        {super(ftDigits);this.cDigits = cDigits;}
        public int getCountDigits()     {return cDigits;}
        public static FieldType create(String sFieldType) throws FieldTypeException{
            try {
                // Splitting on "N[" and "]" turns "N[4]" into "" and "4", so the count is the
                // second piece. The regex requires one or more digits inside the brackets and
                // nothing else. Any exception, e.g. a count too large for int, falls through to
                // the error.
                String[] saSplit = sFieldType.split("N\\[|\\]");
                if (sFieldType.matches("N\\[\\d+\\]"))
                    return new DigitsFieldType(Integer.parseInt(saSplit[1]));
            }
            catch (Exception e){}
            error("Invalid Digits field type: " + sFieldType);
            return null;
        }
    }

    public static class YesNoFieldType extends FieldType {
        public YesNoFieldType() {super(ftYesNo);}
        public static FieldType create(String sFieldType)
                                        throws FieldTypeException
                                        {if (!sFieldType.equals("Y"))
                                             error("Invalid YesNo field type.");
                                         return new YesNoFieldType();}
    }

    /**
     * Field answered by picking one of ssChoices.
     */
    public static class ChoiceFieldType extends FieldType {
        public StringSet ssChoices;

        public ChoiceFieldType(StringSet ssChoices)
                                        {super(ftChoice);this.ssChoices = ssChoices;}
        public StringSet getChoices()   {return ssChoices;}
        public static FieldType create(String sFieldType) throws FieldTypeException {
            StringBuffer sbError = new StringBuffer();
            try {
                // The brackets must hold one or more word characters, commas and spaces.
                if (!sFieldType.matches("C\\[[\\w\\,\\ ]+\\]"))
                    error("Syntax error in choice field type.");

                // Splitting on "C[", "]" and commas leaves a leading empty piece, so the choices
                // start at index 1. For example, "C[Low, High]" gives "", "Low" and " High", which
                // trim to Low and High.
                String[] saSplit = sFieldType.split("C\\[|\\]|\\,");
                StringSet ssChoices = new StringSet();
                for (int i = 1;i < saSplit.length;i++) {
                    String sChoice = saSplit[i].trim();
                    // Each choice must also pass Entity.isValidName, whose message is added to the
                    // error text.
                    if (!Entity.isValidName(sChoice,sbError))
                        error("Invalid syntax for choice " + sChoice + ": " + sbError.toString());

                    ssChoices.add(sChoice);
                }
                return new ChoiceFieldType(ssChoices);
            }
            catch (FieldTypeException e){error(e.getMessage());}
            catch (Exception e){error("Invalid choice field type.");}
            return null;
        }
    }

    public static class ProfileSet {
        private int c;
        private Vector vProfiles = new Vector();

        public void addMulti(Profile p)
                                {vProfiles.addElement(p);}
        public Profile elementAt(int i)
                                {Debug.assertx(0 <= i && i < size());
                                 return (Profile) vProfiles.elementAt(i);}
        /**
         * The login match is exact and case-sensitive, unlike ConfigSet.find; returns the first
         * matching profile or null.
         */
        public Profile find(String sLogin)
                                {int c = size();
                                 for (int i = 0;i < c;i++)
                                     if (elementAt(i).getLogin().equals(sLogin))
                                         return elementAt(i);
                                 return null;
                                }
        public int    size()    {return vProfiles.size();}
    }

    /**
     * One profile record; the login and config name are read from the first two entries of its
     * field list.
     */
    public static class Profile {
        public StringSet ssFields;

        public Profile(StringSet ssFields) {this.ssFields = ssFields;}
        public String getLogin()             {return ssFields.elementAt(0);}
        public String getConfigName()        {return ssFields.elementAt(1);}
    }
}
