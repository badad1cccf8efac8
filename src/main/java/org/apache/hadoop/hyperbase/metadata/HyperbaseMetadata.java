/*
 * The protobuf constructor and toPb convert between this object and its ZooKeeper form part by
 * part, so a part that is absent stays absent after a round trip. Between them, the getters hand
 * out the live maps, and the setters and add and delete methods change only this object; nothing
 * here writes back to ZooKeeper. getMetaDataInCache shares one instance per table through a static
 * map, and the table's listener replaces that instance whenever it reports a change.
 */
package org.apache.hadoop.hyperbase.metadata;

import com.google.protobuf.HBaseZeroCopyByteString;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hyperbase.datatype.TypeException;
import org.apache.hadoop.hyperbase.fulltextindex.metadata.Mapping;
import org.apache.hadoop.hyperbase.metadata.schema.HyperbaseTableSchema;
import org.apache.hadoop.hyperbase.metadata.zookeeper.HyperbaseMetadataZKListener;
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndex;
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndexUtil;
import org.apache.zookeeper.KeeperException;

/**
 * Everything kept in ZooKeeper for one table: its schema, global indexes and LOBs by name, the
 * full-text mapping, the encoded families and the client-insert and transaction flags.
 */
public class HyperbaseMetadata {
  private HyperbaseTableSchema schema = null;
  /**
   * byte[] compares by identity, so a HashMap would miss lookups made with an equal but distinct
   * array; BYTES_COMPARATOR compares contents and also keeps names in byte order, which is the
   * order toPb writes them in.
   */
  private Map<byte[], SecondaryIndex> globalIndexes = new TreeMap<byte[], SecondaryIndex>(
      Bytes.BYTES_COMPARATOR);
  private Map<byte[], SecondaryIndex> lobs = new TreeMap<byte[], SecondaryIndex>(
      Bytes.BYTES_COMPARATOR);
  /**
   * A null mapping means the table has none, and toPb then leaves the fulltext field unset.
   */
  private Mapping fulltextMetadata = null;
  // family -> qualifier of the cell holding the family's packed columns
  private Map<byte[], byte[]> encodedFamilies = new TreeMap<byte[], byte[]>(Bytes.BYTES_COMPARATOR);
  private boolean clientInsert = false;
  private boolean transactionTable = false;

  // metadata of the tables asked for through getMetaDataInCache, kept fresh by their listeners
  private static final Map<TableName, HyperbaseMetadata> CACHE =
      new HashMap<TableName, HyperbaseMetadata>();

  /**
   * Empty metadata: no schema, no indexes or LOBs, no mapping and both flags false.
   */
  public HyperbaseMetadata() {
  }

  public HyperbaseMetadata(HyperbaseProtos.HyperbaseMetadata pb) throws TypeException {
    // Without a schema in the message the field stays null, and toPb omits it again.
    if (pb.hasSchema()) {
      this.schema = new HyperbaseTableSchema(pb.getSchema());
    }
    for (HyperbaseProtos.HyperbaseMetadata.NamedIndex index : pb.getGlobalIndexesList()) {
      // If the message repeats a name, the later index replaces the earlier one, because put
      // overwrites.
      globalIndexes.put(index.getName().toByteArray(),
          SecondaryIndexUtil.constructSecondaryIndexFromPb(index.getIndex()));
    }
    for (HyperbaseProtos.HyperbaseMetadata.NamedIndex index : pb.getLobsList()) {
      lobs.put(index.getName().toByteArray(),
          SecondaryIndexUtil.constructSecondaryIndexFromPb(index.getIndex()));
    }
    if (pb.hasFulltext()) {
      this.fulltextMetadata = new Mapping(pb.getFulltext());
    }
    for (HyperbaseProtos.HyperbaseMetadata.EncodedFamily family : pb.getEncodedFamiliesList()) {
      // A family without a qualifier is stored with a null value, and toPb writes it back without
      // a qualifier.
      encodedFamilies.put(family.getFamily().toByteArray(),
          family.hasQualifier() ? family.getQualifier().toByteArray() : null);
    }
    this.clientInsert = pb.getClientInsert();
    this.transactionTable = pb.getTransactionTable();
  }

