/*
 * Pages through search hits with a scroll and returns them as rows one at a time. On its first
 * call, next() asks the subclass for a scroll id through initScrollId. Each later page is fetched
 * by that id, kept in lastHits, and converted batch by batch through refillCache into the shared
 * cache. An empty page ends the scan; next() then returns the remaining cached rows and after that
 * null.
 */
package org.apache.hadoop.hyperbase.fulltextindex.client;

import java.io.IOException;

import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hyperbase.fulltextindex.metadata.Mapping;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.SearchHit;

abstract public class AbstractFulltextIndexScrollScanner extends AbstractFulltextIndexScanner{
  protected String scrollId;
  /**
   * Set once a scroll page comes back with no hits; after that no more scroll requests are made.
   */
  private boolean esFinished = false;
  
  private SearchHit [] lastHits;
  /**
   * Index of the next unconverted hit in lastHits.
   */
  private int hitIndex = 0;

  public AbstractFulltextIndexScrollScanner(Client client,
      QueryBuilder queryBuilder, Mapping metadata, HTableInterface table,
      Scan scan, String[] indexNames) {
    super(client, queryBuilder, metadata, table, scan, indexNames);
  }
  
  /**
   * Expected to set scrollId. next() calls it only while scrollId is null, before any scroll
   * request.
   */
  abstract protected void initScrollId();
  
  @Override
  public Result next() throws IOException {
    if(closed){
      return null;
    }
    if(this.scrollId == null){
      initScrollId();
    }
    // Loops because a batch can yield no rows, for example when every Get finds an empty row. More
    // hits are consumed until a row appears or the hits run out.
    while(!esFinished &&
        cache.isEmpty()){
      if(this.lastHits == null || hitIndex >= this.lastHits.length){
        // Each request keeps the scroll alive for one more minute and blocks until the page
        // arrives.
        SearchResponse response = client.prepareSearchScroll(scrollId)
        .setScroll(TimeValue.timeValueMinutes(1)).execute()
        .actionGet();
        
        // The id from the latest response is the one the next request and close() use.
        this.scrollId = response.getScrollId();
        SearchHit [] hits = response.getHits().getHits();
        LOG.info("response time : "+response.getTookInMillis() + "ms, hints size : "+hits.length +", total hints size : "+response.getHits().getTotalHits());
        if(hits.length == 0){
          esFinished = true;
          continue;
        }
        this.lastHits = hits;
        this.hitIndex = 0;
      }
      
      this.hitIndex = this.refillCache(this.lastHits, this.hitIndex, this.batch);
    }
    
    if(!cache.isEmpty()){
      return cache.poll();
    }
    return null;
  }
  
  @Override
  public void close() {
    super.close();
    // A scanner closed before its first next() has no scroll to clear.
    if(scrollId != null){
      client.prepareClearScroll().addScrollId(scrollId).execute()
      .actionGet();
    }
  }
}
