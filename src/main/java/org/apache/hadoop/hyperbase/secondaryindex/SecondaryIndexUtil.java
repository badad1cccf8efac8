/*
 * Creates secondary index definitions and names their tables. Definitions arrive as serialized
 * protobuf bytes, whose stored class name is loaded by reflection; as the older IndexBuilder
 * protobuf, converted to the current SecondaryIndex message; or as a text spec such as
 * COMBINE_INDEX|INDEXED=..., parsed by regular expressions into a CombineIndex. The static block
 * fills the short-name map and compiles the combine-index pattern before any method runs.
 */
package org.apache.hadoop.hyperbase.secondaryindex;

import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hyperbase.datatype.TypeException;

public class SecondaryIndexUtil {

  /**
   * constructSecondaryIndex falls back to treating the name as a full class name when it is absent
   * here.
   */
  private static final HashMap<String, String> secondaryIndexSimpleNameToClassName = new HashMap<String, String>();

  public static final Log LOG = LogFactory.getLog(SecondaryIndexUtil.class);
  // family and qualifier of the cells in a global index table
  public static final byte[] HYPERBASE_INDEX_FAMILY = Bytes.toBytes("f");
  public static final byte[] HYPERBASE_INDEX_QUALIFIER = Bytes.toBytes("q");
  /**
   * Group 1 is the text before the first '|', group 2 all after it;
   * COMBINE_INDEX|INDEXED=f:q:4|rowKey:rowKey:8 splits into COMBINE_INDEX and
   * INDEXED=f:q:4|rowKey:rowKey:8.
   */
  public static final Pattern INDEX_PATTERN = Pattern.compile("^([^\\|]+)\\|(.*)$");
  private static Pattern COMBINE_INDEX_PATTERN;

  static {
    secondaryIndexSimpleNameToClassName.put(
        "COMBINE_INDEX",
        CombineIndex.class.getName());

    // Needs INDEXED= and at least two columns joined by '|'; the first must carry :length while
    // later ones may omit it here, then optional flags in the order UPDATE, DCOP, UPDATE. Group 1
    // captures the whole column list.
    COMBINE_INDEX_PATTERN = Pattern.compile("^INDEXED=(([^=:|,]+):([^=:|,]+)(:([0-9]+))"
        + "([|]([^=:|,]+):([^=:|,]+)(:([0-9]+))?)+)"
        + "((,UPDATE=(true|false))?(,DCOP=(true|false))?(,UPDATE=(true|false))?)?");
  }

  /**
   * The index table keeps the main table's namespace and appends an underscore and the index name;
   * table ns:t1 with index idx gives ns:t1_idx.
   */
  public static TableName getIndexTableName(TableName tableName, byte[] indexName) {
    if (tableName == null || indexName == null) {
      throw new IllegalArgumentException("null pointer");
    }
    return TableName.valueOf(tableName.getNamespace(), Bytes.toBytes(tableName.getQualifierAsString() + "_" + Bytes.toString(indexName)));
  }

  public static SecondaryIndex createSecondaryIndexFromPb(byte[] bytes)
      throws InvalidProtocolBufferException {
    HyperbaseProtos.SecondaryIndex indexBuilder = HyperbaseProtos.SecondaryIndex.parseFrom(bytes);
    return constructSecondaryIndexFromPb(indexBuilder);
  }

  /**
   * The named class must have a public constructor taking the message's class; any failure,
   * including a class that is not a SecondaryIndex, becomes a RuntimeException.
   */
  public static SecondaryIndex constructSecondaryIndexFromPb(HyperbaseProtos.SecondaryIndex index) {
    Class<? extends SecondaryIndex> indexClass = null;
    try {
      indexClass = getClass(index.getClassName(), SecondaryIndex.class);
      Constructor<? extends SecondaryIndex> constructor = indexClass.getConstructor(index.getClass());
      return constructor.newInstance(index);
    } catch (Exception e) {
      throw new RuntimeException("Construct secondary index fail for " + index.getClassName() + " fail.", e);
    }
  }

