/*
 * Tests SchemaUtil's text-driven helpers. A schema string is parsed into typed columns and a table
 * descriptor, and text values become typed Put, Delete, Get and Scan objects. Typed values are
 * then read back through KVProcessor and string rendering. Every test builds its metadata through
 * metadata() from the same SCHEMA string, so changing that string affects all of them.
 */
package org.apache.hadoop.hyperbase.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.math.BigDecimal;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hyperbase.datatype.DecimalHDataType;
import org.apache.hadoop.hyperbase.datatype.HDataType.DataType;
import org.apache.hadoop.hyperbase.datatype.IntegerDataType;
import org.apache.hadoop.hyperbase.datatype.StringHDataType;
import org.apache.hadoop.hyperbase.datatype.StructHDataType;
import org.apache.hadoop.hyperbase.datatype.VarcharHDataType;
import org.apache.hadoop.hyperbase.datatype.serde.HPut;
import org.apache.hadoop.hyperbase.datatype.serde.KVProcessor;
import org.apache.hadoop.hyperbase.metadata.HyperbaseMetadata;
import org.apache.hadoop.hyperbase.metadata.schema.HyperbaseTableSchema;
import org.junit.Test;

public class SchemaUtilTest {
  /**
   * ":key:" gives the row key type and each other entry is family:qualifier:type; only families f
   * and g appear, which is why the descriptor must have 2 families.
   */
  static final String SCHEMA =
      ":key:string,f:c1:int,f:c2:decimal(5,2),f:c3:struct<string,int,boolean>,f:c4:varchar(8),"
          + "f:c5:boolean,f:c6:bigint,f:c7:double,g:c8:string";
  static final byte[] F = Bytes.toBytes("f");

  static HyperbaseMetadata metadata() throws IOException {
    HyperbaseMetadata metadata = new HyperbaseMetadata();
    metadata.setSchema(SchemaUtil.genSchema(SCHEMA));
    return metadata;
  }

  static byte[] q(String qualifier) {
    return Bytes.toBytes(qualifier);
  }

  @Test
  public void schemaStringGivesSchemaAndDescriptor() throws IOException {
    HyperbaseTableSchema schema = SchemaUtil.genSchema(SCHEMA);
    assertEquals(DataType.STRING, schema.getRowKey().getDataType());
    assertEquals(DataType.INTEGER, schema.getColumnType(F, q("c1")).getDataType());
    DecimalHDataType decimal = (DecimalHDataType) schema.getColumnType(F, q("c2"));
    assertEquals(5, decimal.getPrecision());
    assertEquals(2, decimal.getScale());
    StructHDataType struct = (StructHDataType) schema.getColumnType(F, q("c3"));
    assertEquals(DataType.STRING, struct.getDataTypes().get(0).getFirst().getDataType());
    // A string element inside a struct is paired with the length 16 in the schema.
    assertEquals(16, (int) struct.getDataTypes().get(0).getSecond());
    assertEquals(DataType.INTEGER, struct.getDataTypes().get(1).getFirst().getDataType());
    assertEquals(8, ((VarcharHDataType) schema.getColumnType(F, q("c4"))).getFixLength());

    HTableDescriptor desc = SchemaUtil.tblDesc("t1", SCHEMA);
    assertEquals(2, desc.getColumnFamilies().length);
    assertTrue(desc.hasFamily(F) && desc.hasFamily(Bytes.toBytes("g")));
  }

  @Test
  public void badSchemaStringsAreRefused() {
    // In order: a schema with no :key entry, the unknown type name "integer" where "int" is
    // accepted, and a row key with an unknown type; each must raise IOException with the same
    // message prefix.
    for (String bad : new String[] { "f:c1:int", ":key:string,f:c1:integer", ":key:nosuch" }) {
      try {
        SchemaUtil.genSchema(bad);
        fail(bad);
      } catch (IOException e) {
        assertTrue(e.getMessage().startsWith("Schema information invalid!"));
      }
    }
  }

