/*
 * Lucene indexer for the search index type that stores each field value as one lowercased token.
 * createIndexWriter opens a writer on a RAM or file-system directory and configures it with
 * KeywordSearchAnalyzer. addIndex and removeIndex convert an Indexable into its stSearch document
 * and pass it to the inherited add and remove.
 */
package server;

import java.io.File;
import java.io.IOException;
import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.KeywordTokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.NIOFSDirectory;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;

////////////////////////////////////////////////////////////////////////////////
// SearchIndexer
////////////////////////////////////////////////////////////////////////////////
class SearchIndexer extends Indexer {
  public SearchIndexer(String sName,boolean bClean,boolean bInMemory) {
    // bCommitIndex defaults to false.
    this(sName,bClean,bInMemory,false);
    }
    
  //-------------------------------------------------
  public SearchIndexer(String sName,boolean bClean,boolean bInMemory,boolean bCommitIndex) {
    super(sName,bClean,bInMemory,bCommitIndex);
    }
    
  ///////////////////////////////////////////////////////////////////////////////
  // Overrides of Indexer
  ///////////////////////////////////////////////////////////////////////////////
  //-----------------------------------------------------------------------------
  protected IndexWriter createIndexWriter(boolean bClean) throws IOException {
    // bClean is forwarded to getConfig together with the keyword analyzer.
    return new IndexWriter(createIndexDirectory(),getConfig(bClean,new KeywordSearchAnalyzer()));
    }
    
  //-----------------------------------------------------------------------------
  private Directory createIndexDirectory() throws IOException {
    // On disk, each index name gets its own folder under sIndexBaseLocation/Search/, so indexes
    // with different names never share a directory.
    return bInMemory ? new RAMDirectory() : new NIOFSDirectory(new File(sIndexBaseLocation + "/Search/" + sName));
    }
    
  //-----------------------------------------------------------------------------
  public boolean addIndex(Indexable iDocument) {
    add(iDocument.getDocument(Indexer.SearchType.stSearch));
    
    // Returns true regardless of what add does.
    return true;
    }
    
  //-----------------------------------------------------------------------------
  public boolean removeIndex(Indexable iDocument) {
    remove(iDocument.getDocument(Indexer.SearchType.stSearch));
    
    return true;
    }
    
  ///////////////////////////////////////////////////////////////////////////////
  // KeywordSearchAnalyzer
  ///////////////////////////////////////////////////////////////////////////////
  static class KeywordSearchAnalyzer extends Analyzer {
    /**
     * The field-name argument is not used, so every field is analysed the same way.
     */
    protected TokenStreamComponents createComponents(String Text,Reader reader) {
      // KeywordTokenizer emits the whole input as a single token, and the lowercase filter then
      // changes its case, so "Bob Smith" is indexed as the one token "bob smith". As a result, it
      // can match only the whole value, case-insensitively.
      Tokenizer tSource = new KeywordTokenizer(reader);
      TokenStream tsFilter = new LowerCaseFilter(Version.LUCENE_CURRENT,tSource); 
    
      return new TokenStreamComponents(tSource, tsFilter);
      }    
    }
  }
