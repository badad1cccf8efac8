/*
 * Manages tables that pair an HBase table with metadata kept in ZooKeeper: a typed column schema,
 * global index tables, LOB families, encoded families, a client-insert flag, a transaction flag
 * and an Elasticsearch full-text mapping. The usual flow rejects use after close and validates
 * arguments. It then reads the table's HyperbaseMetadata from ZooKeeper, changes HBase or
 * Elasticsearch, and writes the changed metadata back, with addMetadata when none was read and
 * updateMetadata otherwise. The HBaseAdmin and the ZooKeeper metadata store are opened in the
 * constructor and shared by all calls until close(). ZooKeeper, protobuf, type and configuration
 * exceptions are generally rewrapped as IOException; truncate lets KeeperException and
 * InterruptedException through.
 */
package org.apache.hadoop.hyperbase.client;

import com.google.protobuf.InvalidProtocolBufferException;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.compress.Compression.Algorithm;
import org.apache.hadoop.hbase.io.encoding.DataBlockEncoding;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos.SecondaryIndex.Builder;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZooKeeperWatcher;
import org.apache.hadoop.hyperbase.datatype.HDataType;
import org.apache.hadoop.hyperbase.datatype.TypeException;
import org.apache.hadoop.hyperbase.exception.MetadataInConsistentException;
import org.apache.hadoop.hyperbase.fulltextindex.EsConstants;
import org.apache.hadoop.hyperbase.fulltextindex.client.FulltextIndexSortedScanner;
import org.apache.hadoop.hyperbase.fulltextindex.exception.ConfMissingException;
import org.apache.hadoop.hyperbase.fulltextindex.metadata.Mapping;
import org.apache.hadoop.hyperbase.fulltextindex.metadata.Mapping.Field;
import org.apache.hadoop.hyperbase.metadata.HyperbaseMetadata;
import org.apache.hadoop.hyperbase.metadata.schema.HyperbaseTableSchema;
import org.apache.hadoop.hyperbase.metadata.zookeeper.HyperbaseMetadataZookeeper;
import org.apache.hadoop.hyperbase.newdescriptor.TableDescriptorManager;
import org.apache.hadoop.hyperbase.secondaryindex.IndexedColumn;
import org.apache.hadoop.hyperbase.secondaryindex.LOBIndex;
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndex;
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndexUtil;
import org.apache.hadoop.hyperbase.util.HColumnDescriptorUtil;
import org.apache.zookeeper.KeeperException;
import org.codehaus.jackson.map.ObjectMapper;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.admin.indices.create.CreateIndexRequestBuilder;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequestBuilder;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsResponse;
import org.elasticsearch.action.admin.indices.settings.get.GetSettingsResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.IndicesAdminClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.query.MatchAllQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.node.NodeBuilder;
import org.elasticsearch.search.sort.FieldSortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;

/**
 * Closeable wrapper: close() releases the HBaseAdmin and the ZooKeeper metadata store, after which
 * checkClosed makes the guarded operations fail with IOException.
 */
public class HyperbaseAdmin implements Closeable {

  /**
   * Column-descriptor key set on the original family when a LOB is added and removed from it again
   * by deleteLob. Its value comes from conf under the same key, falling back to
   * DEFAULT_COMPACTION_POLICY_CLASS.
   */
  public static final String DEFAULT_COMPACTION_POLICY_CLASS_KEY
    = "hbase.hstore.defaultengine.compactionpolicy.class";
  public static final String DEFAULT_COMPACTION_POLICY_CLASS =
    "org.apache.hadoop.hbase.regionserver.compactions.ExploringWithLargeHFileCompactionPolicy";
  /**
   * Configuration flag read once per instance into isInUt; when true, global index and LOB
   * families are created without block encoding or Snappy compression even if compression was
   * requested.
   */
  public static final String IS_UT = "org.apache.hadoop.hyperbase.isut";
  public static final int ES_WAIT_CLUSTER_HEALTH_TIMEOUT = 30;

  private static final Log LOG = LogFactory.getLog(HyperbaseAdmin.class);

  /**
   * Configuration used for ZooKeeper watchers, HTable instances and the Elasticsearch client; the
   * connection constructor holds a copy, the other constructor the caller's own object.
   */
  private Configuration conf = null;
  private HBaseAdmin hbaseAdmin = null;
  private HyperbaseMetadataZookeeper zookeeper = null;
  private boolean isInUt = false;
  /**
   * Set by close() and read by checkClosed(); once true this instance cannot be reopened.
   */
  private boolean isClosed = false;

  private static final int baseWaitTime = 100;
  private static final int maxDelayFactor = 32;

  /**
   * Copies the connection's configuration, so IS_UT and later lookups are read from this admin's
   * own Configuration. The HBaseAdmin shares the given connection, while the metadata store gets a
   * watcher of its own.
   */
  public HyperbaseAdmin(HConnection connection) throws IOException {
    this.conf = HBaseConfiguration.create(connection.getConfiguration());
    this.hbaseAdmin = new HBaseAdmin(connection);
    ZooKeeperWatcher zkw =
        new ZooKeeperWatcher(conf, "HyperbaseAdmin", null);
    try {
      this.zookeeper = new HyperbaseMetadataZookeeper(zkw);
    } catch (KeeperException e) {
      // A ZooKeeper failure while opening the metadata store surfaces as IOException, like the
      // rest of this API.
      throw new IOException(e);
    }
    this.isInUt = conf.getBoolean(IS_UT, false);
  }

  /**
   * Same setup as the connection constructor, except that the caller's Configuration is kept
   * directly and HBaseAdmin opens its own connection from it.
   */
  public HyperbaseAdmin(Configuration conf)
      throws IOException {
    this.conf = conf;
    this.hbaseAdmin = new HBaseAdmin(conf);
    ZooKeeperWatcher zkw =
        new ZooKeeperWatcher(conf, "HyperbaseAdmin", null);
    try {
      this.zookeeper = new HyperbaseMetadataZookeeper(zkw);
    } catch (KeeperException e) {
      throw new IOException(e);
    }
    this.isInUt = conf.getBoolean(IS_UT, false);
  }

  /**
   * Returns whatever the store yields for the table, so a table with no stored metadata comes back
   * as null rather than an error; the HBase table itself is not looked up.
   */
  public HyperbaseMetadata getTableMetadata(TableName tableName) throws IOException {
    checkClosed();
    if (tableName == null) throw new IllegalArgumentException("null pointer");
    try {
      return zookeeper.getMetadata(tableName);
    } catch (KeeperException e) {
      throw new IOException(e);
    } catch (InvalidProtocolBufferException e) {
      throw new IOException(e);
    } catch (TypeException e) {
      throw new IOException(e);
    } catch (InterruptedException e) {
      throw new IOException(e);
    }
  }

  /**
   * Unlike getTableMetadata, both the HBase table and its ZooKeeper metadata must exist: a missing
   * table gives IllegalArgumentException and missing metadata an IOException.
   */
  public Boolean getClientInsert(TableName tableName) throws IOException {
    checkClosed();
    if (tableName == null || !hbaseAdmin.tableExists(tableName))
      throw new IllegalArgumentException("null pointer or table not exists "
          + tableName);
    try {
      HyperbaseMetadata meta = zookeeper.getMetadata(tableName);
      if (null == meta) {
        throw new IOException(tableName + " metadata not exists in zk!");
      }
      return meta.isClientInsert();
    } catch (TypeException e) {
      throw new IOException(e);
    } catch (InterruptedException e) {
      throw new IOException(e);
    } catch (KeeperException e) {
      throw new IOException(e);
    }
  }

  /**
   * Shorthand for the three-argument form with null split keys, which HBaseAdmin treats as a
   * single initial region.
   */
  public void createTable(HTableDescriptor desc, HyperbaseTableSchema schema)
      throws IOException {
    createTable(desc, schema, null);
  }

