/*
 * Converts between schema text, shell-style value strings, Java objects and encoded HBase bytes,
 * using the table schema held in a HyperbaseMetadata. Schema strings go through symbolConvert,
 * which masks commas inside <> and () as '#', so a top-level split on ',' yields one
 * family:qualifier:type spec per column; genDataType then restores the commas and builds each
 * HDataType. Value strings go through genObjectFromPuts, which looks up the column or row-key type
 * and yields a Java object, or an Object[] for struct types; getBinValue encodes that object.
 * getValues, rowToString and toStringCell decode in the other direction, and genGet, genScan,
 * genHPut and genHDelete chain parsing and encoding to build client operations, so the metadata
 * must already carry a schema.
 */
package org.apache.hadoop.hyperbase.util;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.hyperbase.datatype.DataMayCorruptException;
import org.apache.hadoop.hyperbase.datatype.HDataType;
import org.apache.hadoop.hyperbase.datatype.HDataType.DataType;
import org.apache.hadoop.hyperbase.datatype.HDataTypeFactory;
import org.apache.hadoop.hyperbase.datatype.PrimaryDataType;
import org.apache.hadoop.hyperbase.datatype.StringHDataType;
import org.apache.hadoop.hyperbase.datatype.StructHDataType;
import org.apache.hadoop.hyperbase.datatype.TypeException;
import org.apache.hadoop.hyperbase.datatype.serde.HDelete;
import org.apache.hadoop.hyperbase.datatype.serde.HPut;
import org.apache.hadoop.hyperbase.datatype.serde.KVProcessor;
import org.apache.hadoop.hyperbase.metadata.HyperbaseMetadata;
import org.apache.hadoop.hyperbase.metadata.schema.HyperbaseTableSchema;

public class SchemaUtil {

  private static final Log LOG = LogFactory.getLog(SchemaUtil.class);

  /**
   * Length given to each plain "string" field inside a struct by genDataType;
   * genPrimaryHDataTypeInStruct keeps it only when the resulting type is not fixed width.
   */
  private static final int DEFAULT_STRING_LENGTH = 16;


  /**
   * Generate underlying byte array of a row key or column value
   */
  public static byte[] getBinValue(HyperbaseMetadata metadata, byte[] family,
      byte[] qualifier, Object value, boolean isRowkey) throws IOException {
    // The isRowkey flag alone picks the type: when it is true, family and qualifier are ignored
    // and may be null.
    HyperbaseTableSchema schema = metadata.getSchema();
    HDataType type = null;
    if (!isRowkey) {
      // column key:value
      type = schema.getColumnType(family, qualifier);
    } else {
      // row key
      type = schema.getRowKey();
    }
    // A family:qualifier pair that the schema does not define yields no type and is rejected here
    // rather than encoded with a guessed type.
    if (type == null) {
      throw new IOException(
          "family name or qualifier name is invalid in schema of table");
    }
    // Struct types are encoded from an Object[] with one element per field, in field order, as
    // convertStructType produces; any other value fails the cast.
    if (type.getDataType() == DataType.STRUCT) {
      StructHDataType sdt = (StructHDataType) type;
      return sdt.encode((Object[]) value);
    } else {
      return type.encode(value);
    }
  }

  /**
   * Get row key or column value from underlying byte[]
   * @throws IOException
   */
  public static Object getValues(HyperbaseMetadata metadata, byte[] family,
      byte[] qualifier, byte[] value) throws IOException {
    HyperbaseTableSchema schema = metadata.getSchema();
    HDataType type = null;
    // Unlike getBinValue there is no flag: a null family or a null qualifier selects the row-key
    // type.
    if (family != null && qualifier != null) {
      // column key:value
      type = schema.getColumnType(family, qualifier);
    } else {
      // row key
      type = schema.getRowKey();
    }
    if (type == null) {
      throw new IOException("family name[" + Bytes.toString(family) + "] or "
          + "qualifier name[" + Bytes.toString(qualifier)
          + "] is invalid in schema of table");
    }
    try {
      // Every non-struct type is cast to PrimaryDataType for decoding, so the schema's column
      // types must all be one of these two kinds.
      if (type.getDataType() == DataType.STRUCT) {
        StructHDataType sdt = (StructHDataType) type;
        return sdt.decode(value);
      } else {
        PrimaryDataType pt = (PrimaryDataType) type;
        return pt.decode(value);
      }
    } catch (DataMayCorruptException e) {
      return null;
    }
  }

