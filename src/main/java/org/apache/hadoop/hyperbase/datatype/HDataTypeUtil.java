/*
 * Static helpers for the byte layout of nullable values, plus conversions of type descriptions to
 * and from protobuf and JSON. The value encodings begin with a flag byte, 0x00 for present and
 * 0x80 for null, which isNullPrimaryData tests; encodeAfterCutString is the one exception.
 * Integers then take four sign-flipped big-endian bytes, and strings take UTF-8 bytes, either
 * split at a cut length or padded to a fixed width. toPb/fromPb and describeType/parseTypeFromJson
 * come in pairs: each reads what the other writes, and a struct is carried as an ordered list of
 * primary types with their cut lengths.
 */
package org.apache.hadoop.hyperbase.datatype;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.io.IntWritable;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

public class HDataTypeUtil {


  /**
   * JSON keys shared by describeType and parseTypeFromJson, so a change to one string alters both
   * the written form and the form that is read back.
   */
  private static final String FIXLENGTH = "fixLength";
  private static final String CUTLENGTH = "cutLength";
  private static final String PRIMARY = "primary";
  private static final String STRUCT = "struct";
  private static final String TYPENAME = "name";
  private static final String PRECISION = "precision";
  private static final String SCALA = "scala";

  /**
   * Example: flag 0x80 is -128, and -128 ^ -128 = 0, so the value is null. Flag 0x00 gives -128 ^
   * 0 = -128, so it is not null. Only the top bit counts, so any flag from 0x80 to 0xFF reads as
   * null.
   */
  public static boolean isNullPrimaryData(byte[] b, int o) {
    // null when the flag byte has its sign bit set
    boolean isNull = ((byte) 0x80 ^ b[o] )>= 0;
    
    return isNull;
  }

  // nullable 
  public static byte[] encodeInteger(Integer e) {
    if (null == e) {
      return NULL_INTEGER;
    }
    int i = e;

    // After the flag, the int is written big-endian with its top bit flipped, so unsigned byte
    // order follows numeric order. Examples: -1 gives 00 7F FF FF FF, 0 gives 00 80 00 00 00, and
    // 1 gives 00 80 00 00 01.
    byte[] b = new byte[5];
    b[0] = (byte) 0x00;
    b[1] = (byte) ((i >> 24) ^ 0x80);
    b[2] = (byte) (i >> 16);
    b[3] = (byte) (i >> 8);
    b[4] = (byte) i;

    return b;
  }
  // nullable 
  public static Integer decodeInteger(byte[] b, int o, int fixedSize) {
    if (HDataTypeUtil.isNullPrimaryData(b, o)) {
      return null;
    }
    o++;
    // b[o] is sign-extended, so v can carry extra high bits; byte 0x80 gives -256. The three 8-bit
    // shifts push those bits out of the int, leaving 0 for the encoding of 0. Bytes o through o+4
    // must be in bounds.
    int v = b[o] ^ 0x80;

    for (int i = 1; i < 4; i++) {
      v = (v << 8) + (b[o + i] & 0xff);
    }
    return v;
  }

