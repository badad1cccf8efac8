/*
 * Implements the SMALLINT type in three bytes: a flag byte, then the short big-endian with its top
 * bit flipped, so byte order follows numeric order. Null is 0x80 followed by two zeros.
 */
package org.apache.hadoop.hyperbase.datatype;

import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;

public class SmallintDataType extends FixedLengthDataType<Short> {

  public static final byte[] NULL_SMALLINT = new byte[] { (byte) 0x80, 0, 0 };
  
  
  public SmallintDataType() {
    this(null);
  } 

  public SmallintDataType(HyperbaseProtos.PrimaryDataType type) {
    super(type);
  }
  
  @Override
  public HDataType.DataType getDataType() {
    return HDataType.DataType.SMALLINT;
  }


  
  @Override
  public int getEncodeLength(Short o) {
    return getEncodeSmallintLength();
  }
  
  @Override
  public byte[] encode(Short o) {
    return encodeShort(o);
  }
  
  public static int getEncodeSmallintLength() {
    return 3;
  }

  @Override
  public Short decode(byte[] b, int o) throws DataMayCorruptException {
    try {
      return decodeShort(b, o);
    } catch (Exception e) {
      throw new DataMayCorruptException(e);
    }
  }
  
  public static byte[] encodeShort(Short e) {
    if (null == e) {
      return NULL_SMALLINT;
    }
    short v = e;

    byte[] b = new byte[3];
    b[0] = (byte) 0x00;
    // Examples: -2 gives 00 7F FE and 1 gives 00 80 01.
    b[1] = (byte) ((v >> 8) ^ 0x80);
    b[2] = (byte) v;
    
    return b;
  }
  
  public static Short decodeShort(byte[] b, int o) {
    
    if (HDataTypeUtil.isNullPrimaryData(b, o)) {
      return null;
    }
    o++;
    int v = b[o] ^ 0x80;

    for (int i = 1; i < 2; i++) {
      v = (v << 8) + (b[o + i] & 0xff);
    }
    // The cast keeps the low 16 bits and drops the sign-extension bits of b[o]. For 00 80 00, v is
    // -65536, which casts to 0.
    return (short) v;
  }
  
}
