/*
 * Exercises the full-text Mapping metadata offline. It covers Jackson JSON and protobuf round
 * trips, the Elasticsearch type mapping and settings it builds, and value-based partitions across
 * index names. It also covers building index requests from typed puts and packing a put's mapped
 * cells into one store family and reading them back. Each test takes a fresh mapping from
 * mapping(), so no state passes between tests.
 */
package org.apache.hadoop.hyperbase.fulltextindex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.hyperbase.datatype.HDataType.DataType;
import org.apache.hadoop.hyperbase.datatype.HDataTypeFactory;
import org.apache.hadoop.hyperbase.datatype.IntegerDataType;
import org.apache.hadoop.hyperbase.datatype.StringHDataType;
import org.apache.hadoop.hyperbase.fulltextindex.metadata.Mapping;
import org.apache.hadoop.hyperbase.fulltextindex.metadata.Mapping.Field;
import org.codehaus.jackson.map.ObjectMapper;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.common.xcontent.XContentHelper;
import org.junit.Test;

public class MappingTest {
  static final byte[] F = Bytes.toBytes("f");
  /**
   * The index name the tests expect for table "Orders"; partition indices add "_" and a number to
   * it.
   */
  static final String BASE = "elasticsearch_orders";

  /** Fields f:name (string) and f:qty (integer), split on qty at 10 and 20. */
  static Mapping mapping() {
    Mapping mapping = new Mapping("Orders", true);
    mapping.addField(new Field("f", "name"));
    mapping.addField(new Field("f", "qty").setOptField(Field.TYPE, Field.INTEGER));
    mapping.addSetting("number_of_shards", "1");
    mapping.setTtl(60);
    // Splits at 10 and 20 give three partitions, _0, _1 and _2, next to the base index, which
    // receives rows with no partition value.
    mapping.setSplit("f", "qty", Arrays.asList("10", "20"));
    return mapping;
  }

  @Test
  public void jsonAndProtobufRoundTrips() throws Exception {
    Mapping mapping = mapping();
    ObjectMapper mapper = new ObjectMapper();
    // After the JSON round trip, the copy must also agree on settings, on derived index names and
    // on the partition column's integer type.
    Mapping fromJson = mapper.readValue(mapper.writeValueAsString(mapping), Mapping.class);
    assertEquals(mapping, fromJson);
    assertTrue(fromJson.settingEquals(mapping));
    assertEquals(mapping.getAllElasticIndexName(), fromJson.getAllElasticIndexName());
    assertEquals(Field.INTEGER, fromJson.getPartitionColumn().getType());

    // A partition is added before the protobuf round trip. That checks the partition list, and
    // also the naming counter, since the copy's next partition is _4.
    mapping.addPartition(Bytes.toBytes(30));
    Mapping fromPb = new Mapping(mapping.toPb());
    assertEquals(mapping, fromPb);
    assertEquals(mapping.getAllElasticIndexName(), fromPb.getAllElasticIndexName());
    assertEquals(BASE + "_4", fromPb.addPartition(Bytes.toBytes(5)));
  }

  @Test
  public void elasticsearchMappingAndSettings() throws Exception {
    Mapping mapping = mapping();
    Map<String, Object> content = XContentHelper.convertToMap(
        mapping.buildEsMappingContent().bytes(), true).v2();
    Map<?, ?> type = (Map<?, ?>) content.get(Mapping.INDEXTYPE);
    assertEquals(true, ((Map<?, ?>) type.get("_ttl")).get("enabled"));
    assertEquals(true, ((Map<?, ?>) type.get("_source")).get("enabled"));
    Map<?, ?> qty = (Map<?, ?>) ((Map<?, ?>) type.get("properties")).get("f:qty");
    assertEquals("integer", qty.get("type"));
    assertEquals("not_analyzed", qty.get("index"));
    assertEquals("1", mapping.buildEsSetting().build().get("number_of_shards"));
    // With no settings added, buildEsSetting returns null.
    assertNull(new Mapping("t", false).buildEsSetting());
    Mapping other = new Mapping("Orders", true);
    other.addField(new Field("f", "label"));
    other.addField(new Field("f", "qty").setOptField(Field.TYPE, Field.INTEGER));
    other.setTtl(60);
    // Same table, type and ttl but a different field set must count as a different Elasticsearch
    // mapping.
    assertFalse(mapping.esMappingEquals(other));
  }

