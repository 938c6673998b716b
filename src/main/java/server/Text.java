package server;

import java.text.CollationKey;
import java.text.Collator;
import java.text.ParseException;
import java.text.RuleBasedCollator;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.QuickSort;
import util.Util;

/**
 * Text is responsible for localizing strings
 */
public class Text
{
    /**
     * Logger used by get to report texts that lack the "T." prefix.
     */
    private static final Logger log = LoggerFactory.getLogger(Text.class);
    private static String    sLocale;
    private static Locale    l;
    private static RuleBasedCollator co;
    private static RuleBasedCollator coCI;
    /**
     * Translation cache keyed by bundle and by the text exactly as passed to get, including any "T." prefix;
     * init replaces it with an empty one.
     */
    private static Hashtable ht;
    /**
     * Set only as the last step of init; checkInit reads it to decide on lazy initialization.
     */
    private static boolean   bInitialized;
    private static LocaleMan lm;
    private static String    sValidNameChars;
    private static String    sValidLoginChars;
    /**
     * mapAccentedChars maps the character at index j here to the character at index j of
     * sNonAccentedChars, so the two strings must be edited together and kept aligned.
     */
    private static String    sAccentedChars=
        "\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd";
    private static String    sNonAccentedChars=
        "AaEeIiOoUuAaEeIiOoUuYyAaEeIiOoUuAaNnOoAaEeIiOoUuc";

    /**
     Initialize T with a loaded LocaleMan 
     @param s server
     */
    public static void init(Server s)
    {
        init(s.getLocaleMan());
    }
    
    /** 
     Initialize T with a loaded LocaleMan 
     @param lm the loaded LocaleMan
     */
    public static void init(LocaleMan lm)
    {
        Text.lm = lm;
        sLocale = lm.getPrimaryLocale();
        // sLocale must be set first, because the Locale is looked up by that name.
        l=lm.getLocale(sLocale);
        sValidNameChars=lm.getValidNameChars();
        sValidLoginChars=lm.getValidLoginChars();
        String sRules=lm.getSortRules();
        // A fresh cache drops translations resolved under a previous LocaleMan or locale.
        ht       = new Hashtable(1000);
        try {
            // Two separate collators are built from the same rules so that lowering coCI's
            // strength below does not change co.
            co = new RuleBasedCollator(sRules);
            coCI = new RuleBasedCollator(sRules);
        } catch (ParseException e) { DebugX.fail(e); }
        // At SECONDARY strength, accent differences still count but case differences are ignored,
        // which gives the case-insensitive variants.
        coCI.setStrength(Collator.SECONDARY);
        // Set last, so the flag is only true once every field above has been assigned.
        bInitialized=true;
    }

    /**
     Get the current locale
     @return the current locale
     */
    public static Locale getLocale()
    { return l; }

    // Private Methods
    private static void checkInit()
    {
        // Lazy fallback: a caller that runs before init gets a LocaleMan built from a default
        // ServerConfig; a later explicit init replaces all of it.
        if (!bInitialized) init(new LocaleMan(new ServerConfig()));
    }

    /** Get the text bundle encoded by sText and translate it
     * using the primary locale
     * @param sText the text to translate
     * @return translated text bundle
     */
    public static String get(String sText)
    {
        return get(sText,"resources.text");
    }

    /**
     Get the text bundles encoded by saText and translate them
     using the primary locale.
     @param saText the text bundles to translate
     @return translated text bundles
     */
    public static String[] get(String[] saText)
    {
        return get(saText,"resources.text");
    }

    /**
     Format the translation of sFormat
     @param sFormat the translation to format
     @return formatted translation
     */
    public static String format(String sFormat)
    {
        return format(sFormat,"resources.text");
    }

    /**
     Format the translation of sFormat
     @param sFormat the translation to format
     @param arg1 the first argument to the format
     @return formatted translation
     */
    public static String format(String sFormat,Object arg1)
    {
        return format(sFormat,arg1,"resources.text");
    }

    /**
     Format the translation of sFormat
     @param sFormat the translation to format
     @param arg1 the first argument to the format
     @param arg2 the second argument to the format
     @return formatted translation
     */
    public static String format(String sFormat,Object arg1,Object arg2)
    {
        return formatFromBundle(sFormat,arg1,arg2,"resources.text");
    }

