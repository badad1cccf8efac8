/*
 * Stores a nullable Date as its epoch milliseconds, using the same nine-byte layout as
 * BigintDataType. A flag byte (-128 for null, 0 when present) comes first. The long follows
 * big-endian with its sign bit flipped, so earlier dates sort first bytewise. decode rebuilds a
 * Date from those milliseconds and wraps any exception in DataMayCorruptException.
 */
package org.apache.hadoop.hyperbase.datatype;

import java.util.Date;

import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.util.Bytes;

public class DateDataType extends FixedLengthDataType<Date> {
  public static final byte[] NULL_DATE = new byte[]{ -128, 0, 0, 0, 0, 0, 0, 0, 0};

  public DateDataType() {
    this(null);
  }

  public DateDataType(HyperbaseProtos.PrimaryDataType primaryDataType) {
    super(primaryDataType);
  }


  @Override
  public DataType getDataType() {
    return DataType.DATE;
  }

  @Override
  public int getEncodeLength(Date val) {
    return getEncodeDateLength();
  }

  public byte[] encode(Date val) {
    return encodeDate(val);
  }

  @Override
  public Date decode(byte[] bytes, int offset) throws DataMayCorruptException {
    try {
      return decodeDate(bytes,offset);
    } catch (Exception e) {
      throw new DataMayCorruptException(e);
    }
  }

  public static int getEncodeDateLength() {
    return Bytes.SIZEOF_LONG + 1;
  }

  public static byte[] encodeDate(Date val) {
    if(null == val){
      return NULL_DATE;
    }
    long v = val.getTime();
    // Example: the epoch itself, 0 ms, encodes as 00 80 followed by seven zero bytes. One
    // millisecond earlier encodes as 00 7F followed by seven FF bytes.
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

  public static Date decodeDate(byte[] bytes,int offset) {
    if(HDataTypeUtil.isNullPrimaryData(bytes,offset)) {
      return null;
    }
    offset++;
    // Reverses the sign flip; any high bits added by sign extension are shifted out by the loop.
    long v = bytes[offset] ^ 0x80;
    for (int i = 1; i < 8; i++) {
      v = (v << 8) + (bytes[offset + i] & 0xff);
    }
    return new Date(v);
  }

}