  @Test
  public void partitionsByValue() throws Exception {
    Mapping mapping = mapping();
    assertEquals(Arrays.asList(BASE + "_0", BASE + "_1", BASE + "_2", BASE),
        mapping.getAllElasticIndexName());
    // The range 12 to 25 overlaps the partition holding 15 (_1) and the one holding 25 (_2),
    // listed in partition order.
    assertEquals(Arrays.asList(BASE + "_1", BASE + "_2"),
        mapping.getPartitionIndexNames(new Pair<Object, Object>(12, 25)));
    // A null lower bound is open; with an upper bound of 10 only _0 is returned.
    assertEquals(Arrays.asList(BASE + "_0"),
        mapping.getPartitionIndexNames(new Pair<Object, Object>(null, 10)));
    assertEquals(BASE + "_1", mapping.getIndexName(Bytes.toBytes(15)));
    assertEquals(BASE, mapping.getIndexName(null));
    // Names come from a running counter, not from position. Adding 30 creates _3, yet value 30
    // still routes to _2. Adding 5, below all splits, creates _4, which then becomes the minimum
    // partition.
    assertEquals(BASE + "_3", mapping.addPartition(Bytes.toBytes(30)));
    assertEquals(BASE + "_2", mapping.getIndexName(Bytes.toBytes(30)));
    assertEquals(BASE + "_3", mapping.getMaxPartitionName());
    assertEquals(BASE + "_4", mapping.addPartition(Bytes.toBytes(5)));
    assertEquals(BASE + "_4", mapping.getMinPartitionName());
    try {
      // A split value of 15 falls inside an existing partition's range, and addPartition rejects
      // it.
      mapping.addPartition(Bytes.toBytes(15));
      fail();
    } catch (IllegalArgumentException expected) {
    }
    try {
      // A range whose lower bound exceeds its upper bound is rejected.
      mapping.getPartitionIndexNames(new Pair<Object, Object>(25, 12));
      fail();
    } catch (IllegalArgumentException expected) {
    }
  }

  @Test
  public void indexRequestFromTypedPut() throws Exception {
    Mapping mapping = mapping();
    // The row key and both columns get types, so the put's raw bytes can be decoded into the typed
    // values that the assertions below expect.
    mapping.setRowKeyDataType(HDataTypeFactory.getPrimaryDataType(DataType.STRING, -1));
    mapping.getColumn("f", "qty").checkAndSetDataType(new IntegerDataType());
    mapping.getColumn("f", "name").checkAndSetDataType(new StringHDataType());
    Put put = new Put(StringHDataType.encodeString("r1"));
    put.addColumn(F, Bytes.toBytes("qty"), IntegerDataType.encodeInteger(15));
    put.addColumn(F, Bytes.toBytes("name"), StringHDataType.encodeString("bob"));
    // This column is not in the mapping, so it must stay out of the document source; the source
    // holds only the two mapped fields.
    put.addColumn(F, Bytes.toBytes("unmapped"), Bytes.toBytes("x"));
    IndexRequest request = mapping.buildIndexRequestFromPut(put);
    // qty 15 lies between the splits 10 and 20, so the request targets _1.
    assertEquals(BASE + "_1", request.index());
    assertEquals("r1", request.id());
    // A ttl of 60 turns into 60000 milliseconds on the request.
    assertEquals(60000L, request.ttl().millis());
    Map<String, Object> source = request.sourceAsMap();
    assertEquals(2, source.size());
    assertEquals(15, source.get("f:qty"));
    assertEquals("bob", source.get("f:name"));
    // getRowKey turns the document id back into the encoded row key.
    assertArrayEquals(put.getRow(), mapping.getRowKey(request.id()));
    // A put with only unmapped columns yields no request at all.
    assertNull(mapping.buildIndexRequestFromPut(new Put(put.getRow()).addColumn(F,
        Bytes.toBytes("unmapped"), Bytes.toBytes("x"))));
    try {
      // Once qty has the integer type, setting a string type on it throws TypeException.
      mapping.getColumn("f", "qty").checkAndSetDataType(new StringHDataType());
      fail();
    } catch (org.apache.hadoop.hyperbase.datatype.TypeException expected) {
    }
  }

  @Test
  public void storedSourceIsDecodedBackIntoColumns() throws Exception {
    Mapping mapping = mapping();
    // With store-as-source on, encodePut replaces the mapped cells by cells in family "s", leaving
    // that single family in the put.
    mapping.setHbaseStoreAsSource(true);
    mapping.setStoreFamily(Bytes.toBytes("s"));
    Put put = new Put(Bytes.toBytes("r1"));
    put.addColumn(F, Bytes.toBytes("name"), 7L, Bytes.toBytes("bob"));
    put.addColumn(F, Bytes.toBytes("qty"), 7L, Bytes.toBytes(3));
    mapping.encodePut(put);
    List<Cell> stored = put.getFamilyCellMap().get(Bytes.toBytes("s"));
    assertEquals(1, put.getFamilyCellMap().size());
    Result result = Result.create(stored);

    Scan scan = new Scan();
    // A fresh Scan has no family map, so every stored column is decoded, and each keeps its
    // original timestamp 7.
    Result all = mapping.decodeResult(result, scan.getFamilyMap());
    assertEquals(2, all.size());
    assertArrayEquals(Bytes.toBytes(3), all.getValue(F, Bytes.toBytes("qty")));
    assertEquals(7L, all.getColumnLatestCell(F, Bytes.toBytes("qty")).getTimestamp());

    // Naming a single column in the scan limits the decoded result to that cell.
    scan.addColumn(F, Bytes.toBytes("name"));
    Result some = mapping.decodeResult(result, scan.getFamilyMap());
    assertEquals(1, some.size());
    assertArrayEquals(Bytes.toBytes("bob"), CellUtil.cloneValue(some.rawCells()[0]));
  }
}
