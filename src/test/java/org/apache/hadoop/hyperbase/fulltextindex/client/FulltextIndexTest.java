/*
 * Integration tests against a started HBase with Elasticsearch. start() creates t_text, adds a
 * partitioned mapping, turns on client insert and writes six rows, then refreshes so searches see
 * them. Several tests read that shared table; tests that alter tables mostly use their own
 * (t_text2, t_text3, t_split, t_text4, t_themis, t_plain). The helpers build typed puts from the
 * table metadata, set scanner flags, drain scanners into row key strings, and check exceptions
 * wrapped in RuntimeException. Coverage runs from client setup through the index lifecycle and
 * splitting to indexing on write and the scanners each table class returns.
 */
package org.apache.hadoop.hyperbase.fulltextindex.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hyperbase.TestHosts;
import org.apache.hadoop.hyperbase.client.HyperbaseAdmin;
import org.apache.hadoop.hyperbase.client.HyperbaseHTable;
import org.apache.hadoop.hyperbase.datatype.IntegerDataType;
import org.apache.hadoop.hyperbase.datatype.StringHDataType;
import org.apache.hadoop.hyperbase.datatype.serde.HPut;
import org.apache.hadoop.hyperbase.exception.MetadataInConsistentException;
import org.apache.hadoop.hyperbase.fulltextindex.EsConstants;
import org.apache.hadoop.hyperbase.fulltextindex.exception.ConfMissingException;
import org.apache.hadoop.hyperbase.fulltextindex.metadata.Mapping;
import org.apache.hadoop.hyperbase.fulltextindex.metadata.Mapping.Field;
import org.apache.hadoop.hyperbase.metadata.HyperbaseMetadata;
import org.apache.hadoop.hyperbase.newdescriptor.TableDescriptorManager;
import org.apache.hadoop.hyperbase.util.SchemaUtil;
import org.codehaus.jackson.map.ObjectMapper;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeBuilder;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class FulltextIndexTest {
  /**
   * Each entry is family:qualifier:type, with the row key given an empty family; SchemaUtil turns
   * the same string into both the descriptor and the schema.
   */
  static final String SCHEMA = ":key:string,f:name:string,f:qty:int,f:price:double";
  static final byte[] F = Bytes.toBytes("f");
  /**
   * Index name for t_text; its partitions are this name plus _0, _1 and _2.
   */
  static final String BASE = "elasticsearch_t_text";
  static TestHosts hosts;
  static HyperbaseAdmin admin;
  static Client client;
  /** Rows r1 to r6, partitioned on f:qty at 10 and 20: r1, r2 in _0; r3, r4 in _1; r5, r6 in _2. */
  static TableName text = TableName.valueOf("t_text");
  static HyperbaseHTable textTable;

  @BeforeClass
  public static void start() throws Exception {
    hosts = TestHosts.start();
    hosts.withElasticsearch();
    admin = new HyperbaseAdmin(hosts.conf());
    client = EsConstants.getTransportClientInstance(hosts.conf());
    create(text);
    // The index is added after the table exists and before any row is written, so all six puts
    // below are indexed.
    admin.addFulltextIndex(text, mapping("t_text", true));
    admin.setClientInsert(text, true);
    textTable = new HyperbaseHTable(hosts.conf(), text);
    Object[][] rows = { { "r1", "apple", 5, 1.5 }, { "r2", "banana", 8, 0.5 }, { "r3", "cherry", 12, 9.0 },
        { "r4", "date", 15, 7.5 }, { "r5", "elder", 25, 3.0 }, { "r6", "fig", 30, 4.0 } };
    for (Object[] row : rows) {
      textTable.put(put(text, (String) row[0], (String) row[1], (Integer) row[2], (Double) row[3]));
    }
    // Without a refresh, newly indexed documents may not show in searches, and the counts in later
    // tests could miss rows.
    refresh();
  }

  @AfterClass
  public static void stop() throws Exception {
    hosts.stop();
  }

  static void create(TableName table) throws IOException {
    admin.createTable(SchemaUtil.tblDesc(table.getNameAsString(), SCHEMA), SchemaUtil.genSchema(SCHEMA));
  }

  /**
   * The second constructor argument is what getAllowUpdate reports later. A split is added only
   * when asked for, so unpartitioned tables get a single index.
   */
  static Mapping mapping(String table, boolean partitioned) {
    Mapping mapping = new Mapping(table, true);
    mapping.addField(new Field("f", "name"));
    mapping.addField(new Field("f", "qty").setOptField(Field.TYPE, Field.INTEGER));
    mapping.addField(new Field("f", "price").setOptField(Field.TYPE, Field.DOUBLE));
    mapping.addSetting("number_of_replicas", "0");
    if (partitioned) {
      mapping.setSplit("f", "qty", Arrays.asList("10", "20"));
    }
    return mapping;
  }

  static org.apache.hadoop.hbase.client.Put put(TableName table, String row, String name, int qty,
      double price) throws IOException {
    // Metadata is read for the given table on each call, so the put encodes values with that
    // table's declared column types.
    HyperbaseMetadata metadata = admin.getTableMetadata(table);
    HPut put = SchemaUtil.genHPut(metadata, row);
    put.add(F, Bytes.toBytes("name"), name);
    put.add(F, Bytes.toBytes("qty"), qty);
    put.add(F, Bytes.toBytes("price"), price);
    return put.getPut();
  }

  static void refresh() {
    // A refresh without index names refreshes every index.
    client.admin().indices().prepareRefresh().get();
  }

  static long count(String index) {
    // Size 0 fetches no documents, only the total hit count.
    return client.prepareSearch(index).setSize(0).get().getHits().getTotalHits();
  }

  static List<String> rows(ResultScanner scanner) throws IOException {
    List<String> rows = new ArrayList<String>();
    for (Result result = scanner.next(); result != null; result = scanner.next()) {
      // Row keys are decoded as strings because SCHEMA declares the key as string; the scanner is
      // closed once exhausted.
      rows.add(StringHDataType.decodeString(result.getRow(), 0, result.getRow().length));
    }
    scanner.close();
    return rows;
  }

  static Scan scan(boolean useScroll, boolean needTotalHits, boolean sequential) {
    Scan scan = new Scan();
    // Each flag is stored as the byte form of a boolean under the attribute name the scanners
    // read.
    scan.setAttribute("_usescroll_", Bytes.toBytes(useScroll));
    scan.setAttribute("_needtotalhits_", Bytes.toBytes(needTotalHits));
    scan.setAttribute("_esseqmode_", Bytes.toBytes(sequential));
    return scan;
  }

  /**
   * The expected type is accepted either as the thrown exception or as its direct cause, since
   * call() wraps checked exceptions one level deep.
   */
  static void assertRefused(Class<? extends Exception> expected, Runnable call) {
    try {
      call.run();
      fail("expected " + expected.getSimpleName());
    } catch (RuntimeException e) {
      Throwable cause = e.getCause() == null ? e : e.getCause();
      assertTrue(e.toString(), expected.isInstance(e) || expected.isInstance(cause));
    }
  }

  interface IOCall {
    void run() throws Exception;
  }

  /**
   * Adapts a lambda that throws checked exceptions to Runnable by wrapping any exception in a
   * RuntimeException.
   */
  static Runnable call(IOCall call) {
    return () -> {
      try {
        call.run();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    };
  }

  @Test
  public void clientsReachTheNode() throws Exception {
    Client built = EsConstants.buildTransportClient(hosts.conf());
    // A newly built client is not the shared one, so it is closed here after seeing the single
    // data node.
    assertEquals(1, built.admin().cluster().prepareHealth().get().getNumberOfDataNodes());
    built.close();
    assertEquals(hosts.conf().get(EsConstants.CLUSTER_NAME_KEY),
        HyperbaseAdmin.getTransportClient(hosts.conf()).admin().cluster().prepareHealth().get().getClusterName());
    // An empty Configuration with no defaults loaded lacks the settings the client needs, so the
    // build fails with ConfMissingException.
    assertRefused(ConfMissingException.class, call(() -> EsConstants.buildTransportClient(new Configuration(false))));

    // A second, local node is started with its own home directory and closed in the finally block.
    Node local = NodeBuilder.nodeBuilder().local(true).settings(Settings.settingsBuilder()
        .put("path.home", hosts.hbase.getDataTestDir("local-es").toString())).node();
    try {
      Configuration conf = new Configuration(hosts.conf());
      conf.setBoolean(EsConstants.USE_LOCAL_NODE, true);
      // With USE_LOCAL_NODE set, the client's cluster shows two nodes but still one data node.
      Client localClient = HyperbaseAdmin.getTransportClient(conf);
      assertEquals(1, localClient.admin().cluster().prepareHealth().get().getNumberOfDataNodes());
      assertEquals(2, localClient.admin().cluster().prepareHealth().get().getNumberOfNodes());
    } finally {
      local.close();
    }
  }

  @Test
  public void adminCreatesUpdatesAndDropsIndices() throws Exception {
    // The partitioned mapping added in start() must have created all three partitions and the base
    // index.
    for (String index : Arrays.asList(BASE + "_0", BASE + "_1", BASE + "_2", BASE)) {
      assertTrue(client.admin().indices().prepareExists(index).get().isExists());
    }
    Mapping stored = admin.getTableMetadata(text).getFulltextMetadata();
    assertEquals(mapping("t_text", true), stored);
    // The stored mapping equals what was added, and qty has picked up the integer type from the
    // table schema.
    assertTrue(stored.getColumn("f", "qty").getDataType() instanceof IntegerDataType);
    Map<?, ?> properties = (Map<?, ?>) client.admin().indices().prepareGetMappings(BASE).get().getMappings()
        .get(BASE).get(Mapping.INDEXTYPE).getSourceAsMap().get("properties");
    assertEquals("integer", ((Map<?, ?>) properties.get("f:qty")).get("type"));
    // Settings come back with the "index." prefix that Elasticsearch adds.
    assertEquals("0", admin.getEsSettings("t_text").get("index.number_of_replicas"));
    // A mapping that holds only a setting is enough to change the live index settings.
    Mapping settings = new Mapping("t_text", true);
    settings.addSetting("refresh_interval", "2s");
    admin.updateEsSettings(settings);
    assertEquals("2s", admin.getEsSettings("t_text").get("index.refresh_interval"));
    Mapping notUpdatable = mapping("t_text", true);
    Mapping changed = new Mapping("t_text", false);
    changed.addField(new Field("f", "name"));
    // The stored mapping is replaced, then the original is put back so the other tests still see
    // all three fields and the splits.
    admin.updateFulltextInZk(text, changed);
    assertFalse(admin.getTableMetadata(text).getFulltextMetadata().getAllowUpdate());
    admin.updateFulltextInZk(text, notUpdatable);
    // A table that already has a full-text index refuses a second one.
    assertRefused(IOException.class, call(() -> admin.addFulltextIndex(text, mapping("t_text", true))));

    TableName other = TableName.valueOf("t_text2");
    create(other);
    Mapping missingFamily = mapping("t_text2", false);
    missingFamily.addField(new Field("g", "x"));
    // A field in a family the table lacks gives IllegalArgumentException; below, an unknown column
    // in an existing family gives IOException.
    assertRefused(IllegalArgumentException.class, call(() -> admin.addFulltextIndex(other, missingFamily)));
    Mapping missingColumn = mapping("t_text2", false);
    missingColumn.addField(new Field("f", "nosuch"));
    assertRefused(IOException.class, call(() -> admin.addFulltextIndex(other, missingColumn)));
    admin.addFulltextIndex(other, mapping("t_text2", false));
    // The check passes while the index exists; after the index is deleted straight from
    // Elasticsearch, it throws with a message naming the index.
    admin.checkMetadataConsistent(other);
    client.admin().indices().prepareDelete("elasticsearch_t_text2").get();
    try {
      admin.checkMetadataConsistent(other);
      fail();
    } catch (MetadataInConsistentException e) {
      assertTrue(e.getMessage().contains("fulltext index elasticsearch_t_text2 not exists in es."));
    }
    // the stored mapping is still described
    TableDescriptorManager manager = new TableDescriptorManager(other, hosts.conf());
    // The manager serializes through Jackson, and its "fulltextindex" node still carries the table
    // name.
    assertEquals("t_text2", new ObjectMapper().readTree(new ObjectMapper().writeValueAsString(manager))
        .get("fulltextindex").get(Mapping.TABLENAME).getTextValue());
    manager.close();
  }

  @Test
  public void deletingMappingsAndTablesDropsIndices() throws Exception {
    TableName table = TableName.valueOf("t_text3");
    create(table);
    admin.addFulltextIndex(table, mapping("t_text3", true));
    // A partitioned mapping creates numbered indices; _1 is used as the sample.
    assertTrue(client.admin().indices().prepareExists("elasticsearch_t_text3_1").get().isExists());
    // Deleting removes both the stored mapping and the indices, and a second delete is refused.
    admin.deleteFulltextIndex(table);
    assertNull(admin.getTableMetadata(table).getFulltextMetadata());
    assertFalse(client.admin().indices().prepareExists("elasticsearch_t_text3_1").get().isExists());
    assertRefused(IOException.class, call(() -> admin.deleteFulltextIndex(table)));
    admin.addFulltextIndex(table, mapping("t_text3", false));
    // Dropping the table also drops its unpartitioned index.
    admin.deleteTable(table);
    assertFalse(client.admin().indices().prepareExists("elasticsearch_t_text3").get().isExists());

    TableName transactional = TableName.valueOf("t_themis");
    HTableDescriptor desc = SchemaUtil.tblDesc("t_themis", SCHEMA);
    // A family with THEMIS_ENABLE set to true makes addFulltextIndex refuse the table.
    desc.getFamily(F).setValue("THEMIS_ENABLE", "true");
    admin.createTable(desc, SchemaUtil.genSchema(SCHEMA));
    assertRefused(IOException.class, call(() -> admin.addFulltextIndex(transactional, mapping("t_themis", false))));
  }

  @Test
  public void splittingThePartitionAtItsBoundary() throws Exception {
    TableName table = TableName.valueOf("t_split");
    create(table);
    admin.addFulltextIndex(table, mapping("t_split", true));
    admin.setClientInsert(table, true);
    HyperbaseHTable htable = new HyperbaseHTable(hosts.conf(), table);
    // qty 40 and 25 both lie above the split at 20, so both rows go to partition _2.
    htable.put(put(table, "a", "x", 40, 1.0));
    htable.put(put(table, "b", "y", 25, 1.0));
    htable.close();
    refresh();
    // With false the stored mapping lists four index names. After the run with true, the state is
    // NORMAL, _3 is the maximum partition, and value 40 still routes to _2.
    admin.splitFulltextIndexPartition(table, false);
    Mapping mapping = admin.getTableMetadata(table).getFulltextMetadata();
    assertEquals(4, mapping.getAllElasticIndexName().size());
    admin.splitFulltextIndexPartition(table, true);
    mapping = admin.getTableMetadata(table).getFulltextMetadata();
    assertEquals(Mapping.State.NORMAL, mapping.getState());
    assertEquals("elasticsearch_t_split_3", mapping.getMaxPartitionName());
    assertEquals("elasticsearch_t_split_2", mapping.getIndexName(IntegerDataType.encodeInteger(40)));
    assertTrue(client.admin().indices().prepareExists("elasticsearch_t_split_3").get().isExists());

    // a split that fails opens the writes again
    client.admin().indices().prepareDelete("elasticsearch_t_split_3").get();
    // With _3 deleted from Elasticsearch, the split must fail, and the state must still read
    // NORMAL afterwards.
    try {
      admin.splitFulltextIndexPartition(table, true);
      fail();
    } catch (Exception expected) {
    }
    assertEquals(Mapping.State.NORMAL, admin.getTableMetadata(table).getFulltextMetadata().getState());
  }

  @Test
  public void putsIndexDocumentsAndStopWhenTheyCannot() throws Exception {
    // start() wrote qty 5 and 8, 12 and 15, and 25 and 30, so each partition holds two documents.
    assertEquals(2, count(BASE + "_0"));
    assertEquals(2, count(BASE + "_1"));
    assertEquals(2, count(BASE + "_2"));
    TableName table = TableName.valueOf("t_text4");
    create(table);
    admin.addFulltextIndex(table, mapping("t_text4", false));
    admin.setClientInsert(table, true);
    HyperbaseHTable htable = new HyperbaseHTable(hosts.conf(), table);
    // With auto-flush off the put stays buffered, so nothing is indexed until flushCommits.
    htable.setAutoFlushTo(false);
    htable.put(put(table, "a", "x", 1, 1.0));
    refresh();
    assertEquals(0, count("elasticsearch_t_text4"));
    htable.flushCommits();
    refresh();
    assertEquals(1, count("elasticsearch_t_text4"));

    // While the index is closed, flushing throws IOException, and row "b" is not found in HBase
    // either.
    client.admin().indices().prepareClose("elasticsearch_t_text4").get();
    htable.put(put(table, "b", "y", 2, 1.0));
    try {
      htable.flushCommits();
      fail();
    } catch (IOException expected) {
    }
    assertTrue(htable.get(new org.apache.hadoop.hbase.client.Get(StringHDataType.encodeString("b"))).isEmpty());
    // The index is reopened so the table is left usable.
    client.admin().indices().prepareOpen("elasticsearch_t_text4").get();
  }

  @Test
  public void hyperbaseTableSearchesThroughEachScanner() throws Exception {
    QueryBuilder all = QueryBuilders.matchAllQuery();
    List<String> everyRow = Arrays.asList("r1", "r2", "r3", "r4", "r5", "r6");
    // A term query on the name finds only r1, and the scanner reports one total hit through
    // TotalHit.
    ResultScanner apple = textTable.getFulltextIndexScanner(new Scan(), QueryBuilders.termQuery("f:name", "apple"), null);
    assertEquals(Arrays.asList("r1"), rows(apple));
    assertEquals(1, ((TotalHit) apple).getTotalHitSize());
    // With scroll on and total hits not requested, the size reads -1.
    assertEquals(-1, ((TotalHit) textTable.getFulltextIndexScanner(scan(true, false, false), all, null)).getTotalHitSize());
    // A range with only a lower bound of 12 matches r3 to r6. Scroll order is not fixed, so the
    // rows are sorted before comparing.
    List<String> noUpperBound = rows(textTable.getFulltextIndexScanner(scan(true, false, false),
        QueryBuilders.rangeQuery("f:qty").gte(12), null));
    Collections.sort(noUpperBound);
    assertEquals(Arrays.asList("r3", "r4", "r5", "r6"), noUpperBound);
    // All four mixes of scroll and sequential mode must return every row; order is again not
    // fixed, hence the sort.
    for (Scan scan : Arrays.asList(scan(true, false, false), scan(true, false, true), scan(false, false, false),
        scan(false, false, true))) {
      List<String> rows = rows(textTable.getFulltextIndexScanner(scan, all, null));
      Collections.sort(rows);
      assertEquals(everyRow, rows);
    }
    List<SortBuilder> byPrice = Arrays.<SortBuilder>asList(SortBuilders.fieldSort("f:price").order(SortOrder.DESC));
    // Price descending: r3 9.0, r4 7.5, r6 4.0, r5 3.0, r1 1.5, r2 0.5.
    assertEquals(Arrays.asList("r3", "r4", "r6", "r5", "r1", "r2"),
        rows(textTable.getFulltextIndexScanner(new Scan(), all, byPrice)));
    List<SortBuilder> byQty = Arrays.<SortBuilder>asList(SortBuilders.fieldSort("f:qty").order(SortOrder.DESC));
    // qty descending gives r6 (30) down to r1 (5); a field sort with no order given comes back
    // ascending.
    assertEquals(Arrays.asList("r6", "r5", "r4", "r3", "r2", "r1"),
        rows(textTable.getFulltextIndexScanner(new Scan(), all, byQty)));
    assertEquals(everyRow, rows(textTable.getFulltextIndexScanner(new Scan(), all,
        Arrays.<SortBuilder>asList(SortBuilders.fieldSort("f:qty")))));

    // a stray copy of r4 in a partition that its value does not belong to
    client.prepareIndex(BASE + "_0", Mapping.INDEXTYPE, "r4").setSource("{\"f:qty\":15}").setRefresh(true).get();
    try {
      // The term query on 15 still yields r4 just once. With the same range 12 to 16, the filtered
      // query yields two rows and the should-only query yields three.
      assertEquals(Arrays.asList("r4"), rows(textTable.getFulltextIndexScanner(new Scan(),
          QueryBuilders.termQuery("f:qty", 15), null)));
      assertEquals(2, rows(textTable.getFulltextIndexScanner(scan(true, false, false), QueryBuilders.boolQuery()
          .must(all).filter(QueryBuilders.rangeQuery("f:qty").from(12).to(16)), null)).size());
      assertEquals(3, rows(textTable.getFulltextIndexScanner(scan(true, false, false), QueryBuilders.boolQuery()
          .should(QueryBuilders.rangeQuery("f:qty").from(12).to(16)), null)).size());
    } finally {
      client.prepareDelete(BASE + "_0", Mapping.INDEXTYPE, "r4").setRefresh(true).get();
    }
  }

  @Test
  public void fulltextIndexTableAnswersScans() throws Exception {
    FulltextIndexHTable table = new FulltextIndexHTable(hosts.conf(), text);
    // containField answers from the mapping's fields.
    assertTrue(table.containField("f", "qty"));
    assertFalse(table.containField("f", "nosuch"));
    ResultScanner scanner = table.getScanner(new Scan(), QueryBuilders.rangeQuery("f:qty").from(12).to(16));
    // The range 12 to 16 lies inside the partition from 10 to 20, so the scanner searches one
    // index; r3 and r4 match.
    assertEquals(1, ((AbstractFulltextIndexScanner) scanner).getIndexNames().length);
    List<String> hits = rows(scanner);
    Collections.sort(hits);
    assertEquals(Arrays.asList("r3", "r4"), hits);
    // Price ascending: r2 0.5, r1 1.5, r5 3.0, r6 4.0, r4 7.5, r3 9.0, with six total hits.
    FulltextIndexSortedScanner sorted = (FulltextIndexSortedScanner) table.getScanner(new Scan(),
        QueryBuilders.matchAllQuery(), Arrays.<SortBuilder>asList(SortBuilders.fieldSort("f:price")));
    assertEquals(Arrays.asList("r2", "r1", "r5", "r6", "r4", "r3"), rows(sorted));
    assertEquals(6, sorted.getTotalHitSize());
    // Sorting on the partition column gives one scanner per partition, three here, read in order
    // to yield r1 through r6.
    CompoundedScanner byQty = (CompoundedScanner) table.getScanner(new Scan(), QueryBuilders.matchAllQuery(),
        Arrays.<SortBuilder>asList(SortBuilders.fieldSort("f:qty")));
    assertEquals(3, byQty.getScanners().size());
    assertEquals(Arrays.asList("r1", "r2", "r3", "r4", "r5", "r6"), rows(byQty));
    table.close();

    FulltextIndexHTable fromConnection = new FulltextIndexHTable(
        HConnectionManager.createConnection(hosts.conf()), text);
    // Without sorts, the table built from a connection returns a scanner that reports total hits,
    // here one for "fig".
    FulltextIndexTotalHitScrollScanner totals = (FulltextIndexTotalHitScrollScanner) fromConnection.getScanner(
        new Scan(), QueryBuilders.termQuery("f:name", "fig"));
    assertEquals(Arrays.asList("r6"), rows(totals));
    assertEquals(1, totals.getTotalHitSize());
    Scan fromIndex = new Scan().addColumn(F, Bytes.toBytes("name"));
    // With this attribute and one named column, values come from the index fields: the result
    // holds only f:name, encoded as a string.
    fromIndex.setAttribute("_useesasstorage_", Bytes.toBytes(true));
    AbstractFulltextIndexScanner stored = (AbstractFulltextIndexScanner) fromConnection.getScanner(fromIndex,
        QueryBuilders.termQuery("f:name", "fig"));
    assertTrue(stored.isFetchEsFields());
    Result fig = stored.next();
    assertArrayEquals(StringHDataType.encodeString("fig"), fig.getValue(F, Bytes.toBytes("name")));
    assertEquals(1, fig.size());
    Scan wholeRow = new Scan();
    wholeRow.setAttribute("_useesasstorage_", Bytes.toBytes(true));
    // The same attribute without named columns still returns the matching row.
    assertEquals(Arrays.asList("r6"), rows(fromConnection.getScanner(wholeRow, QueryBuilders.termQuery("f:name", "fig"))));
    // A scanner may be closed without being read.
    fromConnection.getScanner(new Scan(), QueryBuilders.termQuery("f:name", "fig")).close();
    fromConnection.close();

    // a table that took its own connection gives it back when closed
    Configuration own = new Configuration(hosts.conf());
    // Its own instance id keeps this connection apart from the one the other tests share; after
    // the table closes, one close here leaves it closed.
    own.set("hbase.client.instance.id", "fulltext-own");
    HConnection shared = HConnectionManager.getConnection(own);
    new FulltextIndexHTable(own, text).close();
    shared.close();
    assertTrue(shared.isClosed());

    TableName plain = TableName.valueOf("t_plain");
    create(plain);
    // On a table with no mapping, the scanner returned is not a full-text scanner.
    FulltextIndexHTable withoutMapping = new FulltextIndexHTable(hosts.elasticsearch,
        HConnectionManager.createConnection(hosts.conf()), plain);
    assertFalse(withoutMapping.getScanner(new Scan(), QueryBuilders.matchAllQuery()) instanceof AbstractFulltextIndexScanner);
    withoutMapping.close();
  }
}
