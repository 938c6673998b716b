package server;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds grammar files on demand under the names-grammars directory and hands out their URIs;
 * init() must run first so sDir is set.
 */
public class JITGrammar extends DynamicGrammar {

  private static final Logger log = LoggerFactory.getLogger(JITGrammar.class);

  private Grammar.ImportBinding.Set bindings;

  /**
   * Static, so one counter is shared by every instance and each write gets a distinct file name.
   */
  private static int cJIT = 0;
  private static String sDir;
  private String rootNode;
  private int nJIT;

  public JITGrammar(String sName) {
    super(sName);
  }

  /**
   * Do static initialization.
   */
  public static void init() {
    sDir = SystemInfo.getNamesGrammarsDir();
  }

  /**
   * Get URI of this Grammar.   If the party has a full name, it is attached as SWI.appsessionid;
   * otherwise the plain file URI with the import bindings is returned.
   */
  public String getURI() {
    String bindingsExpr = getImportBindings().getBindingExpression();
    if (p.getFullName().length() > 0) {
      // Whitespace becomes underscores before URL encoding, e.g. "a b c" is sent as "a_b_c".
      String partyFullNameNoWhitespace=p.getFullName().replaceAll("\\s","_");
      StringBuffer fileURIBuffer = new StringBuffer(getFileURI())
          .append("?SWI.appsessionid=");
      String sEncodedFullName = partyFullNameNoWhitespace;
      try {
        sEncodedFullName = URLEncoder.encode(partyFullNameNoWhitespace,"UTF-8");
      } catch (UnsupportedEncodingException ex) {
        log.warn("Exception while encoding fullname: "+partyFullNameNoWhitespace, ex);
      }
      fileURIBuffer.append(sEncodedFullName)
          .append("&SWI.appstepid=1");
      // The other branch appends bindingsExpr right after the file URI, so it carries its own
      // leading separator; that character is dropped here because the query already began with
      // '?'.
      if (bindingsExpr.length() > 0) {
        fileURIBuffer.append("&").append(bindingsExpr.substring(1));
      }
      return fileURIBuffer.toString();
    } else {
      return getFileURI() + bindingsExpr;
    }
  }

  /**
   * Set the root rule name.
   *
   * @param nodeName
   *          the name for the root rule.
   */

  public void setRootNode(String nodeName) {
    rootNode = nodeName;
  }

  public Grammar.ImportBinding.Set getImportBindings() {
    return bindings;
  }

  /**
   * Get grammar file.
   *
   * @return a File object
   */
  @Override
  public File getGrammarFile() {
    return new File(sDir, getFileName());
  }

  /**
   * Get file name.
   */
  public String getFileName() {
    // Example: sName "menu", speech port 3, cJIT 7 gives "menu-3-7.grxml".
    return sName + "-" + getParty().getSpeechPortNo() + "-" + nJIT + ".grxml";
  }

  /**
   * Create a JIT file.
   *
   * @return the URI of the new JIT file.
   */
  public String writeJITFile() {
    // addImportBinding() adds to this set, so it must exist before write(); replacing it means the
    // URI lists only bindings added from here on.
    bindings = new Grammar.ImportBinding.Set();
    write();
    getParty().getSpeechPort().addJITFile(getFileName());
    return getURI();
  }

  /**
   * Delete a list of JIT files.
   *
   * @param ssFileNames
   *          a list of file names to delete
   */
  public static void deleteFiles(List<String> ssFileNames) {
    // The result of delete() is not checked; a missing or undeletable file is passed over
    // silently.
    for (int i = 0; i < ssFileNames.size(); i++)
      (new File(sDir, ssFileNames.get(i))).delete();
  }

  /**
   * Get the grammar root rule.
   */
  @Override
  public String getRoot() {
    return rootNode;
  }

  /**
   * Write out a JIT file
   */
  private void write() {
    // If rs is empty no file is written and cJIT is left unchanged.
    if (rs.size() == 0)
      return; // Nothing to do
    // Incremented before getGrammarFile() so this write gets a new file name.
    synchronized (JITGrammar.class) {
      nJIT = ++cJIT;
    }
    try {
      File f = getGrammarFile();
      FileWriter fw = new FileWriter(f);
      BufferedWriter bw = new BufferedWriter(fw);
      String sJIT = getJIT();
      log.info("Writing JIT file: " + f.getName());
      log.info(sJIT);
      bw.write(sJIT);
      bw.close();
      fw.close();
    } catch (IOException e) {
      Debug.fail(e);
    }
  }

  /**
   * Get JIT file contents as a String.
   */
  private String getJIT() {
    StringWriter sw = new StringWriter();
    SRGSWriter w = new SRGSWriter(sw);
    write(w);
    return sw.toString();
  }

  protected void addImportBinding(Grammar g) {
    bindings.add(new Grammar.ImportBinding(g, g.getFileURI()));
  }

}