  /**
   * Resolves the type for a column or, when either key part is null, the row key, then parses the
   * text with the type-driven overload below.
   */
  private static Object toJavaObject(HyperbaseMetadata metadata, String row,
      byte[] family, byte[] qualifier) throws IOException {
    HyperbaseTableSchema schema = metadata.getSchema();
    HDataType type = null;
    if (family != null && qualifier != null) {
      // column key:value
      type = schema.getColumnType(family, qualifier);
    } else {
      // row key
      type = schema.getRowKey();
    }
    if (type == null) {
      throw new IOException("Can not get row key data type from schema!");
    }

    return toJavaObject(type, row);
  }

  /**
   * Parses one scalar text value into the Java type that the HDataType's encoder expects, for
   * example "100" becomes an Integer for INTEGER and a Long for BIGINT.
   */
  private static Object toJavaObject(HDataType type, String row)
      throws IOException {
    Object o;
    try {
      switch (type.getDataType()) {
      case BOOLEAN:
        // Only the exact lowercase words are accepted; "TRUE" or "yes" are rejected here, whereas
        // Boolean.valueOf alone would silently map them to false.
        if (row.equals("true") || row.equals("false")) {
          o = Boolean.valueOf(row);
        } else {
          throw new IOException("Invalid boolean type value, " +
              "must be true or false.");
        }
        break;
      case BINARY:
        // Binary values are taken as the UTF-8 bytes of the text itself, with no hex or escape
        // decoding.
        o = Bytes.toBytes(row);
        break;
      case TINYINT:
        o = Byte.valueOf(row);
        break;
      case SMALLINT:
        o = Short.valueOf(row);
        break;
      case INTEGER:
        o = Integer.valueOf(row);
        break;
      // DATE and TIMESTAMP values are read as plain longs, so "1111111111" becomes a Long and no
      // date format is parsed.
      case BIGINT:
      case DATE:
      case TIMESTAMP:
        o = Long.valueOf(row);
        break;
      case DOUBLE:
        o = Double.valueOf(row);
        break;
      case FLOAT:
        o = Float.valueOf(row);
        break;
      case STRING:
        o = String.valueOf(row);
        break;
      // No length check happens here; the text is passed through unchanged.
      case VARCHAR:
        o = String.valueOf(row);
        break;
      case DECIMAL:
        o = new BigDecimal(row);
        break;
      default:
        throw new UnknownError("Not found data type");
      }
    } catch (Exception e) {
      throw new IOException("Invalid value, " + e.getClass());
    }
    return o;
  }

  /**
   * Generate object from String format value fetched from HBase shell
   * If row / column key model is array, then certain key value format is
   * <b>"[value1, value2, ...]"</b> . for example: struct<int, double, string>
   * then input format is
   * 
   * <pre>"[1, 2.0, 3]"</pre>
   */
  public static Object genObjectFromPuts(HyperbaseMetadata metadata,
      String in, byte[] family, byte[] qualifier) throws IOException {
    // Null input yields null so that callers such as genScan can pass an absent bound through.
    if (in == null) {
      return null;
    }

    String str = in.trim();
    // Blank input returns the shared EMPTY_BYTE_ARRAY instance itself; genScan detects this
    // sentinel by identity to mean an open range bound.
    if (str.equals("")) {
      return HConstants.EMPTY_BYTE_ARRAY;
    }

    Object o = null;
    // Bracketed text is treated as a struct literal; anything else is parsed as a single scalar of
    // the column or row-key type.
    if (str.startsWith("[") && str.endsWith("]")) {
      // The greedy group captures everything between the first '[' and the last ']' on a line, so
      // "[1, 2.0, 3]" yields "1, 2.0, 3".
      Pattern p = Pattern.compile("\\[(.*)\\]");
      Matcher matcher = p.matcher(str);
      boolean matchOne = true;
      while (matcher.find()) {
        // A second match can only occur when the text spans lines, because '.' does not match line
        // terminators; more than one bracketed group is rejected.
        if (!matchOne) {
          throw new IOException("Input value invalid! " +
              "Correctly format: struct<(int)3, (double)2.0, ...>");
        }
        o = convertStructType(metadata, matcher.group(1), family, qualifier);
        matchOne = false;
      }
    } else {
      // toJavaObject either returns a non-null object or throws, so the getClass call in the debug
      // message below always has a value.
      o = toJavaObject(metadata, str, family, qualifier);
      LOG.debug("Convert String Object of " + Bytes.toString(family) + ":" +
          Bytes.toString(qualifier) + " to " + o.getClass());
    }
    return o;
  }

