/*
 * Supplies the opening request of a scroll-based scanner: initScrollId starts an Elasticsearch
 * SCAN-mode scroll over the given indexes with the query and keeps the returned scroll id in the
 * inherited scrollId field.
 */
package org.apache.hadoop.hyperbase.fulltextindex.client;

import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hyperbase.fulltextindex.metadata.Mapping;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.QueryBuilder;

/**
 * Scroll scanner that opens its scroll with SCAN. Unlike
 * FulltextIndexTotalHitScrollScanner, it does not implement TotalHit.
 */
public class FulltextIndexScrollScanner extends AbstractFulltextIndexScrollScanner {

  public FulltextIndexScrollScanner(Client client, QueryBuilder queryBuilder, Mapping metadata, HTableInterface table,
                                    Scan scan, String[] indexNames) {
    super(client, queryBuilder, metadata, table, scan, indexNames);
  }

  @Override
  protected void initScrollId() {
    // Only the first call sends a request; once scrollId is set, later calls do nothing and reuse
    // the same scroll. The scroll context is kept for one minute, and searchSize sets the page
    // size.
    if (scrollId == null) {
      SearchRequestBuilder requestBuilder = client.prepareSearch(indexNames).setTypes(Mapping.INDEXTYPE)
          .setQuery(queryBuilder).setSize(searchSize).setScroll(TimeValue.timeValueMinutes(1))
          .setSearchType(SearchType.SCAN);
      setFetchSourceOrFields(requestBuilder);
      if (LOG.isDebugEnabled()) {
        LOG.info("index size : " + indexNames.length);
        for (String s : indexNames) {
          LOG.info("index name : " + s);
        }
      }
      LOG.info("class : " + FulltextIndexScrollScanner.class + ", requestBuilder : " + requestBuilder);
      SearchResponse response = requestBuilder.execute().actionGet();
      scrollId = response.getScrollId();
    }
  }
}
