/*
 * Wraps an HBase table so scans can be answered through an Elasticsearch full-text index. Each
 * constructor builds or receives a search client and a table, then registers a ZooKeeper metadata
 * listener whose callback swaps the full-text Mapping under a write lock. getScanner reads that
 * Mapping under the read lock. With no query or no Mapping yet it returns a plain table scanner;
 * otherwise it narrows the index names using any partition range in the query and picks a scroll,
 * sorted or compounded per-index scanner from scan attributes and sort builders. close releases
 * the table, the search client and, when owned, the connection.
 */
package org.apache.hadoop.hyperbase.fulltextindex.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.AbstractClientScanner;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.hyperbase.client.BaseIndexHTable;
import org.apache.hadoop.hyperbase.fulltextindex.BuilderFields;
import org.apache.hadoop.hyperbase.fulltextindex.EsConstants;
import org.apache.hadoop.hyperbase.fulltextindex.exception.ConfMissingException;
import org.apache.hadoop.hyperbase.fulltextindex.metadata.Mapping;
import org.apache.hadoop.hyperbase.metadata.HyperbaseMetadata;
import org.apache.hadoop.hyperbase.metadata.MetadataChangeCallback;
import org.apache.hadoop.hyperbase.metadata.zookeeper.HyperbaseMetadataZKListener;
import org.apache.zookeeper.KeeperException;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.node.Node;
import org.elasticsearch.search.sort.FieldSortBuilder;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortOrder;

public class FulltextIndexHTable extends BaseIndexHTable {
  private static final Log LOG = LogFactory.getLog(FulltextIndexHTable.class);

  private Configuration configuration = null;
  private TableName tableName = null;
  private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
  /**
   * Full-text mapping for the table; null until the listener callback supplies one, and reset to
   * null when the callback receives no metadata. Replaced only under the write lock.
   */
  private Mapping metadata = null;
  /**
   * Makes close run once: after the first call, later calls do nothing.
   */
  private boolean closed = true;

  private Client client = null;
  private HConnection connection = null;
  /**
   * True only in the Configuration constructor, which obtains its own connection, so close also
   * closes it; with a caller-supplied connection the caller keeps ownership.
   */
  private boolean connectionManaged = false;

  HyperbaseMetadataZKListener zkListener = null;

  public FulltextIndexHTable(Configuration conf, TableName tableName) throws IOException, KeeperException,
      InterruptedException {
    if (conf == null || tableName == null) {
      throw new IllegalArgumentException("null pointer");
    }

    try {
      client = EsConstants.buildTransportClient(conf);
    } catch (ConfMissingException e) {
      LOG.error("elasticsearch conf missing!");
      // A missing Elasticsearch setting reaches the caller as an IOException wrapping the
      // ConfMissingException.
      throw new IOException(e);
    }

    // The connection is obtained here, so close() releases it with the table and the search client.
    connectionManaged = true;
    connection = HConnectionManager.getConnection(conf);
    this.configuration = conf;
    this.tableName = tableName;
    this.table = new HTable(this.tableName, this.connection);
    this.closed = false;
    setZkListener();
  }

  public FulltextIndexHTable(HConnection connection, TableName tableName) throws IOException, KeeperException,
      InterruptedException {
    if (connection == null || tableName == null) {
      throw new IllegalArgumentException("null pointer");
    }

    try {
      client = EsConstants.buildTransportClient(connection.getConfiguration());
    } catch (ConfMissingException e) {
      LOG.error("elasticsearch conf missing!");
      throw new IOException(e);
    }

    this.connection = connection;
    this.configuration = connection.getConfiguration();
    this.tableName = tableName;
    this.table = connection.getTable(this.tableName);
    this.closed = false;
    setZkListener();
  }

  /**
   * Takes its search client from an existing node instead of building a transport client; the
   * connection field stays null and connectionManaged false, so close shuts the table and client
   * but no connection.
   */
  @Deprecated
  public FulltextIndexHTable(Node node, HConnection connection, TableName tableName) throws IOException,
      KeeperException, InterruptedException {
    if (node == null || connection == null || tableName == null) {
      throw new IllegalArgumentException("null pointer");
    }

    this.configuration = connection.getConfiguration();
    this.tableName = tableName;
    this.table = connection.getTable(this.tableName);
    this.client = node.client();
    this.closed = false;
    setZkListener();
  }

  /**
   * Must run after configuration and tableName are assigned, since the listener is built from
   * them. The callback takes the write lock, so a metadata swap waits for any getScanner call that
   * is still choosing a scanner under the read lock.
   */
  private void setZkListener() throws IOException, KeeperException, InterruptedException {
    this.zkListener = new HyperbaseMetadataZKListener(configuration, tableName);
    this.zkListener.addMetadataChangeCallback(new MetadataChangeCallback() {
      @Override
      public void afterMetadataChange(TableName tableName, HyperbaseMetadata hyperbaseMetadata) {
        lock.writeLock().lock();

        metadata = (hyperbaseMetadata == null ? null : hyperbaseMetadata.getFulltextMetadata());

        lock.writeLock().unlock();
      }
    });
  }