  /**
   * Generate Struct object from specific format Struct String
   * If type in schema is struct<int, double, string>
   * then in is
   * 
   * <pre>"1, 2.0, 3"</pre>
   */
  private static Object[] convertStructType(HyperbaseMetadata metadata,
      String in, byte[] family, byte[] qualifier) throws IOException {
    // Splits on every comma with no quoting, so struct values cannot contain commas; "1, 2.0, 3"
    // becomes "1", " 2.0" and " 3", trimmed at conversion time.
    String[] values = in.split(",");
    Object[] objs = new Object[values.length];

    HyperbaseTableSchema schema = metadata.getSchema();
    HDataType type = null;
    if (family != null && qualifier != null) {
      type = schema.getColumnType(family, qualifier);
    } else {
      type = schema.getRowKey();
    }

    // Get the field types in struct. The order is fixed.
    List<Pair<PrimaryDataType, Integer>> types = null;
    // The bracket form is only valid for columns or row keys declared as struct; a scalar type
    // ends in the error below.
    if (type instanceof StructHDataType) {
      StructHDataType structHDataType = (StructHDataType) type;
      types = structHDataType.getDataTypes();
      // The number of values must equal the number of struct fields, for example three values for
      // struct<int, double, string>.
      if (types != null && types.size() != values.length) {
        throw new IOException("value does not match schema of this struct " +
            "type!");
      }
      for (int i = 0; i < values.length; i++) {
        // Each value is parsed by its own field type in declaration order, so "1, 2.0, 3" becomes
        // Integer 1, Double 2.0 and String "3".
        objs[i] = toJavaObject(types.get(i).getFirst(), values[i].trim());
      }
    } else {
      throw new IOException(Bytes.toString(family) + ":" +
          Bytes.toString(qualifier) + " is not struct type in schema");
    }

    if (LOG.isDebugEnabled()) {
      LOG.debug("Convert String object of " + Bytes.toString(family) + ":" +
          Bytes.toString(qualifier) + " to Struct object:");
      for (int i = 0; i < objs.length; i++) {
        LOG.debug("object[" + i + "] is " + objs[i].getClass() +
            " in struct object");
      }
    }
    return objs;
  }

  /**
   * Convert bytes row key to human readable String format.
   */
  public static String rowToString(byte[] row, HyperbaseMetadata metadata)
      throws IOException {
    // Null family and qualifier make getValues decode with the row-key type.
    Object res = getValues(metadata, null, null, row);
    if (res == null) {
      LOG.debug("Row decode failed!");
      return null;
    }

    // A byte[] result is shown as UTF-8 text, and a struct result as a bracketed list such as
    // "[row, 1, true]" built by ArrayList.toString.
    if (res instanceof byte[]) {
      return Bytes.toString((byte[]) res);
    } else if (res instanceof Object[]) {
      Object[] objs = (Object[]) res;
      ArrayList<String> list = new ArrayList<>();
      for (Object o : objs) {
        list.add(o.toString());
      }
      return list.toString();
    } else {
      return res.toString();
    }
  }

