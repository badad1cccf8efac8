/*
 * Base for client scanners that answer an HBase Scan with an Elasticsearch query and turn each
 * search hit back into an HBase Result. The constructor copies the scan's family map, filter and
 * caching, and reads the search size and storage-mode flags from scan attributes. In storage mode
 * it also decides whether rows are built from the hit's source, from its stored fields, or from
 * neither. Subclasses run the search and pass hit arrays to refillCache. For each hit, refillCache
 * either builds a Result from search data or queues a Get, sending all queued Gets to the table in
 * one batch. The shared cache list holds the finished rows until they are handed out.
 */
package org.apache.hadoop.hyperbase.fulltextindex.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.AbstractClientScanner;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.hyperbase.fulltextindex.metadata.Mapping;
import org.apache.hadoop.hyperbase.fulltextindex.metadata.Mapping.Field;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHitField;

abstract public class AbstractFulltextIndexScanner extends AbstractClientScanner{
  protected Client client = null;
  protected QueryBuilder queryBuilder = null;
  protected String [] indexNames = null;
  /**
   * The _search_size_ scan attribute replaces this default when it is present.
   */
  protected int searchSize = 50;
  /**
   * Maximum number of hits converted per refillCache call. It takes the scan's caching when that
   * is positive, so a caching of 0 or below keeps 100.
   */
  protected int batch = 100;
  protected Mapping metadata = null;
  /**
   * Rows ready to return, in hit order. refillCache fills it and the subclass's next() drains it.
   */
  protected final LinkedList<Result> cache = new LinkedList<Result>();
  protected HTableInterface table = null;
  protected boolean closed = false;
  protected Filter filter;
  
  /**
   * When false, fetchEsSource and fetchEsFields both stay false, so every hit becomes a Get
   * against the table.
   */
  protected boolean useEsAsStorage = false;
  protected boolean fetchEsSource = false;
  protected boolean fetchEsFields = false;
  
  /**
   * An empty map means the whole row, and a null qualifier set means a whole family.
   */
  protected Map<byte [], NavigableSet<byte []>> familyMap; 
  
  protected static final Log LOG = LogFactory.getLog(AbstractFulltextIndexScanner.class);
  
  public AbstractFulltextIndexScanner(final Client client, final QueryBuilder queryBuilder
      , final Mapping metadata, final HTableInterface table, final Scan scan, final String [] indexNames){
    this.client = client;
    this.queryBuilder = queryBuilder;
    this.metadata = metadata;
    this.indexNames = indexNames;
    this.table = table;
    this.familyMap = scan.getFamilyMap();
    this.filter = scan.getFilter();
    this.batch = scan.getCaching() > 0?scan.getCaching():this.batch;
    byte [] attr = scan.getAttribute("_search_size_");
    // Bytes.toInt reads four bytes, so the attribute must be written with Bytes.toBytes(int).
    this.searchSize = attr == null ? this.searchSize : Bytes.toInt(attr);
    attr = scan.getAttribute("_useesasstorage_");
    useEsAsStorage = attr == null ? false : Bytes.toBoolean(attr);
    
    // The choice between source and stored fields is made only in storage mode; otherwise both
    // flags stay false.
    if(useEsAsStorage){
      fetchSourceOrFields(scan, metadata);
    }
  }
  
  public boolean isFetchEsSource(){
    return this.fetchEsSource;
  }
  
  public boolean isFetchEsFields(){
    return this.fetchEsFields;
  }
  
  /**
   * True only when every requested column is an index field, and also stored when needStored is
   * set. A family requested with a null qualifier set (the whole family) never counts as covered,
   * and neither does an empty family map (the whole row).
   */
  private boolean indexCoverScan(final Scan scan, final Mapping metadata, final boolean needStored){
    Map<byte [], NavigableSet<byte []>> familyMap = scan.getFamilyMap();
    if(familyMap.isEmpty()){
      LOG.debug("need to fetch the whole row, will fetch from hbase.");
      return false;
    }
    for(Map.Entry<byte [], NavigableSet<byte[]> > m : familyMap.entrySet()){
      String family = Bytes.toString(m.getKey());
      if(m.getValue() == null){
        LOG.debug("need to fetch all qualifiers for family : "+family + ", will fetch from hbase.");
        return false;
      }
      for(byte [] q : m.getValue()){
        String qualifier = Bytes.toString(q);
        Field field = metadata.getColumn(family, qualifier);
        if(field == null){
          LOG.debug("column "+family+":"+qualifier + " not exist in index, will fetch from hbase.");
          return false;
        }
        
        // With needStored false a column only has to be indexed, which is the test used before
        // fetching from source.
        if(needStored && ! field.isStored() ){
          LOG.debug("column "+family+":"+qualifier + " exist in index, but is not stored, will fetch from hbase.");
          return false;
        }
      }
    }
    
    return true;
  }
  
