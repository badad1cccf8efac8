/*
 * Checks the datatype codecs without a cluster. Each primary type, decimals and a struct are
 * encoded, then decoded by a copy of the type rebuilt from its protobuf form. Fixed-width
 * encodings must match their declared length, and a null must decode back to null for every
 * non-struct type. Further tests read single struct fields at an offset, check that struct
 * building is refused for a string field given 1, check that byte order of encodings follows value
 * order, and check how varchar cuts long input.
 */
package org.apache.hadoop.hyperbase.datatype;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.hyperbase.datatype.HDataType.DataType;
import org.junit.Test;

public class DataTypeTest {

  /** Encodes, survives a protobuf round trip of the type, and decodes back, null included. */
  @SuppressWarnings({ "rawtypes", "unchecked" })
  private static void assertRoundTrip(HDataType type, Object value) throws Exception {
    // Decoding with the protobuf copy rather than the original shows that the serialized type
    // carries all it needs, such as varchar length or decimal precision and scale.
    HDataType copy = HDataTypeUtil.fromPb(HDataTypeUtil.toPb(type));
    byte[] encoded = type.encode(value);
    if (type.isFixedWidth()) {
      // Fixed-width types report their length without a value, so null is passed here.
      assertEquals(type.getEncodeLength(null), encoded.length);
    }
    Object decoded = copy.decode(encoded);
    // Arrays are compared element by element, since equals on Java arrays only tests identity.
    if (value instanceof Object[]) {
      assertArrayEquals((Object[]) value, (Object[]) decoded);
    } else if (value instanceof byte[]) {
      assertArrayEquals((byte[]) value, (byte[]) decoded);
    } else {
      assertEquals(value, decoded);
    }
    // Structs are skipped for the null check; null fields inside a struct are covered by the
    // second struct round trip instead.
    if (!(type instanceof StructHDataType)) {
      assertNull(copy.decode(type.encode(null)));
    }
  }

  private static PrimaryDataType primary(DataType t) {
    // -1 is passed as the length for every type built here; VARCHAR is built with an explicit
    // length where it is used.
    return HDataTypeFactory.getPrimaryDataType(t, -1);
  }

  @Test
  public void everyTypeEncodesAndDecodes() throws Exception {
    assertRoundTrip(primary(DataType.BOOLEAN), true);
    assertRoundTrip(primary(DataType.BOOLEAN), false);
    assertRoundTrip(primary(DataType.TINYINT), (byte) -5);
    assertRoundTrip(primary(DataType.SMALLINT), (short) -300);
    assertRoundTrip(primary(DataType.INTEGER), -123456);
    assertRoundTrip(primary(DataType.BIGINT), Long.MIN_VALUE + 1);
    assertRoundTrip(primary(DataType.FLOAT), -1.5f);
    assertRoundTrip(primary(DataType.DOUBLE), 3.25d);
    // A negative millisecond value puts the date one day before the epoch, so pre-epoch dates must
    // survive.
    assertRoundTrip(primary(DataType.DATE), new Date(-86400000L));
    Timestamp ts = new Timestamp(1700000000123L);
    // Nanoseconds finer than the millisecond value must come back unchanged.
    ts.setNanos(123456789);
    assertRoundTrip(primary(DataType.TIMESTAMP), ts);
    // The accented character needs two bytes in UTF-8, so this exercises a multi-byte string.
    assertRoundTrip(primary(DataType.STRING), "h\u00e9llo");
    assertRoundTrip(primary(DataType.BINARY), new byte[] { 0, -1, 7 });
    assertRoundTrip(HDataTypeFactory.getPrimaryDataType(DataType.VARCHAR, 8), "abc");
    // One decimal type of precision 20 and scale 4 round-trips positive, negative, zero, whole and
    // small fractional values.
    for (String d : new String[] { "10.2", "-10.25", "0", "102", "-0.000123", "12345678901234567890.5" }) {
      assertRoundTrip(HDataTypeFactory.getDecimalDataType(20, 4), new BigDecimal(d));
    }
    // 38 digits, negative, odd scale: the longest encoding, cut to the slot
    assertRoundTrip(HDataTypeFactory.getDecimalDataType(38, 1),
        new BigDecimal("-1234567890123456789012345678901234567.8"));
    // Each pair couples a field type with the number handed to the struct factory; INTEGER and
    // VARCHAR get -1. The round trip below shows that a 16-character string in a field given 4
    // still decodes whole.
    List<Pair<PrimaryDataType, Integer>> fields = Arrays.asList(
        new Pair<PrimaryDataType, Integer>(primary(DataType.STRING), 4),
        new Pair<PrimaryDataType, Integer>(primary(DataType.INTEGER), -1),
        new Pair<PrimaryDataType, Integer>(HDataTypeFactory.getPrimaryDataType(DataType.VARCHAR, 4), -1),
        new Pair<PrimaryDataType, Integer>(primary(DataType.STRING), 4));
    StructHDataType struct = HDataTypeFactory.getStructDataType(fields);
    assertRoundTrip(struct, new Object[] { "longer than four", 7, "xy", "ab" });
    // Null fields in the first three slots and an empty string in the last must each come back as
    // they went in.
    assertRoundTrip(struct, new Object[] { null, null, null, "" });
  }

