/*
 * Implements the STRING type with variable width: a flag byte, then the text's UTF-8 bytes, with
 * no length field, so decode takes the rest of the buffer. It also builds the two halves of the
 * cut-string layout that HDataTypeUtil.decodeCutString reads.
 */
package org.apache.hadoop.hyperbase.datatype;

import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.util.Bytes;

public class StringHDataType extends VariLengthDataType<String> {

  public StringHDataType() {
    this(null);
  } 
  public StringHDataType(HyperbaseProtos.PrimaryDataType type) {
    super(type);
  }
  
  @Override
  public HDataType.DataType getDataType() {
    return HDataType.DataType.STRING;
  }
  /**
   * Matches the size of encode's output: one flag byte plus the UTF-8 length, or just 1 for null.
   */
  @Override
  public int getEncodeLength(String o) {
    if (null == o) {
      return 1;
    }
    return Bytes.toBytes(o).length + 1;
  }
  @Override
  public byte[] encode(String o) {
    return encodeString(o);
  }
  /**
   * Reads to the end of b, so the string must be the last value in the array.
   */
  @Override
  public String decode(byte[] b, int o) throws DataMayCorruptException {
    try {
      return decodeString(b, o, b.length - o);
    } catch (Exception e) {
      throw new DataMayCorruptException(e);
    }
  }
  
  public static byte[] encodeString(String s) {
    if (null == s) {
      // Returns the shared NULL_FLAG array itself, so callers must not modify it.
      return NULL_FLAG;
    }
    return Bytes.add(NOT_NULL_FLAG, Bytes.toBytes(s));
  }

  public static String decodeString(byte[] b, int o, int l) {
    if (HDataTypeUtil.isNullPrimaryData(b, o)) {
      return null;
    }
    o++;
    // l counts the flag byte, so it is reduced by one once the flag is skipped.
    l--;
    return Bytes.toString(b, o, l);
  }


  /**
   * Writes the flag, then the first cutLength bytes, zero-padded; followed by
   * encodeAfterCutString, this forms the encodeCutString layout.
   */
  public static byte[] encodePreviousCutString(String s, int cutLength) {
    byte[] result = new byte[ 1 + cutLength];
    if (null == s) {
      result[0] = (byte) 0x80;
    } else {
      byte[] bs = Bytes.toBytes(s);
      
      for (int i = 0; i < cutLength && i < bs.length; i++) {
        result[i + 1] = bs[i];
      }
    }

    return result;
  }
  
  
  /**
   * Writes the total length as a 4-byte int, then the bytes beyond cutLength; null writes only
   * length 0.
   */
  public static byte[] encodeAfterCutString(String s, int cutLength) {
    byte[] sb = null == s ? null : Bytes.toBytes(s);
    int length = null == s ? 0 : sb.length;
    byte[] result = Bytes.toBytes(length);
    if (length > cutLength) {
      result = Bytes.add(result, Bytes.copy(sb, cutLength, sb.length - cutLength));
    }

    return result;
  }
  @Override
  public HyperbaseProtos.PrimaryDataType toPb() {
    return HyperbaseProtos.PrimaryDataType.newBuilder()
        .setClassName(getClass().getName()).build();
  }
  
}
