/*
 * Stores a nullable byte array as a flag byte followed by the raw bytes, with no length prefix.
 * Decoding copies from just after the flag to the end of the array, so the value must end where
 * the array does.
 */
package org.apache.hadoop.hyperbase.datatype;

import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.util.Bytes;

public class BinaryHDataType extends VariLengthDataType<byte[]>{
  public BinaryHDataType() {
    this(null);
  }

  public BinaryHDataType(HyperbaseProtos.PrimaryDataType primaryDataType) {
    super(primaryDataType);
  }

  @Override
  public DataType getDataType() {
    return DataType.BINARY;
  }

  @Override
  public int getEncodeLength(byte[] val) {
    // Counts one byte for the flag, plus the array's length when a value is present.
    if (null == val) {
      return 1;
    }
    return val.length + 1;
  }

  @Override
  public byte[] encode(byte[] val) {
    return encodeBinary(val);
  }

  @Override
  public byte[] decode(byte[] bytes, int offset) throws DataMayCorruptException {
    return decodeBinary(bytes,offset);
  }

  public static byte[] encodeBinary(byte[] val) {
    if (val == null) {
      return NULL_FLAG;
    }
    return Bytes.add(NOT_NULL_FLAG, val);
  }

  public static byte[] decodeBinary(byte[] bytes,int offset) {
    if(HDataTypeUtil.isNullPrimaryData(bytes,offset)) {
      return null;
    }
    return Bytes.copy(bytes,offset + 1,bytes.length - offset - 1);
  }
}