  // nullable
  public static byte[] encodeLong(Integer e) {
    if (null == e) {
      return NULL_INTEGER;
    }
    int i = e;

    // Writes the same five-byte layout and null encoding as encodeInteger.
    byte[] b = new byte[5];
    b[0] = (byte) 0x00;
    b[1] = (byte) ((i >> 24) ^ 0x80);
    b[2] = (byte) (i >> 16);
    b[3] = (byte) (i >> 8);
    b[4] = (byte) i;

    return b;
  }
  // nullable
  public static Integer decodeLong(byte[] b, int o, int fixedSize) {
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

  
  // nullable
  public static byte[] encodeString(String s) {
    if (null == s) {
      return new byte[] { (byte) 0x80 };
    }
    // The result is one byte longer than the UTF-8 text; null is the single byte 0x80.
    return Bytes.add(new byte[1], Bytes.toBytes(s));
  }

  // nullable
  public static String decodeString(byte[] b, int o, int l) {
    if (HDataTypeUtil.isNullPrimaryData(b, o)) {
      return null;
    }
    return Bytes.toString(b, o + 1, l - 1);
  }
  
  /**
   * Writes a fixed prefix of 1 + cutLength bytes: the flag, then the first cutLength UTF-8 bytes,
   * zero-padded when the text is shorter. Followed by encodeAfterCutString with the same
   * arguments, it gives exactly the encodeCutString bytes, for both null and non-null input.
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
   * Writes the total UTF-8 length as a 4-byte int, then any bytes beyond cutLength; null writes
   * length 0 and nothing after it. Example: "abcdef" with cutLength 4 gives 6, then "ef".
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
  
  // nullable
  // [1B: nullFlag][ cutLength: cutBytes][4B: contentLength][content other][String]
  public static byte[] encodeCutString(String s, int cutLength) {
    int sLength = null == s ? 0 : s.getBytes().length;
    // Only the null branch uses this size: flag 0x80 followed by cutLength + 4 zero bytes, so the
    // stored length reads back as 0.
    int byteLength = 1  + Math.max(sLength, cutLength) + 4;
    byte[] result;
    if (null == s) {
      result = new byte[byteLength];
      result[0] = (byte) 0x80;
    } else {
      result = new byte[1];
      byte[] sb = Bytes.toBytes(s);
      byte[] external =  Bytes.toBytes(sb.length);
      // build result
      if (sb.length < cutLength) {        
        // Examples with cutLength 4: "ab" becomes flag, "ab", two zeros, int 2, which is 9 bytes.
        // "abcdef" becomes flag, "abcd", int 6, "ef", which is 11 bytes.
        sb = Bytes.add(sb, new byte[cutLength - sb.length]);
      } else if (sb.length > cutLength){
        external = Bytes.add(external, Bytes.copy(sb, cutLength, sb.length - cutLength));
        sb = Bytes.copy(sb, 0, cutLength);
      }
      result = Bytes.add(result, sb, external);
    }

    return result;
  }

  // nullable
  public static String decodeCutString(byte[] b, int o, int cutLength) {

    if (HDataTypeUtil.isNullPrimaryData(b, o)) {
      return null;
    }
    o++;

    // The length field follows the fixed prefix. If the length fits in cutLength, the padding is
    // dropped; otherwise the prefix is joined with the tail that follows the length field.
    // Example: length 6 with cutLength 4 joins 4 prefix bytes with 2 tail bytes.
    int length = Bytes.toInt(b, o + cutLength);
    if (length <= cutLength) {
      return Bytes.toString(b, o, length);
    } else {
      byte[] total = Bytes.add(Bytes.copy(b, o, cutLength),
          Bytes.copy(b, o + cutLength + 4, length - cutLength));

      return Bytes.toString(total);
    }
  }
  
  // nullable
  public static byte[] encodeVarchar(String s, int l) {
    if (null == s) {
      return getNullVarchar(l);
    }

    byte[] nullFlag = new byte[] { 0x00 };
    byte[] sb = Bytes.toBytes(s);
    if (sb.length < l) {
      sb = Bytes.add(sb, new byte[l - sb.length]);
    } else if (sb.length > l){
      sb = Bytes.copy(sb, 0, l);
    }
    
    // written length
    byte[] lb = Bytes.toBytes(Math.min(Bytes.toBytes(s).length, l));

    return Bytes.add(nullFlag, sb, lb);
  }
  
  // nullable
  public static String decodeVarchar(byte[] b, int o, int l) {

    if (HDataTypeUtil.isNullPrimaryData(b, o)) {
      return null;
    }

    // The length is read from the last four bytes of the whole array, not from an offset relative
    // to o, so the encoded varchar must end exactly at the end of b.
    int length = Bytes.toInt(b, b.length - 4);
    return Bytes.toString(b, o + 1, length);

  }
  
  
  /**
   * A null varchar keeps the full 1 + l + 4 width (flag 0x80, then zeros), so null and non-null
   * values of one varchar type have the same size.
   */
  public static byte[] getNullVarchar(int l) {

    byte[] bs = new byte[1 + l + 4];
    bs[0] = (byte) 0x80;
    return bs;
  }
  

  
  
  
  /**
   * encodeInteger and encodeLong return this same array for every null, so callers must not write
   * into it.
   */
  private static final byte[] NULL_INTEGER = new byte[] { (byte) 0x80, 0, 0, 0, 0 };
  
  
  //code for encode and decode  fixedSized and non fixed sized
  public static interface DataCodec<T, W> {
    
    /**
     * @param fixedSize the fixedSize, if fixedSize < 0, means it is not fixed size
     */
    public int encode(T e, ByteArrayOutputStream b, int fixedSize);
    
    /**
     * 
     * @param b source
     * @param o start of the source array
     * @param fixedSize the fixedSize, if fixedSize < 0, means it is not fixed size
     * @throws DataMayCorruptException
     */
    public Pair<T, Integer> decode(byte[] b, int o, int fixedSize) throws DataMayCorruptException;
    
    /**
     * The Writable counterparts of encode and decode follow the same rules for the wrapper type W.
     */
    public int encodeWritable(W w, ByteArrayOutputStream b, int fixedSize);
    
    public Pair<W, Integer> decodeWritable(byte[] b, int o, int fixedSize) throws DataMayCorruptException;
    
    
  }
  
  
  
  /**
   * Writes the five-byte nullable int layout of encodeInteger into a stream instead of returning
   * an array.
   */
  public static class IntDataCodec implements DataCodec<Integer, IntWritable> {

    private static final byte[] NULL_INTEGER = new byte[] { (byte) 0x80, 0, 0, 0, 0 };
    
    @Override
    public int encode(Integer e, ByteArrayOutputStream b, int fixedSize) {
      if (null == e) {
        b.write(NULL_INTEGER, 0, NULL_INTEGER.length);
        return 4;
      }
      int i = e;
      b.write((byte) 0x00);
      b.write((byte) ((i >> 24) ^ 0x80));
      b.write((byte) (i >> 16));
      b.write((byte) (i >> 8));
      b.write((byte) i);
      
      return 4;
    }

    /**
     * A null encoding yields a null Pair, not a Pair holding null, so callers must check the Pair
     * itself; decodeWritable passes that null on.
     */
    @Override
    public Pair<Integer, Integer> decode(byte[] b, int o, int fixedSize) {
      if (HDataTypeUtil.isNullPrimaryData(b, o)) {
        return null;
      }
      o++;
      int v = b[o] ^ 0x80;

      for (int i = 1; i < 4; i++) {
        v = (v << 8) + (b[o + i] & 0xff);
      }
      return new Pair<Integer, Integer>(v, 4);
    }

    @Override
    public int encodeWritable(IntWritable w, ByteArrayOutputStream b,
        int fixedSize) {
      return encode(w == null ? null : w.get(), b, -1);
    }

    @Override
    public Pair<IntWritable, Integer> decodeWritable(byte[] b, int o,
        int fixedSize) {
      Pair<Integer, Integer> p = decode(b, o, -1);
      if (p == null) {
        return null;
      }
      return new Pair<IntWritable, Integer>(p.getFirst() == null ? null : new IntWritable(p.getFirst()) , p.getSecond());
    }

  }
  
  public final IntDataCodec intCodec = new IntDataCodec();




  // ////////////// to and from protobuf /////////////////
  public static HyperbaseProtos.HDataType toPb(HDataType type)
      throws TypeException {
    // Sets exactly one branch of the message, primary or struct; any other HDataType
    // implementation raises TypeException.
    HyperbaseProtos.HDataType.Builder builder = HyperbaseProtos.HDataType
        .newBuilder();
    if (type instanceof PrimaryDataType) {
      return builder.setPrimary(((PrimaryDataType) type).toPb()).build();
    }
    if (type instanceof StructHDataType) {
      return builder.setStruct(((StructHDataType) type).toPb()).build();
    }
    throw new TypeException("unknow type");
  }
  
  
  public static HDataType fromPb(HyperbaseProtos.HDataType type) throws TypeException {
    if (type.hasPrimary()) {
      HyperbaseProtos.PrimaryDataType primary = type.getPrimary();
      return fromPb(primary);
    }
    if (type.hasStruct()) {
      HyperbaseProtos.StructHDataType struct = type.getStruct();
      List<Pair<PrimaryDataType, Integer>> types = new ArrayList<Pair<PrimaryDataType, Integer>>(
          struct.getTypesCount());
      
      
      // Cut lengths are paired with types by index, so a message whose two lists differ in size is
      // rejected before anything is built.
      if (struct.getTypesCount() != struct.getCutLengthCount()) {
        throw new TypeException("Invalid pb, type count " + struct.getTypesCount() 
            + " not equal to cutLength count" + struct.getCutLengthCount());
      }
      
      // build StructHDataType
      try {
        for (int i = 0; i < struct.getTypesCount(); i++){
          types.add(new Pair<PrimaryDataType, Integer>(
              fromPb(struct.getTypes(i)), struct.getCutLength(i)));
        }
        return new StructHDataType(types);

      } catch (Exception e ) {
        throw new TypeException(e);
      }
    }
    throw new TypeException("unknow type");
  }
  
  /**
   * Rebuilds a primary type from the class name written by PrimaryDataType.toPb. The named class
   * must be a PrimaryDataType subclass with a public constructor taking
   * HyperbaseProtos.PrimaryDataType; otherwise the reflection error is wrapped in TypeException.
   */
  private static PrimaryDataType fromPb(HyperbaseProtos.PrimaryDataType type)
      throws TypeException {
    try {
      Class<? extends PrimaryDataType> primaryClass = getClass(
          type.getClassName(), PrimaryDataType.class);
      // use reflect to get a instance
      Constructor<? extends PrimaryDataType> c = primaryClass
          .getConstructor(HyperbaseProtos.PrimaryDataType.class);
      return c.newInstance(type);

    } catch (Exception e) {
      throw new TypeException(e);
    }
  }
  
  /**
   * Both a missing class and a class not assignable to xface come out as RuntimeException, which
   * fromPb catches and wraps.
   */
  @SuppressWarnings("unchecked")
  private static <U> Class<? extends U> getClass(String name,
      Class<U> xface) {
    try {
      Class<?> theClass = (Class<?>) Class.forName(name);
      if (theClass != null && !xface.isAssignableFrom(theClass))
        throw new RuntimeException(theClass + " not " + xface.getName());
      else if (theClass != null)
        return theClass.asSubclass(xface);
      else
        return null;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  
  /**
   * Reads the form written by describeType, and "primary" wins when both keys are present.
   * Example:
   * {"struct":[{"primary":{"name":"INTEGER"}},{"primary":{"name":"VARCHAR","fixLength":10},"cutLength":4}]}
   * gives a two-member struct with cut lengths -1 and 4.
   */
  public static HDataType parseTypeFromJson(JsonNode jsonNode) throws TypeException {
    JsonNode primaryNode = jsonNode.get(PRIMARY);
    JsonNode structNode = jsonNode.get(STRUCT);
    if (primaryNode != null) {
      return parsePrimaryTypeFromJson(primaryNode);
    }
    if (structNode != null) {
      Iterator<JsonNode> primaryTypes = structNode.getElements();
      List<Pair<PrimaryDataType, Integer>> types = new ArrayList<Pair<PrimaryDataType, Integer>>();
      while (primaryTypes.hasNext()) {
        JsonNode node = primaryTypes.next();
        JsonNode typeNode = node.get(PRIMARY);
        if (typeNode == null) {
          throw new IllegalArgumentException("missing primary type node");
        }
        PrimaryDataType type = parsePrimaryTypeFromJson(typeNode);
        JsonNode cutNode = node.get(CUTLENGTH);
        // -1 marks a member without a cut length. describeType writes the key only for positive
        // values, so a cut length of 0 also comes back as -1.
        int cutLength = -1;
        if (cutNode != null) {
          cutLength = cutNode.getIntValue();
        }
        types.add(new Pair<PrimaryDataType, Integer>(type, cutLength));
      }
      
      return new StructHDataType(types);
    }
    throw new IllegalArgumentException("invalid type node");
  }
  private static PrimaryDataType parsePrimaryTypeFromJson(JsonNode node) throws TypeException{
    JsonNode nameNode = node.get(TYPENAME);
    if (nameNode == null) {
      throw new IllegalArgumentException("invalid type node");
    }
    
    // The name must match a DataType constant exactly; otherwise valueOf throws
    // IllegalArgumentException.
    HDataType.DataType dataType = HDataType.DataType.valueOf(nameNode.getTextValue());
    
    PrimaryDataType type = null;
    switch (dataType) {
    case BOOLEAN:
      type = new BooleanDataType(); 
      break;
    case TINYINT:
      type = new TinyintDataType();
      break;
    case SMALLINT:
      type = new SmallintDataType();
      break;
    case INTEGER:
      type = new IntegerDataType();
      break;
    case BIGINT:
      type = new BigintDataType();
      break;

    case DATE:
      type = new DateDataType();
      break;
    case FLOAT:
      type = new FloatDataType();
      break;
    case DOUBLE:
      type = new DoubleDataType();
      break;
    case STRING:
      type = new StringHDataType();
      break;
    case BINARY:
      type = new BinaryHDataType();
      break;
    case TIMESTAMP:
      type = new TimestampDataType();
      break;
    case DECIMAL:
      JsonNode precisionNode = node.get(PRECISION);
      JsonNode scalaNode = node.get(SCALA);
      if (precisionNode == null || scalaNode == null) {
        throw new IllegalArgumentException("missing precision and scala in decimal type node");
      }
      type = new DecimalHDataType(precisionNode.getIntValue(), scalaNode.getIntValue());
      break;
    case VARCHAR:
      JsonNode lengthNode = node.get(FIXLENGTH);
      if (lengthNode == null) {
        throw new IllegalArgumentException("missing fixlength in varchar type node");
      }
      type = new VarcharHDataType(lengthNode.getIntValue());
      break;
      // STRUCT and UNKNOWN are not primary types and end here.
      default:
        throw new TypeException("Unknown type : " + nameNode.getTextValue());
    }
    return type;
  }
  
  
  /**
   * Writes a "primary" or "struct" field into the object currently open in jgen, so the caller
   * must already have started that object.
   */
  public static void describeType(JsonGenerator jgen, HDataType type) throws IOException {
    switch(type.getDataType()) {
    case BOOLEAN :
    case TINYINT :
    case SMALLINT :
    case INTEGER :
    case BIGINT :
    case DATE :
    case FLOAT  :
    case DOUBLE  :
    case STRING  :
    case BINARY  :
    case TIMESTAMP:
      // write primary data type
      jgen.writeObjectFieldStart(PRIMARY);
      jgen.writeStringField(TYPENAME, type.getDataType().toString());
      jgen.writeEndObject();
      break;
    case DECIMAL:
      jgen.writeObjectFieldStart(PRIMARY);
      jgen.writeStringField(TYPENAME, type.getDataType().toString());
      DecimalHDataType decimalHDataType = (DecimalHDataType) type;
      jgen.writeNumberField(PRECISION, decimalHDataType.getPrecision());
      jgen.writeNumberField(SCALA, decimalHDataType.getScale());
      jgen.writeEndObject();
      break;
    case VARCHAR:
      jgen.writeObjectFieldStart(PRIMARY);
      jgen.writeStringField(TYPENAME, type.getDataType().toString());
      VarcharHDataType varcharHDataType = (VarcharHDataType) type;
      jgen.writeNumberField(FIXLENGTH, varcharHDataType.getFixLength());
      jgen.writeEndObject();
      break;
    // Each member becomes its own object, holding the "primary" field written by the recursive
    // call, plus "cutLength" only when that value is positive.
    case STRUCT:     
      // write struct type
      StructHDataType structHDataType = (StructHDataType) type;
      List<Pair<PrimaryDataType, Integer>> dataTypes = structHDataType.getDataTypes();
      jgen.writeArrayFieldStart(STRUCT);
      for (Pair<PrimaryDataType, Integer> p : dataTypes) {
        jgen.writeStartObject();
        describeType(jgen, p.getFirst());
        if (p.getSecond() > 0) {
          jgen.writeNumberField(CUTLENGTH, p.getSecond());
        }
        
        jgen.writeEndObject();
      }
      jgen.writeEndArray();
      
      break;
    default :
      throw new TypeException("unknown type " + type.getDataType());
    }
    
  }

}
