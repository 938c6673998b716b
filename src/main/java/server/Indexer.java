/*
 * Wraps one Lucene IndexWriter in an abstract base: subclasses supply the writer through
 * createIndexWriter, which the constructor calls at once through init. Callers build an
 * EntityDocument, a list of EntityField values each typed by EntityFieldType, then add or remove
 * it. The primary key field becomes the Term that the writer replaces or deletes by, with a commit
 * after each change when bCommitIndex is set. Each search opens a fresh BaseSearcher on a reader
 * taken from the writer, parses the query text, turns starred terms into prefix queries and
 * returns a SearchResponseList. SearchCriteria subclasses produce that query text.
 */
package server;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.index.DocsEnum;
import org.apache.lucene.index.Fields;
import org.apache.lucene.index.IndexDeletionPolicy;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.KeepOnlyLastCommitDeletionPolicy;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract public class Indexer {

	private static final Logger log = LoggerFactory.getLogger(Indexer.class);
			
	private IndexWriter iw;
	protected String sName;
	protected boolean bInMemory;
	protected boolean bCommitIndex;
	
	SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy HH:mm:ss:SSS");
	
	/**
	 * Root directory for index data, placed under the home directory that ServerConfig reports.
	 */
	protected static final String sIndexBaseLocation = ServerConfig.getSyvarioHome()+"/data/index";
	/**
	 * Passed to Indexable.getDocument so one object can return a different EntityDocument for each
	 * kind of index.
	 */
	public static enum SearchType {
		stSearch, stSuggest
	};

	/**
	 * The constructor calls init, and so createIndexWriter, before any subclass constructor body
	 * runs, so an override must not depend on subclass fields assigned there.
	 */
	public Indexer(String sName, boolean bClean, boolean bInMemory,boolean bCommitIndex)
	{
		this.sName = sName;
		this.bInMemory = bInMemory;
		this.bCommitIndex = bCommitIndex;
		init(bClean);
	}
	
	/**
	 * If the writer cannot be opened, the error is logged, Debug.fail is called and iw stays null;
	 * close checks for that case.
	 */
	private void init(boolean bClean)
	{
		try
		{
			iw = createIndexWriter(bClean);
		}
		catch (IOException ioe)
		{
			log.error("IOException creating index writer:",ioe);
			Debug.fail();
		}
	}
	
	protected abstract IndexWriter createIndexWriter(boolean bClean) throws IOException;
	
	/**
	 * With bClean the open mode is CREATE, which replaces any existing index; otherwise
	 * CREATE_OR_APPEND opens an existing index or makes a new one.
	 * KeepOnlyLastCommitDeletionPolicy drops older commit points after each commit.
	 */
	protected IndexWriterConfig getConfig(boolean bClean, Analyzer analyzer)
	{
		IndexDeletionPolicy idp = new KeepOnlyLastCommitDeletionPolicy();
		IndexWriterConfig config = new IndexWriterConfig(Version.LUCENE_CURRENT, analyzer);
		config.setIndexDeletionPolicy(idp);
		if (bClean)
			config.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
		else
			config.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
		return config;
	}
	
	private IndexWriter getIndexWriter()
	{
		return iw;
	}
	
	private Analyzer getAnalyzer()
	{
		return iw.getAnalyzer();
	}

	/**
	 * Each call opens a new reader from the writer, so the searcher sees changes the writer holds
	 * even before they are committed; the caller owns it and must close it.
	 */
	protected BaseSearcher createSearcher() throws IOException
	{
		return new BaseSearcher(getIndexWriter(),getAnalyzer());
	}
	
	/**
	 * Closes the writer when one exists; a failure is logged with its message and not rethrown.
	 */
	public void close()
	{
		try
		{		
			if (iw != null)
				iw.close();
		}
		catch (Exception e)
		{
			log.error("Indexer.Close [Name=" + sName + "][Error=" + e.getMessage());
		}
	}

	
	protected SearchResponseList search(String sQuery, int cLimit)
	{
		return search(sQuery, cLimit,null,null);
	}

	/**
	 * Times the search with wall-clock millis and stores the elapsed time on the result. On a
	 * parse or I/O error it returns an empty SearchResponseList rather than null, so callers can
	 * still call size on it.
	 */
	protected SearchResponseList search(String sQuery, int cLimit, Sort s,Filter f)
	{
		BaseSearcher bs = null;
		try
		{
			bs = createSearcher();
			long iStart = System.currentTimeMillis();
			SearchResponseList srl = bs.search(sQuery, cLimit ,s,f);
			long iElapsed = System.currentTimeMillis() - iStart;
			srl.setExecutionTime(iElapsed);
			log.debug("Indexer.search: " + srl.toString());
			return srl;
		}
		catch (ParseException e)
		{
			log.error("ParseException searching:", e);
		}
		catch (IOException e)
		{
			log.error("IOException searching:", e);
		}
		finally
		{
			// The reader opened for this search is closed whether or not the search worked.
			try
			{
				if (bs != null)
					bs.close();
			}
			catch (IOException e)
			{
				log.error("IOException closing searcher:", e);
			}
		}
		// return the empty response
		return new SearchResponseList();
	}

	/**
	 * Returns false for null. updateDocument deletes every document holding the primary key term
	 * and then adds the new one, so adding the same key twice leaves one copy. A document without
	 * a primary key field makes getPrimaryKeyTerm throw IllegalStateException.
	 */
	protected boolean add(EntityDocument ed)
	{
		if (ed == null)
			return false;
		Document doc = createDocument(ed);
		Term t = getPrimaryKeyTerm(ed);
		return updateDocument(t,doc);
	}

	private boolean updateDocument(Term t, Document d)
	{
		try
		{
			iw.updateDocument(t, d);
			// Committing makes the change durable; with bCommitIndex off it stays buffered in the
			// writer but is still seen by readers opened from that writer.
			if (bCommitIndex) iw.commit();
			return true;
		}
		catch (IOException e)
		{
			log.error("Indexer: Could not updateDocument " + t.text() + ": "+ e.getMessage());
			return false;
		}
	}
	
	protected boolean remove(EntityDocument ed)
	{
		if (ed == null)
			return false;
		Term t = getPrimaryKeyTerm(ed);
		return deleteDocument(t);
	}

	/**
	 * Deletes every document that contains the term and returns false only when the writer throws
	 * an IOException.
	 */
	public  boolean deleteDocument(Term t) 
	{
		try
		{
			log.debug("Remove Index: " + t);
			iw.deleteDocuments(t);
			if (bCommitIndex) iw.commit();
			return true;
		}
		catch (IOException e)
		{
			log.error("Indexer: Could not delete Document " + t.text() + ": "+ e.getMessage());
			return false;
		}
	}
	
	/**
	 * Deletes every document that matches the query; it commits and reports failures in the same
	 * way as the Term overload.
	 */
	public  boolean deleteDocument(Query q) 
	{
		try
		{
			log.debug("Remove Index: " + q);
			iw.deleteDocuments(q);
			if (bCommitIndex) iw.commit();
			return true;
		}
		catch (IOException e)
		{
			log.error("Indexer: Could not delete Document " + q + ": "+ e.getMessage());
			return false;
		}
	}
	
	
	/**
	 * Each EntityField becomes one Lucene Field, added in list order, so a name given twice yields
	 * a multi-valued field.
	 */
	protected  Document createDocument(EntityDocument ed)
	{
		Document doc = new Document();
		for(EntityField ef : ed)
			doc.add(ef.getField());
		return doc;
	}

	public static EntityField createSortField(String sName,String sValue)
	{
		return new EntityField(sName,sValue,EntityField.EntityFieldType.SortFieldType);		
	}
	
	public  static  EntityField createPrimaryKeyField(String sName, String sValue)
	{
		return new EntityField(sName, sValue,EntityField.EntityFieldType.PrimaryKeyFieldType);
	}

	public static  EntityField createKeywordField(String sName, String sValue)
	{
		return new EntityField(sName, sValue, EntityField.EntityFieldType.KeywordFieldType);
	}

	public static  EntityField createEntityField(String sName, String sValue)
	{
		return new EntityField(sName, sValue);
	}

	public static  EntityField createEntityField(String sName,  int iValue)
	{
		return new EntityField(sName, iValue);
	}

	/**
	 * Booleans are stored as "1" or "0", the same strings buildCriteria uses, so criteria built
	 * from a Boolean match indexed values.
	 */
	public static  EntityField createEntityField(String sName, boolean bValue)
	{
		return new EntityField(sName, bValue);
	}

	public static  EntityField createUnstoredField(String sName, boolean bValue)
	{
		return new EntityField(sName, bValue, EntityField.EntityFieldType.UnstoredFieldType);
	}

	/**
	 * The term is built from the primary key field's name and value and is used both to replace
	 * and to remove documents.
	 */
	protected Term getPrimaryKeyTerm(EntityDocument ed)
	{
		EntityField efPrimaryKey = ed.getPrimaryKeyField();
		if (efPrimaryKey == null)
			throw new IllegalStateException();
		Term t = new Term(efPrimaryKey.sName, efPrimaryKey.sValue);
		return t;
	}

	public interface Indexable
	{
		public EntityDocument getDocument(SearchType st);
	}

	/**
	 * getPrimaryKeyField returns the first PrimaryKeyFieldType entry it finds, ignores any later
	 * ones, and returns null when there is none.
	 */
	static class EntityDocument extends ArrayList<EntityField>
	{
		EntityField getPrimaryKeyField() {
			for (EntityField ef : this) 
			{
				if (ef.eft == EntityField.EntityFieldType.PrimaryKeyFieldType)
					return ef;
			}
			return null;
		}
	}

	/**
	 * Sends every indexed term to the debug log; an IOException is printed to standard error and
	 * not passed on.
	 */
	public void printTerms() {
		try {
			BaseSearcher bs = createSearcher();
			bs.printTerms();
			bs.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
	
	/**
	 * numDocs leaves out deleted documents; the method returns 0 when the reader cannot be opened.
	 */
	public  int getTotalDocs()
	{
		try {
			BaseSearcher bs = createSearcher();
			int cTotal = bs.getTotalDocs();
			bs.close();
			return cTotal;
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * A subclass supplies the clause set, and getCriteria joins the clauses with the operator name
	 * padded by spaces; for two clauses with AND this reads a:"1" AND b:"2". The optional Sort is
	 * carried alongside for the search call.
	 */
	public abstract static class SearchCriteria
	{
		public static enum Operator { AND, OR};

		private Operator o;
		
		private Sort s;
		public SearchCriteria(Operator o)
		{
			this.o = o;
		}

		public SearchCriteria()
		{
			this(Operator.AND);
		}
		
		public String getCriteria()
		{
			StringSet ssCriteria = getCriteriaSet();
			return ssCriteria.toDelimited(" "+o.name()+" ");
		}
		
		/**
		 * A null name leaves any earlier sort in place; otherwise the results are sorted on that
		 * field as a string.
		 */
		public void setSort(String sFieldName)
		{
			if (sFieldName == null)
				return;
			s = new Sort(EntityField.getSortField(sFieldName));
		}
		
		protected Sort getSort()
		{
			return s;
		}
		
		protected abstract StringSet getCriteriaSet();
		
		/**
		 * A null value gives "", so unset criteria produce an empty clause instead of a query on
		 * the text "null".
		 */
		protected String buildCriteria(String sName, Integer iValue)
		{
			if (iValue == null)
				return "";
			return buildCriteria(sName,iValue.toString());
		}
		
		protected String buildCriteria(String sName, Boolean bValue)
		{
			if (bValue == null)
				return "";
			return buildCriteria(sName,bValue ? "1" : "0");
		}
		
		/**
		 * Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
		 * are not doubled again. Example: the value Ann "Bo" on field name becomes name:"Ann
		 * \"Bo\"".
		 */
		protected String buildCriteria(String sName, String sValue)
		{
			if ((sValue == null) || (sValue.equals("")))
				return "";
			else
			{
				// escape characters that would end the quoted phrase early
				String sEscaped = sValue.replace("\\", "\\\\").replace("\"", "\\\"");
				return sName + ":\"" + sEscaped+"\"";
			}
		}
	}
	
	/**
	 * Combines two criteria, which can themselves be nested, wrapping each side in parentheses,
	 * for example (a:"1") OR (b:"2"). Both sides are required, and a null side throws
	 * IllegalStateException.
	 */
	public static class BooleanSearchCriteria extends SearchCriteria
	{
		SearchCriteria scPre;
		SearchCriteria scPost;
		
		public BooleanSearchCriteria(SearchCriteria scPre,SearchCriteria scPost, Operator o)
		{
			super(o);
			this.scPost = scPost;
			this.scPre = scPre;
			if ((this.scPost == null) || (this.scPre == null))
				throw new IllegalStateException();
		}
		
		public StringSet getCriteriaSet()
		{
			StringSet ss = new StringSet();
			ss.add("("+scPre.getCriteria()+")");
			ss.add("("+scPost.getCriteria()+")");
			return ss;
		}
	}
	
	/**
	 * Holds a name, a string value and an EntityFieldType; it is turned into a Lucene Field only
	 * when getField is called.
	 */
	static class EntityField
	{
		String sName;
		String sValue;
		EntityFieldType eft;
		
		EntityField(String sName, String sValue, EntityFieldType eft)
		{
			this.sName = sName;
			this.sValue = sValue;
			this.eft = eft;
		}
		
		EntityField(String sName, String sValue)
		{
			this(sName, sValue,EntityFieldType.TextFieldType);
		}
		
		EntityField(String sName, boolean bValue)
		{
			this(sName, bValue?"1":"0");
		}
		
		EntityField(String sName, boolean bValue, EntityFieldType eft)
		{
			this(sName, bValue?"1":"0",eft);
		}

		EntityField(String sName, int iValue)
		{
			this(sName, ""+iValue);
		}

		EntityField(String sName, int iValue, EntityFieldType eft)
		{
			this(sName, ""+iValue,eft);
		}

		/**
		 * The value is trimmed before indexing. BinaryEntityField keeps a null value and overrides
		 * this method.
		 */
		Field getField()
		{
			return new Field(sName,sValue.trim(), eft.getFieldType());
		}
	     
	    SortField getSortField()
	    {
	    	return getSortField(sName);
	    }
	    
	    /**
	     * Static so SearchCriteria.setSort can build a string sort from just a field name.
	     */
	    static SortField getSortField(String sName)
	    {
	    	return new SortField(sName,SortField.Type.STRING);
	    }
	    
		/**
		 * Flags are indexed, stored and tokenized. Unstored can be searched but is not returned;
		 * Keyword and PrimaryKey are indexed whole, so a Term equal to the full value matches
		 * them; ID and Sort are stored only; Text is all three. Each constant owns one FieldType
		 * that every Field of that type shares.
		 */
		enum EntityFieldType
		{
			UnstoredFieldType(true,false, true), 
			KeywordFieldType(true,true, false),
			IDFieldType(false,true, false), 
			TextFieldType(true,true, true),
			SortFieldType(false,true,false),
			PrimaryKeyFieldType(true,true,false);

			FieldType ft;

			EntityFieldType(boolean bIndexed, boolean bStored, boolean bTokenized)
			{
				ft = new FieldType();
				ft.setIndexed(bIndexed);
				ft.setStored(bStored);
				ft.setTokenized(bTokenized);
			}
			
			FieldType getFieldType()
			{
				return ft;
			}

		}
	}

	/**
	 * Stores raw bytes with the stored-only IDFieldType, so the value comes back with hits but
	 * cannot be searched.
	 */
	static class BinaryEntityField extends EntityField
	{
		byte[] by;
		
		BinaryEntityField(String sName, byte[] by)
		{
			super(sName,null,EntityFieldType.IDFieldType);
			this.by = by;
		}
		
		Field getField()
		{
			return new Field(sName,by, eft.getFieldType());
		}
	}

	/**
	 * sMatchedField holds the field found by findMatchedField for prefix searches and "" for other
	 * searches; it can be null when no field is found.
	 */
	static class SearchResponse
	{
		String sMatchedField;
		Document doc;
		
		SearchResponse(Document doc, String sMatchedField)
		{
			this.doc = doc;
			this.sMatchedField = sMatchedField;
		}
	}

	/**
	 * iTotalDocs holds the query's total hit count, which can be greater than size because only up
	 * to cLimit documents are loaded.
	 */
	static class SearchResponseList
	{
		String sQuery;
		long iTotalDocs;
		Sort s;
		
		ArrayList<SearchResponse> sr;
		long iExecutionTimeMillis;

		SearchResponseList()
		{
			sr = new ArrayList<SearchResponse>();
		}
		
		SearchResponseList(String sQuery, long iTotalDocs, Sort s)
		{
			this();
			this.sQuery = sQuery;
			this.iTotalDocs = iTotalDocs;
			this.s = s;
		}

		void add(Document doc, String sMatchedField)
		{
			sr.add(new SearchResponse(doc,sMatchedField));
		}

		int size()
		{
			return sr.size();
		}

		void setExecutionTime(long iExecutionTimeMillis)
		{
			this.iExecutionTimeMillis = iExecutionTimeMillis;
		}

		@Override
		public String toString()
		{
			return "[SearchQuery=" + sQuery + "]" + "[IndexedDocs=" + iTotalDocs + "][ResultDocs=" + size() + "]" + "[Elapsed="
					+ iExecutionTimeMillis + "millis]";
		}
	}
	
	static class BaseSearcher
	{
		protected IndexSearcher isSearcher;
		protected QueryParser parser;
		protected IndexWriter iw;

		/**
		 * The reader is opened with deletes applied, so deleted documents never appear in hits.
		 * Query terms without a field prefix are parsed against the field "contents".
		 */
		BaseSearcher(IndexWriter iw, Analyzer analyzer) throws IOException
		{
			this.iw = iw;
			IndexReader reader = IndexReader.open(iw, true);
			isSearcher = new IndexSearcher(reader);
			parser = new QueryParser(Version.LUCENE_CURRENT, "contents", analyzer);
		}

		/**
		 * Closes only the reader; the writer stays owned by the Indexer.
		 */
		protected void close() throws IOException
		{
			if (isSearcher != null)
				isSearcher.getIndexReader().close();
		}
		
		protected int getTotalDocs()
		{
			return isSearcher.getIndexReader().numDocs();
		}

		SearchResponseList search(String sQuery, int cLimit) throws IOException, ParseException
		{
			return search(sQuery, cLimit, null,null);
		}

		/**
		 * Terms are collected from the parsed query before any rewrite, keeping the longest one
		 * per field. If any term contains a star, the query is rewritten into prefix queries and
		 * each hit is tagged with the field it matched. Without a Sort, hits come in score order;
		 * in both cases at most cLimit are returned.
		 */
		SearchResponseList search(String sQuery, int cLimit, Sort s,Filter f) throws IOException, ParseException
		{
			Query query = parser.parse(sQuery);
			HashMap<String,Term> hs = getUniqueTerms(query);
			boolean bPrefixQuery = isPrefixQuery(query);
			if (bPrefixQuery)
				query = convertToPrefixQuery(query);
			TopDocs scoreDocs;
			if (s == null)
				scoreDocs = isSearcher.search(query,f,cLimit);
			else
				scoreDocs = isSearcher.search(query,f,cLimit,s);
			SearchResponseList srl = new SearchResponseList(sQuery, scoreDocs.totalHits , s);
			for (ScoreDoc scoredoc : scoreDocs.scoreDocs)
			{
				Document doc = isSearcher.doc(scoredoc.doc);
				String sMatchedField = "";
				if (bPrefixQuery)
					sMatchedField = findMatchedField(hs,scoredoc.doc);
				srl.add(doc,sMatchedField);
				log.trace("Doc:" + doc.get("ID")+ " MatchField:"+ sMatchedField);
			}
			return srl;
		}

		
		/**
		 * Walks the query recursively: a TermQuery with a star becomes a PrefixQuery on the text
		 * with every star removed, so name:smi* becomes the prefix smi on name. A BooleanQuery is
		 * rebuilt clause by clause with each Occur kept, and any other query is returned
		 * unchanged.
		 */
		private Query convertToPrefixQuery(Query query) {
			Query prefixquery = query;
			if ( query instanceof TermQuery) 
			{
				TermQuery q = (TermQuery) query;
				Term t = q.getTerm();
				if (t.text().contains("*")){
					String sValue = t.text().replaceAll("\\*", "");
  					prefixquery = new PrefixQuery(new Term(t.field(),sValue));
				}
			}
			else if (query instanceof BooleanQuery) {
				BooleanQuery bq = new BooleanQuery();
				BooleanQuery q = (BooleanQuery) query;
				List<BooleanClause> alClauses= q.clauses();
				for(BooleanClause bc : alClauses ) {
					Query qbc = convertToPrefixQuery(bc.getQuery());
					bq.add(qbc, bc.getOccur());
				}
				prefixquery = bq;
			}
					
			return prefixquery;
		}

		/**
		 * True when any TermQuery, at any depth of nested BooleanQuery clauses, contains a star.
		 */
		private boolean isPrefixQuery(Query query) {
			if ( query instanceof TermQuery) 
			{
				 TermQuery q = (TermQuery) query;
				 Term t = q.getTerm();
				 if ( t.text().contains("*")) {
					 return true;
				 }
			}
			else if ( query instanceof BooleanQuery) 
			{
				 BooleanQuery bq = new BooleanQuery();
				 BooleanQuery q = (BooleanQuery) query;
				 List<BooleanClause> alClauses= q.clauses();
				 for ( BooleanClause bc : alClauses ) {
					 boolean bPrefixQuery = isPrefixQuery(bc.getQuery());
					 if (bPrefixQuery)
						 return true;
				 }
				
			}
			return false;
		}
		
		/**
		 * For each field's kept term it builds a wildcard such as name:smi* from name:smi and asks
		 * explain whether the document matches. The first matching field in HashMap order is
		 * returned, or null if none match.
		 */
		private String findMatchedField(HashMap<String, Term> hsFields, int iDocID) throws IOException
		{
			for (String sField : hsFields.keySet())
			{
				Term t = hsFields.get(sField);
				WildcardQuery query = new WildcardQuery(new Term(t.field(), t.text() + "*"));
				 Explanation ex = isSearcher.explain(query, iDocID);
				 if (ex.isMatch())
					 return sField;
			}
			return null;
		}
		
		/**
		 * Keeps one term per field, the one with the longest text; a later term replaces the kept
		 * one only if strictly longer, so for name:jo and name:john the map keeps name:john.
		 */
		HashMap<String,Term> getUniqueTerms(Query q) 
		{
			HashSet<Term> hsTerms = new HashSet<Term>();
			try
			{
				q.extractTerms(hsTerms);
			}
			catch (UnsupportedOperationException e)
			{
				// Prefix and wildcard queries made by the parser hold no single terms to extract;
				// they are not matched by findMatchedField, so the terms found so far are kept.
			}
			HashMap<String,Term> hs = new HashMap<String,Term>();
			for(Term t : hsTerms)
			{
				Term term = hs.get(t.field());
				if ((term==null) || (term.text().length() < t.text().length()))
					hs.put(t.field(),t);
			}
			return hs;
		}
		
		/**
		 * Returns early when the index has no live documents. For each field and term it logs
		 * every live document containing the term with its frequency; seekExact positions the enum
		 * on the term just read so docs can be fetched, and passing liveDocs skips deleted
		 * documents.
		 */
		void printTerms() throws IOException 
		{
			IndexReader ir = isSearcher.getIndexReader();
			Bits liveDocs = MultiFields.getLiveDocs(ir);
			Fields f = MultiFields.getFields(ir);
			if (ir.numDocs() == 0) {
				log.debug("No Documents in Index ");
				return;
			}
			for(String sField : f) {
				TermsEnum termEnum = MultiFields.getTerms(ir,sField).iterator(null);
				DocsEnum docsEnum = null;
				BytesRef bytesRef;
								
				while( ((bytesRef=termEnum.next()) != null)) {
					if (termEnum.seekExact(bytesRef)) {
						docsEnum = termEnum.docs(liveDocs, null);
						if (docsEnum != null ) {
							int doc;
			
							while( (doc=docsEnum.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS) 
								log.debug(bytesRef.utf8ToString() + " in doc "+ doc + ": Field : "+ sField + " :"+docsEnum.freq());
						}
					}
				}
			}			
		}
	}
}
