/*
 * Reads full-text hits by from/size paging, with the given sorts added to each request. Each page
 * is turned into rows by the inherited refillCache, and next hands them out one at a time from the
 * inherited cache. The total hit count from the first response is reported through TotalHit.
 */
package org.apache.hadoop.hyperbase.fulltextindex.client;

import java.io.IOException;
import java.util.Collection;

import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hyperbase.fulltextindex.metadata.Mapping;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.sort.SortBuilder;

public class FulltextIndexSortedScanner extends AbstractFulltextIndexScanner implements TotalHit {
  private Collection<SortBuilder> sortBuilders = null;
  /**
   * Start offset of the next page; it grows by the count refillCache returns for each page.
   */
  private int esOffset = 0;
  private boolean esFinished = false;
  /**
   * Stays -1 until the first response; later responses do not overwrite it.
   */
  private long totalHitSize = -1;

  public FulltextIndexSortedScanner(Client client, QueryBuilder queryBuilder, Collection<SortBuilder> sortBuilders,
      Mapping metadata, HTableInterface table, Scan scan, String[] indexNames) {
    super(client, queryBuilder, metadata, table, scan, indexNames);
    this.sortBuilders = sortBuilders;
  }

  @Override
  public Result next() throws IOException {

    // After close, next returns null without sending any search.
    if (closed) {
      return null;
    }

    // Page through the search results with from/size until a page yields rows or no hits remain
    while (!esFinished && cache.isEmpty()) {
      SearchRequestBuilder requestBuilder = client.prepareSearch(indexNames).setTypes(Mapping.INDEXTYPE)
          .setQuery(queryBuilder).setFrom(esOffset).setSize(batch);
      setFetchSourceOrFields(requestBuilder);

      if (sortBuilders != null) {
        for (SortBuilder sb : sortBuilders) {
          requestBuilder.addSort(sb);
        }
      }

      if (LOG.isDebugEnabled()) {
        LOG.debug("index size : " + indexNames.length);
        for (String s : indexNames) {
          LOG.debug("index name : " + s);
        }
      }

      SearchResponse response = requestBuilder.execute().actionGet();
      SearchHit[] hits = response.getHits().getHits();
      LOG.info("class : " + FulltextIndexSortedScanner.class + ", requestBuilder : " + requestBuilder);
      LOG.info("response time : " + response.getTookInMillis() + "ms, hints size : " + hits.length
          + ", total hints size : " + response.getHits().getTotalHits());

      if (totalHitSize == -1) {
        totalHitSize = response.getHits().getTotalHits();
      }

      // An empty page is the only end signal; if a page leaves the cache empty, the loop asks for
      // the next page.
      if (hits.length == 0) {
        esFinished = true;
      } else {
        esOffset += refillCache(hits, 0, hits.length);
      }
    }

    // Null is returned only once the search has no hits left and the cache is drained.
    if (!cache.isEmpty()) {
      return cache.poll();
    } else {
      return null;
    }
  }

  @Override
  public long getTotalHitSize() {
    return totalHitSize;
  }
}
