/*
 * Checks that a table schema and full table metadata come back unchanged after being written to
 * protobuf bytes and parsed again, and that a schema also survives Jackson JSON. Each test builds
 * a schema from the SCHEMA type string with SchemaUtil.genSchema and compares results through
 * assertSameTypes. The metadata test first loads a combine index, a LOB index, a fulltext mapping,
 * an encoded family and two flags. It then removes some of them and round-trips again, so removals
 * must persist too.
 */
package org.apache.hadoop.hyperbase.metadata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.protobuf.ByteString;

import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hyperbase.datatype.DecimalHDataType;
import org.apache.hadoop.hyperbase.datatype.HDataType;
import org.apache.hadoop.hyperbase.datatype.TypeException;
import org.apache.hadoop.hyperbase.datatype.VarcharHDataType;
import org.apache.hadoop.hyperbase.fulltextindex.metadata.Mapping;
import org.apache.hadoop.hyperbase.metadata.schema.HyperbaseTableSchema;
import org.apache.hadoop.hyperbase.secondaryindex.CombineIndex;
import org.apache.hadoop.hyperbase.secondaryindex.IndexedColumn;
import org.apache.hadoop.hyperbase.secondaryindex.LOBIndex;
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndexUtil;
import org.apache.hadoop.hyperbase.util.SchemaUtil;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

public class MetadataTest {
  /**
   * The row key is a struct of string and int, family f holds int, decimal(7,3) and varchar(6),
   * and family g holds a struct; the helper's hard-coded scale 3 and length 6 come from c2 and c3
   * here.
   */
  static final String SCHEMA = ":key:struct<string,int>,f:c1:int,f:c2:decimal(7,3),"
      + "f:c3:varchar(6),g:c4:struct<string,double>";
  static final byte[] F = Bytes.toBytes("f");

  /**
   * Besides equals, it reads the decimal scale and varchar length directly and compares each
   * column type by its toString form; the loop visits only the columns of expected, so extra
   * columns in actual are caught only by equals.
   */
  private static void assertSameTypes(HyperbaseTableSchema expected, HyperbaseTableSchema actual) {
    assertEquals(expected, actual);
    assertEquals(3, ((DecimalHDataType) actual.getColumnType(F, Bytes.toBytes("c2"))).getScale());
    assertEquals(6, ((VarcharHDataType) actual.getColumnType(F, Bytes.toBytes("c3"))).getFixLength());
    for (byte[] family : expected.getSchema().keySet()) {
      for (byte[] q : expected.getSchema().get(family).keySet()) {
        HDataType type = actual.getColumnType(family, q);
        assertEquals(expected.getColumnType(family, q).toString(), type.toString());
      }
    }
  }

  @Test
  public void schemaToProtobufAndJsonAndBack() throws Exception {
    HyperbaseTableSchema schema = SchemaUtil.genSchema(SCHEMA);
    // Discarded columns cannot be given in the schema string, so two are added by hand; checking
    // "older" at index 1 shows their order is kept.
    schema.getDiscardedCols().put(F, Arrays.asList(Bytes.toBytes("old"), Bytes.toBytes("older")));

    HyperbaseTableSchema fromPb = new HyperbaseTableSchema(
        HyperbaseProtos.HyperbaseTableSchema.parseFrom(schema.toPb().toByteArray()));
    assertSameTypes(schema, fromPb);
    List<byte[]> discarded = fromPb.getDiscardedCols().get(F);
    assertEquals(2, discarded.size());
    assertArrayEquals(Bytes.toBytes("older"), discarded.get(1));

    ObjectMapper mapper = new ObjectMapper();
    String json = mapper.writeValueAsString(schema);
    assertSameTypes(schema, mapper.readValue(json, HyperbaseTableSchema.class));
    // Two empty schemas must compare equal, so equals has to handle schemas with no columns.
    assertEquals(new HyperbaseTableSchema(), new HyperbaseTableSchema());
  }

