/*
 * Encodes a nullable Double as a zero flag byte plus its eight IEEE bits, changed so that unsigned
 * byte order follows numeric order. Null becomes a nine-byte marker starting with -128. decode
 * undoes the change and wraps failures in DataMayCorruptException.
 */
package org.apache.hadoop.hyperbase.datatype;

import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.util.Bytes;

public class DoubleDataType extends FixedLengthDataType<Double> {
  public static final byte[] NULL_DOUBLE = new byte[]{ -128, 0, 0, 0, 0, 0, 0, 0, 0};

  public DoubleDataType() {
    this(null);
  }

  public DoubleDataType(HyperbaseProtos.PrimaryDataType primaryDataType) {
    super(primaryDataType);
  }

  @Override
  public DataType getDataType() {
    return DataType.DOUBLE;
  }

  @Override
  public int getEncodeLength(Double val) {
    return getEncodeDoubleLength();
  }

  @Override
  public byte[] encode(Double val) {
    return encodeDouble(val);
  }

  public static int getEncodeDoubleLength() {
    return Bytes.SIZEOF_LONG + 1;
  }

  @Override
  public Double decode(byte[] bytes, int offset) throws DataMayCorruptException {
    try {
      return decodeDouble(bytes,offset);
    } catch (Exception e) {
      throw new DataMayCorruptException(e);
    }
  }

  public static byte[] encodeDouble(Double val) {
    if(null == val){
      return NULL_DOUBLE;
    }
    // Example: 1.0 has bits 3FF0000000000000 and becomes BFF0000000000000. -1.0 has bits
    // BFF0000000000000 and becomes 400FFFFFFFFFFFFF, which sorts lower.
    long l = Double.doubleToLongBits(val);
    // flip the sign bit of positives and all bits of negatives so the bytes sort like the values
    l ^= ((l >> Long.SIZE - 1) | Long.MIN_VALUE);
    return Bytes.add(new byte[]{0},Bytes.toBytes(l));
  }

  public static Double decodeDouble(byte[] bytes,int offset) {
    if(HDataTypeUtil.isNullPrimaryData(bytes,offset)) {
      return null;
    }
    offset ++;
    long l = Bytes.toLong(bytes,offset);
    // Stored non-negatives have the sign bit set, so ~l selects the mask: only the sign bit is
    // flipped back for them, and every bit for negatives.
    l ^= ((~l >> Long.SIZE - 1) | Long.MIN_VALUE);
    return Double.longBitsToDouble(l);
  }
}
