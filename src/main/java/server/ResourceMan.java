/*
 * Looks up localized strings in Java resource bundles, falling back to a caller-supplied default
 * whenever the bundle or key is missing.
 */
package server;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

// --------------------------------------------------------------------------------------------------
public class ResourceMan
{
    // ----------------------------------------------------------------------------------------------
    public ResourceBundle getBundle(String sBundle, Locale l)
    {
        ResourceBundle rb = null;
        
        try
        {
            // A missing bundle is returned as null rather than thrown; getString and getStringSet
            // both depend on that.
            rb = ResourceBundle.getBundle(sBundle, l);
        }
        catch (MissingResourceException e)
        {
        }

        return rb;
    }

    // ----------------------------------------------------------------------------------------------
    public String getString(String sBundle, Locale l, String sKey, String sDefault)
    {
        ResourceBundle rb = getBundle(sBundle, l);
        if (rb == null)
            return sDefault;
        
        try
        {
            return rb.getString(sKey);
        }
        catch (MissingResourceException e)
        {
            return sDefault;
        }
    }

    // ----------------------------------------------------------------------------------------------
    public StringSet getStringSet(String sBundle, Locale l, String sKey, StringSet ssDefault)
    {
        // A null default marks absence here, so a missing bundle or key returns ssDefault.
        // Otherwise the value is parsed by StringSet.fromDelimitedMulti with a comma delimiter.
        String sList = getString(sBundle, l, sKey, null);
        if (sList == null)
            return ssDefault;
        else
            return StringSet.fromDelimitedMulti(sList, ",");
    }
}
