/*
 * Loads product version details once, at class initialization, from the main attributes of the
 * manifest in the jar that holds this class, and exposes them through static getters. If the class
 * is not loaded from a jar, or an attribute is missing or malformed, a message is printed. Fields
 * set before the failure keep their values, and the rest stay at empty strings or zero.
 */
package server;

import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public class Version
{
    private static int iDB;
    private static String sProductTitle;
    private static String sProductCopyright;
    private static int iProductMajorVersion;
    private static int iProductMinorVersion;
    private static int iProductRevision;
    private static int iMinor;
    private static String sAnnotation;
    private static Attributes attributes;

    static {
        sProductTitle = "";
        sProductCopyright = "";
        sAnnotation = "";
        
        // This is null when the class is not in a jar, which makes the first getValue below throw
        // into the catch.
        attributes = initManifestAttributes();
        
        try 
        {
            String sVersion = attributes.getValue("Implementation-Version");
            // At least three dot-separated parts are required, and the revision keeps only the
            // text before a hyphen. For example, "2.5.3-beta" gives 2, 5 and 3.
            String[] saVersion = sVersion.split("\\.");
            iProductMajorVersion = Integer.parseInt(saVersion[0]);
            iProductMinorVersion = Integer.parseInt(saVersion[1]);
            iProductRevision     = Integer.parseInt(saVersion[2].split("-")[0]);
    
            // The build number comes from its own attribute and is held in iMinor, which getBuild
            // returns.
            iMinor = Integer.parseInt(attributes.getValue("Implementation-Build"));
            sAnnotation = attributes.getValue("Implementation-Annotation");
            
            sProductTitle = attributes.getValue("Implementation-Name");
            iDB = Integer.parseInt(attributes.getValue("Implementation-SchemaVersion"));
            sProductCopyright = attributes.getValue("Implementation-Copyright");
        } 
        catch (Throwable t) 
        {
            System.out.println("Failed to initialize version: '" + t.getLocalizedMessage() + "'.");
        }
    }

	private static Attributes initManifestAttributes()
	{
			try
	        {
	            String sClassName = Version.class.getSimpleName() + ".class";
	    		// For a class inside a jar, this URL has the form
	    		// "jar:file:/x.jar!/server/Version.class".
	    		String sClassPath = Version.class.getResource(sClassName).toString();
	    		if (!sClassPath.startsWith("jar")) 
	    		{
	    			return null;
	    		}
	    		
	            // The URL is kept up to and including "!" and the manifest entry is appended. For
	            // example, "jar:file:/x.jar!/server/Version.class" becomes
	            // "jar:file:/x.jar!/META-INF/MANIFEST.MF".
	            String sManifestPath = sClassPath.substring(0, sClassPath.lastIndexOf("!") + 1) 
						+ "/META-INF/MANIFEST.MF";
				return new Manifest(new URL(sManifestPath).openStream()).getMainAttributes();
			} 
			catch (Throwable t) 
			{
	            System.out.println("Failed to initialize version: '" + t.getLocalizedMessage() + "'.");
			    return null;
			}
		
	}

    public static final int getSchemaVersion()
    {
        return iDB;
    }

    public static final String getProductString()
    {
        return sProductTitle;
    }

    public static final String getCopyrightString()
    {
        return sProductCopyright;
    }

    public static final int getMajor()
    {
        return iProductMajorVersion;
    }

    public static final int getMinor()
    {
        return iProductMinorVersion;
    }

    public static final int getRevision()
    {
        return iProductRevision;
    }

    public static final int getBuild()
    {
        return iMinor;
    }

    public static final String getAnnotation()
    {
        return sAnnotation;
    }

    public static final String getVersionString()
    {
        return iProductMajorVersion + "." + iProductMinorVersion + "." + iProductRevision + "." + iMinor;
    }

    public static final String getAnnotationString()  {
        return sAnnotation;
    }

    public static final String getAnnotatedVersionString()
    {
        String sDisplay = iProductMajorVersion + "." + iProductMinorVersion;
        // A zero revision is omitted, and the annotation is appended only when it is present and
        // non-empty. For example, 2, 5, 0 with "beta" gives "2.5 beta".
        if (iProductRevision != 0)
            sDisplay += "." + iProductRevision;
        if (sAnnotation != null && sAnnotation.length() > 0)
            sDisplay += " " + sAnnotation;
        return sDisplay;
    }

    public static void main(String[] argv)
    {
        System.out.println(getAnnotatedVersionString() + " [Build " + getBuild() + "]");
    }
}