  /**
   * Convert Cell cell value to human readable string format.
   */
  public static String toStringCell(Cell cell, HyperbaseMetadata metadata)
      throws IOException {
    // The processor is built from the metadata and fed this single cell, so getObject decodes that
    // cell's value with the type the schema gives its column.
    KVProcessor proc = KVProcessor.builderHKeyValue(metadata).put(cell);
    byte[] family = CellUtil.cloneFamily(cell);
    byte[] qualifier = CellUtil.cloneQualifier(cell);

    Object obj = proc.getObject(family, qualifier);
    // A value that decodes to null is rendered as the literal text "null", matching how null
    // struct fields are shown below.
    if (obj == null)
      return "null";

    if (obj instanceof byte[]) {
      return Bytes.toString((byte[]) obj);
    } else if (obj instanceof Object[]) {
      Object[] objs = (Object[]) obj;
      ArrayList<String> list = new ArrayList<>();
      for (Object o : objs) {
        if (o == null) {
          list.add("null");
        } else {
          list.add(o.toString());
        }
      }
      return list.toString();
    } else {
      return proc.getObject(family, qualifier).toString();
    }
  }

  /**
   * Generate HPut object from String format row key input.
   */
  public static HPut genHPut(HyperbaseMetadata metadata, String in)
      throws IOException {
    // row key
    Object row = SchemaUtil.genObjectFromPuts(metadata, in, null, null);
    // The row text is parsed with the row-key type, in bracket form for struct keys, before the
    // put is built from the resulting object.
    return HPut.BuilderPut(row, metadata);
  }

  /**
   * Mirrors genHPut: parses the row key text with the schema's row-key type and builds a delete
   * from the resulting object.
   */
  public static HDelete genHDelete(HyperbaseMetadata metadata, String in)
      throws IOException {
    // row key
    Object row = SchemaUtil.genObjectFromPuts(metadata, in, null, null);
    return HDelete.BuilderHDelete(row, metadata);
  }

  /**
   * Generate raw HBase {@link Get} object according to schema.
   * 
   * @param metadata
   * @param in
   * @return
   */
  public static Get genGet(HyperbaseMetadata metadata, String in)
      throws IOException {
    Object row = SchemaUtil.genObjectFromPuts(metadata, in, null, null);
    // The parsed object is encoded with the row-key type, so the Get matches the bytes that
    // genHPut would have written for the same text.
    byte[] binRow = SchemaUtil.getBinValue(metadata, null, null, row, true);
    return new Get(binRow);
  }

  /**
   * Generate raw {@link Scan} object.
   * 
   * @param metadata
   * @param startRow
   * @param stopRow
   * @return
   * @throws IOException
   */
  public static Scan genScan(HyperbaseMetadata metadata, String startRow,
      String stopRow) throws IOException {
    // Blank or whitespace-only bounds come back as the EMPTY_BYTE_ARRAY sentinel, which stands for
    // an unbounded side of the scan.
    Object start = SchemaUtil.genObjectFromPuts(metadata, startRow, null, null);
    // equals on arrays compares references, which works because genObjectFromPuts returns the
    // HConstants instance itself for blank input.
    if (start instanceof byte[] && start.equals(HConstants.EMPTY_BYTE_ARRAY)) {
      if (stopRow == null) {
        return new Scan(HConstants.EMPTY_BYTE_ARRAY);
      } else {
        Object stop = SchemaUtil.genObjectFromPuts(metadata, stopRow, null,
            null);
        // Example with an int row key: start "" and stop "5" give a scan from the table start up
        // to the encoded 5; start "" and stop " " give a full scan.
        if (!stop.equals(HConstants.EMPTY_BYTE_ARRAY)) {
          return new Scan(HConstants.EMPTY_BYTE_ARRAY, SchemaUtil.getBinValue(
              metadata, null, null, stop, true));
        }
        return new Scan(HConstants.EMPTY_BYTE_ARRAY, HConstants.EMPTY_BYTE_ARRAY);
      }
    } else {
      // With a real start, a null stopRow scans from the encoded start to the end of the table,
      // the same as passing a blank stop below.
      if (stopRow == null) {
        return new Scan(SchemaUtil.getBinValue(metadata, null, null, start,
            true));
      } else {
        Object stop = SchemaUtil.genObjectFromPuts(metadata, stopRow, null,
            null);
        if (stop.equals(HConstants.EMPTY_BYTE_ARRAY)) {
          return new Scan(SchemaUtil.getBinValue(metadata, null, null, start,
              true), HConstants.EMPTY_BYTE_ARRAY);
        }
        return new Scan(SchemaUtil.getBinValue(metadata, null, null, start,
            true), SchemaUtil.getBinValue(metadata, null, null, stop, true));
      }
    }
  }