    /**
     Format the translation of sFormat
     @param sFormat the translation to format
     @param arg1 the first argument to the format
     @param arg2 the second argument to the format
     @param arg3 the third argument to the format
     @return formatted translation
     */
    public static String format(String sFormat,Object arg1,Object arg2,Object arg3)
    {
        return formatFromBundle(sFormat,arg1,arg2,arg3,"resources.text");
    }

    /**
     Format the translation of sFormat
     @param sFormat the translation to format
     @param arg1 the first argument to the format
     @param arg2 the second argument to the format
     @param arg3 the third argument to the format
     @param arg4 the fourth argument to the format
     @return formatted translation
     */
    public static String format(String sFormat,Object arg1,Object arg2,Object arg3,Object arg4)
    {
        return formatFromBundle(sFormat,arg1,arg2,arg3,arg4,"resources.text");
    }

    /**
     Format the translation of sFormat from bundle sBundle
     @param sFormat the translation to format
     @param sBundle the bundle to format it from
     @return formatted translation
     */
    public static String formatFromBundle(String sFormat,String sBundle)
    {
        // With no arguments, any %n escape in the translation falls outside the 1..args.length
        // check below.
        return formatFromBundle(sFormat,new Object[0],sBundle);
    }

    /**
     Format the translation of sFormat from bundle sBundle
     @param sFormat the translation to format
     @param arg1 First argument to the format
     @param sBundle the bundle to format it from
     @return formatted translation
     */
    public static String formatFromBundle(String sFormat,Object arg1,String sBundle)
    {
        Object[] args = new Object[1];
        args[0]=arg1;
        return formatFromBundle(sFormat,args,sBundle);
    }

    /**
     Format the translation of sFormat from bundle sBundle
     @param sFormat the translation to format
     @param arg1 First argument to the format
     @param arg2 Second argument to the format
     @param sBundle the bundle to format it from
     @return formatted translation
     */
    public static String formatFromBundle(String sFormat,Object arg1,Object arg2,String sBundle)
    {
        Object[] args = new Object[2];
        args[0]=arg1;
        args[1]=arg2;
        return formatFromBundle(sFormat,args,sBundle);
    }

    /**
     Format the translation of sFormat from bundle sBundle
     @param sFormat the translation to format
     @param arg1 First argument to the format
     @param arg2 Second argument to the format
     @param arg3 Third argument to the format
     @param sBundle the bundle to format it from
     @return formatted translation
     */
    public static String formatFromBundle(String sFormat,Object arg1,Object arg2,Object arg3,String sBundle)
    {
        Object[] args = new Object[3];
        args[0]=arg1;
        args[1]=arg2;
        args[2]=arg3;
        return formatFromBundle(sFormat,args,sBundle);
    }

    /**
     Format the translation of sFormat from bundle sBundle
     @param sFormat the translation to format
     @param arg1 First argument to the format
     @param arg2 Second argument to the format
     @param arg3 Third argument to the format
     @param arg4 Fourth argument to the format
     @param sBundle the bundle to format it from
     @return formatted translation
     */
    public static String formatFromBundle(String sFormat,Object arg1,Object arg2,Object arg3,Object arg4,String sBundle)
    {
        Object[] args = new Object[4];
        args[0]=arg1;
        args[1]=arg2;
        args[2]=arg3;
        args[3]=arg4;
        return formatFromBundle(sFormat,args,sBundle);
    }

    /**
     Format the translation of sFormat from bundle sBundle,
     turning %1 style format escapes into the corresponding
     entry of the arguments array.
     @param sFormat the translation to format
     @param args arguments to the format 
     @param sBundle the bundle to format it from
     @return formatted translation
     */
    public static String         formatFromBundle(String sFormat,Object[] args,String sBundle)
    {
        String sTranslated=get(sFormat,sBundle);
        try {
            int i=0;
            // Escapes are exactly one digit after '%', so only %1..%9 can be addressed; "%12"
            // reads as argument 1 followed by a literal '2'. For example, "%1 of %2" with args
            // {3,"x"} gives "3 of x".
            while ((i = sTranslated.indexOf('%',i)) != -1) {
                // A '%' at the end of the text or followed by a non-digit throws here and goes to
                // the catch, as does a null argument at toString.
                int iArg=Integer.parseInt(""+sTranslated.charAt(i+1));
                Debug.assertx(0<iArg && iArg<=args.length);
                String sSub=args[iArg-1].toString();
                sTranslated=sTranslated.substring(0,i)+sSub+
                    sTranslated.substring(i+2);
                // Scanning resumes after the substituted text, so a '%' inside an argument value
                // is never expanded.
                i += sSub.length();
            }
        }
        catch (Exception e) { 
            Debug.fail("Invalid Text format: "+sTranslated);
        }
        return sTranslated;
    }