  /**
   * Every check runs before any change: the table must be absent from HBase, the schema must fit
   * the descriptor, and no metadata may exist in ZooKeeper for the name. Only then is the HBase
   * table created and fresh metadata stored, holding the schema (null is allowed) and a
   * transaction flag derived from the descriptor.
   */
  public void createTable(HTableDescriptor desc, HyperbaseTableSchema schema,
      byte[][] splitKeys) throws IOException {
    checkClosed();
    if (desc == null || hbaseAdmin.tableExists(desc.getTableName()))
      throw new IllegalArgumentException("null pointer or table exists "
          + (desc == null ? null : desc.getTableName()));
    checkSchema(desc, schema);
    try {
      HyperbaseMetadata metadata = zookeeper.getMetadata(desc.getTableName());
      if (metadata != null)
        throw new IOException("hyperbase metadata exists in zk.");
      // The table is created before the metadata is written; if addMetadata then throws, the table
      // exists without metadata, which checkMetadataConsistent reports.
      hbaseAdmin.createTable(desc, splitKeys);
      metadata = new HyperbaseMetadata();
      metadata.setSchema(schema);
      // A table counts as transactional when any family carries THEMIS_ENABLE=true; the stored
      // flag later makes addFulltextIndex, updateFulltextInZk and addLob refuse the table and
      // marks global index families.
      metadata.setIsTransactionTable(isThemisEnable(desc));

      zookeeper.addMetadata(desc.getTableName(), metadata);
    } catch (TypeException e) {
      throw new IOException(e);
    } catch (InterruptedException e) {
      throw new IOException(e);
    } catch (KeeperException e) {
      throw new IOException(e);
    }
  }

  /**
   * Read-modify-write of the stored metadata; the HBase table and its metadata must both already
   * exist.
   */
  public void setClientInsert(TableName tableName, boolean clientInsert) throws IOException {
    checkClosed();
    if (tableName == null || !hbaseAdmin.tableExists(tableName))
      throw new IllegalArgumentException("null pointer or table not exists "
          + tableName);
    try {
      HyperbaseMetadata meta = zookeeper.getMetadata(tableName);
      if (null == meta) {
        throw new IOException(tableName + " metadata not exists in zk!");
      }
      meta.setClientInsert(clientInsert);
      zookeeper.updateMetadata(tableName, meta);
    } catch (TypeException e) {
      throw new IOException(e);
    } catch (InterruptedException e) {
      throw new IOException(e);
    } catch (KeeperException e) {
      throw new IOException(e);
    }
  }

  /**
   * Strict form: fails with IOException when the table has no metadata in ZooKeeper.
   */
  public void deleteTable(TableName tableName) throws IOException {
    deleteTable(tableName, false);
  }

  /**
   * Teardown order is ZooKeeper metadata first, then each global index table, then the table's
   * Elasticsearch indices, and the base table last. With ignoreMetaEmpty set, a table lacking
   * metadata is simply disabled and dropped; truncate relies on this path for tables without
   * metadata.
   */
  public void deleteTable(TableName tableName, boolean ignoreMetaEmpty) throws IOException {
    checkClosed();
    if (tableName == null || !hbaseAdmin.tableExists(tableName))
      throw new IllegalArgumentException("null pointer or table not exists "
          + tableName);
    try {
      HyperbaseMetadata metadata = zookeeper.getMetadata(tableName);
      if (metadata == null) {
        if(!ignoreMetaEmpty)
          throw new IOException("hyperbase metadata not exists in zk, tableName : "
              + tableName);
      } else {
        // delete hyperbase metadata
        zookeeper.deleteMetadata(tableName);

        // delete global index
        Map<byte[], SecondaryIndex> global = metadata.getGlobalIndexes();
        // Each index table name is derived from the base table and index name, the same mapping
        // addGlobalIndex used to create it. HBase deletes only disabled tables, so an enabled
        // index table is disabled first.
        for (Entry<byte[], SecondaryIndex> entry : global.entrySet()) {
          TableName indexTableName = SecondaryIndexUtil.getIndexTableName(tableName,
            entry.getKey());
          if (!hbaseAdmin.isTableDisabled(indexTableName)) {
            hbaseAdmin.disableTable(indexTableName);
          }
          hbaseAdmin.deleteTable(indexTableName);
        }

        // delete fulltext index
        if (metadata.getFulltextMetadata() != null) {
          Mapping mapping = metadata.getFulltextMetadata();
          Client transportClient = getTransportClient(conf);
          IndicesAdminClient client = transportClient.admin().indices();
          // Removes every Elasticsearch index the mapping lists, which includes partitions added
          // by splitFulltextIndexPartition.
          deleteIndicesOnEs(client, mapping.getAllElasticIndexName());
        }
      }
      // delete table
      if (!hbaseAdmin.isTableDisabled(tableName)) {
        hbaseAdmin.disableTable(tableName);
      }

      // The base table goes last, so a failure while dropping index tables or search indices
      // leaves it in place while its metadata node is already gone.
      hbaseAdmin.deleteTable(tableName);
    } catch (TypeException e) {
      throw new IOException(e);
    } catch (InterruptedException e) {
      throw new IOException(e);
    } catch (KeeperException e) {
      throw new IOException(e);
    } catch (ConfMissingException e) {
      throw new IOException(e);
    }
  }

  /**
   * Rejects an index whose columns name a family the table lacks; row key columns are exempt
   * because they belong to no family. A missing table fails here with IllegalArgumentException,
   * before any ZooKeeper access.
   */
  private void checkIndexInfo(TableName tableName, SecondaryIndex index) throws IOException{
    if(!hbaseAdmin.tableExists(tableName)) {
      throw new IllegalArgumentException("The table:" + tableName.getNameAsString() +
          " does not exists!");
    }
    HTableDescriptor td = hbaseAdmin.getTableDescriptor(tableName);
    for(IndexedColumn column : index.getIndexedColumnInfos()) {
      if(!(column.isRowKeyColumn()) && !td.hasFamily(column.getFamily())) {
        throw new IllegalArgumentException("column family:" +
          Bytes.toString(column.getFamily()) + " does not exists");
      }
    }
  }

  /**
   * Validates the index against the table and schema, records it in the in-memory metadata,
   * creates the index table, and only then writes ZooKeeper. Missing metadata is tolerated: an
   * empty HyperbaseMetadata is built and later added rather than updated. LOB indexes are refused
   * here and go through addLob instead.
   */
  public void addGlobalIndex(TableName tableName, SecondaryIndex index, byte[] indexName,
      byte[][] splitKeys, boolean withCompression) throws IOException {
    checkClosed();
    if (tableName == null || index == null || indexName == null)
      throw new IllegalArgumentException("null pointer");
    if (index instanceof LOBIndex)
      throw new IllegalArgumentException("index can't be LOBIndex");
    checkIndexInfo(tableName, index);

    try {
      HyperbaseMetadata metadata = zookeeper.getMetadata(tableName);
      boolean isNewMetaData = false;
      if (metadata == null) {
        LOG.warn("hyperbase metadata not exists in zk, tableName : "
            + tableName + ", now add an emtpy metadata to zk");
        metadata = new HyperbaseMetadata();
        isNewMetaData = true;
      }
      // checkIndex may fill column types in from the schema, so the index object stored below can
      // differ from the one passed in; with new, empty metadata it checks nothing.
      checkIndex(metadata, index);
      checkIndexNameLegal(metadata, indexName);

      // addGlobalIndex returns the previous entry under that name; a non-null result means a
      // duplicate, and since nothing has been written yet, throwing leaves HBase and ZooKeeper
      // unchanged.
      if (metadata.addGlobalIndex(indexName, index) != null)
        throw new IOException("global index " + Bytes.toString(indexName)
            + " exists in metadata.");

      TableName indexTableName = SecondaryIndexUtil.getIndexTableName(tableName, indexName);
      HTableDescriptor idxDescriptor = new HTableDescriptor(indexTableName);
      // The index table has a single family, HYPERBASE_INDEX_FAMILY; PREFIX encoding and Snappy
      // apply only when withCompression is set and isInUt is false.
      HColumnDescriptor idxColumn = new HColumnDescriptor(SecondaryIndexUtil.HYPERBASE_INDEX_FAMILY);
      if (withCompression && (!isInUt)) {
        idxColumn.setDataBlockEncoding(DataBlockEncoding.PREFIX);
        idxColumn.setCompressionType(Algorithm.SNAPPY);
      }
      // Index families of a transactional base table carry THEMIS_ENABLE=true, so isThemisEnable
      // reports the index table as transactional too.
      if (metadata.isTransactionTable()) {
        idxColumn.setValue("THEMIS_ENABLE", "true");
      }
      idxDescriptor.addFamily(idxColumn);
      hbaseAdmin.createTable(idxDescriptor, splitKeys);

      // The choice mirrors the lookup above: addMetadata when no node was read, updateMetadata
      // otherwise.
      if (isNewMetaData) {
        zookeeper.addMetadata(tableName, metadata);
      } else {
        zookeeper.updateMetadata(tableName, metadata);
      }
    } catch (InvalidProtocolBufferException e) {
      throw new IOException(e);
    } catch (TypeException e) {
      throw new IOException(e);
    } catch (KeeperException e) {
      throw new IOException(e);
    } catch (InterruptedException e) {
      throw new IOException(e);
    }

  }