  /**
   * Called only after both coverage checks have passed, which rules out null qualifier sets, so
   * the exception marks a broken precondition.
   */
  private int getColumnNum(final Scan scan){
    int count = 0;
    Map<byte [], NavigableSet<byte []>> familyMap = scan.getFamilyMap();
    for(Map.Entry<byte [], NavigableSet<byte []>> m : familyMap.entrySet()){
      if(m.getValue() == null){
        throw new RuntimeException("logic error, scan all column in one family.");
      }
      count += m.getValue().size();
    }
    return count;
  }
  
  /**
   * Worked example of the rule: an index of 50 fields gives max(5.0, 3) = 5, so 4 scanned columns
   * use fields and 5 or more use source. For 20 fields the limit is max(2.0, 3) = 3, so 1 or 2
   * columns use fields.
   */
  private static final double threshold = 0.1;
  private static final int minNum = 3;
  private void fetchSourceOrFields(final Scan scan, final Mapping metadata){
    assert useEsAsStorage;
    //both es stored fields and source could meet the requirement, 
    //but we need select which to fetch for better performance.
    //a) number of total columns of this index = N
    //b) number of columns to scan = M
    //if M==N : then fetch source.
    //else if M < max(N * threshold, minNum) : then fetch fields.
    //else fetch source.
    if(metadata.isEnableSource() && indexCoverScan(scan, metadata, false)){
      fetchEsSource = true;
    }
    
    // This can hold while source is disabled, and then stored fields are the only choice.
    if(indexCoverScan(scan, metadata, true)){
      fetchEsFields = true;
    }
    
    // When both could serve, the rule above turns exactly one off. When neither covers the scan,
    // both stay false and hits fall back to Gets.
    if(fetchEsFields && fetchEsSource){
      int totalScanColumn = getColumnNum(scan);
      int totalIndexColumn = metadata.getFieldNum();
      if(totalIndexColumn == totalScanColumn){
        fetchEsFields = false;
      }else if (totalScanColumn < Math.max(totalIndexColumn * threshold, minNum)){
        fetchEsSource = false;
      }else {
        fetchEsFields = false;
      }
      LOG.debug("fetch from "+(fetchEsSource? "source" : "fields") + ", total scan column : "+totalScanColumn + ", total inde column : "+totalIndexColumn);
    }
  }
  
  /**
   * Call on each search request after the constructor has set the flags; with neither flag set the
   * request is left unchanged. Field names come from Mapping.getFieldName, so they match the keys
   * buildGetOrResult later reads from the hit.
   */
  protected void setFetchSourceOrFields(SearchRequestBuilder requestBuilder){
    if(this.fetchEsSource){
      // fetchEsSource is only set in storage mode, so this passes true.
      requestBuilder.setFetchSource(useEsAsStorage);
    }
    if(this.fetchEsFields){
      for(Map.Entry<byte [], NavigableSet<byte []> > entry : this.familyMap.entrySet()){
        // entry.getValue() is non-null here because fetchEsFields is only set when no family has a
        // null qualifier set.
        for(byte [] qualifier : entry.getValue()){
          requestBuilder.addField(Mapping.getFieldName(Bytes.toString(entry.getKey()), Bytes.toString(qualifier)));
        }
      }
    }
  }
  