  @Test
  public void structFieldsAreReadOneByOne() throws Exception {
    StructHDataType struct = HDataTypeFactory.getStructDataType(Arrays.asList(
        new Pair<PrimaryDataType, Integer>(primary(DataType.STRING), 2),
        new Pair<PrimaryDataType, Integer>(primary(DataType.INTEGER), -1),
        new Pair<PrimaryDataType, Integer>(primary(DataType.STRING), 2)));
    // One extra leading byte shifts the struct to offset 1. getRawBytes must then return, for each
    // field index, exactly what the standalone encoder produces for that value.
    byte[] encoded = Bytes.add(new byte[] { 9 }, struct.encode(new Object[] { "abcd", 5, "z" }));
    assertArrayEquals(StringHDataType.encodeString("abcd"), struct.getRawBytes(encoded, 1, 0));
    assertArrayEquals(IntegerDataType.encodeInteger(5), struct.getRawBytes(encoded, 1, 1));
    assertArrayEquals(StringHDataType.encodeString("z"), struct.getRawBytes(encoded, 1, 2));
  }

  @Test(expected = TypeException.class)
  public void variableWidthStructFieldNeedsCutLength() throws Exception {
    // A single STRING field given 1 must make the factory throw TypeException.
    HDataTypeFactory.getStructDataType(Arrays.asList(
        new Pair<PrimaryDataType, Integer>(primary(DataType.STRING), 1)));
  }

  @SuppressWarnings({ "rawtypes", "unchecked" })
  private static void assertSortsLikeValues(HDataType type, Object... ascending) {
    // Only neighbours are compared. Bytes.compareTo treats bytes as unsigned, so plain two's
    // complement bytes would sort negatives after positives; each encoding must avoid that.
    for (int i = 1; i < ascending.length; i++) {
      assertTrue(type + " " + ascending[i - 1] + " < " + ascending[i],
          Bytes.compareTo(type.encode(ascending[i - 1]), type.encode(ascending[i])) < 0);
    }
  }

  @Test
  public void signFlippedEncodingsSortLikeTheirValues() {
    assertSortsLikeValues(primary(DataType.TINYINT), Byte.MIN_VALUE, (byte) -1, (byte) 0, (byte) 1, Byte.MAX_VALUE);
    assertSortsLikeValues(primary(DataType.SMALLINT), Short.MIN_VALUE, (short) -1, (short) 0, (short) 256, Short.MAX_VALUE);
    assertSortsLikeValues(primary(DataType.INTEGER), Integer.MIN_VALUE, -1, 0, 1, 65536, Integer.MAX_VALUE);
    assertSortsLikeValues(primary(DataType.BIGINT), Long.MIN_VALUE, -1L, 0L, 1L, Long.MAX_VALUE);
    // Floats and doubles are checked from the most negative finite value through zero to the
    // largest.
    assertSortsLikeValues(primary(DataType.FLOAT), -Float.MAX_VALUE, -1.5f, -0.5f, 0f, 0.5f, 2f, Float.MAX_VALUE);
    assertSortsLikeValues(primary(DataType.DOUBLE), -Double.MAX_VALUE, -1.5d, -0.5d, 0d, 0.5d, 2d, Double.MAX_VALUE);
    assertSortsLikeValues(primary(DataType.DATE), new Date(-1000L), new Date(0L), new Date(1000L));
    assertSortsLikeValues(primary(DataType.TIMESTAMP), new Timestamp(-1000L), new Timestamp(0L), new Timestamp(1000L));
    // false must encode below true.
    assertSortsLikeValues(primary(DataType.BOOLEAN), false, true);
  }

  @Test
  public void varcharLongerThanItsLengthIsCut() throws Exception {
    VarcharHDataType varchar = (VarcharHDataType) HDataTypeFactory.getPrimaryDataType(DataType.VARCHAR, 4);
    byte[] encoded = varchar.encode("abcdef");
    // With length 4, the six-character input gives a 9-byte encoding and decodes to its first four
    // characters.
    assertEquals(1 + 4 + 4, encoded.length);
    assertEquals("abcd", varchar.decode(encoded));
    // The cut is not a character count: three two-byte characters come back as two, which is what
    // four bytes of UTF-8 hold.
    assertEquals("\u00e9\u00e9", varchar.decode(varchar.encode("\u00e9\u00e9\u00e9")));
    // The static helpers take the same length on both sides and decode from offset 0.
    assertEquals("h\u00e9llo", HDataTypeUtil.decodeVarchar(HDataTypeUtil.encodeVarchar("h\u00e9llo", 8), 0, 8));
  }
}
