/*
 * Encodes a nullable Long into nine bytes that sort in the same order as the values, and decodes
 * it back. Byte 0 marks the value as null (-128 followed by zeros) or present (0). Bytes 1 to 8
 * hold the long big-endian with its sign bit flipped. decode wraps any exception in
 * DataMayCorruptException.
 */
package org.apache.hadoop.hyperbase.datatype;

import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.util.Bytes;

public class BigintDataType extends FixedLengthDataType<Long> {
  public static final byte[] NULL_LONG = new byte[]{ -128, 0, 0, 0, 0, 0, 0, 0, 0};

  public BigintDataType() {
    this(null);
  }

  public BigintDataType(HyperbaseProtos.PrimaryDataType primaryDataType) {
    super(primaryDataType);
  }

  @Override
  public DataType getDataType() {
    return DataType.BIGINT;
  }

  @Override
  public int getEncodeLength(Long val) {
    return getEncodeLongLength();
  }

  public byte[] encode(Long val) {
    return encodeLong(val);
  }

  @Override
  public Long decode(byte[] bytes, int offset) throws DataMayCorruptException {
    try {
      return decodeLong(bytes,offset);
    } catch (Exception e) {
      throw new DataMayCorruptException(e);
    }
  }

  public static int getEncodeLongLength() {
    return Bytes.SIZEOF_LONG + 1;
  }

  public static byte[] encodeLong(Long val) {
    if(null == val) {
      return NULL_LONG;
    }
    long v = (long) val;
    // Example: 1 encodes as 00 80 00 00 00 00 00 00 01 and -1 as 00 7F FF FF FF FF FF FF FF, so -1
    // sorts first.
    byte b[] = new byte[Bytes.SIZEOF_LONG + 1];
    b[0] = 0;
    // flip the sign bit so that the encoded bytes sort like the values
    b[1] = (byte) ((v >> 56) ^ 0x80);
    b[2] = (byte) (v >> 48);
    b[3] = (byte) (v >> 40);
    b[4] = (byte) (v >> 32);
    b[5] = (byte) (v >> 24);
    b[6] = (byte) (v >> 16);
    b[7] = (byte) (v >> 8);
    b[8] = (byte) v;
    return b;
  }

  public static Long decodeLong(byte[] bytes,int offset) {
    if(HDataTypeUtil.isNullPrimaryData(bytes,offset)) {
      return null;
    }
    offset++;
    // XOR restores the sign bit. Where the int result is sign-extended (byte 0x80 gives -256), the
    // seven 8-bit shifts push the extra high bits out of the long.
    long v = bytes[offset] ^ 0x80;
    for (int i = 1; i < 8; i++) {
      v = (v << 8) + (bytes[offset + i] & 0xff);
    }
    return Long.valueOf(v);
  }
}