  /**
   * Removes the index from metadata and writes ZooKeeper before dropping the index table, so a
   * failure in disableTable or deleteTable leaves an index table that no metadata entry refers to.
   */
  public void deleteGlobalIndex(TableName tableName, byte[] indexName) throws IOException {
    checkClosed();
    if (tableName == null || indexName == null)
      throw new IllegalArgumentException("null pointer");
    try {
      HyperbaseMetadata metadata = zookeeper.getMetadata(tableName);
      if (metadata == null)
        throw new IOException("hyperbase metadata not exists in zk, tableName : "
            + tableName);
      // deleteGlobalIndex returns the removed entry; null means the name was never registered, and
      // ZooKeeper is then left untouched.
      if (metadata.deleteGlobalIndex(indexName) == null)
        throw new IOException("global index " + Bytes.toString(indexName)
            + " not exists in metadata.");
      zookeeper.updateMetadata(tableName, metadata);

      TableName indexTableName = SecondaryIndexUtil.getIndexTableName(tableName, indexName);
      hbaseAdmin.disableTable(indexTableName);
      hbaseAdmin.deleteTable(indexTableName);

    } catch (InvalidProtocolBufferException e) {
      throw new IOException(e);
    } catch (TypeException e) {
      throw new IOException(e);
    } catch (InterruptedException e) {
      throw new IOException(e);
    } catch (KeeperException e) {
      throw new IOException(e);
    }
  }

  /**
   * Checks that every family named in the mapping exists, refuses transactional tables, types the
   * mapping's fields from the schema, creates the Elasticsearch indices and then stores the
   * mapping in ZooKeeper. Metadata missing from ZooKeeper is created empty, as in addGlobalIndex.
   */
  public void addFulltextIndex(TableName tableName, Mapping mapping) throws IOException {
    checkClosed();
    if (tableName == null || mapping == null)
      throw new IllegalArgumentException("null pointer");
    if(!hbaseAdmin.tableExists(tableName)) {
      throw new IllegalArgumentException("The table:" + tableName.getNameAsString() +
          " does not exists!");
    }
    HTableDescriptor td = hbaseAdmin.getTableDescriptor(tableName);
    for(String f : mapping.getFamilyMap().keySet()) {
      if(!(td.hasFamily(Bytes.toBytes(f)))) {
        throw new IllegalArgumentException("column family:" + f + " does not exists");
      }
    }

    try {
      HyperbaseMetadata metadata = zookeeper.getMetadata(tableName);
      boolean isNewMetaData = false;
      if (metadata == null) {
        LOG.warn("hyperbase metadata not exists in zk, tableName : "
            + tableName);
        metadata = new HyperbaseMetadata();
        isNewMetaData = true;
      }

      // Transactional tables are refused before the mapping is typed or any index is created.
      if (metadata.isTransactionTable())
        throw new IOException("fulltext index not support for transaction table.");

      checkAndSetTypeForFulltextIndex(metadata.getSchema(), mapping);

      // setFulltextMetadata returns the mapping it replaces; a non-null result means one already
      // existed, and because the swap happened only in memory, ZooKeeper keeps the old mapping.
      if (metadata.setFulltextMetadata(mapping) != null)
        throw new IOException("fulltext metadata exists in zk, tableName : "
            + tableName);

      Client transportClient = getTransportClient(conf);
      IndicesAdminClient client = transportClient.admin().indices();
      // One Elasticsearch index per name the mapping lists; an existing index of the same name is
      // deleted and recreated inside createIndicesOnEs.
      createIndicesOnEs(client, mapping, mapping.getAllElasticIndexName());

      if (isNewMetaData) {
        zookeeper.addMetadata(tableName, metadata);
      } else {
        zookeeper.updateMetadata(tableName, metadata);
      }
    } catch (TypeException e) {
      throw new IOException(e);
    } catch (KeeperException e) {
      throw new IOException(e);
    } catch (InterruptedException e) {
      throw new IOException(e);
    } catch (ConfMissingException e) {
      throw new IOException(e);
    }
  }

  /**
   * Reads the extreme value of a field from one Elasticsearch index. A match-all query sorted on
   * the field, descending for the max side and ascending for the min side, runs through
   * FulltextIndexSortedScanner, and the first row's HBase cell for that column holds the value.
   * Returns null when the index has no hits and throws when the row lacks the column.
   */
  private byte[] getSplitValue(Client client, HTable table, Mapping mapping,
      String indexName, Field field, boolean maxSide) throws IOException {
    Scan scan = new Scan();
    scan.addColumn(Bytes.toBytes(field.getFamily()),
        Bytes.toBytes(field.getColumn()));

    MatchAllQueryBuilder builder = QueryBuilders.matchAllQuery();
    FieldSortBuilder sortBuilder = SortBuilders.fieldSort(field.getFieldName())
        .order(maxSide ? SortOrder.DESC : SortOrder.ASC);
    scan.setAttribute("_esseqmode_", Bytes.toBytes(true));
    ResultScanner scanner = new FulltextIndexSortedScanner(client, builder,
        Collections.singletonList(sortBuilder), mapping, table, scan,
        new String[] { indexName });
    
    // Only the first result is needed; the scanner is closed in finally so it is released even
    // when next() throws.
    Result result;
    try {
      result = scanner.next();
    } finally {
      scanner.close();
    }
    if (result == null) {
      LOG.info("current max partition index is empty, you don't need to create new partition index.");
      return null;
    }
    Cell cell = result.getColumnLatestCell(Bytes.toBytes(field.getFamily()),
        Bytes.toBytes(field.getColumn()));
    if (cell == null) {
      LOG.warn("Get column from result fail.");
      throw new IOException("Get column from result fail.");
    } else {
      return cell.getValue();
    }
  }

