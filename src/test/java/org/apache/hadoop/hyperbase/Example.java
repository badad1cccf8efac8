/*
 * main starts the hosts, hands their configuration to run and stops them in a finally block, even
 * when run throws. run goes admin first, then data: it creates the typed table, turns on client
 * insert, adds a global index named "age" and a full-text mapping on f:name, then reads the
 * metadata back. It writes three rows through HPut and reads them by key, through the index and
 * through Elasticsearch. rows() prints each result's decoded row key.
 */
package org.apache.hadoop.hyperbase;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hyperbase.client.HyperbaseAdmin;
import org.apache.hadoop.hyperbase.client.HyperbaseHTable;
import org.apache.hadoop.hyperbase.datatype.IntegerDataType;
import org.apache.hadoop.hyperbase.datatype.serde.HPut;
import org.apache.hadoop.hyperbase.fulltextindex.metadata.Mapping;
import org.apache.hadoop.hyperbase.metadata.HyperbaseMetadata;
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndexUtil;
import org.apache.hadoop.hyperbase.util.SchemaUtil;
import org.elasticsearch.index.query.QueryBuilders;

/**
 * The library's example. It plays the host, starting HBase and Elasticsearch in this JVM as the
 * tests do, and then a user's program: a typed table with a global index and a full-text index,
 * a few typed rows, and reads through each.
 */
public class Example {
  static final String SCHEMA = ":key:string,f:name:string,f:age:int,f:score:double";
  static final byte[] F = Bytes.toBytes("f");

  public static void main(String[] args) throws Exception {
    TestHosts hosts = TestHosts.start();
    try {
      hosts.withElasticsearch();
      run(hosts.conf());
    } finally {
      hosts.stop();
    }
  }

  static void run(Configuration conf) throws Exception {
    HyperbaseAdmin admin = new HyperbaseAdmin(conf);
    TableName table = TableName.valueOf("people");
    admin.createTable(SchemaUtil.tblDesc("people", SCHEMA), SchemaUtil.genSchema(SCHEMA));
    admin.setClientInsert(table, true);
    // The index is registered under the name "age", the name the index scan below passes to
    // getGlobalIndexScanner.
    admin.addGlobalIndex(table, SecondaryIndexUtil.createSecondaryIndexFromPattern(
        "COMBINE_INDEX|INDEXED=f:age:5|rowKey:rowKey:8"), Bytes.toBytes("age"), null, false);
    Mapping mapping = new Mapping("people", true);
    mapping.addField(new Mapping.Field("f", "name"));
    // The test cluster has a single data node, where replica shards could never be assigned.
    mapping.addSetting("number_of_replicas", "0");
    admin.addFulltextIndex(table, mapping);
    System.out.println("created table people (" + SCHEMA + ") with global index age and a full-text index on f:name");

    // Fetched after every schema and index change, so it carries the types used below to encode
    // puts and decode cells.
    HyperbaseMetadata metadata = admin.getTableMetadata(table);
    // without the shared metadata cache, close() also stops the table's metadata listener
    conf.setBoolean(HyperbaseHTable.HYPERBASE_USE_META_CACHE, false);
    HyperbaseHTable htable = new HyperbaseHTable(conf, table);
    String[][] people = { { "p1", "alice", "34", "7.5" }, { "p2", "bob", "27", "6.0" },
        { "p3", "carol", "41", "9.25" } };
    for (String[] person : people) {
      HPut put = SchemaUtil.genHPut(metadata, person[0]);
      String[] qualifiers = { "name", "age", "score" };
      for (int i = 0; i < qualifiers.length; i++) {
        byte[] q = Bytes.toBytes(qualifiers[i]);
        // Each string is converted with the metadata for f and its qualifier, and HPut.add then
        // encodes it with that column's schema type.
        put.add(F, q, SchemaUtil.genObjectFromPuts(metadata, person[i + 1], F, q));
      }
      htable.put(put.getPut());
    }
    System.out.println("put rows p1, p2, p3");

    Result p2 = htable.get(SchemaUtil.genGet(metadata, "p2"));
    StringBuilder line = new StringBuilder("row " + SchemaUtil.rowToString(p2.getRow(), metadata) + ":");
    // Cell values are raw encoded bytes, so toStringCell decodes each one with the schema.
    for (Cell cell : p2.rawCells()) {
      line.append(' ').append(Bytes.toString(CellUtil.cloneQualifier(cell))).append('=')
          .append(SchemaUtil.toStringCell(cell, metadata));
    }
    System.out.println(line);

    // The index scan covers ages from 30 up to but not including 50, so it should yield p1 (34)
    // and p3 (41) but not p2 (27).
    ResultScanner byAge = htable.getGlobalIndexScanner(new Scan(),
        new Scan(IntegerDataType.encodeInteger(30), IntegerDataType.encodeInteger(50)), Bytes.toBytes("age"));
    System.out.println("age in [30, 50) through the global index: " + rows(byAge, metadata));

    // Elasticsearch makes new documents searchable only after a refresh; forcing one here lets the
    // query see the rows just written.
    HyperbaseAdmin.getTransportClient(conf).admin().indices().prepareRefresh().get();
    ResultScanner hits = htable.getFulltextIndexScanner(new Scan(),
        QueryBuilders.termQuery("f:name", "carol"), null);
    System.out.println("full-text search f:name = carol: " + rows(hits, metadata));
    htable.close();
    admin.close();
  }

  /**
   * Drains the scanner, joins the decoded row keys with ", " and closes the scanner, so each
   * scanner can be printed only once.
   */
  static String rows(ResultScanner scanner, HyperbaseMetadata metadata) throws Exception {
    StringBuilder rows = new StringBuilder();
    for (Result result = scanner.next(); result != null; result = scanner.next()) {
      rows.append(rows.length() == 0 ? "" : ", ").append(SchemaUtil.rowToString(result.getRow(), metadata));
    }
    scanner.close();
    return rows.toString();
  }
}
