/*
 * Integration tests for HyperbaseHTable and the scanners, batch writer and filters around it, run
 * against a cluster that TestHosts starts once. start fills t_data with rows r0 to r9 and a global
 * index idx on f:c1 carrying f:c2, and the read-only tests scan that shared table. Tests that
 * write create their own table through create and build puts through put, so values are encoded by
 * the table's schema. They read back with rows, which decodes the string row keys. indexedRows
 * inspects the index side by scanning the index table and mapping each entry back to the main row
 * it names.
 */
package org.apache.hadoop.hyperbase.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.protobuf.ByteString;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.HTableBatchOperate;
import org.apache.hadoop.hbase.client.ParallelClientScanner;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.expr.ExprFactory;
import org.apache.hadoop.hbase.filter.ColumnIsNullFilter;
import org.apache.hadoop.hbase.filter.CompareFilter.CompareOp;
import org.apache.hadoop.hbase.filter.ExprFilter;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FusionRowFilter;
import org.apache.hadoop.hbase.filter.FusionRowGroupFilter;
import org.apache.hadoop.hbase.filter.KeepNullColumnFilter;
import org.apache.hadoop.hbase.filter.LOBFilter;
import org.apache.hadoop.hbase.protobuf.ProtobufUtil;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.hyperbase.TestHosts;
import org.apache.hadoop.hyperbase.datatype.IntegerDataType;
import org.apache.hadoop.hyperbase.datatype.StringHDataType;
import org.apache.hadoop.hyperbase.datatype.serde.HPut;
import org.apache.hadoop.hyperbase.filter.HSingleColumnValueFilter;
import org.apache.hadoop.hyperbase.filter.SkipAllFilter;
import org.apache.hadoop.hyperbase.fulltextindex.client.EncodedScanner;
import org.apache.hadoop.hyperbase.fulltextindex.metadata.Mapping;
import org.apache.hadoop.hyperbase.metadata.HyperbaseMetadata;
import org.apache.hadoop.hyperbase.secondaryindex.Column;
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndex;
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndexUtil;
import org.apache.hadoop.hyperbase.util.SchemaUtil;
import org.apache.hadoop.hyperbase.util.Utils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HyperbaseHTableTest {
  /**
   * Adds family l with a string column x. Tests use l as an encoded family, as a LOB family and as
   * an extra family for filters.
   */
  static final String SCHEMA = ":key:string,f:c1:int,f:c2:string,l:x:string";
  static final byte[] F = Bytes.toBytes("f");
  static final byte[] C1 = Bytes.toBytes("c1");
  static final byte[] C2 = Bytes.toBytes("c2");
  static final byte[] IDX = Bytes.toBytes("idx");
  static TestHosts hosts;
  static HyperbaseAdmin admin;
  /** Rows r0 to r9 with f:c1 = 10 * i and f:c2 = "v" + i, split at r5, indexed on f:c1. */
  static TableName data = TableName.valueOf("t_data");
  static HyperbaseHTable dataTable;

  @BeforeClass
  public static void start() throws Exception {
    hosts = TestHosts.start();
    admin = new HyperbaseAdmin(hosts.conf());
    // The index and client insert are set before any put, so all ten rows are expected in the
    // index.
    create(data, true);
    dataTable = new HyperbaseHTable(hosts.conf(), data);
    for (int i = 0; i < 10; i++) {
      dataTable.put(put(dataTable, "r" + i, 10 * i, "v" + i));
    }
  }

  @AfterClass
  public static void stop() throws Exception {
    dataTable.close();
    hosts.stop();
  }

  /**
   * Creates the table split at row r5. When indexed is true it adds index idx over f:c1 and the
   * row key, with f:c2 attached, and turns client insert on.
   */
  static void create(TableName table, boolean indexed) throws Exception {
    admin.createTable(SchemaUtil.tblDesc(table.getNameAsString(), SCHEMA), SchemaUtil.genSchema(SCHEMA),
        new byte[][] { row("r5") });
    if (indexed) {
      // The pattern-built index goes through its protobuf so an attaching column can be added to
      // the builder, and is then rebuilt from it.
      SecondaryIndex index = SecondaryIndexUtil.constructSecondaryIndexFromPb(SecondaryIndexUtil
          .createSecondaryIndexFromPattern("COMBINE_INDEX|INDEXED=f:c1:5|rowKey:rowKey:8").toPb()
          .toBuilder().addAttachings(new Column(F, C2).toColumnPb()).build());
      admin.addGlobalIndex(table, index, IDX, null, false);
      admin.setClientInsert(table, true);
    }
  }

  /**
   * Row keys are encoded as Hyperbase strings, matching :key:string, so they must be read back
   * with decodeString.
   */
  static byte[] row(String row) {
    return StringHDataType.encodeString(row);
  }

  /**
   * Builds the Put through the schema's HPut, so c1 and c2 are encoded as the schema's int and
   * string. A null c2 leaves that column out. The metadata is fetched on each call, so later
   * schema changes are picked up.
   */
  static Put put(HyperbaseHTable table, String row, int c1, String c2) throws Exception {
    HyperbaseMetadata metadata = admin.getTableMetadata(table.getName());
    HPut put = SchemaUtil.genHPut(metadata, row);
    put.add(F, C1, c1);
    if (c2 != null) {
      put.add(F, C2, c2);
    }
    return put.getPut();
  }

  /**
   * Drains and closes the scanner, keeping the scanner's row order.
   */
  static List<String> rows(ResultScanner scanner) throws IOException {
    List<String> rows = new ArrayList<String>();
    for (Result result : scanner) {
      rows.add(StringHDataType.decodeString(result.getRow(), 0, result.getRow().length));
    }
    scanner.close();
    return rows;
  }

  static Set<String> set(String... rows) {
    return new HashSet<String>(Arrays.asList(rows));
  }

  /** The main rows that the index table points at. */
  static List<String> indexedRows(TableName table) throws Exception {
    // The index table is found through the main table's name and the index name IDX.
    HTable indexTable = new HTable(hosts.conf(), SecondaryIndexUtil.getIndexTableName(table, IDX));
    SecondaryIndex index = admin.getTableMetadata(table).getGlobalIndexes().get(IDX);
    List<String> rows = new ArrayList<String>();
    for (Result result : indexTable.getScanner(new Scan())) {
      // Only the first cell of each index row is parsed; from it the index yields the main row
      // key.
      byte[] row = index.parseMainRow(result.rawCells()[0]);
      rows.add(StringHDataType.decodeString(row, 0, row.length));
    }
    indexTable.close();
    return rows;
  }

  @Test
  public void putsWriteIndexRowsBeforeTheData() throws Exception {
    // All ten rows written in start reached the index.
    assertEquals(10, indexedRows(data).size());
    TableName table = TableName.valueOf("t_puts");
    create(table, true);
    // This handle is built from a connection rather than a configuration.
    HyperbaseHTable htable = new HyperbaseHTable(HConnectionManager.createConnection(hosts.conf()), table);
    htable.put(put(htable, "a", 1, "x"));
    assertEquals(Arrays.asList("a"), indexedRows(table));
    // With auto flush off, row b is buffered: the index still holds only a, and b cannot be read
    // yet. flushCommits writes both the index entry and the data, and close flushes c the same
    // way.
    htable.setAutoFlushTo(false);
    htable.put(put(htable, "b", 2, null));
    assertEquals(1, indexedRows(table).size());
    assertTrue(htable.get(new org.apache.hadoop.hbase.client.Get(row("b"))).isEmpty());
    htable.flushCommits();
    assertEquals(Arrays.asList("a", "b"), indexedRows(table));
    assertFalse(htable.get(new org.apache.hadoop.hbase.client.Get(row("b"))).isEmpty());
    htable.put(put(htable, "c", 3, null));
    htable.close();
    assertEquals(Arrays.asList("a", "b", "c"), indexedRows(table));
  }

  @Test
  public void tableFollowsMetadataAndStopsWhenTheIndexWriteFails() throws Exception {
    TableName table = TableName.valueOf("t_follow");
    create(table, false);
    Configuration conf = new Configuration(hosts.conf());
    // One retry means the put against the disabled index table below fails instead of retrying
    // further.
    conf.setInt("hbase.client.retries.number", 1);
    // The table has no index when this handle is made, so row before is written without an index
    // entry.
    HyperbaseHTable htable = new HyperbaseHTable(conf, table);
    htable.put(put(htable, "before", 1, null));
    SecondaryIndex index = SecondaryIndexUtil.createSecondaryIndexFromPattern(
        "COMBINE_INDEX|INDEXED=f:c1:5|rowKey:rowKey:8");
    admin.addGlobalIndex(table, index, IDX, null, false);
    admin.setClientInsert(table, true);
    // The index and flag are added after the handle exists. Puts are repeated up to 50 times, 100
    // ms apart, until an index row appears. The first indexed row must be one of the after rows,
    // never before.
    for (int i = 0; i < 50 && indexedRows(table).isEmpty(); i++) {
      htable.put(put(htable, "after" + i, 2, null));
      Thread.sleep(100);
    }
    assertTrue(indexedRows(table).get(0).startsWith("after"));

    HBaseAdmin hbaseAdmin = new HBaseAdmin(hosts.conf());
    TableName indexTable = SecondaryIndexUtil.getIndexTableName(table, IDX);
    // With the index table disabled, the put throws IOException and row lost is not written to the
    // main table either.
    hbaseAdmin.disableTable(indexTable);
    try {
      htable.put(put(htable, "lost", 3, null));
      fail();
    } catch (IOException expected) {
    }
    assertTrue(htable.get(new org.apache.hadoop.hbase.client.Get(row("lost"))).isEmpty());
    // Re-enabled so the index table is left usable.
    hbaseAdmin.enableTable(indexTable);
  }

  @Test
  public void encodedFamiliesAreDecoded() throws Exception {
    TableName table = TableName.valueOf("t_encoded");
    create(table, false);
    byte[] l = Bytes.toBytes("l");
    HTable raw = new HTable(hosts.conf(), table);
    // Two cells of family l are packed into one value, written raw as l:packed with timestamp 5,
    // beside an ordinary f:c1.
    byte[] packed = Utils.encodeCells(Arrays.<Cell>asList(
        new KeyValue(row("r1"), l, Bytes.toBytes("a"), Bytes.toBytes("1")),
        new KeyValue(row("r1"), l, Bytes.toBytes("b"), Bytes.toBytes("2"))));
    raw.put(new Put(row("r1")).addColumn(l, Bytes.toBytes("packed"), 5L, packed).addColumn(F, C1, Bytes.toBytes(1)));
    // The family is registered as encoded only after the raw write.
    admin.addEncodedFamily(table, l, Bytes.toBytes("packed"));
    HyperbaseHTable htable = new HyperbaseHTable(hosts.conf(), table);
    // A full scan unpacks l:packed into l:a and l:b, giving 3 cells with f:c1. The packed cell
    // itself is not counted.
    Result all = htable.getScanner(new Scan()).next();
    assertEquals(3, all.size());
    assertArrayEquals(Bytes.toBytes(1), all.getValue(F, C1));
    assertArrayEquals(Bytes.toBytes("2"), all.getValue(l, Bytes.toBytes("b")));
    // Asking for l:a alone gives one cell, and the unpacked cell keeps the packed cell's timestamp
    // of 5.
    Result one = htable.getScanner(new Scan().addColumn(l, Bytes.toBytes("a"))).next();
    assertEquals(1, one.size());
    assertEquals(5L, one.rawCells()[0].getTimestamp());

    // rows packed as a full-text store keeps them, one cell of family:qualifier fields
    Mapping mapping = new Mapping("t_encoded", true);
    mapping.setHbaseStoreAsSource(true);
    mapping.setStoreFamily(l);
    Put put = new Put(row("r2")).addColumn(F, C1, Bytes.toBytes(7)).addColumn(F, C2, Bytes.toBytes("s"));
    // encodePut rewrites this put in place, so the raw write below stores the store family form.
    mapping.encodePut(put);
    raw.put(put);
    // Reads r2 up to r3 through the raw table and rebuilds f:c1 and f:c2 from l's store qualifier.
    // Only r2 is in range, so the second next returns null.
    ResultScanner encoded = new EncodedScanner(raw, new Scan(row("r2"), row("r3")), l, Mapping.storeQualifier);
    Result decoded = encoded.next();
    assertArrayEquals(Bytes.toBytes(7), decoded.getValue(F, C1));
    assertArrayEquals(Bytes.toBytes("s"), decoded.getValue(F, C2));
    assertNull(encoded.next());
    raw.close();
    htable.close();
  }

  @Test
  public void parallelScanRangesAreAllRead() throws Exception {
    Scan scan = new Scan();
    // Ranges [r1, r3) and [r4, r7) exclude their end keys, so r3 and r7 are absent. The rows are
    // compared as a set, so their order is not checked.
    ParallelClientScanner.setParallelScanRanges(scan, Arrays.asList(
        new Pair<byte[], byte[]>(row("r1"), row("r3")), new Pair<byte[], byte[]>(row("r4"), row("r7"))));
    ResultScanner scanner = dataTable.getScanner(scan);
    // The table returns a DecodeScanner even for a parallel scan.
    assertTrue(scanner instanceof DecodeScanner);
    assertEquals(set("r1", "r2", "r4", "r5", "r6"), new HashSet<String>(rows(scanner)));
  }

  /**
   * Serializes the index-side scan and the index or family name. The local-index flag is set only
   * when useLocalIndex is not null and stays unset otherwise.
   */
  static byte[] query(Scan indexScan, Boolean useLocalIndex, String indexName) throws IOException {
    HyperbaseProtos.SecondaryIndexScanQuery.Builder query = HyperbaseProtos.SecondaryIndexScanQuery
        .newBuilder().setIndexScan(ProtobufUtil.toScan(indexScan))
        .setIndexFamily(ByteString.copyFromUtf8(indexName));
    if (useLocalIndex != null) {
      query.setUseLocalIndex(useLocalIndex);
    }
    return query.build().toByteArray();
  }

  @Test
  public void globalIndexScans() throws Exception {
    // f:c1 in [20, 50)
    Scan indexScan = new Scan(IntegerDataType.encodeInteger(20), IntegerDataType.encodeInteger(50));
    Scan scan = new Scan();
    // With useLocalIndex false, this attribute on a plain scan goes through global index idx and
    // gives the same rows as getGlobalIndexScanner.
    scan.setAttribute("hyperbase.local.index.query", query(indexScan, false, "idx"));
    assertEquals(Arrays.asList("r2", "r3", "r4"), rows(dataTable.getScanner(scan)));
    assertEquals(Arrays.asList("r2", "r3", "r4"),
        rows(dataTable.getGlobalIndexScanner(new Scan(), new Scan(indexScan), IDX)));

    // Asking only for f:c2 returns that one cell: v2 for r2, the first match.
    Result attached = dataTable.getGlobalIndexScanner(new Scan().addColumn(F, C2), new Scan(indexScan), IDX).next();
    assertEquals(1, attached.size());
    assertArrayEquals(StringHDataType.encodeString("v2"), attached.getValue(F, C2));

    HTable indexTable = new HTable(hosts.conf(), SecondaryIndexUtil.getIndexTableName(data, IDX));
    // A directly built GlobalIndexScanner asking for f:c1 returns three rows, and the third is r4
    // with c1 = 40.
    ResultScanner byScan = new GlobalIndexScanner(hosts.conf(), dataTable, indexTable,
        new Scan().addColumn(F, C1), new Scan(indexScan),
        admin.getTableMetadata(data).getGlobalIndexes().get(IDX), false);
    List<Result> results = new ArrayList<Result>();
    for (Result r : byScan) {
      results.add(r);
    }
    assertEquals(3, results.size());
    assertArrayEquals(IntegerDataType.encodeInteger(40), results.get(2).getValue(F, C1));
    try {
      // A main-side scan on a family the table lacks ends in IOException.
      new GlobalIndexScanner(hosts.conf(), dataTable, indexTable, new Scan().addFamily(Bytes.toBytes("nosuch")),
          new Scan(indexScan), admin.getTableMetadata(data).getGlobalIndexes().get(IDX), false).next();
      fail();
    } catch (IOException expected) {
    }
    indexTable.close();

    try {
      // An unknown index name fails when the scanner is requested, before any next.
      dataTable.getGlobalIndexScanner(new Scan(), indexScan, Bytes.toBytes("nosuch"));
      fail();
    } catch (IOException expected) {
    }
  }

  /**
   * Pairs the bounds two by two into start and end rows, so an even count is expected. A null
   * start becomes an empty byte array.
   */
  static List<Pair<byte[], byte[]>> ranges(String... bounds) {
    List<Pair<byte[], byte[]>> ranges = new ArrayList<Pair<byte[], byte[]>>();
    for (int i = 0; i < bounds.length; i += 2) {
      ranges.add(new Pair<byte[], byte[]>(bounds[i] == null ? new byte[0] : row(bounds[i]), row(bounds[i + 1])));
    }
    return ranges;
  }

  @Test
  public void lookupScans() throws Exception {
    // [r1, r3) and [r7, r8) give r1, r2 and r7, in that order.
    assertEquals(Arrays.asList("r1", "r2", "r7"),
        rows(dataTable.getLookupScanner(new Scan(), ranges("r1", "r3", "r7", "r8"))));
    // Overlapping ranges such as [r4, r6) with [r4, r5), and [r8, r9) with [r8, r85), are
    // accepted. The expected rows are the union of all ranges.
    List<Pair<byte[], byte[]>> many = ranges("r0", "r1", "r1", "r2", "r4", "r6", "r4", "r5",
        "r8", "r9", "r8", "r85");
    assertEquals(set("r0", "r1", "r4", "r5", "r8"),
        new HashSet<String>(rows(dataTable.getLookupScanner(new Scan(), many))));
    try {
      dataTable.getLookupScanner(new Scan().addFamily(Bytes.toBytes("nosuch")), many).next();
      fail();
    } catch (IOException expected) {
    }
    // Two lists are refused as soon as the scanner is requested: one with an empty start before
    // r3, and one whose last range runs backwards from r5 to r2.
    for (List<Pair<byte[], byte[]>> bad : Arrays.asList(ranges("r0", "r1", "r1", "r2", "r4", "r6",
        "r4", "r5", "r8", "r9", null, "r3"), ranges("r0", "r1", "r1", "r2", "r4", "r6", "r4", "r5",
        "r8", "r9", "r5", "r2"))) {
      try {
        dataTable.getLookupScanner(new Scan(), bad);
        fail();
      } catch (IOException expected) {
      }
    }
  }

  @Test
  public void localIndexAndLobScansGoRegionByRegion() throws Exception {
    Scan scan = new Scan(row("r3"), row("r7"));
    // The query names lobf and leaves the local-index flag unset. The scan's own range r3 to r7
    // still decides the rows, which span both regions.
    scan.setAttribute("hyperbase.local.index.query", query(new Scan(), null, "lobf"));
    assertEquals(Arrays.asList("r3", "r4", "r5", "r6"), rows(dataTable.getScanner(scan)));
    // The LOB scanner starting at r8 reads to the end of the table.
    assertEquals(Arrays.asList("r8", "r9"), rows(dataTable.getLobScanner(new Scan(row("r8")))));
  }

  @Test
  public void batchOperateFlushesPutsAndBufferedDeletes() throws Exception {
    TableName table = TableName.valueOf("t_batch");
    create(table, false);
    HTableBatchOperate batch = new HTableBatchOperate(new HTable(hosts.conf(), table));
    batch.setAutoFlush(false);
    // Deletes are held in their own buffer, here set to 10.
    batch.setDeleteBufferSize(10);
    batch.put(new Put(row("a")).addColumn(F, C1, IntegerDataType.encodeInteger(1)));
    batch.put(new Put(row("b")).addColumn(F, C1, IntegerDataType.encodeInteger(2)));
    HTable reader = new HTable(hosts.conf(), table);
    // With auto flush off, neither put is visible before flushCommits.
    assertTrue(rows(reader.getScanner(new Scan())).isEmpty());
    batch.flushCommits();
    assertEquals(Arrays.asList("a", "b"), rows(reader.getScanner(new Scan())));
    // A buffered delete also waits for flushCommits, so both rows are still there.
    batch.deleteWithBuffer(new Delete(row("a")));
    assertEquals(2, rows(reader.getScanner(new Scan())).size());
    batch.flushCommits();
    assertEquals(Arrays.asList("b"), rows(reader.getScanner(new Scan())));
    batch.put(new Put(row("c")).addColumn(F, C1, IntegerDataType.encodeInteger(3)));
    batch.deleteWithBuffer(new Delete(row("b")));
    // close flushes the pending put of c and the buffered delete of b, leaving only c.
    batch.close();
    assertEquals(Arrays.asList("c"), rows(reader.getScanner(new Scan())));
    reader.close();
  }

  /**
   * Scans the whole table with filter and returns the decoded row keys.
   */
  static List<String> filtered(HTable table, Filter filter) throws IOException {
    return rows(table.getScanner(new Scan().setFilter(filter)));
  }

  @Test
  public void filtersRunInTheRegionServer() throws Exception {
    TableName name = TableName.valueOf("t_filters");
    create(name, false);
    HTable table = new HTable(hosts.conf(), name);
    byte[] l = Bytes.toBytes("l");
    // The rows are written raw: r1 and r3 have c1 and c2, r2 has only c1, and r4 has f:big,
    // f:small and an empty l:big.
    table.put(Arrays.asList(
        new Put(row("r1")).addColumn(F, C1, IntegerDataType.encodeInteger(5)).addColumn(F, C2, row("a")),
        new Put(row("r2")).addColumn(F, C1, IntegerDataType.encodeInteger(15)),
        new Put(row("r3")).addColumn(F, C1, IntegerDataType.encodeInteger(25)).addColumn(F, C2, row("c")),
        new Put(row("r4")).addColumn(F, Bytes.toBytes("big"), row("x")).addColumn(F, Bytes.toBytes("small"),
            row("y")).addColumn(l, Bytes.toBytes("big"), new byte[0])));

    // Keeps rows that lack qualifier c2: r2, and r4, which has neither c1 nor c2.
    assertEquals(Arrays.asList("r2", "r4"), filtered(table, new ColumnIsNullFilter(C2)));
    List<Result> kept = new ArrayList<Result>();
    // Over r1 to r3, every row is kept, and the missing f:c2 of r2 comes back as a delete-columns
    // cell rather than being absent.
    for (Result r : table.getScanner(new Scan(row("r1"), row("r4"))
        .setFilter(new KeepNullColumnFilter(F, Arrays.asList(C1, C2))))) {
      kept.add(r);
    }
    assertEquals(3, kept.size());
    Cell placeholder = kept.get(1).getColumnLatestCell(F, C2);
    assertTrue(CellUtil.isDeleteColumns(placeholder));

    // Builds f:c2 IN (a, c) as a protobuf expression and parses it back. Only r1 and r3 match.
    HyperbaseProtos.Expr in = HyperbaseProtos.Expr.newBuilder()
        .setFunctionExpr(HyperbaseProtos.FunctionType.IN_FUNCTION)
        .addChildren(HyperbaseProtos.Expr.newBuilder().setVariableExpr(HyperbaseProtos.Variable.newBuilder()
            .setFamily(ByteString.copyFrom(F)).setQualifier(ByteString.copyFrom(C2))))
        .addChildren(HyperbaseProtos.Expr.newBuilder().setConstExpr(HyperbaseProtos.Result.newBuilder()
            .addResults(HyperbaseProtos.Result.newBuilder().setBytesValue(ByteString.copyFrom(row("a"))))
            .addResults(HyperbaseProtos.Result.newBuilder().setBytesValue(ByteString.copyFrom(row("c"))))))
        .build();
    assertEquals(Arrays.asList("r1", "r3"), filtered(table, new ExprFilter(ExprFactory.parseFrom(in.toByteArray()))));

    // the third byte of the row key: "\0r1" ... "\0r4"
    FusionRowFilter oneToTwo = new FusionRowFilter(new ArrayList<FusionRowFilter.BytesRange>(Arrays.asList(
        new FusionRowFilter.BytesRange(2, 1, Bytes.toBytes("1"), Bytes.toBytes("2")))));
    // BytesRange(2, 1, ...) compares the one byte at offset 2 against 1 to 2 inclusive, so r1 and
    // r2 pass.
    assertEquals(Arrays.asList("r1", "r2"), filtered(table, oneToTwo));
    FusionRowFilter four = new FusionRowFilter(new ArrayList<FusionRowFilter.BytesRange>(Arrays.asList(
        new FusionRowFilter.BytesRange(2, 1, Bytes.toBytes("4"), Bytes.toBytes("4")))));
    // The group passes a row when any member passes: r1 and r2 from the first filter, r4 from the
    // second.
    assertEquals(Arrays.asList("r1", "r2", "r4"),
        filtered(table, new FusionRowGroupFilter(Arrays.asList(oneToTwo, four))));
    // a region that stops just after the smallest row a filter can match still holds that row
    FusionRowFilter leading = new FusionRowFilter(new ArrayList<FusionRowFilter.BytesRange>(Arrays.asList(
        new FusionRowFilter.BytesRange(0, 1, Bytes.toBytes("4"), Bytes.toBytes("4")))));
    assertFalse(leading.isOverlapped(new byte[0], Bytes.toBytes("4a")));
    assertTrue(leading.isOverlapped(new byte[0], Bytes.toBytes("4")));

    byte[] g = Bytes.toBytes("g");
    // A plain HBase table with families f, g and l, made by the test cluster without a Hyperbase
    // schema.
    HTable lobTable = hosts.hbase.createTable(TableName.valueOf("t_lobfilter"), new byte[][] { F, g, l });
    lobTable.put(new Put(row("r4")).addColumn(F, Bytes.toBytes("big"), row("x")).addColumn(F, Bytes.toBytes("small"),
        row("y")).addColumn(g, C1, row("z")).addColumn(l, Bytes.toBytes("big"), new byte[0]));
    List<Result> lob = new ArrayList<Result>();
    // LOBFilter(F, l) keeps f:big and g:c1, two cells in total, and drops f:small and l:big.
    for (Result r : lobTable.getScanner(new Scan().setFilter(new LOBFilter(F, l)))) {
      lob.add(r);
    }
    assertEquals(1, lob.size());
    assertEquals(2, lob.get(0).size());
    assertArrayEquals(row("x"), lob.get(0).getValue(F, Bytes.toBytes("big")));
    assertArrayEquals(row("z"), lob.get(0).getValue(g, C1));
    // f:small sorts after c1 in family f, and g holds c1
    assertTrue(filtered(lobTable, new ColumnIsNullFilter(C1)).isEmpty());
    lobTable.close();

    // The filter looks up t_filters' schema by name and compares c1 against 10. r2 and r3 pass,
    // and so does r4, which has no c1.
    assertEquals(Arrays.asList("r2", "r3", "r4"), filtered(table,
        new HSingleColumnValueFilter("t_filters", hosts.conf(), F, C1, CompareOp.GREATER, "10")));
    // SkipAllFilter drops every row.
    assertTrue(filtered(table, new SkipAllFilter()).isEmpty());
    table.close();
  }
}