  /**
   * According to input string, generate schema object.
   * <br/>
   * <b>formats are as follow:</b><br/>
   * =====================================================<br/>
   * <i> :key:string,f:c1:int,f:c2:datatype...</i><br/>
   * =====================================================<br/>
   * row key column format is <b> :key:data_type </b> and it is
   * <b>necessary</b><br/>
   * other column format is <b> family:qualifier:data_type </b> and they are
   * <b>optional</b><br/>
   * <br/>
   * Between column information, separated by <b>,</b><br/>
   * <br/>
   * ==================================================<br/>
   * data type can be:<br/>
   * <br/>
   * =>boolean, tinyint, smallint, int, bigint, date, timestamp, float,
   * double, string, binary <br/>
   * =>decimal(5,2) <b>defined precision and scale</b> <br/>
   * =>struct<string, int, bigint, float>,
   * <b> contained primary data type except binary</b> <br/>
   * =>varchar(8) <b>defined string length</b>
   * 
   * @param in
   */
  public static HyperbaseTableSchema genSchema(String in) throws IOException {
    // The whole spec is lowercased after masking, so type names, families and qualifiers are all
    // stored in lower case.
    String str = symbolConvert(in).toLowerCase();
    String[] cols = str.split(",");

    HyperbaseTableSchema schema = null;

    try {
      boolean hasRowKey = false;
      for (int i = 0; i < cols.length; i++) {
        // Each spec must have three ':'-separated parts; ":key:string" splits into "", "key" and
        // "string", and fewer parts raise an index error caught below.
        String col[] = cols[i].trim().split(":");
        String family = col[0];
        String qualifier = col[1];
        String type = col[2];

        HDataType rowKey = null;
        // Only the first spec with an empty family and qualifier "key" defines the row key; later
        // row-key specs are neither used nor added as columns.
        if (!hasRowKey && family.equals("") && qualifier.equals("key")) {
          hasRowKey = true;

          rowKey = genDataType(type);
          if (rowKey != null) {
            schema = new HyperbaseTableSchema(rowKey);
          }
        }

        // Column specs are added only after the row key is known, so any column listed before
        // ":key:..." is skipped.
        if (hasRowKey && !family.isEmpty() && !qualifier.isEmpty()) {
          HDataType colDataType = genDataType(type);
          schema.addColumn(Bytes.toBytes(family), Bytes.toBytes(qualifier),
              colDataType);
        }
      }

      // Input without a row-key spec leaves the schema unset and is rejected.
      if (schema == null) {
        throw new IOException();
      }
    } catch (Exception e) {
      throw new IOException("Schema information invalid! " + e.getMessage());
    }

    return schema;
  }

  /**
   * Generate HBase native table descriptor according to the schema string
   * @param tableName
   * @param in
   * @return
   * @throws IOException
   */
  public static HTableDescriptor tblDesc(String tableName, String in)
      throws IOException {
    // Unlike genSchema the text is not lowercased here, so family names keep the case given in the
    // spec.
    String str = symbolConvert(in);
    String[] cols = str.split(",");

    HTableDescriptor tableDescriptor = new HTableDescriptor(
        TableName.valueOf(tableName));
    String family = null;
    try {
      for (int i = 0; i < cols.length; i++) {
        String col[] = cols[i].trim().split(":");
        family = col[0];

        // The row-key spec has an empty family and contributes no column family.
        if (family.equals("") || family.isEmpty())
          continue;

        // Several columns in one family, such as f:c1 and f:c2, add family f only once.
        if (!tableDescriptor.hasFamily(Bytes.toBytes(family))) {
          tableDescriptor.addFamily(new HColumnDescriptor(family));
        }
      }
    } catch (Exception e) {
      throw new IOException("Schema information invalid!");
    }

    return tableDescriptor;
  }