  /**
   * Only the two listed old class names are accepted. Columns keep family, qualifier, location and
   * segment length but get no type; attaching columns keep family and qualifier.
   */
  public static HyperbaseProtos.SecondaryIndex buildSecondaryIndexPbFromOldFashion(HyperbaseProtos.IndexBuilder indexBuilder) throws IOException {
    HyperbaseProtos.SecondaryIndex.Builder builder = HyperbaseProtos.SecondaryIndex.newBuilder();

    String oldClassName = indexBuilder.getClassName();
    if (oldClassName.equals("org.apache.hadoop.hbase.secondaryindex.indexbuilder.CombineIndex")) {
      builder.setClassName(CombineIndex.class.getName());
    } else if (oldClassName.equals("org.apache.hadoop.hbase.secondaryindex.indexbuilder.LOBIndex")) {
      builder.setClassName(LOBIndex.class.getName());
    } else {
      throw new IOException("Unsupport index class : " + oldClassName);
    }

    builder.setUpdate(indexBuilder.getUpdate());
    builder.setDcop(indexBuilder.getDcop());

    for (HyperbaseProtos.IndexedColumnInfo columnInfo : indexBuilder.getColumnsList()) {
      builder.addColumns(HyperbaseProtos.IndexedColumn.newBuilder()
        .setColumn(HyperbaseProtos.Column.newBuilder()
          .setFamily(columnInfo.getFamily())
          .setQualifier(columnInfo.getQualifier()))
        .setLocation(columnInfo.getLocation())
        .setSegmentLength(columnInfo.getSegmentLength()));
    }

    for (HyperbaseProtos.ColumnInfo columnInfo : indexBuilder.getAttachingColumnsList()) {
      builder.addAttachings(HyperbaseProtos.Column.newBuilder()
        .setFamily(columnInfo.getFamily())
        .setQualifier(columnInfo.getQualifier()));
    }

    return builder.build();
  }

  public static SecondaryIndex createSecondaryIndexFromPattern(String pattern) {
    Matcher matcher = INDEX_PATTERN.matcher(pattern);
    if(!matcher.matches()) {
      throw new IllegalArgumentException("Index configuration  "
          + pattern +  " does not match pattern");
    }

    try {
      String indexName = matcher.group(1);
      // Case is ignored; a TypeException while building is rethrown as IllegalArgumentException.
      if (!indexName.equalsIgnoreCase("COMBINE_INDEX")) {
        throw new IllegalArgumentException("add_index only support COMBINE_INDEX, "
            + pattern +  " does not match pattern");
      }
      return constructCombineIndex(matcher.group(2));
    } catch (TypeException e) {
      e.printStackTrace();
      throw new IllegalArgumentException("Index configuration  "
          + pattern +  " does not match pattern");
    }
  }

  private static CombineIndex constructCombineIndex(String index_pattern) throws TypeException {
    // Rejected up front because the column patterns would otherwise accept whitespace inside a
    // family or qualifier name.
    if(Pattern.compile("\\s").matcher(index_pattern).find()) {
      throw new IllegalArgumentException("Find space(s) in argument:" + index_pattern);
    }

    Matcher matcher = COMBINE_INDEX_PATTERN.matcher(index_pattern);
    if(!matcher.matches()) {
      throw new IllegalArgumentException("Argument:" + index_pattern
          + " is not suited for pattern of " + "COMBINE_INDEX");
    }

    List<IndexedColumn> indexedColumns = new ArrayList<IndexedColumn>();
    boolean dcop = false;
    boolean update = false;

    String combineCF = matcher.group(1);

    String[] combineCFs = combineCF.split("\\|");
    // Each column must split into exactly family:qualifier:length, so one the pattern accepts
    // without a length still fails here; a length too large for int makes Integer.parseInt throw.
    // Columns get no type and location -1, e.g. rowKey:rowKey:8 gives a row-key column with
    // segment length 8.
    for (int i = 0; i < combineCFs.length; i++) {
      int location = -1;
      String[] strs = combineCFs[i].split(":");

      if (strs.length != 3) {
        throw new RuntimeException("Can not match cf " + index_pattern);
      }
      indexedColumns.add(new IndexedColumn(Bytes.toBytes(strs[0]), Bytes.toBytes(strs[1]), null, location,
          Integer.parseInt(strs[2])));
    }

    if(!checkIndexFamilySegment(indexedColumns)) {
      String message = "Index column segment is illegal!" + index_pattern + ". Must all positive or all not positive. " + indexedColumns.toString();
      throw new RuntimeException(message);
    }

    // group 15 is the DCOP value, groups 13 and 17 are the UPDATE values before and after it
    if (matcher.group(15) != null && !matcher.group(15).isEmpty()) {
      dcop = Boolean.parseBoolean(matcher.group(15));
    }

    // Group 17 is read last, so when UPDATE appears both before and after DCOP the later one wins:
    // ,UPDATE=true,DCOP=false,UPDATE=false leaves update false.
    if (matcher.group(13) != null && !matcher.group(13).isEmpty()) {
      update = Boolean.parseBoolean(matcher.group(13));
    }

    if (matcher.group(17) != null && !matcher.group(17).isEmpty()) {
      update = Boolean.parseBoolean(matcher.group(17));
    }

    checkContainRowKeyInfo(indexedColumns);

    HyperbaseProtos.SecondaryIndex.Builder builder = HyperbaseProtos.SecondaryIndex.newBuilder();
    builder.setDcop(dcop).setUpdate(update);
    builder.setClassName(CombineIndex.class.getName());
    for(IndexedColumn ic : indexedColumns) {
      builder.addColumns(ic.toPb());
    }
    return new CombineIndex(builder.build());
  }

