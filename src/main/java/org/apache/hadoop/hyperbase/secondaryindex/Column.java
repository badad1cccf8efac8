/*
 * Names a column by family and qualifier, with an optional data type, and converts to and from the
 * HyperbaseProtos.Column message.
 */
package org.apache.hadoop.hyperbase.secondaryindex;

import com.google.protobuf.HBaseZeroCopyByteString;

import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hyperbase.datatype.HDataType;
import org.apache.hadoop.hyperbase.datatype.HDataTypeUtil;
import org.apache.hadoop.hyperbase.datatype.TypeException;

public class Column {
  protected byte[] family = null;
  protected byte[] qualifier = null;
  protected HDataType type = null;
  
  /**
   * Leaves every field null for subclasses to fill in.
   */
  protected Column() {}

  public Column(byte[] family, byte[] qualifier) {
    this.family = family;
    this.qualifier = qualifier;
  }

  public Column(byte[] family, byte[] qualifier, HDataType type) {
    this.family = family;
    this.qualifier = qualifier;
    this.type = type;
  }

  public Column(HyperbaseProtos.Column info) throws TypeException {
    this.family = info.getFamily().toByteArray();
    this.qualifier = info.getQualifier().toByteArray();
    // The type is optional in the message; without it the field stays null.
    if (info.hasType()) {
      this.type = HDataTypeUtil.fromPb(info.getType());
    }
  }

  public HyperbaseProtos.Column toColumnPb() throws TypeException {
    HyperbaseProtos.Column.Builder builder = HyperbaseProtos.Column.newBuilder();
    builder.setFamily(HBaseZeroCopyByteString.wrap(family));
    builder.setQualifier(HBaseZeroCopyByteString.wrap(qualifier));
    // A null type is left out, so converting back through the protobuf constructor again yields a
    // null type.
    if (type != null) {
      builder.setType(HDataTypeUtil.toPb(type));
    }
    return builder.build();
  }

  public byte[] getFamily() {
    return family;
  }

  public byte[] getQualifier() {
    return qualifier;
  }

  public HDataType getType() {
    return this.type;
  }

  public void setType(HDataType type) {
    this.type = type;
  }
}