  public static HDataType genDataType(String typeStr) throws TypeException {
    // Fixed-width and unbounded types are requested with length -1; only varchar passes an
    // explicit length.
    int length = -1;
    // Simple names are matched case-insensitively, while the parameterized forms below use
    // startsWith and so rely on callers such as genSchema having lowercased the text.
    if (typeStr.equalsIgnoreCase("boolean")) {
      return HDataTypeFactory.getPrimaryDataType(DataType.BOOLEAN, length);
    } else if (typeStr.equalsIgnoreCase("tinyint")) {
      return HDataTypeFactory.getPrimaryDataType(DataType.TINYINT, length);
    } else if (typeStr.equalsIgnoreCase("smallint")) {
      return HDataTypeFactory.getPrimaryDataType(DataType.SMALLINT, length);
    } else if (typeStr.equalsIgnoreCase("int")) {
      return HDataTypeFactory.getPrimaryDataType(DataType.INTEGER, length);
    } else if (typeStr.equalsIgnoreCase("bigint")) {
      return HDataTypeFactory.getPrimaryDataType(DataType.BIGINT, length);
    } else if (typeStr.equalsIgnoreCase("date")) {
      return HDataTypeFactory.getPrimaryDataType(DataType.BIGINT, length);
    } else if (typeStr.equalsIgnoreCase("timestamp")) {
      return HDataTypeFactory.getPrimaryDataType(DataType.BIGINT, length);
    } else if (typeStr.equalsIgnoreCase("float")) {
      return HDataTypeFactory.getPrimaryDataType(DataType.FLOAT, length);
    } else if (typeStr.equalsIgnoreCase("double")) {
      return HDataTypeFactory.getPrimaryDataType(DataType.DOUBLE, length);
    } else if (typeStr.equalsIgnoreCase("string")) {
      return HDataTypeFactory.getPrimaryDataType(DataType.STRING, length);
    } else if (typeStr.equalsIgnoreCase("binary")) {
      return HDataTypeFactory.getPrimaryDataType(DataType.BINARY, length);
    } else if (typeStr.startsWith("varchar")) {
      // like varchar(50), we set the varchar's length to 50
      int varlength = Integer.parseInt(typeStr.substring(8, typeStr.length() -
          1));
      return HDataTypeFactory.getPrimaryDataType(DataType.VARCHAR, varlength);
    } else if (typeStr.startsWith("decimal")) {
      // like decimal(3, 2)
      String deci = typeStr;
      // Restores commas masked by symbolConvert and removes spaces, so "decimal(5#22)" becomes
      // "decimal(5,22)", then "5,22", giving precision 5 and scale 22.
      deci = deci.replace("#", ",");
      deci = deci.replace(" ", "");
      deci = deci.substring(8, deci.length() - 1); // 3,2
      String[] splits = deci.split(",");
      int precision = Integer.parseInt(splits[0]);
      int scala = Integer.parseInt(splits[1]);
      return HDataTypeFactory.getDecimalDataType(precision, scala);
    } else if (typeStr.startsWith("struct")) {
      // like struct<int, int, string, ...>
      // split by ','
      String struct = typeStr;
      // "struct<int#double>" becomes "struct<int,double>", and substring(7, length - 1) removes
      // the seven characters "struct<" and the final '>', leaving "int,double".
      struct = struct.replaceAll(" ", "");
      struct = struct.replaceAll("#", ",");
      struct = struct.substring(7, struct.length() - 1); // remove 'struct<'
      // and '>'
      // re-split by ','
      String[] types = initializeDecimalStringInStruct(struct.split(","));
      List<Pair<PrimaryDataType, Integer>> structList = new ArrayList<Pair<PrimaryDataType, Integer>>();
      for (String fieldType : types) {
        int structFieldLength = length;
        // Struct fields may only be primary types; nested structs and binary fields are rejected.
        if (fieldType.startsWith("struct"))
          throw new RuntimeException("Not support embed struct data type " +
              "into struct data type!");
        if (fieldType.equalsIgnoreCase("string")) {
          // string fields in a struct get a default length
          structFieldLength = DEFAULT_STRING_LENGTH;
        }
        if (fieldType.equalsIgnoreCase("binary")) {
          throw new RuntimeException("Not support embed binary type into " +
              "struct data type!");
        }
        Pair<PrimaryDataType, Integer> pair = genPrimaryHDataTypeInStruct(
            fieldType, structFieldLength);
        structList.add(pair);
      }
      return HDataTypeFactory.getStructDataType(structList);
    } else {
      // Unknown type names raise a RuntimeException, which genSchema rewraps as an IOException.
      throw new RuntimeException("internal error, could not know type " +
          typeStr + ".");
    }
  }

