/*
 * Encodes a String into a fixed slot of 1 + fixLength + 4 bytes: a flag byte 0, the string's bytes
 * truncated or zero-padded to fixLength, and a 4-byte count of real bytes. Null becomes 0x80
 * followed by zeros of the same size. The width comes from the protobuf message or a constructor
 * argument, otherwise it is 10.
 */
package org.apache.hadoop.hyperbase.datatype;

import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.util.Bytes;


public class VarcharHDataType extends FixedLengthDataType<String>{
  private int fixLength = 10;
  public VarcharHDataType(HyperbaseProtos.PrimaryDataType type){
    super(type);
    if(null != type)
      fixLength = type.getFixLength();
  }
  public VarcharHDataType(int cutLength){
    this(null);
    // Set after the delegated constructor, so it replaces the default width.
    this.fixLength = cutLength;
  }
  @Override
  public DataType getDataType() {
    return DataType.VARCHAR;
  }
  @Override
  public int getEncodeLength(String value) {
    return getEncodeVarcharLength(fixLength);
  }
  @Override
  public byte[] encode(String value) {
    return encodeVarchar(value, fixLength);
  }
  @Override
  public String decode(byte[] value, int offset) throws DataMayCorruptException {
    try{
      return decodeVarchar(value, offset, fixLength);
    }catch (Exception e){
      throw new DataMayCorruptException(e);
    }
  }

  public static int getEncodeVarcharLength(int fixLength) {
    return fixLength+1+4;
  }
  public static byte[] encodeVarchar(String str, int length) {
    if(null == str)return getNullVarchar(length);
    byte[] nullFlag = new byte[]{0};
    byte[] sb = Bytes.toBytes(str);
    if(sb.length < length){
      sb = Bytes.add(sb, new byte[length - sb.length]);
    }else if(sb.length > length){
      sb = Bytes.copy(sb, 0, length);
    }
    // The stored count is the byte length capped at the width; e.g. width 4 and "hi" give 00 68 69
    // 00 00 then int 2, nine bytes in all.
    byte[] lb = Bytes.toBytes(Math.min(Bytes.toBytes(str).length, length));
    return Bytes.add(nullFlag, sb, lb);
  }
  public static String decodeVarchar(byte[] bytes, int offset, int length){
    if(HDataTypeUtil.isNullPrimaryData(bytes, offset))return null;
    // The count sits after the flag and the whole slot, so the zero padding is never read as text.
    int strLength = Bytes.toInt(bytes, offset+length+1);
    return Bytes.toString(bytes, offset+1, strLength);
  }

  public static byte[] getNullVarchar(int length){
    byte[] bs = new byte[1+length+4];
    bs[0] = (byte)(0xFF & 0x80);
    return bs;
  }

  @Override
  public HyperbaseProtos.PrimaryDataType toPb(){
    return HyperbaseProtos.PrimaryDataType.newBuilder()
        .setClassName(this.getClass().getName())
        .setFixLength(fixLength)
        .build();
  }

  public int getFixLength() {
    return fixLength;
  }
}
