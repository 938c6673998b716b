package server;

import java.io.File;
import java.io.FileFilter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Grammar supplied with the system. Each SystemGrammar is associated with a
 * grammar file. All system grammar files reside in
 * SystemInfo.getSystemGrammarsDir() in a separate directory for each locale.
 * 
 * Use SystemGrammar.getSystemGrammarURIs() to generate a list of URIs for the
 * grammar files to import.
 */
public class SystemGrammar extends Grammar {
    private static final Logger log = LoggerFactory.getLogger(SystemGrammar.class);

    private String sFileName;

    /** sName is the arbitrary name used internally. The filename is sFileName. */
    public SystemGrammar(String sName, String sFileName) {
        super(sName);
        this.sFileName = sFileName;
    }

    @Override
    public File getGrammarFile() {
        // The file lives in the grammar directory of this grammar's own locale, so the same
        // sFileName resolves to a different file for each locale.
        return new File(getSystemGrammarDir(), sFileName);
    }

    protected String getSystemGrammarDir() {
        // Must build the same path that getSystemGrammarURIs(String) builds for a locale, or the
        // listed URIs and getGrammarFile would point to different places.
        return SystemInfo.getSystemGrammarsDir() + "/"
                + s.getLocaleMan().getGrammarDir(getLocale());
    }

    /**
     * Generates a URI corresponding to the given toplevel rule name, with the
     * proper import bindings for the current session user.
     */
    public String getURI(String sRuleName) {
        String bindingsExpr = getImportBindings().getBindingExpression();

        // With a full name the result is fileURI#rule?SWI.appsessionid=<name>&SWI.appstepid=1,
        // followed by the bindings. For a full name of "First Last", the session id becomes
        // First_Last.
        if (p.getFullName().length() > 0) {
            //Replaces whitespace with underscore.
            String partyFullNameNoWhitespace = p.getFullName().replaceAll("\\s", "_");
            StringBuffer fileURIBuffer = new StringBuffer(getFileURI());
            fileURIBuffer.append("#");
            fileURIBuffer.append(sRuleName);
            fileURIBuffer.append("?SWI.appsessionid=");
            String sEncodedFullName = partyFullNameNoWhitespace;
            // Every Java platform must support UTF-8, so the fallback to the unencoded name is not
            // expected to run.
            try {
                sEncodedFullName = URLEncoder.encode(partyFullNameNoWhitespace, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                log.warn("Exception while encoding fullname: " + partyFullNameNoWhitespace, ex);
            }
            fileURIBuffer.append(sEncodedFullName);
            fileURIBuffer.append("&SWI.appstepid=1");
            if (bindingsExpr.length() > 0) {
                fileURIBuffer.append("&");
                // The first character of the binding expression is dropped so that the bindings
                // follow the "&" as further query parameters.
                fileURIBuffer.append(bindingsExpr.substring(1));
            }

            return fileURIBuffer.toString();
        }

        // Without a full name, the binding expression is appended unchanged after the rule name.
        return getFileURI() + "#" + sRuleName
                + bindingsExpr;
    }

    /**
     * Returns the bindings used when importing grammars; none by default.
     */
    public ImportBinding.Set getImportBindings() {
        return new ImportBinding.Set();
    }

    /**
     * Returns a list of URIs for the applicable system grammar files in all
     * locales. See Grammar.getFileURI.
     */
    public static List<String> getSystemGrammarURIs() {
        StringSet ssLocales = s.getLocaleMan().getLocaleNames();
        List<String> ss = new ArrayList<String>();
        for (int i = 0; i < ssLocales.size(); i++)
            ss.addAll(getSystemGrammarURIs(ssLocales.elementAt(i)));
        return ss;
    }

    /**
     * Returns a list of URIs for the applicable system grammar files in a
     * specific locale.
     */
    private static List<String> getSystemGrammarURIs(String sLocale) {
        String sDir = SystemInfo.getSystemGrammarsDir() + "/"
                + s.getLocaleMan().getGrammarDir(sLocale);
        File fDir = new File(sDir);
        // Only regular files whose names end in ".gram" are listed, and the match is
        // case-sensitive. Subdirectories are skipped.
        class Filter implements FileFilter {
            public boolean accept(File f) {
                return f.isFile() && f.getName().endsWith(".gram");
            }
        }
        File faFiles[] = fDir.listFiles(new Filter());
        List<String> ss = new ArrayList<String>();
        if (faFiles != null) // null if the directory could not be listed
        {
            for (int i = 0; i < faFiles.length; i++)
                ss.add(getFileURI(sDir, faFiles[i].getName()));
        }
        return ss;

    }

}