  /**
   * Rejoin decimal(precision,scale) field types that were split on their
   * inner comma.
   */
  private static String[] initializeDecimalStringInStruct(String[] oldStrs) {
    // Each element containing "decimal" is joined with the element after it and that element is
    // skipped; ["int", "decimal(9", "33)", "boolean"] becomes ["int", "decimal(9,33)", "boolean"].
    List<String> strs = new ArrayList<String>();
    for (int i = 0; i < oldStrs.length; i++) {
      String s = oldStrs[i];
      if (s.toLowerCase().contains("decimal")) {
        s = s + "," + oldStrs[i + 1];
        // after merge i and i+1 in oldStrs, i need to jump over i+1
        i = i + 1;
      }
      strs.add(s);
    }
    return strs.toArray(new String[0]);
  }

  /**
   * generate {@link PrimaryDataType} contain primitive data types
   * in struct
   * @param typeStr primitive data type string
   * @param structFieldLength length for a field in {@code typeStr}
   * @return
   */
  public static Pair<PrimaryDataType, Integer> genPrimaryHDataTypeInStruct(
      String typeStr, int structFieldLength)
      throws TypeException {
    // Fixed-width field types always get length -1 whatever was passed; other types keep
    // structFieldLength, which genDataType sets to 16 for a plain string field and to -1
    // otherwise.
    HDataType type = SchemaUtil.genDataType(typeStr);
    if (type.isFixedWidth()) {
      return new Pair<PrimaryDataType, Integer>((PrimaryDataType) type, -1);
    } else {
      return new Pair<PrimaryDataType, Integer>((PrimaryDataType) type,
          structFieldLength);
    }
  }

