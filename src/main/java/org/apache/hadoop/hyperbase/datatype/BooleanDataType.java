/*
 * Encodes a nullable Boolean as two bytes: a flag byte (-128 for null, 0 otherwise) and a value
 * byte of 17 for true or 1 for false, so false sorts before true.
 */
package org.apache.hadoop.hyperbase.datatype;

import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.util.Bytes;

public class BooleanDataType extends FixedLengthDataType<Boolean>{
  public static final byte[] NULL_BOOLEAN = new byte[]{ -128, 0};
  public static final byte[] TRUE_VALUE = new byte[]{0,17};
  public static final byte[] FALSE_VALUE = new byte[]{0,1};

  public BooleanDataType() {
    this(null);
  }

  public BooleanDataType(HyperbaseProtos.PrimaryDataType primaryDataType) {
    super(primaryDataType);
  }

  @Override
  public DataType getDataType() {
    return DataType.BOOLEAN;
  }

  @Override
  public int getEncodeLength(Boolean val) {
    return getEncodeBooleanLength();
  }

  @Override
  public byte[] encode(Boolean val) {
    return encodeBoolean(val);
  }

  @Override
  public Boolean decode(byte[] bytes, int offset) {
    return decodeBoolean(bytes,offset);
  }

  public static int getEncodeBooleanLength(){
    return 2;
  }

  public static byte[] encodeBoolean(Boolean val) {
    if(null == val) {
      return NULL_BOOLEAN;
    }
    if(val) {
      // Copies are returned so a caller that modifies the result can't change the shared
      // constants.
      return Bytes.copy(TRUE_VALUE);
    }
    return Bytes.copy(FALSE_VALUE);
  }

  public static Boolean decodeBoolean(byte[] bytes, int offset) {
    if(HDataTypeUtil.isNullPrimaryData(bytes,offset)) {
      return null;
    }
    offset++;
    // Only the value byte 17 reads as true; any other byte, including a damaged one, decodes as
    // false.
    if(bytes[offset] == TRUE_VALUE[1]) {
      return true;
    }
    return false;
  }

}
