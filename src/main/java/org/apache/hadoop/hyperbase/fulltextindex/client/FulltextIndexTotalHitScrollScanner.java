/*
 * Opens the same SCAN-mode scroll as the plain scroll scanner, but also records the total hit
 * count from the opening response and exposes it through TotalHit.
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

public class FulltextIndexTotalHitScrollScanner extends AbstractFulltextIndexScrollScanner implements TotalHit {
  private long totalHitSize = -1;

  public FulltextIndexTotalHitScrollScanner(Client client, QueryBuilder queryBuilder, Mapping metadata,
                                            HTableInterface table, Scan scan, String[] indexNames) {
    super(client, queryBuilder, metadata, table, scan, indexNames);
  }

  @Override
  protected void initScrollId() {
    // The opening search runs only while scrollId is null, so totalHitSize is set once and stays
    // -1 until this method has sent its first request.
    if (scrollId == null) {
      SearchRequestBuilder requestBuilder = client.prepareSearch(indexNames).setTypes(Mapping.INDEXTYPE)
          .setQuery(queryBuilder).setSize(searchSize).setScroll(TimeValue.timeValueMinutes(1))
          .setSearchType(SearchType.SCAN);
      setFetchSourceOrFields(requestBuilder);
      if (LOG.isDebugEnabled()) {
        LOG.debug("index size : " + indexNames.length);
        for (String s : indexNames) {
          LOG.debug("index name : " + s);
        }
      }
      LOG.info("class : " + FulltextIndexTotalHitScrollScanner.class + ", requestBuilder : " + requestBuilder);
      SearchResponse response = requestBuilder.execute().actionGet();
      scrollId = response.getScrollId();
      totalHitSize = response.getHits().getTotalHits();
    }
  }

  @Override
  public long getTotalHitSize() {
    return totalHitSize;
  }
}