  /**
   * Returns exactly one side of the pair. It gives a ready Result with a null Get when rows come
   * from source or fields, and a Get with a null Result when the row must be read from the table.
   */
  private Pair<Get, Result> buildGetOrResult(final SearchHit hit){
    byte [] rowKey = metadata.getRowKey(hit.getId());
    if(this.fetchEsSource){
      List<Cell> cells = new ArrayList<Cell>();
      for(Map.Entry<byte [], NavigableSet<byte []> > entry : this.familyMap.entrySet()){
        Map<String, Object> sources = hit.getSource();
        if(sources != null){
          for(byte [] qualifier : entry.getValue()){
            Field field = metadata.getColumn(Bytes.toString(entry.getKey()), Bytes.toString(qualifier));
            if(field == null){
              throw new RuntimeException("index field miss in fulltext mapping, family : "+Bytes.toString(entry.getKey()) + ", qualifier : "+Bytes.toString(qualifier));
            }
            // Columns absent from the source are skipped, so the Result can hold fewer cells than
            // requested, or none.
            Object obj = sources.get(Mapping.getFieldName(Bytes.toString(entry.getKey()), Bytes.toString(qualifier)));
            if(obj != null){
              KeyValue kv = new KeyValue(rowKey, entry.getKey(), qualifier, buildBytesValueBySource(field, obj.toString()));
              cells.add(kv);
            }
          }
        }else{
          LOG.debug("sources from es is null?");
        }
      }
      // Cells are gathered in family-map order and sorted with the mapping's comparator, because
      // Result's column lookups rely on sorted cells.
      Collections.sort(cells, Mapping.cellComparator);
      return new Pair<Get, Result>(null, Result.create(cells));
    }else if(this.fetchEsFields){
      List<Cell> cells = new ArrayList<Cell>();
      Map<String, SearchHitField> fields = hit.fields();
      for(Map.Entry<byte [], NavigableSet<byte []> > entry : this.familyMap.entrySet()){
        for(byte [] qualifier : entry.getValue()){
          Field field = metadata.getColumn(Bytes.toString(entry.getKey()), Bytes.toString(qualifier));
          if(field == null){
            throw new RuntimeException("index field miss in fulltext mapping, family : "+Bytes.toString(entry.getKey()) + ", qualifier : "+Bytes.toString(qualifier));
          }
          SearchHitField storedField = fields.get(Mapping.getFieldName(Bytes.toString(entry.getKey()), Bytes.toString(qualifier)));
          if(storedField != null){
            KeyValue kv = new KeyValue(rowKey, entry.getKey(), qualifier, buildBytesValueByField(field, storedField.value()));
            cells.add(kv);
          }
        }
      }
      Collections.sort(cells, Mapping.cellComparator);
      return new Pair<Get, Result>(null, Result.create(cells));
    }else{
      Get g = new Get(rowKey);
      // When the table keeps the whole record in one store column, only that column is read.
      // refillCache then passes the row through metadata.decodeResult with the requested family
      // map.
      if(metadata.isHbaseStoreAsSource()){
        byte [] storeFamily = metadata.getStoreFamily();
        g.addColumn(storeFamily, Mapping.storeQualifier);
      }else{
        // The scan's filter applies only on this path. Rows built from search data, and reads of
        // the store column, are not filtered.
        if(filter != null){
          g.setFilter(filter);
        }
        for(Map.Entry<byte [], NavigableSet<byte [] > > entry : familyMap.entrySet()){
          // A null qualifier set asks for the whole family. An empty family map adds no columns,
          // so the Get reads the whole row.
          if(entry.getValue() == null){
            g.addFamily(entry.getKey());
          }else{
            for(byte [] qualifier : entry.getValue()){
              g.addColumn(entry.getKey(), qualifier);
            }
          }
        }
      }
      return new Pair<Get, Result>(g, null);
    }
  }
  
  /**
   * Converts hits from off up to off+length, clipped at the array end, and returns the index after
   * the last hit handled so the caller can resume there. For example, 250 hits with off 200 and
   * length 100 gives end 250 and returns 250. Empty Results and empty rows add nothing, so a call
   * can leave the cache empty.
   */
  protected int refillCache(final SearchHit [] hits, int off, final int length) throws IOException{
    List<Get> gets = new ArrayList<Get>();
    int end = Math.min(off + length, hits.length);
    for(; off<end;off++){
      Pair<Get, Result> p = buildGetOrResult(hits[off]);
      if(p.getFirst() != null){
        gets.add(p.getFirst());
      }else{
        if(!p.getSecond().isEmpty()){
          cache.add(p.getSecond());
        }
      }
    }
    
    if(! gets.isEmpty()){
      // The flags are set only in the constructor, so a batch is either all Gets or all ready
      // Results. The caller refills only when the cache is empty.
      assert cache.isEmpty();
      // Batched Gets return results in Get order, so cached rows keep hit order.
      Result [] results = table.get(gets);
      for(Result r : results){
        if(!r.isEmpty()){
          cache.add(metadata.decodeResult(r, familyMap));
        }
      }
    }
    
    return off;
  }

  @Override
  public void close() {
    this.closed = true;
  }
  
  private byte [] buildBytesValueBySource(Field field, String value){
    return field.parseBytesValueFromStringValue(value);
  }
  
  private byte [] buildBytesValueByField(Field field, Object value){
    return field.parseBytesValueFromObject(value);
  }

  public String[] getIndexNames() {
    return indexNames;
  }
  
  public boolean renewLease() {
    throw new UnsupportedOperationException();
  }
}