  public boolean containField(String family, String qualifier) {
    if (metadata == null) {
      return false;
    }

    return metadata.columnExists(family, qualifier);
  }

  public ResultScanner getScanner(Scan scan, QueryBuilder queryBuilder) throws IOException {
    return getScanner(scan, queryBuilder, null);
  }

  /**
   * The read lock keeps metadata from being replaced while a scanner is chosen and built; each
   * scanner keeps the Mapping reference it was given, so a later swap does not touch an open scan.
   * Without a query or a loaded mapping the sort builders are ignored and the table's own scanner
   * is returned.
   */
  public ResultScanner getScanner(Scan scan, QueryBuilder queryBuilder, List<SortBuilder> sortBuilders)
      throws IOException {
    try {
      lock.readLock().lock();

      if (queryBuilder == null || metadata == null) {
        return table.getScanner(scan);
      } else {
        if (LOG.isDebugEnabled()) {
          LOG.debug("queryBuilder : " + queryBuilder);
          if (sortBuilders != null) {
            for (SortBuilder sb : sortBuilders) {
              LOG.debug("sortBuilder : " + sb);
            }
          }
        }

        return internalGetScanner(scan, queryBuilder, sortBuilders);
      }
    } finally {
      lock.readLock().unlock();
    }
  }

  /**
   * Without sort builders, three boolean scan attributes choose the scanner kind. With sort
   * builders, a sort on the partition column alone yields per-partition scanners chained in sort
   * order, and any other sort yields one sorted scanner across all chosen indexes.
   */
  private ResultScanner internalGetScanner(Scan scan, QueryBuilder queryBuilder, List<SortBuilder> sortBuilders) {
    assert queryBuilder != null;
    assert metadata != null;

    LOG.info("Will use fulltext index scanner.");

    String[] indexNames = findSearchIndexNames(metadata, queryBuilder);
    // An empty list would leave no index to search, so it is raised as an error instead of
    // returning an empty scanner.
    if (indexNames.length == 0) {
      throw new RuntimeException("index names is empty? that must be logic error!");
    }

    if (sortBuilders == null || sortBuilders.isEmpty()) {
      // Scan attributes select the scanner kind; each defaults to true when absent
      boolean sequentialMode = scan.getAttribute("_esseqmode_") != null ? Bytes.toBoolean(scan
          .getAttribute("_esseqmode_")) : true;
      boolean useScroll = scan.getAttribute("_usescroll_") != null ? Bytes.toBoolean(scan.getAttribute("_usescroll_"))
          : true;
      boolean needTotalHits = scan.getAttribute("_needtotalhits_") != null ? Bytes.toBoolean(scan
          .getAttribute("_needtotalhits_")) : true;

      // Example: with none of the three attributes set all are true, so one
      // FulltextIndexTotalHitScrollScanner searches every index at once; sequentialMode only
      // matters once needTotalHits or useScroll is false.
      if (useScroll) {
        if (needTotalHits) {
          return new FulltextIndexTotalHitScrollScanner(client, queryBuilder, metadata, table, scan, indexNames);
        } else if (!sequentialMode) {
          return new FulltextIndexScrollScanner(client, queryBuilder, metadata, table, scan, indexNames);
        } else {
          // Sequential mode makes one scroll scanner per index name and hands them to
          // CompoundedScanner in index-name order.
          List<AbstractClientScanner> scanners = new ArrayList<AbstractClientScanner>(indexNames.length);
          for (String name : indexNames) {
            scanners.add(new FulltextIndexScrollScanner(client, queryBuilder, metadata, table, scan,
                new String[] { name }));
          }
          return new CompoundedScanner(scanners);
        }
      } else {
        if (!sequentialMode) {
          // Without scroll the sorted scanner pages with from/size; sortBuilders is null or empty
          // on this path, so no sort is added to its requests.
          return new FulltextIndexSortedScanner(client, queryBuilder, sortBuilders, metadata, table, scan, indexNames);
        } else {
          List<AbstractClientScanner> scanners = new ArrayList<AbstractClientScanner>(indexNames.length);
          for (String name : indexNames) {
            scanners.add(new FulltextIndexSortedScanner(client, queryBuilder, sortBuilders, metadata, table, scan,
                new String[] { name }));
          }
          return new CompoundedScanner(scanners);
        }
      }
    } else {
      // Non-null only when the mapping has a partition column and the sole sort builder is a field
      // sort on that column.
      FieldSortBuilder sb = findPartitionSorter(metadata, sortBuilders);
      if (sb != null) {

        // The base index name is dropped so only partition indexes are searched; for example,
        // names [base, p1, p2] become [p1, p2].
        if (metadata.getPartitionColumn() != null) {
          List<String> names = new ArrayList<String>();
          for (String s : indexNames) {
            if (!s.equals(metadata.getElasticIndexName())) {
              names.add(s);
            }
          }
          indexNames = names.toArray(new String[0]);
        }

        // Sorting by the partition column: scan the partition indexes one after another in sort order
        List<AbstractClientScanner> scanners = new ArrayList<AbstractClientScanner>(indexNames.length);

        // The order is read through BuilderFields. Any order other than DESC keeps the list order,
        // while DESC walks it from the end, so [p1, p2] give scanners for p2 then p1; each scanner
        // still applies the full sort within its own index.
        if (BuilderFields.get(sb, "order") != SortOrder.DESC) {
          for (int i = 0; i < indexNames.length; i++) {
            scanners.add(new FulltextIndexSortedScanner(client, queryBuilder, sortBuilders, metadata, table, scan,
                new String[] { indexNames[i] }));
          }
        } else {
          for (int i = indexNames.length - 1; i >= 0; i--) {
            scanners.add(new FulltextIndexSortedScanner(client, queryBuilder, sortBuilders, metadata, table, scan,
                new String[] { indexNames[i] }));
          }
        }

        return new CompoundedScanner(scanners);
      } else {
        return new FulltextIndexSortedScanner(client, queryBuilder, sortBuilders, metadata, table, scan, indexNames);
      }
    }
  }

