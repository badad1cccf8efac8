/*
 * Integration tests that drive HyperbaseAdmin against a cluster that TestHosts starts once for the
 * class. They check two things: the Hyperbase metadata the admin keeps (schema, global indexes,
 * LOB families, encoded families, client-insert flag) and the HBase tables and families it creates
 * beside that metadata. Each test makes its own table through create, changes it through admin,
 * then reads the result back through admin.getTableMetadata and through a plain HBaseAdmin, so
 * both views must agree. Refusals go through assertRefused, which passes only when the call throws
 * the named exception type. The static hosts, admin and hbaseAdmin are shared by every test and
 * are usable only between start and stop.
 */
package org.apache.hadoop.hyperbase.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.zookeeper.ZooKeeperWatcher;
import org.apache.hadoop.hyperbase.TestHosts;
import org.apache.hadoop.hyperbase.datatype.IntegerDataType;
import org.apache.hadoop.hyperbase.exception.MetadataInConsistentException;
import org.apache.hadoop.hyperbase.metadata.HyperbaseMetadata;
import org.apache.hadoop.hyperbase.metadata.MetadataChangeCallback;
import org.apache.hadoop.hyperbase.metadata.schema.HyperbaseTableSchema;
import org.apache.hadoop.hyperbase.metadata.zookeeper.HyperbaseMetadataZKListener;
import org.apache.hadoop.hyperbase.metadata.zookeeper.HyperbaseMetadataZookeeper;
import org.apache.hadoop.hyperbase.newdescriptor.TableDescriptorManager;
import org.apache.hadoop.hyperbase.newdescriptor.UpdateVerifyResult;
import org.apache.hadoop.hyperbase.secondaryindex.IndexedColumn;
import org.apache.hadoop.hyperbase.secondaryindex.LOBIndex;
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndex;
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndexUtil;
import org.apache.hadoop.hyperbase.util.HColumnDescriptorUtil;
import org.apache.hadoop.hyperbase.util.SchemaUtil;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HyperbaseAdminTest {
  /**
   * Pattern used for both the HBase descriptor and the Hyperbase schema: a string row key, f:c1 as
   * int and f:c2 as string. Tests that need the two to disagree build their own pattern instead.
   */
  static final String SCHEMA = ":key:string,f:c1:int,f:c2:string";
  static final byte[] F = Bytes.toBytes("f");
  static TestHosts hosts;
  static HyperbaseAdmin admin;
  static HBaseAdmin hbaseAdmin;

  /**
   * Starts the cluster once. Both admins are built from the same configuration, so they see the
   * same tables and metadata.
   */
  @BeforeClass
  public static void start() throws Exception {
    hosts = TestHosts.start();
    admin = new HyperbaseAdmin(hosts.conf());
    hbaseAdmin = new HBaseAdmin(hosts.conf());
  }

  @AfterClass
  public static void stop() throws Exception {
    hosts.stop();
  }

  /**
   * Builds the descriptor and the schema from the same SCHEMA, so the two always match. With no
   * split keys it passes null rather than an empty array, giving one region; two keys, as for
   * t_split, give three regions.
   */
  static TableName create(String name, byte[]... splitKeys) throws IOException {
    admin.createTable(SchemaUtil.tblDesc(name, SCHEMA), SchemaUtil.genSchema(SCHEMA),
        splitKeys.length == 0 ? null : splitKeys);
    return TableName.valueOf(name);
  }

  /**
   * Builds a COMBINE_INDEX secondary index from a column list whose entries are separated by |.
   */
  static SecondaryIndex index(String columns) {
    return SecondaryIndexUtil.createSecondaryIndexFromPattern("COMBINE_INDEX|INDEXED=" + columns);
  }

  /**
   * Builds a LOBIndex over a whole family: its single indexed column has the family name and an
   * empty qualifier, and the protobuf names LOBIndex as the class to load.
   */
  static LOBIndex lob(String family) throws Exception {
    return new LOBIndex(HyperbaseProtos.SecondaryIndex.newBuilder()
        .setClassName(LOBIndex.class.getName())
        .addColumns(new IndexedColumn(Bytes.toBytes(family), new byte[0]).toPb()).build());
  }

  /**
   * Passes only when call throws an instance of expected. If the call returns, fail throws
   * AssertionError, which is not an Exception, so the catch below cannot swallow it. An exception
   * of any other type is rethrown so its own trace is reported.
   */
  static void assertRefused(Class<? extends Exception> expected, Callable<?> call) throws Exception {
    try {
      call.call();
      fail("expected " + expected.getSimpleName());
    } catch (Exception e) {
      if (!expected.isInstance(e)) {
        throw e;
      }
    }
  }

  /**
   * Uses the ZooKeeper metadata store and its listener directly, without going through
   * HyperbaseAdmin.
   */
  @Test
  public void metadataInZookeeperAndItsListener() throws Exception {
    TableName table = TableName.valueOf("ns1", "zk_table");
    HyperbaseMetadataZookeeper zookeeper = new HyperbaseMetadataZookeeper(
        new ZooKeeperWatcher(hosts.conf(), "test", null));
    // The metadata node for a table sits under /hyperbasemetadata/<namespace>/<table>, and nothing
    // exists there yet.
    assertTrue(zookeeper.getMetaPathInZK(table).endsWith("/hyperbasemetadata/ns1/zk_table"));
    assertNull(zookeeper.getMetadata(table));

    // The callback maps a null metadata to the string none because a LinkedBlockingQueue rejects
    // null. This way "no metadata" is still recorded as an event.
    final BlockingQueue<Object> seen = new LinkedBlockingQueue<Object>();
    HyperbaseMetadataZKListener listener = new HyperbaseMetadataZKListener(hosts.conf(), table);
    listener.addMetadataChangeCallback(new MetadataChangeCallback() {
      @Override
      public void afterMetadataChange(TableName tableName, HyperbaseMetadata metadata) {
        seen.add(metadata == null ? "none" : metadata);
      }
    });
    // The test expects a none event before any node is written. poll waits up to ten seconds and
    // returns null on timeout, which would fail this comparison.
    assertEquals("none", seen.poll(10, TimeUnit.SECONDS));

    HyperbaseMetadata metadata = new HyperbaseMetadata();
    metadata.setSchema(SchemaUtil.genSchema(SCHEMA));
    zookeeper.addMetadata(table, metadata);
    // Each write is expected to raise exactly one event, in order: the add, then the update
    // carrying the clientInsert flag, then the delete.
    assertEquals(metadata.getSchema(), ((HyperbaseMetadata) seen.poll(10, TimeUnit.SECONDS)).getSchema());
    metadata.setClientInsert(true);
    zookeeper.updateMetadata(table, metadata);
    assertTrue(((HyperbaseMetadata) seen.poll(10, TimeUnit.SECONDS)).isClientInsert());
    assertTrue(zookeeper.getMetadata(table).isClientInsert());
    zookeeper.deleteMetadata(table);
    // A deleted node is reported the same way as the initial empty state.
    assertEquals("none", seen.poll(10, TimeUnit.SECONDS));
    assertNull(zookeeper.getMetadata(table));
    // The listener is closed before the store whose node it watches.
    listener.close();
    zookeeper.close();
  }

  /**
   * Covers create and delete through two admins: one built from the configuration and one from an
   * explicit connection.
   */
  @Test
  public void createAndDeleteTables() throws Exception {
    final TableName table = create("t_create");
    assertTrue(admin.tableExists(table));
    HyperbaseMetadata metadata = admin.getTableMetadata(table);
    assertEquals(SchemaUtil.genSchema(SCHEMA), metadata.getSchema());
    assertFalse(metadata.isTransactionTable());
    TableName split = create("t_split", Bytes.toBytes("b"), Bytes.toBytes("m"));
    // Split keys b and m cut the key space into three regions.
    assertEquals(3, hbaseAdmin.getTableRegions(split).size());
    HyperbaseAdmin fromConnection = new HyperbaseAdmin(HConnectionManager.createConnection(hosts.conf()));
    // The admin built on a separate connection reads the schema that the other admin wrote.
    assertEquals(metadata.getSchema(), fromConnection.getTableMetadata(split).getSchema());

    // Creating a name that already exists is refused with IllegalArgumentException.
    assertRefused(IllegalArgumentException.class, () -> create("t_create"));
    // The descriptor has only family f while the schema names family g, so creation is refused.
    assertRefused(IllegalArgumentException.class, () -> {
      admin.createTable(SchemaUtil.tblDesc("t_nofamily", ":key:string,f:c1:int"),
          SchemaUtil.genSchema(":key:string,g:c1:int"));
      return null;
    });
    // An empty HyperbaseTableSchema is refused even though the descriptor is valid.
    assertRefused(IllegalArgumentException.class, () -> {
      admin.createTable(SchemaUtil.tblDesc("t_nokey", SCHEMA), new HyperbaseTableSchema());
      return null;
    });
    // Metadata written under a name before its table exists makes a later create of that name fail
    // with IOException.
    admin.setHyperbaseMetadata(TableName.valueOf("t_early"), new HyperbaseMetadata());
    assertRefused(IOException.class, () -> create("t_early"));

    // The global index gets its own table. Deleting the main table must remove that table and the
    // main metadata as well.
    admin.addGlobalIndex(table, index("f:c1:5|rowKey:rowKey:8"), Bytes.toBytes("idx"), null, true);
    TableName indexTable = SecondaryIndexUtil.getIndexTableName(table, Bytes.toBytes("idx"));
    assertTrue(admin.tableExists(indexTable));
    admin.deleteTable(table);
    assertFalse(admin.tableExists(table) || admin.tableExists(indexTable));
    assertNull(admin.getTableMetadata(table));
    // Deleting the same table a second time is an IllegalArgumentException, not a silent no-op.
    assertRefused(IllegalArgumentException.class, () -> {
      admin.deleteTable(table);
      return null;
    });
    fromConnection.deleteTable(split);
    fromConnection.close();
    // Once closed, the connection-built admin throws IOException instead of reading metadata.
    assertRefused(IOException.class, () -> fromConnection.getTableMetadata(split));
  }

  @Test
  public void clientInsertFlagAndForcedMetadata() throws Exception {
    final TableName table = create("t_flags");
    // New tables start with client insert switched off.
    assertFalse(admin.getClientInsert(table));
    admin.setClientInsert(table, true);
    assertTrue(admin.getClientInsert(table));
    // A table name that does not exist at all gives IllegalArgumentException.
    assertRefused(IllegalArgumentException.class, () -> admin.getClientInsert(TableName.valueOf("nosuch")));

    final TableName bare = TableName.valueOf("t_bare");
    // t_bare is created through plain HBaseAdmin, so it has an HBase table but no Hyperbase
    // metadata. Reading its flag then fails with IOException rather than returning a default.
    hbaseAdmin.createTable(SchemaUtil.tblDesc("t_bare", SCHEMA));
    assertRefused(IOException.class, () -> admin.getClientInsert(bare));
    HyperbaseMetadata metadata = new HyperbaseMetadata();
    metadata.setClientInsert(true);
    // setHyperbaseMetadata stores a whole metadata object. It can attach metadata to such a bare
    // table and later overwrite it, and the flag read back follows each write.
    admin.setHyperbaseMetadata(bare, metadata);
    assertTrue(admin.getClientInsert(bare));
    metadata.setClientInsert(false);
    admin.setHyperbaseMetadata(bare, metadata);
    assertFalse(admin.getClientInsert(bare));
  }

  @Test
  public void globalIndexes() throws Exception {
    final TableName table = create("t_global");
    final byte[] idx = Bytes.toBytes("idx");
    // One split key, m, gives the index table two regions, as asserted below.
    admin.addGlobalIndex(table, index("f:c1:5|rowKey:rowKey:8"), idx, new byte[][] { Bytes.toBytes("m") }, true);
    TableName indexTable = SecondaryIndexUtil.getIndexTableName(table, idx);
    // The index table name is the main table name, an underscore and the index name.
    assertEquals("t_global_idx", indexTable.getNameAsString());
    assertTrue(hbaseAdmin.getTableDescriptor(indexTable).hasFamily(SecondaryIndexUtil.HYPERBASE_INDEX_FAMILY));
    assertEquals(2, hbaseAdmin.getTableRegions(indexTable).size());
    SecondaryIndex stored = admin.getTableMetadata(table).getGlobalIndexes().get(idx);
    // The stored index carries the schema type of each indexed column, so f:c1, declared int,
    // comes back as IntegerDataType.
    assertTrue(stored.getIndexedColumnInfos().get(0).getType() instanceof IntegerDataType);

    // IDX differs from the existing idx only in letter case, and the call is refused.
    assertRefused(IllegalArgumentException.class, () -> {
      admin.addGlobalIndex(table, index("f:c2:5|rowKey:rowKey:8"), Bytes.toBytes("IDX"), null, true);
      return null;
    });
    // A LOBIndex is not accepted as a global index.
    assertRefused(IllegalArgumentException.class, () -> {
      admin.addGlobalIndex(table, lob("f"), Bytes.toBytes("lobidx"), null, true);
      return null;
    });
    // The two failure types differ: a qualifier missing from the schema gives IOException, while
    // family g, which the table lacks, gives IllegalArgumentException.
    assertRefused(IOException.class, () -> {
      admin.addGlobalIndex(table, index("f:nosuch:5|rowKey:rowKey:8"), Bytes.toBytes("idx2"), null, true);
      return null;
    });
    assertRefused(IllegalArgumentException.class, () -> {
      admin.addGlobalIndex(table, index("g:c1:5|rowKey:rowKey:8"), Bytes.toBytes("idx3"), null, true);
      return null;
    });

    // Deleting the index drops its table and empties the metadata's global index map. A second
    // delete of the same name is an IOException.
    admin.deleteGlobalIndex(table, idx);
    assertFalse(admin.tableExists(indexTable));
    assertTrue(admin.getTableMetadata(table).getGlobalIndexes().isEmpty());
    assertRefused(IOException.class, () -> {
      admin.deleteGlobalIndex(table, idx);
      return null;
    });
  }

  @Test
  public void lobFamilies() throws Exception {
    final TableName table = create("t_lob");
    HColumnDescriptor original = hbaseAdmin.getTableDescriptor(table).getFamily(F);
    // A TTL of 3600 set on f beforehand is expected to be copied onto the LOB family created from
    // f.
    original.setTimeToLive(3600);
    hbaseAdmin.modifyColumn(table, original);
    // Adds LOB family lobf over f. The last argument, 2, reappears below as the special column
    // replication recorded on f.
    admin.addLob(table, lob("f"), Bytes.toBytes("lobf"), false, 2);
    HTableDescriptor desc = hbaseAdmin.getTableDescriptor(table);
    HColumnDescriptor lobFamily = desc.getFamily(Bytes.toBytes("lobf"));
    // The new family is marked both as a local index family and as a split family. It inherits f's
    // TTL of 3600, gets a flush size of 16 * 1024 * 1024 bytes, and names LOBIndex as its
    // half-HFile parse class.
    assertTrue(HColumnDescriptorUtil.isLocalIndexFamily(lobFamily));
    assertTrue(HColumnDescriptorUtil.isSplitFamily(lobFamily));
    assertEquals(3600, lobFamily.getTimeToLive());
    assertEquals(16 * 1024 * 1024, HColumnDescriptorUtil.getHRegionMemstoreSpecialColumnFamilyFlushSizeKey(lobFamily));
    assertTrue(HColumnDescriptorUtil.getHalfHFileReaderParseClassKey(lobFamily) instanceof LOBIndex);
    // The source family f changes too: it is not marked as split, it takes the compaction policy
    // class from the configuration, and it records the replication of 2.
    HColumnDescriptor f = desc.getFamily(F);
    assertFalse(HColumnDescriptorUtil.isSplitFamily(f));
    assertEquals(hosts.conf().get(HyperbaseAdmin.DEFAULT_COMPACTION_POLICY_CLASS_KEY),
        f.getValue(HyperbaseAdmin.DEFAULT_COMPACTION_POLICY_CLASS_KEY));
    assertEquals(2, HColumnDescriptorUtil.getSpecialColumnReplication(f));
    assertTrue(admin.getTableMetadata(table).getLobs().containsKey(Bytes.toBytes("lobf")));
    // Right after the add, metadata and HBase descriptor must agree, or this throws.
    admin.checkMetadataConsistent(table);

    // A combined secondary index is not a valid LOB definition.
    assertRefused(IllegalArgumentException.class, () -> {
      admin.addLob(table, index("f:c1:5|rowKey:rowKey:8"), Bytes.toBytes("lob2"), false, 0);
      return null;
    });
    // A LOB over a family the table lacks gives IOException.
    assertRefused(IOException.class, () -> {
      admin.addLob(table, lob("nosuch"), Bytes.toBytes("lob3"), false, 0);
      return null;
    });
    // LOBF differs from lobf only in letter case and is refused.
    assertRefused(IllegalArgumentException.class, () -> {
      admin.addLob(table, lob("f"), Bytes.toBytes("LOBF"), false, 0);
      return null;
    });
    // a family name HBase refuses, after the table was disabled
    assertRefused(IllegalArgumentException.class, () -> {
      admin.addLob(table, lob("f"), Bytes.toBytes("lob:g"), false, 0);
      return null;
    });
    // Even though that add failed after the table was disabled, the table is enabled again
    // afterwards.
    assertTrue(hbaseAdmin.isTableEnabled(table));

    // deleteLob drops the lobf family and removes the split flag and the compaction policy value
    // from f. It also empties the LOB map, and a second delete is an IOException.
    admin.deleteLob(table, Bytes.toBytes("lobf"));
    desc = hbaseAdmin.getTableDescriptor(table);
    assertFalse(desc.hasFamily(Bytes.toBytes("lobf")));
    assertNull(desc.getFamily(F).getValue(HColumnDescriptorUtil.SPLIT_FAMILY));
    assertNull(desc.getFamily(F).getValue(HyperbaseAdmin.DEFAULT_COMPACTION_POLICY_CLASS_KEY));
    assertTrue(admin.getTableMetadata(table).getLobs().isEmpty());
    assertRefused(IOException.class, () -> {
      admin.deleteLob(table, Bytes.toBytes("lobf"));
      return null;
    });
  }

  @Test
  public void encodedFamiliesAndSchemaColumns() throws Exception {
    final TableName table = create("t_columns");
    // Marks f as encoded under qualifier packed, so the metadata maps family f to that qualifier.
    admin.addEncodedFamily(table, F, Bytes.toBytes("packed"));
    assertArrayEquals(Bytes.toBytes("packed"), admin.getTableMetadata(table).getEncodedFamilies().get(F));
    admin.deleteEncodedFamily(table, F);
    assertTrue(admin.getTableMetadata(table).getEncodedFamilies().isEmpty());
    assertRefused(IOException.class, () -> {
      // An unknown table gives IOException.
      admin.addEncodedFamily(TableName.valueOf("nosuch"), F, null);
      return null;
    });

    // Adds c3 to the existing family f, which changes the schema only.
    admin.addColumnToSchema(table, F, Bytes.toBytes("c3"), new IntegerDataType());
    // a new family asks for SNAPPY, which no region here can open: the table stays disabled
    hbaseAdmin.disableTable(table);
    // A column in a new family h also adds h to the HBase descriptor, which is why the table was
    // disabled first.
    admin.addColumnToSchema(table, Bytes.toBytes("h"), Bytes.toBytes("c4"), new IntegerDataType());
    HyperbaseTableSchema schema = admin.getTableMetadata(table).getSchema();
    assertTrue(schema.getColumnType(F, Bytes.toBytes("c3")) instanceof IntegerDataType);
    assertTrue(schema.getColumnType(Bytes.toBytes("h"), Bytes.toBytes("c4")) instanceof IntegerDataType);
    assertTrue(hbaseAdmin.getTableDescriptor(table).hasFamily(Bytes.toBytes("h")));
    // A column already present in the schema is refused with IllegalArgumentException.
    assertRefused(IllegalArgumentException.class, () -> {
      admin.addColumnToSchema(table, F, Bytes.toBytes("c3"), new IntegerDataType());
      return null;
    });

    // A deleted column leaves the live schema but is kept as the first entry of f's discarded
    // column list.
    admin.delColFromSchema(table, F, Bytes.toBytes("c3"));
    schema = admin.getTableMetadata(table).getSchema();
    assertNull(schema.getColumnType(F, Bytes.toBytes("c3")));
    assertArrayEquals(Bytes.toBytes("c3"), schema.getDiscardedCols().get(F).get(0));
  }

  @Test
  public void metadataConsistency() throws Exception {
    final TableName table = create("t_consistent");
    admin.addGlobalIndex(table, index("f:c1:5|rowKey:rowKey:8"), Bytes.toBytes("idx"), null, true);
    admin.checkMetadataConsistent(table);

    TableName indexTable = SecondaryIndexUtil.getIndexTableName(table, Bytes.toBytes("idx"));
    // Two inconsistencies are set up: the index table is dropped behind the admin's back, and
    // schema family zz is added although the table has no such family. The check below must report
    // both in one message.
    hbaseAdmin.disableTable(indexTable);
    hbaseAdmin.deleteTable(indexTable);
    HyperbaseMetadata metadata = admin.getTableMetadata(table);
    metadata.setSchema(SchemaUtil.genSchema(":key:string,f:c1:int,zz:c1:int"));
    admin.setHyperbaseMetadata(table, metadata);
    try {
      admin.checkMetadataConsistent(table);
      fail();
    } catch (MetadataInConsistentException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("global index table t_consistent_idx not exists."));
      assertTrue(e.getMessage(), e.getMessage().contains("schema column family zz not exists."));
    }
  }

  @Test
  public void truncateKeepsDescriptorSchemaAndIndexes() throws Exception {
    // One split key, m, gives two regions, and truncate must keep both.
    TableName table = create("t_truncate", Bytes.toBytes("m"));
    admin.addGlobalIndex(table, index("f:c1:5|rowKey:rowKey:8"), Bytes.toBytes("idx"), null, false);
    admin.addLob(table, lob("f"), Bytes.toBytes("lobf"), false, 0);
    HTable htable = new HTable(hosts.conf(), table);
    // Written with plain HTable and raw bytes. It serves only to show that truncate empties the
    // table.
    htable.put(new Put(Bytes.toBytes("r1")).addColumn(F, Bytes.toBytes("c1"), Bytes.toBytes(1)));
    // The descriptor taken before truncate is compared by family set afterwards.
    HTableDescriptor before = hbaseAdmin.getTableDescriptor(table);

    // After truncate the scan is empty, yet the family set, the region count, the schema, the
    // index, the LOB and the index table all remain, and the consistency check still passes.
    admin.truncate(table);
    assertNull(htable.getScanner(new Scan()).next());
    htable.close();
    HTableDescriptor after = hbaseAdmin.getTableDescriptor(table);
    assertEquals(before.getFamiliesKeys(), after.getFamiliesKeys());
    assertEquals(2, hbaseAdmin.getTableRegions(table).size());
    HyperbaseMetadata metadata = admin.getTableMetadata(table);
    assertEquals(SchemaUtil.genSchema(SCHEMA), metadata.getSchema());
    assertTrue(metadata.getGlobalIndexes().containsKey(Bytes.toBytes("idx")));
    assertTrue(metadata.getLobs().containsKey(Bytes.toBytes("lobf")));
    assertTrue(admin.tableExists(SecondaryIndexUtil.getIndexTableName(table, Bytes.toBytes("idx"))));
    admin.checkMetadataConsistent(table);
  }

  @Test
  public void tableDescriptorManagerDescribesAndUpdates() throws Exception {
    TableName table = create("t_manager");
    admin.addGlobalIndex(table, index("f:c1:5|rowKey:rowKey:8"), Bytes.toBytes("idx"), null, true);
    admin.addLob(table, lob("f"), Bytes.toBytes("lobf"), false, 0);
    ObjectMapper mapper = new ObjectMapper();
    TableDescriptorManager manager = new TableDescriptorManager(table, hosts.conf());
    // Serializes the manager with Jackson and reads it back as a tree, so the test edits the same
    // JSON shape the manager later reads.
    ObjectNode json = (ObjectNode) mapper.readTree(mapper.writeValueAsString(manager));
    // Top-level sections used here: the table name, globalindex.indexs, lob.indexs and
    // base.families.
    assertEquals("t_manager", json.get(TableDescriptorManager.TABLENAME).getTextValue());
    ArrayNode globals = (ArrayNode) json.get("globalindex").get("indexs");
    assertEquals("idx", globals.get(0).get("INDEX_NAME").getTextValue());
    assertEquals("lobf", json.get("lob").get("indexs").get(0).get("INDEX_NAME").getTextValue());
    assertEquals("f", json.get("base").get("families").get(0).get("FAMILY").getTextValue());

    // idx is replaced by idx2 on f:c2
    ObjectNode idx2 = (ObjectNode) globals.get(0);
    // Renaming the only global index and moving it to qualifier c2 is expected to show up as a
    // delete of idx needing a double check.
    idx2.put("INDEX_NAME", "idx2");
    ((ObjectNode) idx2.get("indexColumnInfos").get(0)).put("QUALIFY", "c2");
    // and a LOB lobg is added beside lobf
    ArrayNode lobs = (ArrayNode) json.get("lob").get("indexs");
    // lobg starts as a copy of lobf's node and then gets its own name, so only the name differs.
    ObjectNode lobg = lobs.addObject();
    lobg.putAll((ObjectNode) lobs.get(0));
    lobg.put("INDEX_NAME", "lobg");
    // updatingReader fills the existing manager from the edited JSON and produces verify results.
    // Nothing is applied until update.
    mapper.updatingReader(manager).readValue(json);
    // changes counts the results whose description starts with globalindex or lob and must end at
    // 2. Every other result must be SUCC.
    int changes = 0;
    for (UpdateVerifyResult result : manager.getVerifyResults()) {
      if (result.getVerifyDescription().startsWith("globalindex")) {
        assertEquals(UpdateVerifyResult.VERIFY_RESULT.NEED_DOUBLE_CHECK, result.getVerifyResult());
        assertTrue(result.getVerifyDescription().contains("delete indexs[idx]"));
        changes++;
      } else if (result.getVerifyDescription().startsWith("lob")) {
        assertTrue(result.getVerifyDescription(), result.getVerifyDescription().contains("add indexs[lobg]"));
        changes++;
      } else {
        assertEquals(result.getVerifyDescription(), UpdateVerifyResult.VERIFY_RESULT.SUCC,
            result.getVerifyResult());
      }
    }
    assertEquals(2, changes);
    // The check runs before update, which then creates idx2 and its table, drops idx and its
    // table, and adds lobg to the metadata and the descriptor.
    manager.checkBeforeUpdating();
    manager.update();
    HyperbaseMetadata metadata = admin.getTableMetadata(table);
    assertFalse(metadata.getGlobalIndexes().containsKey(Bytes.toBytes("idx")));
    assertTrue(metadata.getGlobalIndexes().containsKey(Bytes.toBytes("idx2")));
    assertTrue(admin.tableExists(SecondaryIndexUtil.getIndexTableName(table, Bytes.toBytes("idx2"))));
    assertFalse(admin.tableExists(SecondaryIndexUtil.getIndexTableName(table, Bytes.toBytes("idx"))));
    assertTrue(metadata.getLobs().containsKey(Bytes.toBytes("lobg")));
    assertTrue(hbaseAdmin.getTableDescriptor(table).hasFamily(Bytes.toBytes("lobg")));
    manager.close();

    // a new table verified with a schema and then without one is created without one
    TableName fresh = TableName.valueOf("t_fresh");
    TableDescriptorManager freshManager = new TableDescriptorManager(fresh, hosts.conf());
    // Keeps only the base section of t_manager, schema included, for a table that does not exist
    // yet.
    ObjectNode base = (ObjectNode) mapper.readTree("{\"base\":" + json.get("base") + "}");
    mapper.updatingReader(freshManager).readValue(base);
    ((ObjectNode) base.get("base")).remove("schema");
    mapper.updatingReader(freshManager).readValue(base);
    freshManager.update();
    freshManager.close();
    assertNull(admin.getTableMetadata(fresh).getSchema());

    // a changed schema is refused
    ((ObjectNode) json.get("base")).put("schema", mapper.readTree(mapper.writeValueAsString(
        SchemaUtil.genSchema(":key:int,f:c1:int"))));
    // Changing the schema of an existing table is refused already while the JSON is read into a
    // new manager, with IOException.
    try {
      mapper.updatingReader(new TableDescriptorManager(table, hosts.conf())).readValue(json);
      fail();
    } catch (IOException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("schema information of table can't be modified"));
    }
  }
}