  /**
   * Only columns after the first are checked, each needing a segment length above 0; the first may
   * hold any value, including 0.
   */
  private static boolean checkIndexFamilySegment(List<IndexedColumn> indexedColumns) {
    for(int i = 1; i < indexedColumns.size(); i ++) {
      if(indexedColumns.get(i).getSegmentLength() <= 0) {
        return false;
      }
    }
    return true;
  }

  /**
   * Requires at least one rowKey:rowKey column and at least one other column.
   */
  private static void checkContainRowKeyInfo(List<IndexedColumn> indexedColumns) {
    boolean containRowKey = false;
    boolean containColumn = false;
    for (IndexedColumn info : indexedColumns) {
      if (info.isRowKeyColumn()) {
        containRowKey = true;
      } else {
        containColumn = true;
      }
    }

    if (!containRowKey) {
      throw new IllegalArgumentException("Must specify rowKey info.");
    }

    if (!containColumn) {
      throw new IllegalArgumentException("Must specify at least on column info besides rowKey info.");
    }
  }

  /**
   * Resolves a short name through the map, then calls a public constructor taking the spec String;
   * each failure is wrapped in a RuntimeException naming the index and argument.
   */
  private static SecondaryIndex constructSecondaryIndex(String indexNameOrClassName,
      String pattern) {
    Class<? extends SecondaryIndex> localIndexClass = null;
    try {
      String indexClassName =
      secondaryIndexSimpleNameToClassName.get(indexNameOrClassName);
      if(indexClassName == null) {
        indexClassName = indexNameOrClassName;
      }
      localIndexClass = getClass(indexClassName, SecondaryIndex.class);
      Constructor<? extends SecondaryIndex> constructor =
          localIndexClass.getConstructor(String.class);
      return constructor.newInstance(pattern);
    } catch (Exception e) {
      String msg = "Failed construction of index for "
          + indexNameOrClassName + " with argument = '" +
          pattern + "'";
      throw new RuntimeException(msg, e);
    }
  }

  /**
   * A class that cannot be loaded or does not implement xface surfaces as a RuntimeException, the
   * mismatch one wrapped inside another.
   */
  private static <U> Class<? extends U> getClass(String name, Class<U> xface) {
    try {
      Class<?> theClass = Class.forName(name);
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
   * Adds one in place as an unsigned big-endian number, carrying through 0xFF bytes; the & 0xFF
   * makes the test unsigned. {0x01, 0xFF} becomes {0x02, 0x00} and returns true; {0xFF, 0xFF}
   * wraps to {0x00, 0x00} and returns false, as does an empty array.
   */
  public static boolean IncreaseBytes(byte[] bytes) {
    int length = bytes.length;
    for (int i = length - 1; i >= 0; i--) {
      if ((bytes[i] & 0XFF) < 0XFF) {
        bytes[i]++;
        return true;
      } else {
        bytes[i] = 0;
      }
    }

    return false;
  }

}