    /**
     Get the text bundle sText and translate it
     using the primary locale.
     @param sText the text bundle to translate
     @param sBundle the desired bundle
     @return translation
     */
    public static String get(String sText,String sBundle)
    {
        checkInit();
        // The cache key includes sBundle, so each bundle resolves a given text separately.
        String sKey = sBundle + "\0" + sText;
        String sLocalized = (String)ht.get(sKey);
        if (sLocalized == null) {
            String sStrip=sText;
            // Only the "T." prefix marks text meant for translation; other text is still looked
            // up, unchanged, after the warning.
            if (sText.startsWith("T.")) sStrip = sText.substring(2);
            else log.warn("WARNING: Missing T.:  " + sText);
            // Spaces become underscores in the resource key, e.g. "T.Hello there" is looked up as
            // "Hello_there".
            sLocalized = lm.getString(sBundle,l,Util.replaceString(sStrip," ","_"),null);
            // Missing translations fall back to the stripped text. The fallback is cached too, so
            // a key added later is not seen until init runs again.
            if (sLocalized == null) sLocalized = sStrip;
            ht.put(sKey,sLocalized);
        }
        return sLocalized;
    }
    
    /**
     Get the text bundles encoded by saText and translate them
     using the primary locale.
     @param saText the text to translate
     @param sBundle the desired bundle
     @return translation of bundles
     */
    public static String[] get(String[] saText,String sBundle)
    {
        // The result has the same length and order as saText.
        String[] saLocalized = new String[saText.length];
            for (int i=0;i<saText.length;i++) {
                saLocalized[i] = get(saText[i],sBundle);
            }
        return saLocalized;
    }

    /**
     Compare two strings in their current locale. This function
     can be used in Java like the C strcmp operator.
     @see #compareCI
     @param sA the first string
     @param sB the second string
     @return &lt;0 if sA &lt; sB, 0 if sA = sB
     */
    public static int     compare(String sA,String sB)
    {
        checkInit();
        // co uses the collator's default strength, so case and accent differences both affect the
        // result.
        return co.compare(sA,sB);
    }

    /**
     Compare two strings in their current locale ignoring case. 
     This function can be used in Java like the C strcmp operator.
     @see #compare
     @param sA the first string
     @param sB the second string
     @return &lt;0 if sA &lt; sB, 0 if sA = sB
     */
    public static int     compareCI(String sA,String sB)
    {
        checkInit();
        return coCI.compare(sA,sB);
    }

    /**
     Determine if two strings are equal using the
     collator of the current locale.
     @see #equalsIgnoreCase
     @param sA the first string
     @param sB the second string
     @return true if strings are equal
     */
    public static boolean equals(String sA,String sB)
    {
        checkInit();
        return co.equals(sA,sB);
    }
    
    /**
     Determine if two strings are equal using the
     collator of the current locale ignoring case.
     @see #equals
     @param sA the first string
     @param sB the second string
     @return true if strings are equal
     */
    public static boolean equalsIgnoreCase(String sA,String sB)
    {
        checkInit();
        return coCI.equals(sA,sB);
    }
    
    /**
     Determine if sA starts with sB using this text
     class's collator.
     @param sA the first string
     @param sB the second string
     @return true if sA starts with sB
     */
    public static boolean startsWith(String sA,String sB)
    {
        checkInit();
        // Guard keeps the substring below in range. The prefix is cut by sB's character count, so
        // matching is char-count based, not collation-length based.
        if (sB.length() > sA.length()) return false;
        return equals(sB,sA.substring(0,sB.length()));
    }

    /**
     Determine if sA starts with sB using this text
     class's collator and ignoring case.
     @param sA the first string
     @param sB the second string
     @return true if sA starts with sB
     */
    public static boolean startsWithCI(String sA,String sB)
    {
        checkInit();
        if (sB.length() > sA.length()) return false;
        return equalsIgnoreCase(sB,sA.substring(0,sB.length()));
    }