  /**
   * Adds a new full-text partition at the max or min side. The boundary is the extreme value of
   * the partition column in the edge partition, re-sampled until it stops changing.
   * mapping.addPartition then records the new partition, and its Elasticsearch index is created
   * before the state returns to NORMAL.
   */
  public void splitFulltextIndexPartition(TableName tableName, boolean maxSide)
      throws IOException {
    checkClosed();
    if (tableName == null) {
      throw new IllegalArgumentException("null pointer");
    }
    try {
      HyperbaseMetadata metadata = zookeeper.getMetadata(tableName);
      if (metadata == null) {
        throw new IOException("hyperbase metadata not exists in zk, tableName : "
            + tableName);
      }
      Mapping mapping = metadata.getFulltextMetadata();
      if (mapping == null) {
        throw new IOException("fulltext metadata not exists in zk, tableName : "
            + tableName);
      }
      // Only mappings with a partition column can be split; this field is both the Elasticsearch
      // sort key and the HBase column whose value becomes the boundary.
      Field field = mapping.getPartitionColumn();
      if (field == null) {
        throw new IOException("not partition index, tableName : " + tableName);
      }
      Client transportClient = getTransportClient(conf);
      IndicesAdminClient client = transportClient.admin().indices();

      // Writes are disabled in zk before the boundary value is sampled, so the max or min value
      // can settle. The state goes back to NORMAL below whether or not a partition was added, and
      // on an error the stored metadata goes back to NORMAL as it was before.
      mapping.setState(Mapping.State.DISABLE_WRITE);
      zookeeper.updateMetadata(tableName, metadata);
      // The sampled index is the current edge partition on the chosen side.
      String splitPartitionIndexName = maxSide ? mapping.getMaxPartitionName() : mapping
          .getMinPartitionName();
      // Opened for the sampling scans and closed in the finally block below.
      HTable table = new HTable(conf, tableName);
      try {
        byte[] currentSplitValue = null;
        byte[] preSplitValue = null;
        boolean succ = false;
        int count = 0;
        int threshold = 3;
        // Up to 20 reads, 3 s apart, until the same value is seen four times in a row. With
        // samples A,A,A,A the first read sets preSplitValue (count 0), the next three raise count
        // to 1, 2 and 3, and the fourth sets succ after three sleeps of about 9 s in all. With
        // A,A,B,B,B,B count drops back to 0 at the first B. If the value keeps changing for all 20
        // reads, succ stays false and no partition is added.
        for (int i = 0; i < 20; i++) {
          currentSplitValue = getSplitValue(transportClient, table, mapping,
              splitPartitionIndexName, field, maxSide);
          // An empty edge index yields null; the loop ends with succ false, so no partition is
          // created but the state is still set back to NORMAL below.
          if (currentSplitValue == null) {
            break;
          }
          if (preSplitValue == null) {
            preSplitValue = currentSplitValue;
          } else if (Bytes.equals(preSplitValue, currentSplitValue)) {
            count++;
          } else {
            preSplitValue = currentSplitValue;
            count = 0;
          }
          if (count < threshold) {
            Thread.sleep(3000);
          } else {
            succ = true;
            break;
          }
        }
        if (succ) {
          // addPartition returns the new partition's index name, or null, in which case only a
          // warning is logged and no Elasticsearch index is created.
          String newIndexName = mapping.addPartition(currentSplitValue);
          if (newIndexName != null) {
            LOG.info("going to add new parition index in es.");
            createIndicesOnEs(client, mapping, Collections.singletonList(newIndexName));
          } else {
            LOG.warn("add new partition fail");
          }
        }
        // This single updateMetadata both restores NORMAL and persists any partition added above.
        mapping.setState(Mapping.State.NORMAL);
        zookeeper.updateMetadata(tableName, metadata);
      } finally {
        table.close();
        // Reaching here with the in-memory state still DISABLE_WRITE means an exception skipped
        // the write above; re-reading the stored metadata keeps in-memory changes, such as an
        // added partition, out of ZooKeeper.
        if (mapping.getState() == Mapping.State.DISABLE_WRITE) {
          HyperbaseMetadata stored = zookeeper.getMetadata(tableName);
          stored.getFulltextMetadata().setState(Mapping.State.NORMAL);
          zookeeper.updateMetadata(tableName, stored);
        }
      }
    } catch (KeeperException e) {
      throw new IOException(e);
    } catch (IOException e) {
      throw new IOException(e);
    } catch (InterruptedException e) {
      throw new IOException(e);
    } catch (ConfMissingException e) {
      throw new IOException(e);
    }
  }

  /**
   * Walks every field of the mapping's family, column and field map, looks up that column's type
   * in the schema and lets the field check or adopt it; the row key type is copied last. A field
   * whose column is missing from the schema raises TypeException. With no schema the mapping is
   * left untyped.
   */
  private void checkAndSetTypeForFulltextIndex(HyperbaseTableSchema schema, Mapping mapping)
      throws TypeException {
    if (schema == null)
      return;
    Map<String, Map<String, TreeSet<Field>>> map = mapping.getFamilyMap();
    for (Entry<String, Map<String, TreeSet<Field>>> entry : map.entrySet()) {
      for (Entry<String, TreeSet<Field>> e : entry.getValue().entrySet()) {
        for (Field field : e.getValue()) {
          HDataType columnType = schema.getColumnType(Bytes.toBytes(field
              .getFamily()), Bytes.toBytes(field.getColumn()));
          if (columnType == null)
            throw new TypeException("column not exist in metadata, family "
                + field.getFamily() + ", qualifer " + field.getColumn());
          field.checkAndSetDataType(columnType);
        }
      }
    }
    mapping.setRowKeyDataType(schema.getRowKey());
  }

  /**
   * For each name, an existing index is deleted first so the create cannot collide. The new index
   * gets the mapping content under type Mapping.INDEXTYPE, plus settings when buildEsSetting
   * returns non-null. A failed create becomes IOException and stops the loop, so indices earlier
   * in the list stay created.
   */
  private void createIndicesOnEs(IndicesAdminClient client, Mapping mapping, List<String> indexNames)
      throws IOException {
    for (String indexName : indexNames) {
      IndicesExistsResponse response = client.prepareExists(indexName).execute().actionGet();
      if (response.isExists()) {
        LOG.warn("Indices " + indexName + " exists on elasticsearch cluster, will delete it first.");
        deleteIndicesOnEs(client, Collections.singletonList(indexName));
      }
      try {
        CreateIndexRequestBuilder builder = client.prepareCreate(indexName);
        builder.addMapping(Mapping.INDEXTYPE, mapping.buildEsMappingContent());
        Settings.Builder settings = mapping.buildEsSetting();
        if (settings != null) {
          builder.setSettings(settings);
        }
        builder.execute().actionGet();
      } catch (ElasticsearchException e) {
        e.printStackTrace();
        throw new IOException("Create indices " + indexName + " on elasticsearch cluster fail.");
      }
    }
  }

  /**
   * ZooKeeper loses the mapping before the Elasticsearch indices are deleted;
   * setFulltextMetadata(null) returns the removed mapping, which supplies the index names to
   * delete.
   */
  public void deleteFulltextIndex(TableName tableName) throws IOException {
    checkClosed();
    if (tableName == null)
      throw new IllegalArgumentException("null pointer");
    try {
      HyperbaseMetadata metadata = zookeeper.getMetadata(tableName);
      Mapping mapping;
      if (metadata == null) {
        throw new IOException("hyperbase metadata not exists in zk, tableName : " + tableName);
      }
      mapping = metadata.setFulltextMetadata(null);
      if (mapping == null) {
        throw new IOException("fulltext metadata not exists in zk, tableName : " + tableName);
      }
      zookeeper.updateMetadata(tableName, metadata);
      Client transportClient = getTransportClient(conf);
      IndicesAdminClient client = transportClient.admin().indices();
      deleteIndicesOnEs(client, mapping.getAllElasticIndexName());
    } catch (TypeException e) {
      throw new IOException(e);
    } catch (InterruptedException e) {
      throw new IOException(e);
    } catch (KeeperException e) {
      throw new IOException(e);
    } catch (ConfMissingException e) {
      throw new IOException(e);
    }
  }

  /**
   * Deletes indices in list order; the first Elasticsearch failure aborts the rest with
   * IOException.
   */
  private void deleteIndicesOnEs(IndicesAdminClient client, List<String> indexNames) throws IOException {
    for (String indexName : indexNames) {
      try {
        DeleteIndexRequestBuilder builder = client.prepareDelete(indexName);
        builder.execute().actionGet();
      } catch (ElasticsearchException e) {
        e.printStackTrace();
        throw new IOException("Delete indices " + indexName + " on elasticsearch cluster fail.");
      }
    }
  }

