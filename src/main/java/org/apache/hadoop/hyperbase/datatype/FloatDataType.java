/*
 * Applies the double scheme to the four float bits: a zero flag byte, then the bits with the sign
 * bit flipped for non-negatives and all bits flipped for negatives. The result is five bytes that
 * sort like the values. Null is a five-byte marker starting with -128, and decode wraps failures
 * in DataMayCorruptException.
 */
package org.apache.hadoop.hyperbase.datatype;

import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.util.Bytes;

public class FloatDataType extends FixedLengthDataType<Float> {
  public static final byte[] NULL_FLOAT = new byte[]{ -128, 0, 0, 0, 0};

  public FloatDataType() {
    this(null);
  }

  public FloatDataType(HyperbaseProtos.PrimaryDataType primaryDataType) {
    super(primaryDataType);
  }

  @Override
  public DataType getDataType() {
    return DataType.FLOAT;
  }

  @Override
  public int getEncodeLength(Float val) {
    return getEncodeFloatLength();
  }

  @Override
  public byte[] encode(Float val) {
    return encodeFloat(val);
  }

  public static int getEncodeFloatLength() {
    return Bytes.SIZEOF_INT + 1;
  }

  @Override
  public Float decode(byte[] bytes, int offset) throws DataMayCorruptException {
    try {
      return decodeFloat(bytes,offset);
    } catch (Exception e) {
      throw new DataMayCorruptException(e);
    }
  }

  public static byte[] encodeFloat(Float val) {
    if(null == val){
      return  NULL_FLOAT;
    }
    // Example: 1.0f has bits 3F800000 and is stored as BF800000; -1.0f has bits BF800000 and is
    // stored as 407FFFFF.
    int i = Float.floatToIntBits(val);
    // flip the sign bit of positives and all bits of negatives so the bytes sort like the values
    i ^= ((i >> Integer.SIZE - 1) | Integer.MIN_VALUE);
    return Bytes.add(new byte[]{0},Bytes.toBytes(i));
  }

  public static Float decodeFloat(byte[] bytes,int offset) {
    if(HDataTypeUtil.isNullPrimaryData(bytes,offset)) {
      return null;
    }
    offset ++;
    int i = Bytes.toInt(bytes,offset);
    // Non-negatives were stored with the sign bit set, so ~i yields the mask MIN_VALUE for them
    // and all ones for negatives.
    i ^= ((~i >> Integer.SIZE - 1) | Integer.MIN_VALUE);
    return Float.intBitsToFloat(i);
  }

}