    /**
     Convert s to upper case using the current locale.
     @param s the string to convert
     @return upper case string
     */
    public static String toUpperCase(String s)
    {
        // Unlike the collation methods, this does not trigger lazy init.
        return s.toUpperCase(l);
    }

    /**
     Convert s to lower case using the current locale.
     @param s the string to convert
     @return lower case string
     */
    public static String toLowerCase(String s)
    {
        return s.toLowerCase(l);
    }

    /**
     Sort v in place using this text class's collator.
     @see #sortCI
     @param v what contains the objects to sort
     @param ssKeys the sort keys in the same order as the objects in v
     */
    public static void    sort(Vector v,StringSet ssKeys)
    {
        checkInit();
        // ssKeys must hold one key per element of v, at the same index.
        sort(co,v,ssKeys);
    }

    /**
     Sort v in place using this text class's collator ignoring case.
     @see #sort
     @param v what contains the objects to sort
     @param ssKeys the sort keys in the same order as the objects in v
     */
    public static void    sortCI(Vector v,StringSet ssKeys)
    {
        checkInit();
        sort(coCI,v,ssKeys);
    }

    /**
     Get valid name characters of the current locale. The
     name characters of a locale are the characters which are
     valid in a name.
     @return valid name character list in the current locale
     */
    public static String getValidNameChars()
    {
        // Not lazily initialized; this stays null until init has run.
        return sValidNameChars;
    }

    /**
     Get valid login characters of the current locale. The login
     characters of a locale are the characters which are
     valid in a user login identifier.
     @return valid login character list in the current locale
     */
    public static String getValidLoginChars()
    {
        return sValidLoginChars;
    }

    /**
     Replace accented characters in s with non-accented equivalents
     to maximize fuzzy matching of names.
     @param s the string to replace accented characters
     @return the string replaced with non-accented equivalents
    */
    public static String  mapAccentedChars(String s)
    {
        StringBuffer sb = new StringBuffer();
        for (int i=0,c=s.length();i<c;i++) {
            char ch = s.charAt(i);
            int j=0;
            // Characters absent from sAccentedChars pass through unchanged; an empty s gives an
            // empty result.
            if ((j=sAccentedChars.indexOf(ch)) == -1) {
                sb.append(ch); 
            }
            else {
                sb.append(sNonAccentedChars.charAt(j));
            }
        }
        return sb.toString();
    }

    // Private methods

    private static void sort(Collator co,Vector v,StringSet ssKeys)
    {
        long iStart=System.currentTimeMillis();

        // Create an array of SortObjects which hold collation keys
        //
        int c=v.size();
        class SortObject
        {
            public  Object o;
            public  CollationKey ck;
            public SortObject(Object o,CollationKey ck)
            { this.o=o; this.ck=ck; }
        }
        // Each collation key is computed once per element, so every comparison during the sort is
        // a key compare rather than a full collator compare.
        SortObject[] soa = new SortObject[c];
        for (int i=0;i<c;i++) {
            soa[i] = new SortObject(v.elementAt(i),
                                    co.getCollationKey(ssKeys.elementAt(i)));
        }
        // Sort the SortObjects by their collation keys.
        //
        class SortComparator implements Comparator {
            public int compare(Object oA,Object oB)
            {
                return ((SortObject)oA).ck.compareTo(((SortObject)oB).ck);
            }
        }
        QuickSort qs = new QuickSort(soa,new SortComparator());
        qs.sort();

        // Only v is reordered; ssKeys is left in its original order and no longer lines up with v
        // afterwards.
        for (int i=0;i<c;i++) {
            v.setElementAt(soa[i].o,i);
        }
        long iTime=System.currentTimeMillis()-iStart;
    }

    private static void swap(Vector v,int i,int j)
    {
        Object oSwap   = v.elementAt(i);
        v.setElementAt(v.elementAt(j),i);
        v.setElementAt(oSwap,j);
    }

    private static void swap(CollationKey[] ck,int i,int j)
    {
        CollationKey ckSwap   = ck[i];
        ck[i]   = ck[j];
        ck[j]   = ckSwap;
    }
}