  /**
   * Replaces an existing mapping in ZooKeeper only; Elasticsearch indices are not touched, and a
   * table without a mapping is refused. The new mapping is typed from the schema first, as in
   * addFulltextIndex.
   */
  public void updateFulltextInZk(TableName tableName, Mapping mapping) throws IOException {
    checkClosed();
    if (tableName == null || mapping == null)
      throw new IllegalArgumentException("null pointer");
    try {
      HyperbaseMetadata metadata = zookeeper.getMetadata(tableName);
      if (metadata == null) {
        throw new IOException("hyperbase metadata not exists in zk, tableName : " + tableName);
      }
      if (metadata.isTransactionTable()) {
        throw new IOException("fulltext index not support for transaction table.");
      }
      checkAndSetTypeForFulltextIndex(metadata.getSchema(), mapping);
      if (metadata.setFulltextMetadata(mapping) == null) {
        throw new IOException("fulltext metadata not exists in zk, tableName : " + tableName);
      }
      zookeeper.updateMetadata(tableName, metadata);
    } catch (InterruptedException e) {
      throw new IOException(e);
    } catch (KeeperException e) {
      throw new IOException(e);
    }
  }

  /**
   * Always throws after the closed check; both arguments are ignored.
   */
  @Deprecated
  public void updateEsMapping(Mapping oldMapping, Mapping newMapping) throws IOException {
    checkClosed();
    throw new IOException("Update es mapping is not supported !");
  }

  /**
   * Pushes the mapping's current settings to its main Elasticsearch index, which must already
   * exist; only getElasticIndexName is used, so partition indices are not updated here.
   */
  public void updateEsSettings(Mapping mapping) throws IOException {
    checkClosed();
    if (mapping == null)
      throw new IllegalArgumentException("null pointer");
    try {
      Client transportClient = getTransportClient(conf);
      IndicesAdminClient client = transportClient.admin().indices();
      IndicesExistsResponse response = client.prepareExists(mapping.getElasticIndexName()).execute().actionGet();
      if (!response.isExists()) {
        throw new IOException("update settings fail, indices "
            + mapping.getElasticIndexName() + " not exists on elasticsearch cluster.");
      }
      client.prepareUpdateSettings(mapping.getElasticIndexName())
          .setSettings(mapping.buildEsSetting()).execute().actionGet();
    } catch (ConfMissingException e) {
      throw new IOException(e);
    }
  }

  /**
   * Builds the index name from Mapping.PREFIX and the lowercased table name, so table Orders maps
   * to PREFIX followed by orders, and returns that index's settings as a flat key-value map.
   */
  public Map<String, String> getEsSettings(String tableName) throws IOException {
    checkClosed();
    try {
      Client transportClient = getTransportClient(conf);
      IndicesAdminClient client = transportClient.admin().indices();
      String indexName = Mapping.PREFIX + tableName.toLowerCase();
      GetSettingsResponse response = client.prepareGetSettings()
          .setIndices(indexName).execute().actionGet();
      return response.getIndexToSettings().get(indexName).getAsMap();
    } catch (ConfMissingException e) {
      throw new IOException(e);
    }
  }

  /**
   * Change to the metadata alone: the family, with an optional qualifier, is recorded as encoded
   * and the ZooKeeper node is rewritten; the HBase table is not altered.
   */
  public void addEncodedFamily(TableName tableName, byte[] family, byte[] qualifier)
      throws IOException {
    checkClosed();
    if (tableName == null || family == null)
      throw new IllegalArgumentException("null pointer");
    try {
      HyperbaseMetadata metadata = zookeeper.getMetadata(tableName);
      if (metadata == null) {
        throw new IOException("hyperbase metadata not exists in zk, tableName : " + tableName);
      }
      metadata.addEncodedFamily(family, qualifier);
      zookeeper.updateMetadata(tableName, metadata);
    } catch (InterruptedException e) {
      throw new IOException(e);
    } catch (KeeperException e) {
      throw new IOException(e);
    }
  }


  /**
   * Counterpart of addEncodedFamily, again changing only the ZooKeeper metadata.
   */
  public void deleteEncodedFamily(TableName tableName, byte[] family)
      throws IOException {
    checkClosed();
    if (tableName == null || family == null)
      throw new IllegalArgumentException("null pointer");
    try {
      HyperbaseMetadata metadata = zookeeper.getMetadata(tableName);
      if (metadata == null) {
        throw new IOException("hyperbase metadata not exists in zk, tableName : " + tableName);
      }
      metadata.deleteEncodedFamily(family);
      zookeeper.updateMetadata(tableName, metadata);
    } catch (InterruptedException e) {
      throw new IOException(e);
    } catch (KeeperException e) {
      throw new IOException(e);
    }
  }

  /**
   * Adds a LOB family named lobName next to the family of the LOB's indexed column. The HBase
   * family changes are made before ZooKeeper is written, so a name clash or a family error stops
   * the call with the metadata untouched. Transactional tables are refused.
   */
  public void addLob(TableName tableName, SecondaryIndex lob, byte[] lobName,
                     boolean useCompress, int hdfsReplica) throws IOException {
    checkClosed();
    if (tableName == null || lob == null || lobName == null) {
      throw new IllegalArgumentException("null pointer");
    }
    if (!(lob instanceof LOBIndex)) {
      throw new IllegalArgumentException("lob must be type LOBIndex");
    }

    try {
      HyperbaseMetadata metadata = zookeeper.getMetadata(tableName);
      boolean isNewMetaData = false;
      if (metadata == null) {
        LOG.warn("hyperbase metadata not exists in zk, tableName : " + tableName);
        metadata = new HyperbaseMetadata();
        isNewMetaData = true;
      }
      if (metadata.isTransactionTable()) {
        throw new IOException("lob index not support for transaction table.");
      }
      checkIndex(metadata, lob);
      checkIndexNameLegal(metadata, lobName);
      if (metadata.addLob(lobName, lob) != null) {
        throw new IOException("lob exists in zk, lob name : " + Bytes.toString(lobName));
      }
      // getIndexedColumn supplies the column whose family becomes the original family that the LOB
      // family is paired with.
      IndexedColumn column = ((LOBIndex) lob).getIndexedColumn();
      addLOBForExistFamily(tableName, column.getFamily(), lobName, useCompress, hdfsReplica);

      if (isNewMetaData) {
        zookeeper.addMetadata(tableName, metadata);
      } else {
        zookeeper.updateMetadata(tableName, metadata);
      }
    } catch (InterruptedException e) {
      throw new IOException(e);
    } catch (KeeperException e) {
      throw new IOException(e);
    }
  }

  /**
   * Reverses addLob: metadata is updated first, then the original family loses the split flag and
   * compaction-policy key that addLOBForExistFamily set, and finally the LOB family is dropped.
   */
  public void deleteLob(TableName tableName, byte[] lobName) throws IOException {
    checkClosed();
    if (tableName == null || lobName == null) {
      throw new IllegalArgumentException("null pointer");
    }
    try {
      HyperbaseMetadata metadata = zookeeper.getMetadata(tableName);
      if (metadata == null) {
        throw new IOException("hyperbase metadata not exists in zk, tableName : " + tableName);
      }
      SecondaryIndex lob;
      if ((lob = metadata.deleteLob(lobName)) == null) {
        throw new IOException("lob " + Bytes.toString(lobName) + " not exists in metadata.");
      }
      if (!(lob instanceof LOBIndex)) {
        // addLob stores only LOBIndex values, so another type points to metadata written by other
        // means, such as setHyperbaseMetadata.
        throw new RuntimeException("lob type is not LOBIndex, metadata may be corrupt");
      }
      IndexedColumn column = ((LOBIndex) lob).getIndexedColumn();
      zookeeper.updateMetadata(tableName, metadata);
      HColumnDescriptor originalFamily =
          hbaseAdmin.getTableDescriptor(tableName).getFamily(column.getFamily());
      // When the original family is gone, its descriptor changes are skipped and only the LOB
      // family is deleted.
      if (originalFamily != null) {
        originalFamily.remove(HColumnDescriptorUtil.SPLIT_FAMILY);
        originalFamily.remove(Bytes.toBytes(DEFAULT_COMPACTION_POLICY_CLASS_KEY));
        hbaseAdmin.modifyColumn(tableName, originalFamily);
      }
      hbaseAdmin.deleteColumn(tableName, lobName);
    } catch (InterruptedException e) {
      throw new IOException(e);
    } catch (KeeperException e) {
      throw new IOException(e);
    }
  }