  @Test
  public void schemaColumnWithoutTypeIsRefused() throws Exception {
    // A column with family and qualifier but no type is appended to a valid schema message;
    // construction must throw TypeException, and its message must name the qualifier "untyped".
    HyperbaseProtos.HyperbaseTableSchema pb = SchemaUtil.genSchema(SCHEMA).toPb().toBuilder()
        .addColumns(HyperbaseProtos.Column.newBuilder().setFamily(ByteString.copyFrom(F))
            .setQualifier(ByteString.copyFromUtf8("untyped")))
        .build();
    try {
      new HyperbaseTableSchema(pb);
      fail();
    } catch (TypeException e) {
      assertTrue(e.getMessage().contains("untyped"));
    }
  }

  @Test
  public void metadataToProtobufAndBack() throws Exception {
    HyperbaseMetadata metadata = new HyperbaseMetadata();
    metadata.setSchema(SchemaUtil.genSchema(SCHEMA));
    assertNull(metadata.addGlobalIndex(Bytes.toBytes("idx"),
        SecondaryIndexUtil.createSecondaryIndexFromPattern("COMBINE_INDEX|INDEXED=f:c1:5|rowKey:rowKey:8")));
    LOBIndex lob = new LOBIndex(HyperbaseProtos.SecondaryIndex.newBuilder()
        .setClassName(LOBIndex.class.getName()).setDcop(true)
        .addColumns(new IndexedColumn(Bytes.toBytes("g"), new byte[0]).toPb()).build());
    assertNull(metadata.addLob(Bytes.toBytes("lobf"), lob));
    Mapping mapping = new Mapping("T1", true);
    mapping.addField(new Mapping.Field("f", "c1").setOptField(Mapping.Field.TYPE, Mapping.Field.INTEGER));
    assertNull(metadata.setFulltextMetadata(mapping));
    metadata.addEncodedFamily(Bytes.toBytes("g"), Bytes.toBytes("packed"));
    metadata.setClientInsert(true);
    metadata.setIsTransactionTable(true);

    HyperbaseMetadata copy = new HyperbaseMetadata(
        HyperbaseProtos.HyperbaseMetadata.parseFrom(metadata.toPb().toByteArray()));
    assertSameTypes(metadata.getSchema(), copy.getSchema());
    CombineIndex index = (CombineIndex) copy.getGlobalIndexes().get(Bytes.toBytes("idx"));
    assertEquals(2, index.getIndexedColumnInfos().size());
    assertEquals(5, index.getIndexedColumnInfos().get(0).getSegmentLength());
    assertArrayEquals(Bytes.toBytes("g"),
        ((LOBIndex) copy.getLobs().get(Bytes.toBytes("lobf"))).getIndexedColumn().getFamily());
    assertEquals(mapping, copy.getFulltextMetadata());
    assertEquals(Mapping.Field.INTEGER, copy.getFulltextMetadata().getColumn("f", "c1").getType());
    assertArrayEquals(Bytes.toBytes("packed"), copy.getEncodedFamilies().get(Bytes.toBytes("g")));
    assertTrue(copy.isClientInsert() && copy.isTransactionTable());

    // The removal calls return what they replace or remove: the old mapping, the removed index,
    // and null for an unknown LOB name.
    assertEquals(mapping, copy.setFulltextMetadata(null));
    assertEquals(index, copy.deleteGlobalIndex(Bytes.toBytes("idx")));
    assertNull(copy.deleteLob(Bytes.toBytes("nosuch")));
    copy.deleteEncodedFamily(Bytes.toBytes("g"));
    HyperbaseMetadata empty = new HyperbaseMetadata(
        HyperbaseProtos.HyperbaseMetadata.parseFrom(copy.toPb().toByteArray()));
    assertTrue(empty.getGlobalIndexes().isEmpty() && empty.getEncodedFamilies().isEmpty());
    assertNull(empty.getFulltextMetadata());
    // Only the unknown name "nosuch" was passed to deleteLob, so the "lobf" LOB index is still
    // present after the round trip.
    assertEquals(1, empty.getLobs().size());
  }
}
