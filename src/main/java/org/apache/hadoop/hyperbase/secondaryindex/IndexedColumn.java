/*
 * Describes one column in a secondary index: family and qualifier from Column, an optional data
 * type, a location that stays -1 unless the column is read as a field of a struct, and a segment
 * length where -1 means unused. The copy and value constructors run check, which rejects a
 * non-negative location unless the type is a StructHDataType. toPb and the protobuf constructor
 * convert to and from HyperbaseProtos.IndexedColumn, and ColumnComparator orders columns for
 * sorting.
 */
package org.apache.hadoop.hyperbase.secondaryindex;

import java.util.Comparator;

import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hyperbase.datatype.HDataType;
import org.apache.hadoop.hyperbase.datatype.HDataTypeUtil;
import org.apache.hadoop.hyperbase.datatype.StructHDataType;
import org.apache.hadoop.hyperbase.datatype.TypeException;

public class IndexedColumn extends Column {

  public static final ColumnComparator DEFAULT_COMPARATOR = new ColumnComparator();
  /**
   * isRowKeyColumn matches only when family and qualifier are both these bytes, which is how an
   * index spec names the row key as one of its columns.
   */
  public static final byte[] ROWKEY_FAMILY = Bytes.toBytes("rowKey");
  public static final byte[] ROWKEY_QUALIFIER = Bytes.toBytes("rowKey");
  /**
   * isStruct treats any location other than this as a struct field, so -2 also counts.
   */
  private static final int DEFAULT_INDEX_NOT_STRUCT = -1;
  private int location = DEFAULT_INDEX_NOT_STRUCT;
  private int segmentLength = -1; // -1 indicate not use

  public IndexedColumn(IndexedColumn column) throws TypeException {
    super(column.family, column.qualifier, column.type);
    this.location = column.location;
    this.segmentLength = column.segmentLength;
    check();
  }

  public IndexedColumn(byte[] family, byte[] qualifier) throws TypeException {
    this(family, qualifier, null, DEFAULT_INDEX_NOT_STRUCT, -1);
  }

  public IndexedColumn(byte[] family, byte[] qualifier, HDataType type, int location,
      int segmentLength) throws TypeException {
    super(family, qualifier, type);
    this.location = location;
    this.segmentLength = segmentLength;
    check();
  }

  /**
   * Example: location 0 with a non-struct type throws TypeException, while location 0 with a null
   * type passes because of the early return.
   */
  private void check() throws TypeException {
    if (this.type == null) {
      return;
    }
    if (this.location >= 0) {
      if (!(this.type instanceof StructHDataType)) {
        throw new TypeException(
            "miss match type, location can only used with StructHDataType, actual type " + this.type);
      }
    }
  }

  public boolean isRowKeyColumn() {
    return Bytes.equals(ROWKEY_FAMILY, family) && Bytes.equals(ROWKEY_QUALIFIER, qualifier);
  }

  public int getSegmentLength() {
    return segmentLength;
  }

  public void setLocation (int location) {
    this.location = location;
  }

  public void setSegmentLength (int segmentLength) {
    this.segmentLength = segmentLength;
  }

  public int getLocation() {
    return location;
  }

  public boolean isStruct() {
    return location != DEFAULT_INDEX_NOT_STRUCT;
  }

  public int getIndex() {
    return location;
  }

  public boolean isSameColumn(byte[] family, byte[] qualifier) {
    try {
      return Bytes.equals(family, this.family) && Bytes.equals(qualifier, this.qualifier);
    } catch (Exception e) {
      return false;
    }
  }

  public String getFamilyQualifier() {
    return (Bytes.toString(family) + ":" + Bytes.toString(qualifier));
  }

  public byte[] getDecodeValue(byte[] buffer, int offset, int length) {
    return null;
  }

  /**
   * Example for family f, qualifier q, segment length 4, location -1 and no type: f:q:4; LOCATION
   * = -1.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(Bytes.toString(family) + ":" + Bytes.toString(qualifier) + ":" + segmentLength
        + "; ");
    sb.append("LOCATION = " + location);
    if (null != this.type) {
      sb.append(",TYPES = " + this.type.toString());
    }
    sb.append(".");
    return sb.toString();
  }

  /**
   * Orders by family bytes, then qualifier bytes, then location; segment length is ignored, so
   * columns differing only in it compare as 0. With equal family and qualifier the types must both
   * be null or have equal toString, otherwise a RuntimeException is thrown instead of a result.
   */
  public static class ColumnComparator implements Comparator<IndexedColumn> {

    @Override
    public int compare(IndexedColumn o1, IndexedColumn o2) {
      if (!Bytes.equals(o1.family, o2.family)) {
        return Bytes.BYTES_COMPARATOR.compare(o1.family, o2.family);
      }
      if (!Bytes.equals(o1.qualifier, o2.qualifier)) {
        return Bytes.BYTES_COMPARATOR.compare(o1.qualifier, o2.qualifier);
      }

      if (o1.getType() != null && o2.getType() != null
          && !o1.getType().toString().equals(o2.getType().toString())) {
        throw new RuntimeException("HDataType is not equal! " + o1.toString() + " && "
            + o2.toString());
      }
      boolean t1 = o1.getType() == null;
      boolean t2 = o2.getType() == null;
      if (t1 != t2) {
        throw new RuntimeException("HDataType is not equal! " + t1 + ", " + t2);
      }

      if (o1.location < o2.location) {
        return -1;
      } else if (o2.location < o1.location) {
        return 1;
      }

      return 0;
    }

  }

  /**
   * Does not run check; missing location and segment length fall back to -1, and the type is set
   * only when the message carries one.
   */
  public IndexedColumn(HyperbaseProtos.IndexedColumn column) throws TypeException {
    this.family = column.getColumn().getFamily().toByteArray();
    this.qualifier = column.getColumn().getQualifier().toByteArray();
    if (column.getColumn().hasType()) {
      this.type = HDataTypeUtil.fromPb(column.getColumn().getType());
    }
    this.location = column.hasLocation() ? column.getLocation() : DEFAULT_INDEX_NOT_STRUCT;
    this.segmentLength = column.hasSegmentLength() ? column.getSegmentLength() : -1;
  }

  /**
   * Writes location and segment length even when they are -1, so the protobuf constructor reads
   * back the same values.
   */
  public HyperbaseProtos.IndexedColumn toPb() throws TypeException {
    HyperbaseProtos.IndexedColumn.Builder builder = HyperbaseProtos.IndexedColumn.newBuilder();
    builder.setColumn(this.toColumnPb());
    builder.setLocation(this.location);
    builder.setSegmentLength(this.segmentLength);
    return builder.build();
  }

}