  /**
   * Add lob to one existing original family.
   */
  private void addLOBForExistFamily(TableName tableName, byte[] originalFamily, byte[] lobFamily,
                                    boolean useCompress, int hdfsReplica) throws IOException {
    // Both families are checked before the table is touched: the original must exist and lobFamily
    // must not. The table is then disabled, if it is enabled, for the two schema changes.
    HTableDescriptor desc = hbaseAdmin.getTableDescriptor(tableName);
    if (!desc.hasFamily(originalFamily)) {
      throw new IOException("Table " + Bytes.toString(desc.getName())
          + " has no column family " + Bytes.toString(originalFamily));
    }
    if (desc.hasFamily(lobFamily)) {
      throw new IOException("Table " + Bytes.toString(desc.getName())
          + " has column family " + Bytes.toString(lobFamily) + ", please rename lobFamily.");
    }
    if (hbaseAdmin.isTableEnabled(desc.getName())) {
      hbaseAdmin.disableTable(desc.getName());
    }
    HColumnDescriptor columnDesc = desc.getFamily(originalFamily);
    // The original family's TTL is copied onto the LOB family below, so both keep data for the
    // same time.
    int ttl = columnDesc.getTimeToLive();
    // Marks the original family as not a split family and gives it the compaction policy from
    // conf, defaulting to DEFAULT_COMPACTION_POLICY_CLASS.
    HColumnDescriptorUtil.setSplitFamily(columnDesc, false);
    columnDesc.setValue(DEFAULT_COMPACTION_POLICY_CLASS_KEY, conf.get(
        DEFAULT_COMPACTION_POLICY_CLASS_KEY, DEFAULT_COMPACTION_POLICY_CLASS));
    // 112 * 1024 * 1024 = 117440512 bytes as the family's special memstore flush size.
    HColumnDescriptorUtil.setHRegionMemstoreSpecialColumnFamilyFlushSizeKey(
        columnDesc, 112 * 1024 * 1024);// 112M
    // Replication is set only for a positive hdfsReplica; 0 or a negative value keeps the default.
    if (hdfsReplica > 0) {
      HColumnDescriptorUtil.setSpecialColumnReplication(columnDesc, hdfsReplica);
    }
    // The table is enabled again even when the family changes fail.
    try {
      hbaseAdmin.modifyColumn(tableName, columnDesc);

      Builder lobBuilder = HyperbaseProtos.SecondaryIndex.newBuilder();
      lobBuilder.setClassName(LOBIndex.class.getName());
      lobBuilder.setUpdate(true);
      lobBuilder.setDcop(true);
      // The empty qualifier stands for the whole original family; checkIndex skips such columns
      // when matching types.
      IndexedColumn column = new IndexedColumn(originalFamily, HConstants.EMPTY_BYTE_ARRAY);
      lobBuilder.addColumns(column.toPb());

      HColumnDescriptor indexHC = new HColumnDescriptor(lobFamily);
      if (useCompress && (!isInUt)) {
        indexHC.setDataBlockEncoding(DataBlockEncoding.PREFIX_TREE);
        indexHC.setCompressionType(Algorithm.SNAPPY);
      }
      // The LOB family is the split family, and its half-HFile reader keys carry a LOBIndex naming
      // the original family; its flush size is 16 * 1024 * 1024 = 16777216 bytes.
      HColumnDescriptorUtil.setSplitFamily(indexHC, true);
      HColumnDescriptorUtil.setHRegionMemstoreSpecialColumnFamilyFlushSizeKey(
          indexHC, 16 * 1024 * 1024);// 16M
      HColumnDescriptorUtil.setHalfHFileReaderClassKey(indexHC);
      HColumnDescriptorUtil.setHalfHFileReaderParseClassKey(indexHC, new LOBIndex(
          lobBuilder.build()));
      indexHC.setTimeToLive(ttl);

      hbaseAdmin.addColumn(tableName, indexHC);
    } finally {
      hbaseAdmin.enableTable(desc.getName());
    }
  }

  /**
   * Collects every mismatch between ZooKeeper metadata, HBase and Elasticsearch into one report
   * and throws MetadataInConsistentException once at the end. Missing metadata passes only if the
   * table is also absent. With metadata, the table-level sections run only when the table exists,
   * while the global-index and full-text sections run either way.
   */
  public void checkMetadataConsistent(TableName tableName) throws MetadataInConsistentException,
      IOException {
    checkClosed();
    if (tableName == null)
      throw new IllegalArgumentException("null pointer");
    try {
      HyperbaseMetadata metadata = zookeeper.getMetadata(tableName);
      boolean isInconsistent = false;
      StringBuffer sb = new StringBuffer();
      if (metadata == null) {
        if (hbaseAdmin.tableExists(tableName)) {
          isInconsistent = true;
          sb.append("metadata not exists in zk, but table exists, tableName : "
              + tableName).append("\n");
        }
      } else {
        if (!hbaseAdmin.tableExists(tableName)) {
          isInconsistent = true;
          sb.append("metadata exists in zk, but table not exists, tableName : "
              + tableName).append("\n");
        } else {
          HTableDescriptor tableDescriptor = hbaseAdmin.getTableDescriptor(tableName);
          Map<byte[], SecondaryIndex> local = metadata.getLobs();
          sb.append("====Local index and Lob check result====").append("\n");
          // Each LOB entry needs its family in the table, that family must carry the half-HFile
          // parse class key, and every family it indexes must exist.
          for (Entry<byte[], SecondaryIndex> entry : local.entrySet()) {
            HColumnDescriptor indexColumn = tableDescriptor.getFamily(entry.getKey());
            if (indexColumn == null) {
              isInconsistent = true;
              sb.append("local index family not exists, family name : "
                  + Bytes.toString(entry.getKey())).append("\n");
            } else {
              if (HColumnDescriptorUtil.getHalfHFileReaderParseClassKey(indexColumn) == null) {
                isInconsistent = true;
                sb.append("family is local index in zk, but not in table, family name : "
                    + Bytes.toString(entry.getKey())).append("\n");
              }
            }

            List<IndexedColumn> indexedColumns = entry.getValue().getIndexedColumnInfos();
            for (IndexedColumn column : indexedColumns) {
              // Row key columns belong to no family, so they are skipped.
              if (Bytes.equals(column.getFamily(), IndexedColumn.ROWKEY_FAMILY)
                  && Bytes.equals(column.getQualifier(), IndexedColumn.ROWKEY_QUALIFIER)) {
                continue;
              }
              if (tableDescriptor.getFamily(column.getFamily()) == null) {
                isInconsistent = true;
                sb.append("indexed family " + Bytes.toString(column.getFamily())
                    + " not exists in table.").append("\n");
              }
            }
          }
          // Reverse check: a family flagged in HBase as a local index family but absent from the
          // LOB map is reported.
          for (HColumnDescriptor descriptor : tableDescriptor.getColumnFamilies()) {
            if (HColumnDescriptorUtil.isLocalIndexFamily(descriptor)) {
              if (!(local.containsKey(descriptor.getName()))) {
                isInconsistent = true;
                sb.append("local index family in table not record in zk, family name : "
                    + Bytes.toString(descriptor.getName())).append("\n");
              }
            }
          }
          sb.append("====Transaction check result====").append("\n");
          // The table is transactional when any family has THEMIS_ENABLE=true; this must agree
          // with the flag stored in the metadata.
          boolean themisEnable = isThemisEnable(tableDescriptor);
          if (themisEnable != metadata.isTransactionTable()) {
            isInconsistent = true;
            sb.append("transaction info inconsistent, in table : " + themisEnable
                + ", in metadata : " + metadata.isTransactionTable()
            ).append("\n");
          }
          sb.append("====Schema check result====").append("\n");
          // Only schema families are compared with the table; qualifiers are not.
          if (metadata.getSchema() != null) {
            for (Entry<byte[], Map<byte[], HDataType>> entry : metadata.getSchema().getSchema()
                .entrySet()) {
              if (tableDescriptor.getFamily(entry.getKey()) == null) {
                isInconsistent = true;
                sb.append("schema column family " + Bytes.toString(entry.getKey()) + " not exists.");
              }
            }
          }
        }
        sb.append("====Global index check result====").append("\n");
        Map<byte[], SecondaryIndex> global = metadata.getGlobalIndexes();
        // Each registered global index must have its derived index table in HBase.
        for (Entry<byte[], SecondaryIndex> entry : global.entrySet()) {
          TableName indexTableName = SecondaryIndexUtil.getIndexTableName(tableName,
            entry.getKey());
          if (!hbaseAdmin.tableExists(indexTableName)) {
            isInconsistent = true;
            sb.append("global index table " + indexTableName + " not exists.").append("\n");
          }
        }
        sb.append("====Fulltext index check result====").append("\n");
        Mapping mapping = metadata.getFulltextMetadata();
        // Only the main index from getElasticIndexName is probed; partition indices are not
        // checked.
        if (mapping != null) {
          Client transportClient = getTransportClient(conf);
          IndicesAdminClient client = transportClient.admin().indices();
          IndicesExistsResponse response =
              client.prepareExists(mapping.getElasticIndexName()).execute().actionGet();
          if (!response.isExists()) {
            isInconsistent = true;
            sb.append("fulltext index " + mapping.getElasticIndexName() +
                " not exists in es.").append("\n");
          }
        }
      }
      if (isInconsistent) {
        throw new MetadataInConsistentException(sb.toString());
      }
    } catch (InterruptedException e) {
      throw new IOException(e);
    } catch (KeeperException e) {
      throw new IOException(e);
    } catch (ConfMissingException e) {
      throw new IOException(e);
    }
  }

