/*
 * Encodes a java.sql.Timestamp as a fixed 13-byte value: a null flag byte 0, then 8 millisecond
 * bytes and 4 nanosecond bytes, each big-endian with its top bit flipped so unsigned byte
 * comparison follows signed numeric order. Null maps to NULL_TIMESTAMP.
 */
package org.apache.hadoop.hyperbase.datatype;

import java.sql.Timestamp;

import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;

public class TimestampDataType extends FixedLengthDataType<Timestamp> {
  /**
   * Null form: flag byte 0x80 followed by 12 zero bytes, the same size as a real value.
   */
  public static final byte[] NULL_TIMESTAMP = {(byte)(0xFF & 0x80), 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

  public TimestampDataType(){
    this(null);
  }
  public TimestampDataType(HyperbaseProtos.PrimaryDataType type){
    super(type);
  }
  @Override
  public DataType getDataType() {
    return DataType.TIMESTAMP;
  }
  @Override
  public int getEncodeLength(Timestamp value) {
    return getEncodeTimestampLength();
  }
  @Override
  public byte[] encode(Timestamp value) {
    return encodeTimestamp(value);
  }
  @Override
  public Timestamp decode(byte[] value, int offset) throws DataMayCorruptException {
    try{
      return decodeTimestamp(value, offset);
    }catch (Exception e){
      throw new DataMayCorruptException(e);
    }
  }

  public static int getEncodeTimestampLength() {
    return 1+8+4;
  }
  public static byte[] encodeTimestamp(Timestamp timestamp) {
    if (null == timestamp) return NULL_TIMESTAMP;
    long v = timestamp.getTime();
    byte[] b = new byte[1+8+4];
    b[0] = 0x00;
    b[1] = (byte)((v >> 56) ^ 0x80);
    b[2] = (byte)(v >> 48);
    b[3] = (byte)(v >> 40);
    b[4] = (byte)(v >> 32);
    b[5] = (byte)(v >> 24);
    b[6] = (byte)(v >> 16);
    b[7] = (byte)(v >> 8);
    b[8] = (byte)v;
    int i = timestamp.getNanos();
    b[9] = (byte)((i >> 24) ^ 0x80);
    b[10] = (byte)(i >> 16);
    b[11] = (byte)(i >> 8);
    b[12] = (byte)i;
    return b;
  }
  public static Timestamp decodeTimestamp(byte[] bytes, int offset) {
    if(HDataTypeUtil.isNullPrimaryData(bytes, offset))return null;
    offset++;
    // XOR with 0x80 restores the sign bit; the sign-extended high bits of the byte are shifted out
    // of the long by the seven 8-bit shifts, as they are from the nanos int after three.
    long v = (bytes[offset++] ^ 0x80);
    for(int i = 1; i<8; i++)
      v = (v << 8) + (bytes[offset++] & 0xFF);
    int nanos = (bytes[offset++] ^ 0x80);
    for(int i = 1; i<4; i++)
      nanos = (nanos << 8) + (bytes[offset++] & 0xFF);

    Timestamp timestamp = new Timestamp(v);
    timestamp.setNanos(nanos);
    return timestamp;
  }
}