  public HyperbaseProtos.HyperbaseMetadata toPb() throws TypeException {
    // Entries are added in the sorted order of their maps, so equal metadata always yields the
    // same message.
    HyperbaseProtos.HyperbaseMetadata.Builder builder = HyperbaseProtos.HyperbaseMetadata
        .newBuilder();
    if (schema != null) {
      builder.setSchema(schema.toPb());
    }
    for (Map.Entry<byte[], SecondaryIndex> e : globalIndexes.entrySet()) {
      builder.addGlobalIndexes(toPb(e.getKey(), e.getValue()));
    }
    for (Map.Entry<byte[], SecondaryIndex> e : lobs.entrySet()) {
      builder.addLobs(toPb(e.getKey(), e.getValue()));
    }
    if (fulltextMetadata != null) {
      builder.setFulltext(fulltextMetadata.toPb());
    }
    for (Map.Entry<byte[], byte[]> e : encodedFamilies.entrySet()) {
      HyperbaseProtos.HyperbaseMetadata.EncodedFamily.Builder family =
          HyperbaseProtos.HyperbaseMetadata.EncodedFamily.newBuilder()
              .setFamily(HBaseZeroCopyByteString.wrap(e.getKey()));
      if (e.getValue() != null) {
        family.setQualifier(HBaseZeroCopyByteString.wrap(e.getValue()));
      }
      builder.addEncodedFamilies(family);
    }
    builder.setClientInsert(clientInsert);
    builder.setTransactionTable(transactionTable);
    return builder.build();
  }

  /**
   * Pairs a name with its index's protobuf form; toPb uses it for both global indexes and LOBs.
   */
  private static HyperbaseProtos.HyperbaseMetadata.NamedIndex toPb(byte[] name,
      SecondaryIndex index) throws TypeException {
    return HyperbaseProtos.HyperbaseMetadata.NamedIndex.newBuilder()
        .setName(HBaseZeroCopyByteString.wrap(name)).setIndex(index.toPb()).build();
  }

  /**
   * The table's metadata as last seen in ZooKeeper, or null when it has none. The first call for
   * a table reads it and registers a listener that keeps the cached copy up to date.
   */
  public static HyperbaseMetadata getMetaDataInCache(Configuration conf, TableName tableName)
      throws IOException, KeeperException, InterruptedException {
    // The check and the registration happen under one lock. A second thread asking for the same
    // table waits, then finds the entry, so each table gets only one listener.
    synchronized (CACHE) {
      if (!CACHE.containsKey(tableName)) {
        // the callback runs at once, so the table has an entry, null included, from here on
        new HyperbaseMetadataZKListener(conf, tableName).addMetadataChangeCallback(
            new MetadataChangeCallback() {
              @Override
              public void afterMetadataChange(TableName table, HyperbaseMetadata metadata) {
                // HashMap is not thread-safe, so updates from the listener take the same lock as
                // readers.
                synchronized (CACHE) {
                  CACHE.put(table, metadata);
                }
              }
            });
      }
      // containsKey, not a null get, guards the registration, so a table cached as null is not
      // registered again.
      return CACHE.get(tableName);
    }
  }

  public HyperbaseTableSchema getSchema() {
    return schema;
  }

  public void setSchema(HyperbaseTableSchema schema) {
    this.schema = schema;
  }

  public boolean isTransactionTable() {
    return transactionTable;
  }

  public void setIsTransactionTable(boolean transactionTable) {
    this.transactionTable = transactionTable;
  }

  public boolean isClientInsert() {
    return clientInsert;
  }

  public void setClientInsert(boolean clientInsert) {
    this.clientInsert = clientInsert;
  }

  /**
   * The live map: changes made through it change this metadata and what toPb writes.
   */
  public Map<byte[], SecondaryIndex> getGlobalIndexes() {
    return globalIndexes;
  }

  /**
   * Returns the index that had this name before, or null when there was none.
   */
  public SecondaryIndex addGlobalIndex(byte[] name, SecondaryIndex index) {
    return globalIndexes.put(name, index);
  }

  /**
   * Returns the removed index, or null when no index had that name.
   */
  public SecondaryIndex deleteGlobalIndex(byte[] name) {
    return globalIndexes.remove(name);
  }

  public Map<byte[], SecondaryIndex> getLobs() {
    return lobs;
  }

  public SecondaryIndex addLob(byte[] name, SecondaryIndex lob) {
    // Returns the LOB that had this name before, or null.
    return lobs.put(name, lob);
  }

  public SecondaryIndex deleteLob(byte[] name) {
    return lobs.remove(name);
  }

  public Mapping getFulltextMetadata() {
    return fulltextMetadata;
  }

  /**
   * Returns the previous mapping; null clears it.
   */
  public Mapping setFulltextMetadata(Mapping mapping) {
    Mapping old = this.fulltextMetadata;
    this.fulltextMetadata = mapping;
    return old;
  }

  /**
   * The live map; a value is null for a family recorded without a qualifier.
   */
  public Map<byte[], byte[]> getEncodedFamilies() {
    return encodedFamilies;
  }

  /**
   * A null qualifier is allowed and is written to protobuf as the family alone.
   */
  public void addEncodedFamily(byte[] family, byte[] qualifier) {
    encodedFamilies.put(family, qualifier);
  }

  public void deleteEncodedFamily(byte[] family) {
    encodedFamilies.remove(family);
  }
}