  /**
   * Without a schema, no check is made. Columns without a type take the schema type; this mutates
   * the index. A declared type must match the schema type, and a column missing from the schema is
   * rejected. An empty qualifier stands for a whole family, as in a LOB, and has no one type.
   */
  private void checkIndex(HyperbaseMetadata metadata, SecondaryIndex index)
      throws TypeException {
    HyperbaseTableSchema schema = metadata.getSchema();
    if (schema == null)
      return;
    for (IndexedColumn column : index.getIndexedColumnInfos()) {
      if (column.getQualifier().length == 0)
        continue;
      HDataType columnType = schema
          .getColumnType(column.getFamily(), column.getQualifier());
      if (columnType == null) {
        throw new TypeException(
            "index column not exist in table schema, family "
                + Bytes.toString(column.getFamily()) + ", qualifer "
                + Bytes.toString(column.getQualifier()));
      }
      if (column.getType() == null) {
        column.setType(columnType);
      } else {
        if (column.getType().getDataType() != columnType.getDataType()) {
          throw new TypeException("type miss match, family "
              + Bytes.toString(column.getFamily()) + ", qualifier "
              + Bytes.toString(column.getQualifier()) + ", schema type "
              + columnType + ", index column type " + column.getType());
        }
      }
    }
  }

  /**
   * Names must differ, ignoring case, from both existing global indexes and LOBs: with a global
   * index Idx, a new global or LOB name idx or IDX is refused. The later addGlobalIndex or addLob
   * call also refuses an exact duplicate of the same kind.
   */
  private void checkIndexNameLegal(HyperbaseMetadata metadata,
                                   byte[] indexName) {
    for (byte[] globalIndexName : metadata.getGlobalIndexes().keySet()) {
      if (Bytes.toString(globalIndexName).equalsIgnoreCase(Bytes.toString(indexName))) {
        throw new IllegalArgumentException(
            "index name must not equalIgnoreCase with exists global index.");
      }
    }
    for (byte[] lobIndexName : metadata.getLobs().keySet()) {
      if (Bytes.toString(lobIndexName).equalsIgnoreCase(Bytes.toString(indexName))) {
        throw new IllegalArgumentException(
            "index name must not equalIgnoreCase with exists lob index.");
      }
    }
  }

  /**
   * A null schema stands for an untyped table and passes. Otherwise a row key type and at least
   * one family are required, and every schema family must exist in the descriptor; qualifiers are
   * not checked.
   */
  private void checkSchema(HTableDescriptor desc, HyperbaseTableSchema schema) {
    if (schema == null)
      return;
    if (schema.getRowKey() == null) {
      throw new IllegalArgumentException("rowkey type not specify.");
    }
    Map<byte[], Map<byte[], HDataType>> map = schema.getSchema();
    if (map.isEmpty()) {
      throw new IllegalArgumentException("schema can't be empty.");
    }
    for (Entry<byte[], Map<byte[], HDataType>> entry : map.entrySet()) {
      if (desc.getFamily(entry.getKey()) == null) {
        throw new IllegalArgumentException("schema column family "
            + Bytes.toString(entry.getKey()) + " not exists.");
      }
    }
  }

  /**
   * Adds the full-text, global-index and LOB coprocessor classes to the descriptor, skipping any
   * already listed by exact class-name match, so repeated calls add each class at most once.
   */
  private void addCoprocessors(HTableDescriptor descriptor) throws IOException {
    List<String> cps = descriptor.getCoprocessors();
    List<String> toAdd = new ArrayList<String>();
    // add fulltext index coprocessor
    toAdd.add("org.apache.hadoop.hyperbase.fulltextindex"
        + ".coprocessor.EsRegionCoprocessor");
    // add global index coprocessor
    toAdd.add("org.apache.hadoop.hyperbase.secondaryindex.coprocessor.Indexer");
    // add lob coprocessor
    toAdd.add("org.apache.hadoop.hyperbase.coprocessor.LobCoprocessor");

    for (String cp : toAdd) {
      boolean added = false;
      for (String s : cps) {
        if (s.equals(cp)) {
          added = true;
          break;
        }
      }
      if (!added) {
        descriptor.addCoprocessor(cp);
      }
    }
  }

