/*
 * Wraps a Lucene-backed SearchIndexer for NameInfo entries: callers add or remove indexables, or
 * delete documents by Term. Searches come back as a NameInfoSet together with the name of the
 * field each hit matched on. Each stored document carries the serialized NameInfo in a binary
 * field named "NameInfo", which convert turns back into objects and sorts.
 */
package server;

import java.util.ArrayList;
import java.util.Vector;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.Sort;

public class NameInfoIndexer {

    SearchNameInfoIndexer sniSearchIndexer;

    public NameInfoIndexer(String sName, boolean bClean) {
        this.sniSearchIndexer = new SearchNameInfoIndexer(sName, bClean);
    }

    public NameInfoIndexer(boolean bClean) {
        this.sniSearchIndexer = new SearchNameInfoIndexer(bClean);
    }

    /**
     * Result pair in which alMatchedField entry i names the field that matched element i of nis.
     */
    public static class NameInfoSearchResult {

        public NameInfoSet nis;
        public ArrayList<String> alMatchedField;

        public NameInfoSearchResult() {
            this(new NameInfoSet(), new ArrayList<String>());
        }

        NameInfoSearchResult(NameInfoSet nis, ArrayList<String> alMatchedField) {
            this.nis = nis;
            this.alMatchedField = alMatchedField;
        }

        /**
         * Returns "" for any index past the end of the matched-field list instead of throwing.
         */
        public String getMatchedFieldForIndex(int i) {
            if (i < alMatchedField.size()) {
                return alMatchedField.get(i);
            }
            return "";
        }
    }

    public NameInfoSearchResult search(String sQuery) {
        // The only limit is Integer.MAX_VALUE, with no sort and no filter.
        return search(sQuery, Integer.MAX_VALUE, null, null);
    }

    public NameInfoSearchResult search(String sQuery, int cLimit, Sort s, Filter f) {
        return sniSearchIndexer.find(sQuery, cLimit, s, f);
    }

    public NameInfoSearchResult suggest(String sQuery, int cLimit, Sort s, Filter f) {
        // Runs the same query as search; there is no separate suggestion logic here.
        return search(sQuery, cLimit, s, f);
    }

    /**
     * Returns true whatever the indexer did, as do removeIndex and removeDocument.
     */
    public boolean addIndex(Indexer.Indexable iNameInfo) {
        sniSearchIndexer.addIndex(iNameInfo);
        return true;
    }

    public boolean removeIndex(Indexer.Indexable iNameInfo) {
        sniSearchIndexer.removeIndex(iNameInfo);
        return true;
    }

    public boolean removeDocument(Term t) {
        sniSearchIndexer.deleteDocument(t);
        return true;
    }

    static class SearchNameInfoIndexer extends SearchIndexer {

        /**
         * The constructors chain down to these defaults: index name "NameInfo", kept in memory,
         * and no index commit.
         */
        SearchNameInfoIndexer(boolean bClean) {
            this("NameInfo", bClean);
        }

        SearchNameInfoIndexer(String sName, boolean bClean) {
            this(sName, bClean, true);
        }
        SearchNameInfoIndexer(String sName, boolean bClean, boolean bInMemory) {
            this(sName, bClean, bInMemory, false);
        }
        SearchNameInfoIndexer(String sName, boolean bClean, boolean bInMemory, boolean bCommitIndex) {
            super(sName, bClean, bInMemory, bCommitIndex);
        }

        public NameInfoSearchResult find(String sQuery, int cLimit, Sort s, Filter f) {
            Indexer.SearchResponseList srl = search(sQuery, cLimit, s, f);
            return convert(srl);
        }

        /**
         * Deserializes the hits in hit order and keeps each hit's matched field and sort key at
         * the same position, so that the two sorts below can still pair them.
         */
        private NameInfoSearchResult convert(Indexer.SearchResponseList srl) {
            NameInfoSet nis = new NameInfoSet();
            Vector<String> vMatchedFields = new Vector<String>();
            StringSet ssSortKeys = new StringSet();
            ArrayList<Indexer.SearchResponse> al = srl.sr;

            // go through the searchResponseList elements 
            for (Indexer.SearchResponse sr : al) {
                Document d = sr.doc;
                // Each hit's document must hold the serialized NameInfo under the binary field
                // "NameInfo".
                byte[] byNameInfo = d.getBinaryValue("NameInfo").bytes;
                NameInfo ni = NameInfo.getDeSerialized(byNameInfo);
                nis.add(ni);
                vMatchedFields.add(sr.sMatchedField);
                // Takes the sort key for this entry from the set and appends it in hit order,
                // parallel to vMatchedFields.
                ssSortKeys.addMulti(nis.getSortKey(ni));
            }

            // sort the set, and the matched fields by the same keys so that index i still pairs them
            nis.sort();
            Text.sortCI(vMatchedFields, ssSortKeys);
            return new NameInfoSearchResult(nis, new ArrayList<String>(vMatchedFields));

        }
    }
}
