/*
 * Implements the INTEGER type as a fixed five-byte encoding: a flag byte, then the int big-endian
 * with its top bit flipped, the same layout as HDataTypeUtil.encodeInteger. The no-argument
 * constructor passes a null proto, which PrimaryDataType ignores.
 */
package org.apache.hadoop.hyperbase.datatype;

import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;

public class IntegerDataType extends FixedLengthDataType<Integer> {

  
  public IntegerDataType() {
    this(null);
  } 

  public IntegerDataType(HyperbaseProtos.PrimaryDataType type) {
    super(type);
  }
  
  @Override
  public HDataType.DataType getDataType() {
    return HDataType.DataType.INTEGER;
  }


  /**
   * encodeInteger returns this array itself for every null, so it must not be modified.
   */
  public static final byte[] NULL_INTEGER = new byte[] { (byte) 0x80, 0, 0, 0, 0 };
  @Override
  public int getEncodeLength(Integer o) {
    return getEncodeIntegerLength();
  }
  
  @Override
  public byte[] encode(Integer o) {
    return encodeInteger(o);
  }
  
  public static int getEncodeIntegerLength() {
    return 5;
  }

  /**
   * Any failure, such as fewer than five bytes from o, is rethrown as DataMayCorruptException.
   */
  @Override
  public Integer decode(byte[] b, int o) throws DataMayCorruptException {
    try {
      return decodeInteger(b, o);
    } catch (Exception e) {
      throw new DataMayCorruptException(e);
    }
  }
  
  public static byte[] encodeInteger(Integer e) {
    if (null == e) {
      return NULL_INTEGER;
    }
    int i = e;

    byte[] b = new byte[5];
    b[0] = (byte) 0x00;
    b[1] = (byte) ((i >> 24) ^ 0x80);
    b[2] = (byte) (i >> 16);
    b[3] = (byte) (i >> 8);
    b[4] = (byte) i;

    return b;
  }

  public static Integer decodeInteger(byte[] b, int o) {
    if (HDataTypeUtil.isNullPrimaryData(b, o)) {
      return null;
    }
    o++;
    int v = b[o] ^ 0x80;

    for (int i = 1; i < 4; i++) {
      v = (v << 8) + (b[o + i] & 0xff);
    }
    return v;
  }
  
}
