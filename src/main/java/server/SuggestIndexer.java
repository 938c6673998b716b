/*
 * Builds a Lucene index for suggestions, held in memory or on disk in a directory named "Suggest"
 * plus the index name under the base location. Each Indexable supplies its stSuggest document,
 * which goes to the inherited add and remove. The analyzer keeps each field value whole as a
 * single lowercased token, so "New York" is indexed as the one term "new york" and matching works
 * on complete lowercased values.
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

class SuggestIndexer extends Indexer {

    public SuggestIndexer(String sName, boolean bClean, boolean bInMemory) {
        // Leaves bCommitIndex false.
        super(sName, bClean, bInMemory, false) ;
    }

    public SuggestIndexer(String sName, boolean bClean, boolean bInMemory, boolean bCommitIndex) {
        super(sName, bClean, bInMemory, bCommitIndex) ;
    }

    protected IndexWriter createIndexWriter(boolean bClean) throws IOException {
        return new IndexWriter(createIndexDirectory(), getConfig(bClean, new AutoCompleteAnalyzer())) ;
    }
    
    private Directory createIndexDirectory() throws IOException {
        return this.bInMemory ? new RAMDirectory() : new NIOFSDirectory(new File(this.sIndexBaseLocation + "/" + "Suggest" + sName)) ;
    }

    public boolean addIndex(Indexable iDocument) {
        // Always reports true.
        this.add(iDocument.getDocument(Indexer.SearchType.stSuggest)) ;
        return true ;
    }

    public boolean removeIndex(Indexable iDocument) {
        this.remove(iDocument.getDocument(Indexer.SearchType.stSuggest)) ;
        return true ;
    }

    static class AutoCompleteAnalyzer extends Analyzer {
        
        protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
            Tokenizer t = new KeywordTokenizer(reader) ;
            TokenStream filter = new LowerCaseFilter(Version.LUCENE_CURRENT, t) ;
            return new TokenStreamComponents(t, filter) ;
        }
    }
}