  @Test
  public void typedMutationsAndReadsFromText() throws IOException {
    HyperbaseMetadata metadata = metadata();
    HPut hput = SchemaUtil.genHPut(metadata, "row1");
    String[][] values = { { "c1", "42" }, { "c2", "12.5" }, { "c3", "[abc, 5, true]" },
        { "c4", "toolongvalue" }, { "c5", "true" }, { "c6", "-7" }, { "c7", "2.5" } };
    for (String[] v : values) {
      hput.add(F, q(v[0]), SchemaUtil.genObjectFromPuts(metadata, v[1], F, q(v[0])));
    }
    Put put = hput.getPut();
    // The row key is encoded by its string type, and the same bytes must appear in the Put, Delete
    // and Get built from "row1".
    byte[] row = StringHDataType.encodeString("row1");
    assertArrayEquals(row, put.getRow());
    assertArrayEquals(IntegerDataType.encodeInteger(42), CellUtil.cloneValue(put.get(F, q("c1")).get(0)));

    assertEquals("row1", SchemaUtil.rowToString(row, metadata));
    assertArrayEquals(row, SchemaUtil.genHDelete(metadata, "row1").getDelete().getRow());
    assertArrayEquals(row, SchemaUtil.genGet(metadata, "row1").getRow());
    assertEquals(new BigDecimal("12.5"),
        SchemaUtil.getValues(metadata, F, q("c2"), CellUtil.cloneValue(put.get(F, q("c2")).get(0))));

    Cell[] cells = put.getFamilyCellMap().get(F).toArray(new Cell[0]);
    // The processor is fed the Put's cells from family f and decodes each one by its column type.
    KVProcessor proc = KVProcessor.builderHKeyValue(metadata).put(cells);
    assertEquals("toolongv", proc.getString(F, q("c4")));
    assertEquals(Boolean.TRUE, proc.getBoolean(F, q("c5")));
    assertEquals(Long.valueOf(-7), proc.getLong(F, q("c6")));
    assertEquals(Double.valueOf(2.5), proc.getDouble(F, q("c7")));
    KVProcessor.StructDataIterator struct = proc.getStruct(F, q("c3"));
    assertEquals("abc", struct.next().getString());
    assertEquals(Integer.valueOf(5), struct.next().getInteger());
    assertEquals(Boolean.TRUE, struct.next().getBoolean());
    assertFalse(struct.hasNext());
    // Rendering a cell returns the original text, so the struct keeps the "[abc, 5, true]" form.
    assertEquals("[abc, 5, true]", SchemaUtil.toStringCell(put.get(F, q("c3")).get(0), metadata));
    assertEquals("42", SchemaUtil.toStringCell(put.get(F, q("c1")).get(0), metadata));
  }

  @Test
  public void scansFromText() throws IOException {
    HyperbaseMetadata metadata = metadata();
    byte[] a = StringHDataType.encodeString("a");
    byte[] b = StringHDataType.encodeString("b");
    // An empty start and a null stop both give empty row boundaries, which means an unbounded
    // scan.
    Scan all = SchemaUtil.genScan(metadata, "", null);
    assertEquals(0, all.getStartRow().length + all.getStopRow().length);
    Scan range = SchemaUtil.genScan(metadata, "a", "b");
    assertArrayEquals(a, range.getStartRow());
    assertArrayEquals(b, range.getStopRow());
    assertEquals(0, SchemaUtil.genScan(metadata, "", "b").getStartRow().length);
    // A blank start of " " still leaves the stop row encoded normally.
    assertArrayEquals(b, SchemaUtil.genScan(metadata, " ", "b").getStopRow());
    assertEquals(0, SchemaUtil.genScan(metadata, "a", "").getStopRow().length);
  }

  @Test
  public void valuesThatDoNotParseForTheirColumnAreRefused() throws IOException {
    HyperbaseMetadata metadata = metadata();
    // The values are a non-number for int, "maybe" and uppercase "TRUE" for boolean where "true"
    // is accepted, a struct with too few elements, a struct with a wrong element type, a bracket
    // list for an int column, and an unknown qualifier.
    String[][] bad = { { "c1", "abc" }, { "c5", "maybe" }, { "c5", "TRUE" }, { "c3", "[abc]" },
        { "c3", "[abc, x]" }, { "c1", "[1, 2]" }, { "nosuch", "1" } };
    for (String[] v : bad) {
      try {
        SchemaUtil.genObjectFromPuts(metadata, v[1], F, q(v[0]));
        fail(v[0] + "=" + v[1]);
      } catch (IOException expected) {
      }
    }
  }
}