  @Override
  public void close() throws IOException {
    if (!closed) {
      table.close();
      client.close();
      if (connectionManaged) {
        connection.close();
      }
      closed = true;
    }
  }

  /**
   * Returns null when there is no partition column, when there is not exactly one sort builder, or
   * when that builder is not a field sort; the sort's field name is read through BuilderFields and
   * compared with the partition field's name.
   */
  private FieldSortBuilder findPartitionSorter(Mapping mapping, List<SortBuilder> sortBuilders) {
    Mapping.Field field = mapping.getPartitionColumn();
    if (field == null || sortBuilders.size() != 1 || !(sortBuilders.get(0) instanceof FieldSortBuilder)) {
      return null;
    }

    FieldSortBuilder sb = (FieldSortBuilder) sortBuilders.get(0);
    if (BuilderFields.get(sb, "fieldName").equals(field.getFieldName())) {
      return sb;
    } else {
      return null;
    }
  }

  /**
   * Without a partition column every search goes to the mapping's single index name; with one, the
   * query is inspected to narrow the partitions.
   */
  private String[] findSearchIndexNames(Mapping mapping, QueryBuilder queryBuilder) {

    if (mapping.getPartitionColumn() != null) {
      return determinePartitions(mapping, queryBuilder).toArray(new String[0]);
    } else {
      return new String[] { metadata.getElasticIndexName() };
    }
  }

  @SuppressWarnings("unchecked")
  private List<String> determinePartitions(Mapping mapping, QueryBuilder qb) {
    Mapping.Field field = mapping.getPartitionColumn();
    Pair<Object, Object> range = findPartitionRange(field, qb);
    return range == null ? mapping.getAllElasticIndexName() : mapping.getPartitionIndexNames(range);
  }

  /**
   * Walks the query tree for the first bound on the partition field, reading builder fields
   * through BuilderFields. Bool queries recurse into filter clauses before must clauses, and
   * mustNot clauses are not read. Example: a bool whose must holds a term dt=a on partition field
   * dt yields (a, a).
   */
  private Pair<Object, Object> findPartitionRange(Mapping.Field field, QueryBuilder qb) {
    if (qb == null) {
      return null;
    }

    String fieldName = field.getFieldName();
    if (qb instanceof BoolQueryBuilder) {
      BoolQueryBuilder bqb = (BoolQueryBuilder) qb;
      List<QueryBuilder> musts = BuilderFields.get(bqb, "mustClauses");
      List<QueryBuilder> shoulds = BuilderFields.get(bqb, "shouldClauses");
      List<QueryBuilder> filters = BuilderFields.get(bqb, "filterClauses");

      // A should clause means a hit need not satisfy the partition bound, so no narrowing is done.
      if (!shoulds.isEmpty()) {
        return null;
      }
      for (QueryBuilder q : filters) {
        Pair<Object, Object> p = findPartitionRange(field, q);
        if (p != null) {
          return p;
        }
      }
      for (QueryBuilder q : musts) {
        Pair<Object, Object> p = findPartitionRange(field, q);
        if (p != null) {
          return p;
        }
      }

    } else if (qb instanceof TermQueryBuilder) {
      TermQueryBuilder tqb = (TermQueryBuilder) qb;
      if (fieldName.equals(BuilderFields.get(tqb, "name"))) {
        // A term match bounds the range at the same value on both ends.
        return new Pair<Object, Object>(BuilderFields.get(tqb, "value"), BuilderFields.get(tqb, "value"));
      }
    } else if (qb instanceof RangeQueryBuilder) {
      RangeQueryBuilder rqb = (RangeQueryBuilder) qb;
      if (fieldName.equals(BuilderFields.get(rqb, "name"))) {
        // A range match yields its from and to values as the pair.
        return new Pair<Object, Object>(BuilderFields.get(rqb, "from"), BuilderFields.get(rqb, "to"));
      }
    }
    return null;
  }
}