  /**
   * If ',' is delimited between <> or (), convert it to '#'
   * 
   * @param struct
   * @return
   */
  private static String symbolConvert(String struct) {
    // Copies the text character by character; once the previous character is '<' or '(', it copies
    // up to the matching closer with every ',' replaced by '#', so "f:c:decimal(5,2)" becomes
    // "f:c:decimal(5#2)".
    StringBuilder builder = new StringBuilder();
    char[] chars = struct.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      if (i > 0 && chars[i - 1] == '<') {
        // The inner scan runs until it finds the closer, so each '<' or '(' in the input must be
        // followed by a matching '>' or ')'; commas in parentheses nested inside <> are masked by
        // this same loop.
        while (chars[i] != '>') {
          if (chars[i] == ',') {
            chars[i] = '#';
          }
          builder.append(chars[i]);
          i = i + 1;
        }
      }
      if (i > 0 && chars[i - 1] == '(') {
        while (chars[i] != ')') {
          if (chars[i] == ',') {
            chars[i] = '#';
          }
          builder.append(chars[i]);
          i = i + 1;
        }
      }
      builder.append(chars[i]);
    }
    return builder.toString();
  }


  /**
   * Demonstration driver that parses sample schemas, converts sample value strings to objects,
   * adds them to puts and prints the results, covering scalar columns, a struct column, a struct
   * row key and cell rendering.
   */
  public static void main(String[] args) throws IOException {
    // One spec per supported type, with decimal(9,33) nested inside a struct, to exercise comma
    // masking both in parentheses and in angle brackets.
    String schema = ":key:string,f:c1:int,f:c2:double,f:c3:varchar(10),f:c4:boolean,f:c5:binary,f:c6:tinyint,f:c7:smallint,f:c8:bigint,f:c9:date,f:c10:timestamp,f:c11:float,f:c12:decimal(5,22),f:c13:struct<string, int,varchar(10), decimal(9,33), boolean, float, double, bigint, tinyint, smallint, date, timestamp>";
    System.out.println(symbolConvert(schema));
    HyperbaseTableSchema tableSchema = genSchema(schema);
    HyperbaseMetadata metadata = new HyperbaseMetadata();
    metadata.setSchema(tableSchema);
    HPut hput = SchemaUtil.genHPut(metadata, "row");
    // KeyValue.parseColumn splits "f:c1" at the colon into family and qualifier, giving the same
    // arrays as the explicit Bytes.toBytes calls below.
    byte[][] fq = KeyValue.parseColumn(Bytes.toBytes("f:c1"));
    Object value_object = SchemaUtil.genObjectFromPuts(metadata, "100",
        fq[0], fq[1]);
    System.out.println(value_object.getClass());

    Object value = SchemaUtil.genObjectFromPuts(metadata, "100",
        Bytes.toBytes("f"), Bytes.toBytes("c1"));
    Object value2 = SchemaUtil.genObjectFromPuts(metadata, "100.0",
        Bytes.toBytes("f"), Bytes.toBytes("c2"));
    // Twelve comma-separated values for the twelve struct fields, in order; "1234.5E-4" is parsed
    // as a BigDecimal for the decimal field.
    Object value13 = SchemaUtil
        .genObjectFromPuts(
            metadata,
            "[string, 10, varchar, 1234.5E-4, true, 1.0, 1.00, 1000, 10, 15, 1111111111,111111111]",
            Bytes.toBytes("f"), Bytes.toBytes("c13"));
    hput.add(Bytes.toBytes("f"), Bytes.toBytes("c1"), value);
    hput.add(Bytes.toBytes("f"), Bytes.toBytes("c2"), value2);
    hput.add(Bytes.toBytes("f"), Bytes.toBytes("c13"), value13);
    hput.getPut();
    System.out.println(tableSchema.getRowKey());

    System.out.println(Bytes.toString(Bytes.toBytes("101011")));

    String schema2 = ":key:struct<string, int,varchar(10), decimal(9,33), boolean>,f:c1:int,f:c2:double,f:c3:varchar(10),f:c4:boolean";
    System.out.println(symbolConvert(schema2));
    HyperbaseTableSchema tableSchema1 = genSchema(schema2);
    HyperbaseMetadata metadata1 = new HyperbaseMetadata();
    metadata1.setSchema(tableSchema1);
    // A struct row key is given in bracket form with one value per key field, five here.
    HPut hput1 = SchemaUtil.genHPut(metadata1, "[row, 1, varchar, 134.5E-4, true]");
    byte[][] fq1 = KeyValue.parseColumn(Bytes.toBytes("f:c1"));
    Object value_object1 = SchemaUtil.genObjectFromPuts(metadata1, "100", fq1[0],
        fq1[1]);
    System.out.println(value_object1.getClass());

    Object value1 = SchemaUtil.genObjectFromPuts(metadata1, "100",
        Bytes.toBytes("f"), Bytes.toBytes("c1"));
    Object value21 = SchemaUtil.genObjectFromPuts(metadata1, "100.0",
        Bytes.toBytes("f"), Bytes.toBytes("c2"));
    hput1.add(Bytes.toBytes("f"), Bytes.toBytes("c1"), value1);
    hput1.add(Bytes.toBytes("f"), Bytes.toBytes("c2"), value21);
    hput1.getPut();
    System.out.println(tableSchema1.getRowKey());

    String schema4 = ":key:string,f:c1:int";
    System.out.println(symbolConvert(schema4));
    HyperbaseTableSchema tableSchema2 = genSchema(schema4);
    HyperbaseMetadata metadata2 = new HyperbaseMetadata();
    metadata2.setSchema(tableSchema2);

    // The cell is built directly, without a table, so that toStringCell can be exercised against
    // metadata2's schema.
    Cell kv = new KeyValue(Bytes.toBytes("row"), Bytes.toBytes("f"),
        Bytes.toBytes("c1"), StringHDataType.encodeString("xxx"));
    System.out.println(toStringCell(kv, metadata2));
  }

}
