/*
 * Encodes a Byte as two bytes, a null flag 0x00 and the value with its sign bit flipped, so -1
 * becomes 0x7F and 0 becomes 0x80; null maps to NULL_BYTE, whose flag is 0x80.
 */
package org.apache.hadoop.hyperbase.datatype;

import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;

public class TinyintDataType extends FixedLengthDataType<Byte> {
  public final static byte[] NULL_BYTE = {(byte)(0xFF & 0x80), 0};
  public TinyintDataType(){
    this(null);
  }
  public TinyintDataType(HyperbaseProtos.PrimaryDataType type){
    super(type);
  }
  @Override
  public DataType getDataType() {
    return DataType.TINYINT;
  }
  @Override
  public int getEncodeLength(Byte value) {
    return getEncodeTinyintLength();
  }
  @Override
  public byte[] encode(Byte value) {
    return encodeByte(value);
  }
  public static int getEncodeTinyintLength() {
    return 1+1;
  }
  @Override
  public Byte decode(byte[] value, int offset) throws DataMayCorruptException {
    try{
      return decodeByte(value, offset);
    }catch (Exception e){
      throw new DataMayCorruptException(e);
    }
  }

  public static byte[] encodeByte(Byte value){
    if(null == value)return NULL_BYTE;
    byte v = value;
    byte[] b = new byte[2];
    b[0] = 0x00;
    b[1] = (byte)(v ^ 0x80);
    return b;
  }
  public static Byte decodeByte(byte[] bytes, int offset){
    if(HDataTypeUtil.isNullPrimaryData(bytes, offset))return null;
    offset++;
    // The cast back to byte drops the sign-extended bits left by the XOR, e.g. stored 0x80 yields
    // 0.
    return (byte)(bytes[offset++] ^ 0x80);
  }
}