  /**
   * Boolean.parseBoolean ignores case: TRUE or true on any family enables it, while yes or 1 does
   * not. A descriptor with no families returns false.
   */
  public static boolean isThemisEnable(HTableDescriptor desc) {
    for (HColumnDescriptor columnDesc : desc.getColumnFamilies()) {
      String value = columnDesc.getValue("THEMIS_ENABLE");
      if (value != null && Boolean.parseBoolean(value)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Passes straight to HBaseAdmin; the ZooKeeper metadata is not consulted.
   */
  public boolean tableExists(TableName tableName) throws IOException {
    return hbaseAdmin.tableExists(tableName);
  }

  /**
   * Rebuilds the table empty while keeping its definition. The definition is saved as JSON in
   * ZooKeeper under truncateStats/<table> below the base znode before anything is deleted, and
   * that node is removed only after the table has been restored from it. If an earlier run stopped
   * midway, the saved JSON is found and reused instead of whatever table exists now.
   */
  public void truncate(TableName tableName) throws IOException, KeeperException,
      InterruptedException {
    checkClosed();
    if (tableName == null)
      throw new IllegalArgumentException("null pointer");
    // A separate watcher, closed in finally, so the shared metadata watcher is not used for the
    // truncate bookkeeping.
    ZooKeeperWatcher zkw = new ZooKeeperWatcher(conf, "truncate zk watcher", null);
    try {
      String truncateRoot = ZKUtil.joinZNode(zkw.baseZNode, "truncateStats");
      String tableNode = ZKUtil.joinZNode(truncateRoot, tableName.getNameAsString());
      byte[] data = ZKUtil.getData(zkw, tableNode);
      TableDescriptorManager manager =
          new TableDescriptorManager(tableName, conf);
      ObjectMapper mapper = new ObjectMapper();
      String originalTableInfoJson;
      if (data != null && data.length > 0) {
        originalTableInfoJson = Bytes.toString(data);
      } else {
        // With nothing saved, the current table definition is captured by serializing a
        // TableDescriptorManager for it.
        originalTableInfoJson =
            mapper.defaultPrettyPrintingWriter().writeValueAsString(manager);
      }

      // Written even when it was just read, so the node is sure to exist before the table is
      // deleted.
      ZKUtil.createSetData(zkw, ZKUtil.joinZNode(truncateRoot, tableName.getNameAsString()),
          Bytes.toBytes(originalTableInfoJson));
      // tables without hyperbase metadata are deleted as well
      HyperbaseMetadata metadata = zookeeper.getMetadata(tableName);
      if (metadata != null) {
        deleteTable(tableName);
      } else {
        deleteTable(tableName, true);
      }
      // A fresh manager is filled from the saved JSON through Jackson's updating reader and
      // applied with update(); the bookkeeping node is deleted only after that returns.
      TableDescriptorManager newManager =
          new TableDescriptorManager(tableName, conf);
      mapper.updatingReader(newManager).readValue(originalTableInfoJson);
      newManager.update();
      ZKUtil.deleteNode(zkw, tableNode);
    } finally {
      zkw.close();
    }
  }

  /**
   * Turns any guarded call after close() into IOException.
   */
  private void checkClosed() throws IOException {
    if (isClosed) {
      throw new IOException("Hyperbase admin is closed.");
    }
  }

  /**
   * Writes caller-supplied metadata as is: an existing node is overwritten with a warning,
   * otherwise a node is created. Nothing is checked against the HBase table.
   */
  public void setHyperbaseMetadata(TableName tableName, HyperbaseMetadata metadata)
      throws IOException {
    if (tableName == null || metadata == null) {
      throw new IllegalArgumentException("null pointer");
    }
    try {
      HyperbaseMetadata existing = zookeeper.getMetadata(tableName);
      if (existing != null) {
        LOG.warn("metadata already exists in zk, change is enforced, tableName : " +
            tableName);
        zookeeper.updateMetadata(tableName, metadata);
      } else {
        LOG.info("metadata not exists in zk, tableName : " + tableName);
        zookeeper.addMetadata(tableName, metadata);
      }
    } catch (InvalidProtocolBufferException e) {
      throw new IOException(e);
    } catch (TypeException e) {
      throw new IOException(e);
    } catch (KeeperException e) {
      throw new IOException(e);
    } catch (InterruptedException e) {
      throw new IOException(e);
    } catch (IOException e) {
      throw new IOException(e);
    }
  }

  /**
   * Adds one typed column to the schema. An existing family only gains the qualifier; a new family
   * is first added to the HBase table with PREFIX encoding and Snappy, whatever isInUt says, and
   * then recorded. A qualifier already present is refused, and the ZooKeeper write comes last.
   */
  public void addColumnToSchema(TableName tableName, byte[] family,
      byte[] qualifier, HDataType dataType) throws IOException {
    checkClosed();
    if (tableName == null || family == null || qualifier == null || dataType == null)
      throw new IllegalArgumentException("null pointer");
    try {
      HyperbaseMetadata metadata = zookeeper.getMetadata(tableName);
      if (metadata == null)
        throw new IOException("hyperbase metadata not exists in zk, tableName : "
            + tableName);
      HyperbaseTableSchema schema = metadata.getSchema();
      if (schema == null)
        throw new IOException("Can not get schema information from hyperbase metadata");

      if (schema.getRowKey() == null) {
        throw new IllegalArgumentException("rowkey type not specify.");
      }
      Map<byte[], Map<byte[], HDataType>> map = schema.getSchema();
      if (map.isEmpty()) {
        throw new IllegalArgumentException("schema can't be empty.");
      }
      if (map.containsKey(family)) {
        if (map.get(family).containsKey(qualifier)) {
          throw new IllegalArgumentException("qualifier exists in schema!");
        } else {
          schema.addColumn(family, qualifier, dataType);
          LOG.debug(Bytes.toString(family) + ":" + Bytes.toString(qualifier) + ":"
              + dataType + " is added to schema!");
        }
      } else {
        HColumnDescriptor column = new HColumnDescriptor(family);
        column.setDataBlockEncoding(DataBlockEncoding.PREFIX);
        column.setCompressionType(Algorithm.SNAPPY);
        // The HBase family is added before the metadata is written; if the ZooKeeper update fails,
        // the family exists without a schema entry.
        hbaseAdmin.addColumn(tableName, column);
        schema.addColumn(family, qualifier, dataType);
        LOG.debug(Bytes.toString(family) + ":" + Bytes.toString(qualifier) + ":"
            + dataType + " is added to schema!");
      }
      zookeeper.updateMetadata(tableName, metadata);
    } catch (TypeException e) {
      throw new IOException(e);
    } catch (InterruptedException e) {
      throw new IOException(e);
    } catch (KeeperException e) {
      throw new IOException(e);
    }
  }

  /**
   * Removes a qualifier from the schema and appends it to the family's discarded-column list in
   * the same metadata write; the HBase family and its data stay as they are. The family must be in
   * the schema, but the qualifier need not be, and each call appends one more entry to the list.
   */
  public void delColFromSchema(TableName tableName, byte[] family,
      byte[] qualifier) throws IOException {
    checkClosed();
    if (tableName == null || family == null || qualifier == null)
      throw new IllegalArgumentException("null pointer");
    try {
      HyperbaseMetadata metadata = zookeeper.getMetadata(tableName);
      if (metadata == null)
        throw new IOException("hyperbase metadata not exists in zk, tableName : "
            + tableName);
      HyperbaseTableSchema schema = metadata.getSchema();
      if (schema == null)
        throw new IOException("Can not get schema information from hyperbase metadata");

      // delete the col/qual in the schema
      if (schema.getSchema().get(family) == null)
        throw new IOException("family " + Bytes.toString(family) + " not exists in schema");
      schema.getSchema().get(family).remove(qualifier);
      // add it to discarded column list
      Map<byte[], List<byte[]>> dCols = schema.getDiscardedCols();
      if (dCols.containsKey(family)) {
        dCols.get(family).add(qualifier);
      } else {
        List<byte[]> qs = new ArrayList<byte[]>();
        qs.add(qualifier);
        dCols.put(family, qs);
      }

      LOG.debug(Bytes.toString(family) + ":" + Bytes.toString(qualifier)
          + " is removed from schema!");
      zookeeper.updateMetadata(tableName, metadata);
    } catch (TypeException e) {
      throw new IOException(e);
    } catch (InterruptedException e) {
      throw new IOException(e);
    } catch (KeeperException e) {
      throw new IOException(e);
    }
  }

  /**
   * Embedded Elasticsearch client created lazily and shared by every HyperbaseAdmin in the JVM;
   * creation is guarded by the class lock.
   */
  private static Client localClient = null;

  public static Client getTransportClient(Configuration conf) throws ConfMissingException {
    // When the local-mode flag is set, one embedded local client node, started by the first call
    // with path.home ./data/elasticsearch/, serves every call. Otherwise the instance from
    // EsConstants is used.
    if (!conf.getBoolean(EsConstants.USE_LOCAL_NODE, false)) {
      return EsConstants.getTransportClientInstance(conf);
    } else {
      // The class lock keeps two threads from each building a node: the first caller creates it
      // and later callers get the same client.
      synchronized (HyperbaseAdmin.class) {
        if (localClient == null) {
          localClient = NodeBuilder.nodeBuilder().client(true).local(true)
              .settings(Settings.builder().put("path.home", EsConstants.DEFAULT_HOME_PATH)).node().client();
        }
        return localClient;
      }
    }
  }

  /**
   * A second call does nothing. The HBaseAdmin is closed before the metadata store; the static
   * Elasticsearch client is not closed here.
   */
  @Override
  public void close() throws IOException {
    if (!isClosed) {
      hbaseAdmin.close();
      zookeeper.close();
      isClosed = true;
    }
  }

}
