/*
 * Holds the full-text index definition of one HBase table and turns HBase writes into
 * Elasticsearch requests. A Mapping keeps the indexed columns as Field objects grouped by family
 * and qualifier. Alongside them it keeps the ttl, _source and _all switches, index settings, a row
 * key data type and an optional Partition that spreads documents over several indexes by the value
 * of one column. Definitions are read from JSON or protobuf, written back through describe and
 * toPb, and rendered as an Elasticsearch mapping by buildEsMappingContent. At write time
 * buildIndexRequestFromPut or buildIndexRequestFromResult decodes each mapped cell with
 * setKvValueWithType, picks the target index through getIndexName and derives the document id from
 * the row key with getId. When HBase itself keeps the source, encodePut and decodeResult pack and
 * unpack all of a row's cells into one SMILE cell.
 */
package org.apache.hadoop.hyperbase.fulltextindex.metadata;

import com.google.protobuf.HBaseZeroCopyByteString;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellComparator;
import org.apache.hadoop.hbase.CellScanner;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.util.Base64;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.hyperbase.datatype.DataMayCorruptException;
import org.apache.hadoop.hyperbase.datatype.HDataType;
import org.apache.hadoop.hyperbase.datatype.HDataTypeUtil;
import org.apache.hadoop.hyperbase.datatype.PrimaryDataType;
import org.apache.hadoop.hyperbase.datatype.StructHDataType;
import org.apache.hadoop.hyperbase.datatype.TypeException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.elasticsearch.action.WriteConsistencyLevel;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.XContent;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.common.xcontent.XContentParser;
import org.elasticsearch.common.xcontent.XContentType;

/**
 * Jackson serializes and deserializes Mapping through the two named classes, so ObjectMapper round
 * trips such as fromJson(String) and main go through them rather than through bean properties.
 */
@JsonSerialize(using = MappingJsonSerializer.class)
@JsonDeserialize(using = MappingJsonDeserializer.class)
public class Mapping {
  /**
   * Prefix of the base Elasticsearch index name; a table named MyTable gets the index
   * elasticsearch_mytable, since the table name is lowercased.
   */
  public static final String PREFIX = "elasticsearch_";
  /**
   * Single document type used in the mapping and in every index and delete request built here.
   */
  public static final String INDEXTYPE = "default";

  /**
   * Joins family and qualifier into one Elasticsearch field name, so family f1 and qualifier q1
   * become f1:q1; decodeResult splits packed names on it again.
   */
  public static final String DELIMITER = ":";

  /**
   * Keys read by fromJson and written by describe.
   */
  public static final String TABLENAME = "tableName";
  public static final String ALLOWUPDATE = "allowUpdate";
  public static final String TTL = "ttl";
  public static final String SOURCE = "source";
  public static final String ALL = "all";
  public static final String SETTINGS = "settings";
  public static final String FIELDS = "fields";

  /**
   * Keys for keeping the row source inside HBase (see encodePut) and for the family that holds the
   * packed cell.
   */
  public static final String STOREASSOURCE = "storeAsSource";
  public static final String STOREFAMILY = "storeFamily";

  /**
   * Keys of the split object: the partition column and its list of split keys.
   */
  public static final String SPLITS = "splits";
  public static final String SPLITKEYS = "splitKeys";

  public static final String WRITECONSISTENCYLEVEL = "writeConsistencyLevel";

  /**
   * Shared comparator that decodeResult sorts rebuilt cells with before creating a Result.
   */
  public static CellComparator cellComparator = new CellComparator();

  private static final Log LOG = LogFactory.getLog(Mapping.class);

  public WriteConsistencyLevel getWriteConsistencyLevel() {
    return this.writeConsistencyLevel;
  }

  public void setWriteconsistencylevel(WriteConsistencyLevel level) {
    this.writeConsistencyLevel = level;
  }
  /**
   * Index state, stored in protobuf as NORMAL or DISABLEWRITE; the metadata constructor and toPb
   * translate between the two enums.
   */
  public enum State {
    NORMAL,
    DISABLE_WRITE
  };

  /**
   * Java class of the partition keys, chosen from the partition column's field type.
   */
  enum SPLITKEYTYPE {STRING, INTEGER, LONG};

  /**
   * Orders partition keys by casting both sides to the class the type names; a key of another
   * class throws ClassCastException, and a null type reaches the unsupported type exception.
   */
  class SplitKeyComparator implements Comparator<Object> {

    SPLITKEYTYPE type = null;

    public SplitKeyComparator(SPLITKEYTYPE type) {
      this.type = type;
    }
    @Override
    public int compare(Object o1, Object o2) {
      if(type == SPLITKEYTYPE.STRING) {
        String s1 = (String)o1;
        String s2 = (String)o2;
        return s1.compareTo(s2);
      } else if (type == SPLITKEYTYPE.INTEGER) {
        Integer i1 = (Integer)o1;
        Integer i2 = (Integer)o2;
        return i1.compareTo(i2);
      } else if (type == SPLITKEYTYPE.LONG) {
        Long l1 = (Long)o1;
        Long l2 = (Long)o2;
        return l1.compareTo(l2);
      } else {
        throw new RuntimeException("unsupport type");
      }
    }

    @Override
    public boolean equals(Object obj) {
      return compare(this, obj) == 0;
    }
  }

  // partition config (children index)
  class Partition {

    /**
     * Column the documents are partitioned by, looked up in this mapping, so the column must be
     * added before the partition is built.
     */
    private Field field = null;

    private String family = null;
    private String qualifier = null;
    /**
     * Index for values above the largest split key; it is not an entry of partitions.
     */
    private String maxPartitionName = null;

    /**
     * Split key to index name. Each key is the inclusive upper bound of its partition: a value
     * goes to the index of the smallest key not below it.
     */
    private TreeMap<Object,String> partitions = null;
    /**
     * Suffix for the next allocated index name; it only grows, so a name is not handed out twice
     * within a partition.
     */
    private int nextId = 0;

    /**
     * Builds a fresh partition from split keys given as text, parsed by the column's type. Names
     * are assigned in list order and the max partition gets the next one. For an integer column on
     * base index elasticsearch_t, keys 10, 20, 30 give elasticsearch_t_0, _1 and _2, the max
     * partition elasticsearch_t_3 and nextId 4. A duplicate key keeps its last name while still
     * using up a suffix. An empty list, a column not in the mapping or a column type other than
     * string, integer or long throws.
     */
    Partition(String family, String qualifier, List<String> keys) {
      this.family = family;
      this.qualifier = qualifier;
      this.field = Mapping.this.getColumn(family, qualifier);
      if (field == null) {
        throw new RuntimeException("partition column missing in mapping, family : " + family + ", qualifier : " + qualifier);
      }
      if (keys.isEmpty()) {
        throw new RuntimeException("not partitions!");
      }

      String type = field.getType();
      if (type.equalsIgnoreCase(Field.STRING)) {
        this.partitions = new TreeMap<Object,String>(new SplitKeyComparator(SPLITKEYTYPE.STRING));
        for(String s : keys) {
          this.partitions.put(s, allocateNextIndexName());
        }
      } else if (type.equalsIgnoreCase(Field.INTEGER)) {
        this.partitions = new TreeMap<Object,String>(new SplitKeyComparator(SPLITKEYTYPE.INTEGER));
        for(String s : keys) {
          this.partitions.put(Integer.parseInt(s), allocateNextIndexName());
        }
      } else if (type.equalsIgnoreCase(Field.LONG)) {
        this.partitions = new TreeMap<Object,String>(new SplitKeyComparator(SPLITKEYTYPE.LONG));
        for(String s : keys) {
          this.partitions.put(Long.parseLong(s), allocateNextIndexName());
        }
      } else {
        throw new RuntimeException("split column type not supported, type : " + type);
      }
      this.maxPartitionName = allocateNextIndexName();
    }

    /**
     * Restores a partition from protobuf, decoding each key from bytes by the column's type.
     * nextId and the max name are copied rather than recomputed, so later allocations continue
     * after the stored suffix.
     */
    Partition(HyperbaseProtos.FulltextIndexPartition partition) {
      this.family = partition.getFamily();
      this.qualifier = partition.getQualifier();
      this.field = Mapping.this.getColumn(this.family, this.qualifier);
      if (field == null) {
        throw new RuntimeException("partition column missing in mapping, family : " + this.family + ", qualifier : " + this.qualifier);
      }
      if (partition.getPartitionsCount() <= 0) {
        throw new RuntimeException("not partitions!");
      }
      String type = field.getType();
      if (type.equalsIgnoreCase(Field.STRING)) {
        this.partitions = new TreeMap<Object,String>(new SplitKeyComparator(SPLITKEYTYPE.STRING));
        for(HyperbaseProtos.IndexPartition p : partition.getPartitionsList()) {
          this.partitions.put(Bytes.toString(p.getKey().toByteArray()), p.getIndexName());
        }
      } else if (type.equalsIgnoreCase(Field.INTEGER)) {
        this.partitions = new TreeMap<Object,String>(new SplitKeyComparator(SPLITKEYTYPE.INTEGER));
        for(HyperbaseProtos.IndexPartition p : partition.getPartitionsList()) {
          this.partitions.put(Bytes.toInt(p.getKey().toByteArray()), p.getIndexName());
        }
      } else if (type.equalsIgnoreCase(Field.LONG)) {
        this.partitions = new TreeMap<Object,String>(new SplitKeyComparator(SPLITKEYTYPE.LONG));
        for(HyperbaseProtos.IndexPartition p : partition.getPartitionsList()) {
          this.partitions.put(Bytes.toLong(p.getKey().toByteArray()), p.getIndexName());
        }
      } else {
        throw new RuntimeException("split column type not supported, type : " + type);
      }
      this.nextId = partition.getNextId();
      this.maxPartitionName = partition.getMaxPartitionName();
    }

    /**
     * The name is the base index name, an underscore and the counter, which is then incremented.
     */
    private String allocateNextIndexName() {
      return Mapping.this.elasticIndexName + "_" + (nextId++);
    }

    /**
     * Writes only the split keys, as strings in ascending key order. Index names, nextId and the
     * max name are left out, so fromJson rebuilds them from suffix 0.
     */
    void describe(JsonGenerator jgen) throws IOException {
      jgen.writeObjectFieldStart(SPLITS);
      jgen.writeStringField(Field.FAMILY, this.family);
      jgen.writeStringField(Field.QUALIFIER, this.qualifier);
      jgen.writeArrayFieldStart(SPLITKEYS);
      for (Map.Entry<Object, String> entry : this.partitions.entrySet()) {
        jgen.writeString(String.valueOf(entry.getKey()));
      }
      jgen.writeEndArray();
      jgen.writeEndObject();
    }

    /**
     * Key bytes use the Bytes encoding of the key's class; the last branch covers long, the only
     * other type the constructors accept.
     */
    HyperbaseProtos.FulltextIndexPartition toPb() {
      HyperbaseProtos.FulltextIndexPartition.Builder builder = HyperbaseProtos.FulltextIndexPartition.newBuilder();
      builder.setFamily(this.family).setQualifier(this.qualifier).setMaxPartitionName(this.maxPartitionName).setNextId(this.nextId);
      String type = field.getType();
      if (type.equalsIgnoreCase(Field.STRING)) {
        for (Map.Entry<Object, String> entry : partitions.entrySet()) {
          builder.addPartitions(HyperbaseProtos.IndexPartition.newBuilder().setIndexName(entry.getValue()).setKey(HBaseZeroCopyByteString.wrap(Bytes.toBytes((String)entry.getKey()))));
        }
      } else if (type.equalsIgnoreCase(Field.INTEGER)) {
        for (Map.Entry<Object, String> entry : partitions.entrySet()) {
          builder.addPartitions(HyperbaseProtos.IndexPartition.newBuilder().setIndexName(entry.getValue()).setKey(HBaseZeroCopyByteString.wrap(Bytes.toBytes((Integer)entry.getKey()))));
        }
      } else {
        for (Map.Entry<Object, String> entry : partitions.entrySet()) {
          builder.addPartitions(HyperbaseProtos.IndexPartition.newBuilder().setIndexName(entry.getValue()).setKey(HBaseZeroCopyByteString.wrap(Bytes.toBytes((Long)entry.getKey()))));
        }
      }
      return builder.build();
    }

    //index names of all partitions, including the max partition
    List<String> getAllPartitionIndex() {
      // Returns a new list in key order with the max index last, so callers such as
      // getAllElasticIndexName may append to it.
      List<String> names = new ArrayList<String>(this.partitions.values());
      names.add(this.maxPartitionName);
      return names;
    }

    /**
     * Maps a cell value to its index through ceilingEntry. With keys 10, 20, 30 named _0, _1, _2
     * and max _3, value 15 goes to _1, value 20 to _1, value 5 to _0 and value 35 to _3. A set
     * data type decodes the value. Otherwise integer values, and values of any other type read as
     * long, are parsed from text when the field is encoded as string and read as binary when not.
     */
    String getPartitionIndexName(byte[] value) throws IOException {
      if (value == null) {
        throw new IllegalArgumentException("null pointer.");
      }
      Map.Entry<Object, String> entry = null;
      if (field.getDataType() != null) {
        entry = this.partitions.ceilingEntry(field.getDataType().decode(value));
      } else {
        String type = field.getType();
        if (type.equals(Field.STRING)) {
          entry = this.partitions.ceilingEntry(Bytes.toString(value));
        } else if (type.equals(Field.INTEGER)) {
          entry = this.partitions.ceilingEntry(field.encodeAsString ? Integer.parseInt(Bytes.toString(value)) : Bytes.toInt(value));
        } else {
          entry = this.partitions.ceilingEntry(field.encodeAsString ? Long.parseLong(Bytes.toString(value)) : Bytes.toLong(value));
        }
      }
      return entry == null ? this.maxPartitionName : entry.getValue();
    }

    /**
     * Returns the indexes that may hold values in the range, either end null for an open end. A
     * lower end above the upper end under the key comparator throws. Both ends must already be of
     * the keys' Java class, or the comparator's cast throws.
     */
    List<String> getPartitionIndexNames(Pair<Object, Object> range) {
      if (range.getFirst() != null && range.getSecond() != null && this.partitions.comparator().compare(range.getFirst(), range.getSecond()) > 0) {
        throw new IllegalArgumentException("invalid range, from : " + range.getFirst() + ", to : " + range.getSecond());
      }
      List<String> indexNames = new ArrayList<String>();
      // Both ends are mapped to the partition key that holds them, and every key from one to the
      // other is taken. With keys 10, 20 and 30, the range 12..25 yields the indexes of 20 and 30.
      // A null lower end stands for the first key. A null upper end, like an upper end above every
      // key, leaves toValue null, so every key from fromValue on is taken and the max index is
      // appended. When the lower end is also above every key, only the max index is returned.
      Object fromValue = range.getFirst() == null ? this.partitions.firstKey() : this.partitions.ceilingKey(range.getFirst());
      Object toValue = range.getSecond() == null ? null : this.partitions.ceilingKey(range.getSecond());
      for(Map.Entry<Object, String> entry : this.partitions.entrySet()) {
        if(fromValue != null) {
          if (this.partitions.comparator().compare(entry.getKey(), fromValue) >= 0 && (toValue == null || this.partitions.comparator().compare(entry.getKey(), toValue) <= 0)) {
            indexNames.add(entry.getValue());
          }
        }
      }
      if (toValue == null) {
        indexNames.add(this.maxPartitionName);
      }
      return indexNames;
    }

    //return new allocated index for the partition value
    String addPartition(byte[] value) throws DataMayCorruptException {
      if (value == null) {
        throw new IllegalArgumentException("null pointer");
      }
      Object obj = null;
      if (field.getDataType() != null) {
        obj = field.getDataType().decode(value);
      } else {
        String type = field.getType();
        if (type.equalsIgnoreCase(Field.STRING)) {
          obj = Bytes.toString(value);
        } else if (type.equalsIgnoreCase(Field.INTEGER)) {
          obj = Bytes.toInt(value);
        } else if (type.equalsIgnoreCase(Field.LONG)) {
          obj = Bytes.toLong(value);
        } else {
          throw new RuntimeException("mismatch type " + type);
        }
      }

      // Only the outer edges can be extended. A value above the largest key, say 40 over keys 10,
      // 20, 30 with max _3, becomes a key bound to the old max index _3, so values up to 40 keep
      // resolving to _3, and a new max _4 is allocated and returned. A value below the smallest
      // key, say 5, gets a newly allocated index as its own key, so values up to 5 now go there
      // while 6 to 10 still go to _0. A value equal to an edge or between the edges throws.
      Object maxObj = this.partitions.lastEntry().getKey();
      Object minObj = this.partitions.firstEntry().getKey();
      String newIndexName = null;
      if (this.partitions.comparator().compare(obj, maxObj) > 0) {
        this.partitions.put(obj, this.maxPartitionName);
        this.maxPartitionName = allocateNextIndexName();
        newIndexName = this.maxPartitionName;
      } else if (this.partitions.comparator().compare(obj, minObj) < 0) {
        newIndexName = allocateNextIndexName();
        this.partitions.put(obj, newIndexName);
      } else {
        throw new IllegalArgumentException("only support add partition to max/min side.");
      }
      return newIndexName;
    }

    /**
     * Index of the lowest keyed partition; the map is never empty, since both constructors reject
     * an empty key list and nothing removes keys.
     */
    String getMinPartitionName() {
      return this.partitions.firstEntry().getValue();
    }

    String getMaxPartitionName() {
      return this.maxPartitionName;
    }
  }

  /**
   * Accepts only the listed data types for the row key and throws TypeException for others;
   * getRowKey and getId then convert between row key bytes and document ids by this type.
   */
  public void setRowKeyDataType(HDataType dataType) throws TypeException {
    if(dataType == null) {
      throw new IllegalArgumentException("null pointer");
    }
    switch(dataType.getDataType()) {
      case BIGINT:
      case DOUBLE:
      case STRING:
      case VARCHAR:
      case INTEGER:
      case FLOAT:
      case SMALLINT:
      case TINYINT:
      case BINARY:
      case BOOLEAN:
      case STRUCT:
      case DATE:
      case TIMESTAMP:
        this.rowKeyDataType = dataType;
        break;
      default:
        throw new TypeException("unsupport datatype for fulltext index row key : " + dataType);
    }
  }

  /**
   * One indexed column: its family and qualifier, Elasticsearch attributes such as type, store and
   * index kept as strings in attributeMap, an optional HBase data type that takes over value
   * encoding and decoding, and the encode_as_string flag. Fields compare and are equal by family
   * and qualifier alone.
   */
  public static class Field implements Comparable<Field>{
    private static final String FAMILY = "family";
    private static final String QUALIFIER = "qualifier";
    public static final String ENCODEDASSTRING = "encode_as_string";
    public static final String ATTRIBUTES = "attributes";

    public static final String TYPE = "type";
    public static final String STORE = "store";
    public static final String INDEX = "index";

    /**
     * Field types that fromJson accepts; checkAndSetDataType and the value converters branch on
     * them, ignoring case.
     */
    public static final String STRING = "string";
    public static final String FLOAT = "float";
    public static final String DOUBLE = "double";
    public static final String BYTE = "byte";//one byte
    public static final String SHORT = "short";
    public static final String INTEGER = "integer";
    public static final String LONG = "long";
    public static final String BOOLEAN = "boolean";

    private String family;
    private String qualifier;

    /**
     * When true the cell holds the value as text, such as the characters 42, instead of the binary
     * form from Bytes.
     */
    private boolean encodeAsString = false;

    /**
     * When set, this type encodes and decodes values; the type attribute then only limits which
     * data types checkAndSetDataType accepts.
     */
    private HDataType dataType = null;

    private Map<String,String> attributeMap = new HashMap<String,String>();

    /**
     * supportedTypes limits the type attribute in fromJson; defaultAttributeMap seeds new fields
     * and also names the only top-level keys fromJson copies as attributes.
     */
    private static Set<String> supportedTypes = new HashSet<String>();
    private static Map<String,String> defaultAttributeMap = new HashMap<String,String>();

    static {
      //init default attributes;
      defaultAttributeMap.put(TYPE, STRING);
      defaultAttributeMap.put(STORE, "true");
      defaultAttributeMap.put(INDEX, "not_analyzed");

      supportedTypes.add(STRING);
      supportedTypes.add(FLOAT);
      supportedTypes.add(DOUBLE);
      supportedTypes.add(BYTE);
      supportedTypes.add(SHORT);
      supportedTypes.add(INTEGER);
      supportedTypes.add(LONG);
      supportedTypes.add(BOOLEAN);
    }

    /**
     * Restores a field from protobuf. Only the stored options are copied, with no defaults, so a
     * field saved without a type or store option has none.
     */
    public Field(HyperbaseProtos.FulltextIndexField field) throws TypeException {
      this.family = field.getFamily();
      this.qualifier = field.getQualifier();
      this.encodeAsString = field.getEncodeAsString();
      for(HyperbaseProtos.FulltextIndexFieldOpt opt : field.getOptsList()){
        attributeMap.put(opt.getName(), opt.getValue());
      }
      if(field.hasDatatype()) {
        this.dataType = HDataTypeUtil.fromPb(field.getDatatype());
      }
    }

    /**
     * New fields start with type string, store true and index not_analyzed.
     */
    public Field(String family, String qualifier) {
      this.family = family;
      this.qualifier = qualifier;
      this.attributeMap.putAll(defaultAttributeMap);
    }

    public String getFamily() {
      return this.family;
    }

    public String getColumn() {
      return this.qualifier;
    }

    /**
     * May be null for a field restored from protobuf without a type option.
     */
    public String getType() {
      return this.attributeMap.get(TYPE);
    }

    /**
     * Compares the store attribute to true ignoring case, so TRUE also counts as stored.
     */
    public boolean isStored() {
      return this.attributeMap.get(STORE).equalsIgnoreCase("true");
    }

    public boolean getValueEncodedAsString() {
      return this.encodeAsString;
    }

    public Field setValueEncodedAsString(boolean bool) {
      this.encodeAsString = bool;
      return this;
    }

    public Field setOptField(String name, String value) {
      this.attributeMap.put(name, value);
      return this;
    }

    public String getOptField(String name) {
      return this.attributeMap.get(name);
    }

    @Override
    public boolean equals(Object obj) {
      return this.compareTo((Field) obj) == 0;
    }

    public HDataType getDataType() {
      return this.dataType;
    }

    /**
     * Binds an HBase data type only when it fits the field type, allowing widening: a long field
     * takes tinyint, smallint, integer or bigint, a double field takes float or double, and a
     * string field takes string or varchar. Struct types and fields flagged encode_as_string are
     * refused with TypeException. An unknown field type throws RuntimeException, and any refusal
     * leaves the data type unchanged.
     */
    public void checkAndSetDataType(HDataType type) throws TypeException {
      if(type instanceof StructHDataType) {
        throw new TypeException("fulltext index don't support struct type");
      }
      if(this.encodeAsString) {
        throw new TypeException("encode as string flag not support with hyperbase datatype");
      }
      boolean succ = false;
      if (this.getType().equalsIgnoreCase(STRING)) {
        if(type.getDataType() == HDataType.DataType.STRING || type.getDataType() == HDataType.DataType.VARCHAR) {
          succ = true;
        }
      } else if (this.getType().equalsIgnoreCase(FLOAT)) {
        if(type.getDataType() == HDataType.DataType.FLOAT) {
          succ = true;
        }
      } else if (this.getType().equalsIgnoreCase(DOUBLE)) {
        if(type.getDataType() == HDataType.DataType.FLOAT || type.getDataType() == HDataType.DataType.DOUBLE) {
          succ = true;
        }
      } else if (this.getType().equalsIgnoreCase(BYTE)) {
        if(type.getDataType() == HDataType.DataType.TINYINT) {
          succ = true;
        }
      } else if (this.getType().equalsIgnoreCase(SHORT)) {
        if(type.getDataType() == HDataType.DataType.TINYINT ||
            type.getDataType() == HDataType.DataType.SMALLINT) {
          succ = true;
        }
      } else if (this.getType().equalsIgnoreCase(INTEGER)) {
        if(type.getDataType() == HDataType.DataType.TINYINT ||
            type.getDataType() == HDataType.DataType.SMALLINT ||
            type.getDataType() == HDataType.DataType.INTEGER) {
          succ = true;
        }
      } else if (this.getType().equalsIgnoreCase(LONG)) {
        if(type.getDataType() == HDataType.DataType.TINYINT ||
            type.getDataType() == HDataType.DataType.SMALLINT ||
            type.getDataType() == HDataType.DataType.INTEGER ||
            type.getDataType() == HDataType.DataType.BIGINT) {
          succ = true;
        }
      } else if (this.getType().equalsIgnoreCase(BOOLEAN)) {
        if(type.getDataType() == HDataType.DataType.BOOLEAN) {
          succ = true;
        }
      } else {
        throw new RuntimeException("Invalid type found in field, type : " + this.getType());
      }
      if(succ) {
        this.dataType = type;
      } else {
        throw new TypeException("incompatible type, datatype : " + type + ", field type : " + this.getType());
      }
    }

    /**
     * Reads a field from JSON. Family and qualifier must be present as text. The attributes object
     * is applied first, then any top-level type, store or index key overrides it, so
     * {"family":"f","qualifier":"q","type":"long"} gives type long with the default store and
     * index. A missing family or qualifier, or a type outside supportedTypes, throws IOException.
     */
    public static Field fromJson(JsonNode jsonNode) throws IOException {
      JsonNode familyNode = jsonNode.get(FAMILY);
      if(familyNode == null) {
        throw new IOException("miss field family");
      }
      String family = familyNode.getTextValue();
      if(family == null) {
        throw new IOException("miss field family");
      }

      JsonNode qualifierNode = jsonNode.get(QUALIFIER);
      if(qualifierNode == null) {
        throw new IOException("miss field qualifier");
      }
      String qualifier = qualifierNode.getTextValue();
      if(qualifier == null) {
        throw new IOException("miss field qualifier");
      }

      Field field = new Field(family, qualifier);

      JsonNode encodeAsStringNode = jsonNode.get(ENCODEDASSTRING);
      if(encodeAsStringNode != null) {
        // Any text other than true, in any case, reads as false.
        field.encodeAsString = Boolean.parseBoolean(encodeAsStringNode.getValueAsText().toLowerCase());
      }
      JsonNode attributeNode = jsonNode.get(ATTRIBUTES);
      if(attributeNode != null) {
        field.initAttributes(attributeNode);
      }

      Iterator<String> iter = jsonNode.getFieldNames();
      while(iter.hasNext()) {
        String name = iter.next();
        if(!defaultAttributeMap.containsKey(name)) {
          continue;
        }
        field.setOptField(name, jsonNode.get(name).getTextValue());
      }

      String type = field.getType();
      // The set lookup is case-sensitive, so type LONG is rejected here.
      if(!supportedTypes.contains(type)) {
        throw new IOException("type " + type + "not supported.");
      }
      return field;
    }

    /**
     * Copies every key of the object as an attribute, without checking the names or the type
     * value.
     */
    public void initAttributes(JsonNode jsonNode) {
      Iterator<Map.Entry<String, JsonNode>> attributes = jsonNode.getFields();
      while(attributes.hasNext()) {
        Map.Entry<String, JsonNode> entry = attributes.next();
        this.setOptField(entry.getKey(), entry.getValue().getTextValue());
      }
    }

    /**
     * Adds one property named family:qualifier that holds every attribute as a string, such as
     * "f1:q1":{"type":"string","store":"true","index":"not_analyzed"}; attribute order follows the
     * HashMap and is not fixed.
     */
    public XContentBuilder build(XContentBuilder builder) throws IOException{
      builder = builder.startObject(getFieldName());
      for (Map.Entry<String, String> e : this.attributeMap.entrySet()) {
        builder.field(e.getKey(), e.getValue());
      }
      return builder.endObject();
    }

    public String getFieldName() {
      return Mapping.getFieldName(family, qualifier);
    }

   /**
    * Stores every attribute as a name and value option plus the flag and, when set, the data type;
    * the protobuf constructor reads the same layout back.
    */
   public HyperbaseProtos.FulltextIndexField toPb() throws TypeException{
     HyperbaseProtos.FulltextIndexField.Builder builder = HyperbaseProtos.FulltextIndexField.newBuilder();
     builder.setFamily(family).setQualifier(qualifier);
     for (Map.Entry<String, String> e : this.attributeMap.entrySet()) {
       builder.addOpts(HyperbaseProtos.FulltextIndexFieldOpt.newBuilder().setName(e.getKey()).setValue(e.getValue()));
     }
     builder.setEncodeAsString(this.encodeAsString);
     if(this.dataType != null) {
       builder.setDatatype(HDataTypeUtil.toPb(this.dataType));
     }
     return builder.build();
   }

    /**
     * Writes a complete object in the shape fromJson reads, with the attributes under the
     * attributes key.
     */
    public void describe(JsonGenerator jgen) throws IOException{
      jgen.writeStartObject();
      jgen.writeStringField(FAMILY, this.family);
      jgen.writeStringField(QUALIFIER, this.qualifier);
      jgen.writeBooleanField(ENCODEDASSTRING, this.encodeAsString);
      jgen.writeObjectFieldStart(ATTRIBUTES);
      for (Map.Entry<String, String> e : this.attributeMap.entrySet()) {
        jgen.writeStringField(e.getKey(), e.getValue());
      }
      jgen.writeEndObject();
      jgen.writeEndObject();
    }

    /**
     * Orders by family, then qualifier; null sorts first. Attributes and data type are ignored,
     * which is what keeps each per-column TreeSet in Mapping down to one field.
     */
    @Override
    public int compareTo(Field f) {
      if (f == this) {
        return 0;
      }
      if (f == null) {
        return 1;
      }
      int res = this.family.compareTo(f.family);
      if (res != 0) return res;
      return this.qualifier.compareTo(f.qualifier);
    }


    /**
     * Encodes a Java value the way it would sit in the cell: through the data type if one is set,
     * otherwise by the type attribute, as text when encode_as_string is set and as Bytes binary
     * when not. Integer 42 becomes the four bytes 00 00 00 2A, or the two characters 42 with the
     * flag. The value must be of the class the type names, or the cast throws.
     */
    public byte[] parseBytesValueFromObject(Object value) {
      if(value == null) {
        throw new IllegalArgumentException("null pointer");
      }
      if(this.dataType != null) {
        return this.dataType.encode(value);
      }
      String type = getType();
      if (type.equalsIgnoreCase(STRING)) {
        return Bytes.toBytes((String)value);
      } else if (type.equalsIgnoreCase(FLOAT)) {
        Float f = (Float)value;
        return this.encodeAsString ? Bytes.toBytes(f.toString()) : Bytes.toBytes(f.floatValue());
      } else if (type.equalsIgnoreCase(DOUBLE)) {
        Double d = (Double)value;
        return this.encodeAsString ? Bytes.toBytes(d.toString()) : Bytes.toBytes(d.doubleValue());
      } else if (type.equalsIgnoreCase(SHORT)) {
        Short s = (Short)value;
        return this.encodeAsString ? Bytes.toBytes(s.toString()) : Bytes.toBytes(s.shortValue());
      } else if (type.equalsIgnoreCase(INTEGER)) {
        Integer i = (Integer)value;
        return this.encodeAsString ? Bytes.toBytes(i.toString()) : Bytes.toBytes(i.intValue());
      } else if (type.equalsIgnoreCase(LONG)) {
        Long l = (Long)value;
        return this.encodeAsString ? Bytes.toBytes(l.toString()) : Bytes.toBytes(l.longValue());
      } else if (type.equalsIgnoreCase(BOOLEAN)) {
        Boolean b = (Boolean)value;
        return this.encodeAsString ? Bytes.toBytes(b.toString()) : Bytes.toBytes(b.booleanValue());
      } else {
        throw new RuntimeException("Unsupported field type : " + type);
      }
    }

    /**
     * Same encoding as parseBytesValueFromObject, but from text. With a data type the text is
     * parsed by the data type's kind, and kinds outside the listed cases, such as varchar and
     * tinyint, throw. Without one, an encode_as_string field keeps the text bytes unchanged, and
     * numeric text that does not parse throws NumberFormatException.
     */
    public byte[] parseBytesValueFromStringValue(String value) {
      if(value == null) {
        throw new IllegalArgumentException("null pointer");
      }
      if(this.dataType != null) {
        switch(this.dataType.getDataType()) {
          case BIGINT:
            return dataType.encode(Long.parseLong(value));
          case DOUBLE:
            return dataType.encode(Double.parseDouble(value));
          case STRING:
            return dataType.encode(value);
          case INTEGER:
            return dataType.encode(Integer.parseInt(value));
          case FLOAT:
            return dataType.encode(Float.parseFloat(value));
          case SMALLINT:
            return dataType.encode(Short.parseShort(value));
          case BOOLEAN:
            return dataType.encode(Boolean.parseBoolean(value));
          default:
            throw new RuntimeException("Unsupported field type : " + this.dataType.getDataType());
        }
      }
      String type = getType();
      if (type.equalsIgnoreCase(STRING)) {
        return Bytes.toBytes(value);
      } else if (type.equalsIgnoreCase(FLOAT)) {
        return this.encodeAsString ? Bytes.toBytes(value) : Bytes.toBytes(Float.parseFloat(value));
      } else if (type.equalsIgnoreCase(DOUBLE)) {
        return this.encodeAsString ? Bytes.toBytes(value) : Bytes.toBytes(Double.parseDouble(value));
      } else if (type.equalsIgnoreCase(SHORT)) {
        return this.encodeAsString ? Bytes.toBytes(value) : Bytes.toBytes(Short.parseShort(value));
      } else if (type.equalsIgnoreCase(INTEGER)) {
        return this.encodeAsString ? Bytes.toBytes(value) : Bytes.toBytes(Integer.parseInt(value));
      } else if (type.equalsIgnoreCase(LONG)) {
        return this.encodeAsString ? Bytes.toBytes(value) : Bytes.toBytes(Long.parseLong(value));
      } else if (type.equalsIgnoreCase(BOOLEAN)) {
        return this.encodeAsString ? Bytes.toBytes(value) : Bytes.toBytes(Boolean.parseBoolean(value));
      } else {
        throw new RuntimeException("Unsupported field type : " + type);
      }
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("====Field info====\n");
      sb.append("family : ").append(this.family).append("\n")
          .append("qualifier : ").append(this.qualifier).append("\n")
          .append("encode_as_string : ").append(this.encodeAsString).append("\n");
      for(Map.Entry<String, String> e : this.attributeMap.entrySet()) {
        sb.append(e.getKey()).append(" : ").append(e.getValue()).append("\n");
      }
      return sb.toString();
    }
  }

  /**
   * Family to qualifier to set of fields, both levels sorted TreeMaps, so every loop over it runs
   * in family then qualifier order. Each set holds one field, since fields compare by family and
   * qualifier.
   */
  private Map<String, Map<String, TreeSet<Field>>> familyMap = new TreeMap<String, Map<String, TreeSet<Field>>>();
  private String tableName;
  private boolean allowUpdate;

  /**
   * Document time to live in seconds; 0 leaves the _ttl mapping off and index requests without a
   * ttl.
   */
  private long ttl = 0;
  private boolean enableSource = true;
  private boolean enableAll = false;
  /**
   * When true, encodePut packs a put into one cell in storeFamily and decodeResult unpacks it.
   */
  private boolean hbaseStoreAsSource = false;
  private byte[] storeFamily = null;

  /**
   * Qualifier of the packed cell.
   */
  public static final byte[] storeQualifier = Bytes.toBytes("q");
  public static final String storeDelimiter = ":";

  /**
   * Index settings sorted by key, handed to Elasticsearch through buildEsSetting.
   */
  private Map<String, String> settings = new TreeMap<String, String>();
  /**
   * Base index name; partition indexes derive from it with an underscore and a numeric suffix.
   */
  private String elasticIndexName = null;

  /**
   * Null means document ids are the Base64 form of the row key.
   */
  private HDataType rowKeyDataType = null;

  private Partition partition = null;

  private State state = State.NORMAL;

  private WriteConsistencyLevel writeConsistencyLevel = WriteConsistencyLevel.DEFAULT;

  public Mapping(String tableName, boolean allowUpdate) {
    this.tableName = tableName;
    this.elasticIndexName = PREFIX + tableName.toLowerCase();
    this.allowUpdate = allowUpdate;
  }

  /**
   * Fields are added before the partition is restored, since Partition looks its column up in this
   * mapping. Missing storeSource and storeAll both read as true here. A row key type that is
   * neither primary nor struct throws TypeException.
   */
  public Mapping(HyperbaseProtos.FulltextIndexMetadata metadata) throws TypeException {
    this.allowUpdate = metadata.getAllowUpdate();
    this.tableName = metadata.getTableName();
    this.elasticIndexName = metadata.getElasticIndexName();
    List<HyperbaseProtos.FulltextIndexField> fields = metadata.getFieldsList();
    for(HyperbaseProtos.FulltextIndexField field : fields) {
      addField(new Field(field));
    }
    if(metadata.hasTtl()) {
      this.ttl = metadata.getTtl();
    }
    if(metadata.hasStoreSource()) {
      this.enableSource = metadata.getStoreSource();
    } else {
      this.enableSource = true;
    }
    if(metadata.hasStoreAll()) {
      this.enableAll = metadata.getStoreAll();
    } else {
      this.enableAll = true;
    }
    if(metadata.hasRowKeyDataType()) {
      this.rowKeyDataType = HDataTypeUtil.fromPb(metadata.getRowKeyDataType());
      if(!(this.rowKeyDataType instanceof PrimaryDataType) && !(this.rowKeyDataType instanceof StructHDataType)) {
        throw new TypeException("rowKey for table with fulltext index must be primary or struct datatype.");
      }
    }
    // The store family is read only when the hbaseStoreAsSource flag is present.
    if(metadata.hasHbaseStoreAsSource()) {
      this.hbaseStoreAsSource = metadata.getHbaseStoreAsSource();
      this.storeFamily = metadata.getStoreFamily().toByteArray();
    } else {
      this.hbaseStoreAsSource = false;
      this.storeFamily = null;
    }

    if(metadata.hasWriteConsistencyLevel()) {
      this.writeConsistencyLevel = WriteConsistencyLevel.fromString(metadata.getWriteConsistencyLevel());
    }

    if(metadata.hasPartition()) {
      this.partition = new Partition(metadata.getPartition());
    }
    // An unknown protobuf state throws.
    switch (metadata.getState()) {
      case NORMAL:
        this.state = State.NORMAL;
        break;
      case DISABLEWRITE:
        this.state = State.DISABLE_WRITE;
        break;
      default:
        throw new IllegalArgumentException("unknown index state, " + metadata.getState());
    }
  }

  public void setEnableSource(boolean isEnable) {
    this.enableSource = isEnable;
  }

  public boolean isEnableSource() {
    return this.enableSource;
  }

  public void setEnableAll(boolean isEnable) {
    this.enableAll = isEnable;
  }

  public void setTtl(long ttl) {
    this.ttl = ttl;
  }

  public void setStoreFamily(byte[] family) {
    this.storeFamily = family;
  }

  public byte[] getStoreFamily() {
    return this.storeFamily;
  }

  public State getState() {
    return this.state;
  }

  public void setState(State state) {
    this.state = state;
  }

  /**
   * Creates the partition once; a second call throws. The column must already be in the mapping,
   * or the Partition constructor throws.
   */
  public void setSplit(String f, String q, List<String> keys) {
    if(this.partition == null) {
      this.partition = new Partition(f, q, keys);
    } else {
      throw new RuntimeException("partition exists!");
    }
  }


  public void setHbaseStoreAsSource(boolean b) {
    this.hbaseStoreAsSource = b;
  }

  public boolean isHbaseStoreAsSource() {
    return this.hbaseStoreAsSource;
  }

  /**
   * Files the field under its family and qualifier, creating the inner map and set on first use;
   * returns false and keeps the existing field when that column is already present.
   */
  public boolean addField(Field field) {
    Map<String, TreeSet<Field>> fields = familyMap.get(field.family);
    if(fields == null) {
      fields = new TreeMap<String, TreeSet<Field>>();
      familyMap.put(field.family, fields);
    }
    TreeSet<Field> set = fields.get(field.qualifier);
    if(set == null) {
      set = new TreeSet<Field>();
      fields.put(field.qualifier, set);
    }
    return set.add(field);
  }

  /**
   * Returns the previous value for the key, or null when it was not set.
   */
  public String addSetting(String key, String value) {
    return settings.put(key, value);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("tableName : ").append(tableName).append("\n")
        .append("allowUpdate : ").append(allowUpdate).append("\n")
        .append("ttl : ").append(ttl)
        .append("source : ").append(enableSource)
        .append("all : ").append(enableAll).append("\n");
    for (Map.Entry<String, Map<String, TreeSet<Field>>> e : this.familyMap.entrySet()) {
      for (Map.Entry<String, TreeSet<Field>> f : e.getValue().entrySet()) {
        for (Field field : f.getValue()) {
          sb.append(field);
        }
      }
    }
    if(!this.settings.isEmpty()) {
      sb.append("settings : \n");
      for(Map.Entry<String, String> setting : settings.entrySet()) {
        sb.append(setting.getKey()).append(" ").append(setting.getValue()).append("\n");
      }
    }
    return sb.toString();
  }

  /**
   * Builds {"default":{"_ttl":{"enabled":true},"_source":{...},"_all":{...},"properties":{...}}},
   * where _ttl appears only when ttl is positive and properties holds one entry per field.
   */
  public XContentBuilder buildEsMappingContent() throws IOException {
    XContentBuilder content = XContentFactory.jsonBuilder().startObject().startObject(INDEXTYPE);
    if (ttl > 0) {
      content = content.startObject("_ttl").field("enabled", true).endObject();
    }
    content = content.startObject("_source").field("enabled", this.enableSource).endObject();
    content = content.startObject("_all").field("enabled", this.enableAll).endObject();
    content = content.startObject("properties");
    for (Map.Entry<String, Map<String, TreeSet<Field>>> e : this.familyMap.entrySet()) {
      for (Map.Entry<String, TreeSet<Field>> f : e.getValue().entrySet()) {
        for (Field field : f.getValue()) {
          field.build(content);
        }
      }
    }
    // Closes properties, the type object and the root object, in that order.
    return content.endObject().endObject().endObject();
  }

  /**
   * Returns null rather than an empty builder when there are no settings, so callers must check.
   */
  public Settings.Builder buildEsSetting() {
    if(this.settings.isEmpty()) {
      return null;
    }
    Settings.Builder builder = Settings.builder();
    for(Map.Entry<String, String> e : this.settings.entrySet()) {
      builder.put(e.getKey(), e.getValue());
    }
    return builder;
  }

  /**
   * Writes fields into an object the caller has already started and must close; the split object
   * and settings appear only when present. Booleans and ttl are written as strings, which fromJson
   * reads back through getValueAsText.
   */
  public void describe(JsonGenerator jgen) throws IOException {
    jgen.writeStringField(TABLENAME, tableName);
    jgen.writeStringField(ALLOWUPDATE, String.valueOf(allowUpdate));
    jgen.writeStringField(TTL, String.valueOf(ttl));
    jgen.writeStringField(SOURCE, String.valueOf(enableSource));
    jgen.writeStringField(ALL, String.valueOf(enableAll));
    jgen.writeStringField(STOREASSOURCE, String.valueOf(this.hbaseStoreAsSource));
    if(this.storeFamily != null) {
      jgen.writeStringField(STOREFAMILY, Bytes.toString(this.storeFamily));
    }
    jgen.writeStringField(WRITECONSISTENCYLEVEL, this.writeConsistencyLevel.name().toLowerCase());

    jgen.writeArrayFieldStart(FIELDS);
    for (Map.Entry<String, Map<String, TreeSet<Field>>> e : this.familyMap.entrySet()) {
      for (Map.Entry<String, TreeSet<Field>> f : e.getValue().entrySet()) {
        for (Field field : f.getValue()) {
          field.describe(jgen);
        }
      }
    }
    jgen.writeEndArray();
    if(this.partition != null) {
      this.partition.describe(jgen);
    }
    if(!this.settings.isEmpty()) {
      jgen.writeObjectFieldStart(SETTINGS);
      for(Map.Entry<String, String> e : settings.entrySet()) {
        jgen.writeStringField(e.getKey(), e.getValue());
      }
      jgen.writeEndObject();
    }
  }

  /**
   * Goes through the Jackson deserializer named on the class.
   */
  public static Mapping fromJson(String json) throws IOException{
    ObjectMapper mapper = new ObjectMapper();
    return mapper.readValue(json, Mapping.class);
  }

  /**
   * Builds a mapping from JSON, returning null for an empty object. Defaults are allowUpdate true,
   * ttl 0, source true, all false and storeAsSource false. A missing tableName or fields, a
   * missing storeFamily when storeAsSource is true, or a split object lacking family, qualifier or
   * splitKeys throws IOException.
   */
  public static Mapping fromJson(JsonNode jsonNode) throws IOException {
    if(!jsonNode.getFieldNames().hasNext()) {
      return null;
    }
    JsonNode tableNameNode = jsonNode.get(TABLENAME);
    if(tableNameNode == null) {
      throw new IOException("json miss field " + TABLENAME);
    }
    String tableName = tableNameNode.getTextValue();
    if(tableName == null) {
      throw new IOException("json miss field " + TABLENAME);
    }
    JsonNode allowUpdateNode = jsonNode.get(ALLOWUPDATE);
    boolean allowUpdate = allowUpdateNode == null ? true : Boolean.parseBoolean(allowUpdateNode.getValueAsText().toLowerCase());
    Mapping mapping = new Mapping(tableName, allowUpdate);

    JsonNode ttlNode = jsonNode.get(TTL);
    long ttl = ttlNode == null ? 0 : Long.parseLong(ttlNode.getValueAsText());
    mapping.setTtl(ttl);

    JsonNode sourceNode = jsonNode.get(SOURCE);
    boolean enableSource = sourceNode == null ? true : Boolean.parseBoolean(sourceNode.getValueAsText().toLowerCase());
    mapping.setEnableSource(enableSource);
    JsonNode allNode = jsonNode.get(ALL);
    boolean enableAll = allNode == null ? false : Boolean.parseBoolean(allNode.getValueAsText().toLowerCase());
    mapping.setEnableAll(enableAll);

    JsonNode storeAsSourceNode = jsonNode.get(STOREASSOURCE);
    boolean storeAsSource = storeAsSourceNode == null ? false : Boolean.parseBoolean(storeAsSourceNode.getValueAsText().toLowerCase());
    mapping.setHbaseStoreAsSource(storeAsSource);

    if(storeAsSource) {
      JsonNode storeFamilyNode = jsonNode.get(STOREFAMILY);
      if(storeFamilyNode == null) {
        throw new IOException("json miss field " + STOREFAMILY);
      }
      String storeFamily = storeFamilyNode.getTextValue();
      mapping.setStoreFamily(Bytes.toBytes(storeFamily));
    }

    JsonNode writeConsistencyNode = jsonNode.get(WRITECONSISTENCYLEVEL);
    if(writeConsistencyNode != null) {
      mapping.setWriteconsistencylevel(WriteConsistencyLevel.fromString(writeConsistencyNode.getTextValue()));
    }

    JsonNode fieldsNode = jsonNode.get(FIELDS);
    if(fieldsNode == null) {
      throw new IOException("json miss field " + FIELDS);
    }
    Iterator<JsonNode> fields = fieldsNode.getElements();
    while(fields.hasNext()) {
      mapping.addField(Field.fromJson(fields.next()));
    }
    JsonNode settingsNode = jsonNode.get(SETTINGS);
    if(settingsNode != null) {
      Iterator<Map.Entry<String, JsonNode>> settings = settingsNode.getFields();
      while(settings.hasNext()) {
        Map.Entry<String, JsonNode> setting = settings.next();
        mapping.addSetting(setting.getKey(), setting.getValue().getTextValue());
      }
    }
    // Splits are read last, since setSplit needs the partition column already added by the fields
    // loop.
    JsonNode splitNode = jsonNode.get(SPLITS);
    if(splitNode != null) {
      JsonNode fNode = splitNode.get(Field.FAMILY);
      JsonNode qNode = splitNode.get(Field.QUALIFIER);
      JsonNode sNode = splitNode.get(SPLITKEYS);
      if(fNode == null || qNode == null || sNode == null) {
        throw new IOException("Invalid split node.");
      }
      List<String> splitKeys = new ArrayList<String>();
      Iterator<JsonNode> keys = sNode.getElements();
      while(keys.hasNext()) {
        splitKeys.add(keys.next().getTextValue());
      }
      mapping.setSplit(fNode.getTextValue(), qNode.getTextValue(), splitKeys);
    }
    return mapping;
  }

  /**
   * Fields are written in family then qualifier order. State maps to the protobuf enum, and row
   * key type and store family are set only when present.
   */
  public HyperbaseProtos.FulltextIndexMetadata toPb() throws TypeException{
    HyperbaseProtos.FulltextIndexMetadata.Builder builder = HyperbaseProtos.FulltextIndexMetadata.newBuilder();
    builder.setAllowUpdate(allowUpdate);
    builder.setTableName(tableName);
    builder.setElasticIndexName(elasticIndexName);
    for (Map.Entry<String, Map<String, TreeSet<Field>>> e : this.familyMap.entrySet()) {
      for (Map.Entry<String, TreeSet<Field>> f : e.getValue().entrySet()) {
        for (Field field : f.getValue()) {
          builder.addFields(field.toPb());
        }
      }
    }
    builder.setTtl(this.ttl);
    builder.setStoreSource(this.enableSource);
    builder.setStoreAll(this.enableAll);
    builder.setHbaseStoreAsSource(this.hbaseStoreAsSource);
    if(this.storeFamily != null) {
      builder.setStoreFamily(HBaseZeroCopyByteString.wrap(this.storeFamily));
    }

    builder.setWriteConsistencyLevel(this.writeConsistencyLevel.name().toLowerCase());

    if(this.partition != null) {
      builder.setPartition(this.partition.toPb());
    }
    switch(this.state) {
      case NORMAL:
        builder.setState(HyperbaseProtos.FulltextIndexMetadata.State.NORMAL);
        break;
      case DISABLE_WRITE:
        builder.setState(HyperbaseProtos.FulltextIndexMetadata.State.DISABLEWRITE);
        break;
      default:
        throw new RuntimeException("logic error, unknown state : " + this.state);
    }
    if(this.rowKeyDataType != null) {
      builder.setRowKeyDataType(HDataTypeUtil.toPb(this.rowKeyDataType));
    }

    return builder.build();
  }

  /**
   * Compares table name and allowUpdate, then the Elasticsearch mapping through esMappingEquals;
   * settings, partition, state and the remaining fields are not compared.
   */
  @Override
  public boolean equals(Object obj) {
    if(obj == null) {
      return false;
    }
    if(obj == this) {
      return true;
    }
    Mapping mapping = (Mapping) obj;
    if(mapping.tableName.equals(tableName) && mapping.allowUpdate == allowUpdate) {
      return esMappingEquals(mapping);
    }
    return false;
  }

  /**
   * Compares ttl, the source and all flags, and the set of columns. Fields are matched with
   * contains, which goes through Field.compareTo, so fields differing only in attributes or data
   * type still count as equal.
   */
  public boolean esMappingEquals(Mapping mapping) {
    if(mapping == null) {
      return false;
    }
    if(mapping == this) {
      return true;
    }
    if(mapping.ttl != this.ttl) {
      return false;
    }
    if(mapping.enableSource != this.enableSource) {
      return false;
    }
    if(mapping.enableAll != this.enableAll) {
      return false;
    }
    if(mapping.familyMap.size() != this.familyMap.size()) {
      return false;
    }
    for(Map.Entry<String, Map<String, TreeSet<Field>>> e : mapping.familyMap.entrySet()) {
      Map<String, TreeSet<Field>> thisMap = this.familyMap.get(e.getKey());
      if(thisMap == null) {
        return false;
      }
      if(thisMap.size() != e.getValue().size()) {
        return false;
      }
      for(Map.Entry<String, TreeSet<Field>> e1 : e.getValue().entrySet()) {
        TreeSet<Field> thisSet = thisMap.get(e1.getKey());
        if(thisSet == null || thisSet.size() != e1.getValue().size()) {
          return false;
        }
        for(Field field : thisSet) {
          if(!e1.getValue().contains(field)) {
            return false;
          }
        }
      }
    }
    return true;
  }

  /**
   * True when both hold the same keys with equal values; sizes are compared first, so a key
   * present only here is also caught.
   */
  public boolean settingEquals(Mapping mapping) {
    if(mapping == null) {
      return false;
    }
    if(mapping == this) {
      return true;
    }
    if(mapping.settings.size() != this.settings.size()) {
      return false;
    }
    for(Map.Entry<String, String> e : mapping.settings.entrySet()) {
      String s = this.settings.get(e.getKey());
      if(s == null || !s.equals(e.getValue())) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns the live map, so changes made through it alter this mapping.
   */
  public Map<String, Map<String, TreeSet<Field>>> getFamilyMap() {
    return familyMap;
  }

  public String getElasticIndexName() {
    return this.elasticIndexName;
  }

  /**
   * With a partition, returns every partition index, then the max index, then the base name: keys
   * 10, 20, 30 give _0, _1, _2, _3 and elasticsearch_t. Without one, returns an immutable
   * single-item list.
   */
  public List<String> getAllElasticIndexName() {
    if(this.partition == null) {
      return Collections.singletonList(this.elasticIndexName);
    }
    List<String> names = this.partition.getAllPartitionIndex();
    names.add(this.elasticIndexName);
    return names;
  }

  public Field getPartitionColumn() {
    if(this.partition != null) {
      return this.partition.field;
    }
    return null;
  }

  public String getMaxPartitionName() {
    if(this.partition != null) {
      return this.partition.getMaxPartitionName();
    }
    return null;
  }

  public String getMinPartitionName() {
    if(this.partition != null) {
      return this.partition.getMinPartitionName();
    }
    return null;
  }

  public boolean getAllowUpdate() {
    return this.allowUpdate;
  }

  public String getTableName() {
    return this.tableName;
  }

  /**
   * Recomputes the base index name; partition names allocated earlier are stored strings and keep
   * the old base.
   */
  public void setTableName(String tableName) {
    this.tableName = tableName;
    this.elasticIndexName = PREFIX + tableName.toLowerCase();
  }

  public boolean columnExists(String family, String qualifier) {
    return getColumn(family, qualifier) != null;
  }

  /**
   * Returns the column's only field, or null when the family or qualifier is not mapped.
   */
  public Field getColumn(String family, String qualifier) {
    Map<String,TreeSet<Field>> columns = this.familyMap.get(family);
    if(columns != null) {
      TreeSet<Field> fields = columns.get(qualifier);
      if(fields != null) {
        return fields.first();
      }
    }
    return null;
  }

  /**
   * Counts fields, which equals the number of mapped columns.
   */
  public int getFieldNum() {
    int count = 0;
    for(Map.Entry<String, Map<String,TreeSet<Field>>> entry : this.familyMap.entrySet()) {
      for(Map.Entry<String, TreeSet<Field>> e : entry.getValue().entrySet()) {
        count += e.getValue().size();
      }
    }
    return count;
  }

  /**
   * Turns a document id back into row key bytes, the inverse of getId. For a BIGINT row key the id
   * 123 is parsed and encoded by the data type; DATE and TIMESTAMP ids are epoch milliseconds;
   * BINARY, STRUCT or no data type take the id as Base64. A numeric id that does not parse throws
   * NumberFormatException.
   */
  public byte[] getRowKey(String id) {
    if(rowKeyDataType == null) {
      return Base64.decode(id);
    }
    switch(rowKeyDataType.getDataType()) {
      case BIGINT:
        return rowKeyDataType.encode(Long.parseLong(id));
      case DOUBLE:
        return rowKeyDataType.encode(Double.parseDouble(id));
      case STRING:
      case VARCHAR:
        return rowKeyDataType.encode(id);
      case INTEGER:
        return rowKeyDataType.encode(Integer.parseInt(id));
      case FLOAT:
        return rowKeyDataType.encode(Float.parseFloat(id));
      case SMALLINT:
        return rowKeyDataType.encode(Short.parseShort(id));
      case TINYINT:
        return rowKeyDataType.encode(Byte.valueOf(id));
      case BINARY:
      case STRUCT:
        return Base64.decode(id);
      case BOOLEAN:
        return rowKeyDataType.encode(Boolean.parseBoolean(id));
      case DATE:
        long timeStamp = Long.parseLong(id);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeStamp);
        Date date = cal.getTime();
        return rowKeyDataType.encode(date);
      case TIMESTAMP:
        return rowKeyDataType.encode(new Timestamp(Long.parseLong(id)));
      default:
        throw new RuntimeException("unknow type " + rowKeyDataType);
    }
  }

  /**
   * Derives the document id from the row key: Base64 text with no data type or for BINARY and
   * STRUCT, epoch milliseconds for DATE and TIMESTAMP, and the decoded value's toString for other
   * types, so a BIGINT key holding 123 gives the id 123.
   */
  private String getId(byte[] rowkey) throws DataMayCorruptException {
    if(rowKeyDataType == null) {
      return Base64.encodeBytes(rowkey);
    }
    switch(rowKeyDataType.getDataType()) {
      case BINARY:
      case STRUCT:
        return Base64.encodeBytes(rowkey);
      case DATE:
        Date date = (Date)rowKeyDataType.decode(rowkey);
        return String.valueOf(date.getTime());
      case TIMESTAMP:
        Timestamp time = (Timestamp)rowKeyDataType.decode(rowkey);
        return String.valueOf(time.getTime());
      default:
        return rowKeyDataType.decode(rowkey).toString();
    }
  }

  /**
   * Builds the document from the put's cells that belong to mapped columns; cells of other columns
   * are ignored and null is returned when none match. If the put holds the partition column, its
   * value picks the partition index; otherwise getIndexName gets null and returns the base index.
   */
  public IndexRequest buildIndexRequestFromPut(Put p) throws IOException {
    XContentBuilder builder = XContentFactory.jsonBuilder().startObject();
    boolean needIndex = false;
    byte[] splitValue = null;
    for (Map.Entry<byte[], List<KeyValue>> entry : p.getFamilyMap().entrySet()) {
      String f = Bytes.toString(entry.getKey());
      Map<String, TreeSet<Field>> columns = this.familyMap.get(f);
      if (columns != null) {
        for (KeyValue kv : entry.getValue()) {
          String column = Bytes.toString(kv.getQualifier());
          TreeSet<Field> fields = columns.get(column);
          if (fields != null) {
            needIndex = true;
            for (Field field : fields) {
              if(this.partition != null && this.partition.field.equals(field)) {
                splitValue = kv.getValue();
              }
              setKvValueWithType(builder, field, kv.getValue());
            }
          }
        }
      }
    }
    builder.endObject();
    if (needIndex) {
      IndexRequest request = new IndexRequest(getIndexName(splitValue)).type(Mapping.INDEXTYPE).id(this.getId(p.getRow())).source(builder);
      // ttl is in seconds and the request takes milliseconds, so 3600 becomes 3600000; values of
      // Integer.MAX_VALUE and above are left off.
      if(this.ttl > 0 && this.ttl < Integer.MAX_VALUE) {
        return request.ttl(this.ttl * 1000);
      } else {
        return request;
      }
    } else {
      return null;
    }
  }

  //get partition index with the value in range
  public List<String> getPartitionIndexNames(Pair<Object, Object> range) {
    if(range == null) {
      throw new IllegalArgumentException("null pointer");
    }
    // Without a partition the list holds only the base name.
    if(this.partition == null) {
      return getAllElasticIndexName();
    }
    return this.partition.getPartitionIndexNames(range);
  }

  //This is not a thread safe interface.
  public String addPartition(byte[] value) throws DataMayCorruptException {
    if(value == null) {
      throw new IllegalArgumentException("null pointer");
    }
    // Returns null when the table is not partitioned.
    if(this.partition == null) {
      return null;
    }
    return this.partition.addPartition(value);
  }

  //get partition index name for the value.
  public String getIndexName(byte[] value) throws IOException {
    // A null value, as when the partition column is absent from a write, falls back to the base
    // index.
    if(this.partition == null || value == null) {
      return this.elasticIndexName;
    }
    return this.partition.getPartitionIndexName(value);
  }

  /**
   * Gives the same result as getFieldName.
   */
  public static String buildFieldNameFromFamilyQualifier(String f, String q) {
    return f + Mapping.DELIMITER + q;
  }

  /**
   * Splits on the delimiter and expects exactly two parts. f1:q1 gives (f1, q1), while f:a:b gives
   * three parts and f: drops its trailing empty part, so both return null.
   */
  public static Pair<String, String> buildFamilyQualifierFromFieldName(String field) {
    String[] ss = field.split(Mapping.DELIMITER);
    if (ss.length == 2) {
      return new Pair<String, String>(ss[0], ss[1]);
    } else {
      return null;
    }
  }
  /**
   * When store-as-source is on, rewrites the put in place: all its cells become one SMILE object
   * keyed family:qualifier, the put's cell map is cleared, and a single cell in storeFamily with
   * qualifier q takes their place. When it is off the put is left as it is.
   */
  public void encodePut(Put p) throws IOException {
    if(p == null) {
      throw new IllegalArgumentException("null pointer");
    }
    if(this.isHbaseStoreAsSource()) {
      XContentBuilder builder = XContentFactory.smileBuilder().startObject();
      for(Map.Entry<byte[], List<KeyValue>> entry : p.getFamilyMap().entrySet()) {
        String f = Bytes.toString(entry.getKey());
        for(KeyValue kv : entry.getValue()) {
          String qualifier = Bytes.toString(kv.getQualifier());
          builder.field(buildFieldNameFromFamilyQualifier(f, qualifier), kv.getValue());
        }
      }
      builder.endObject();
      byte[] value = builder.bytes().toBytes();
      // the encoded cell takes the timestamp of the put's first cell
      CellScanner scanner = p.cellScanner();
      scanner.advance();
      Cell cell = scanner.current();
      // The first cell's timestamp is read before the clear, which would otherwise leave no cell
      // to take it from.
      p.getFamilyCellMap().clear();
      p.add(this.storeFamily, storeQualifier, cell.getTimestamp(), value);
    }
  }

  /**
   * Reverses encodePut by reading the newest packed cell and rebuilding one cell per encoded
   * column, each with the packed cell's timestamp. The result is returned unchanged when
   * store-as-source is off or the packed cell is absent; a packed value that is not a SMILE object
   * throws.
   */
  public Result decodeResult(Result result, Map<byte[], NavigableSet<byte[]>> familyMap) throws IOException {
    if(result == null || familyMap == null) {
      throw new IllegalArgumentException("null pointer");
    }
    if(!this.isHbaseStoreAsSource()) {
      return result;
    }
    Cell cell = result.getColumnLatestCell(this.storeFamily, storeQualifier);
    if(cell == null) {
      return result;
    }
    XContent content = XContentFactory.xContent(XContentType.SMILE);
    XContentParser parser = content.createParser(cell.getValue());
    XContentParser.Token token = parser.nextToken();
    if(token != XContentParser.Token.START_OBJECT) {
      throw new RuntimeException("Invalid encoded result.");
    }
    List<Cell> cells = new ArrayList<Cell>();
    String currentFieldName = null;
    while ((token = parser.nextToken()) != XContentParser.Token.END_OBJECT) {
      if (token == XContentParser.Token.FIELD_NAME) {
        currentFieldName = parser.currentName();
      } else if (token.isValue()){
        // Names that do not split into family and qualifier are skipped.
        Pair<String, String> p = buildFamilyQualifierFromFieldName(currentFieldName);
        if (p == null) {
          continue;
        }
        boolean contains = true;
        if (!this.familyMap.isEmpty()) {
          NavigableSet<byte[]> set = familyMap.get(Bytes.toBytes(p.getFirst()));
          if (set != null) {
            contains = set.contains(Bytes.toBytes(p.getSecond()));
          }
        }
        if(contains) {
          KeyValue kv = new KeyValue(result.getRow(),
                                     Bytes.toBytes(p.getFirst()),
                                     Bytes.toBytes(p.getSecond()),
                                     cell.getTimestamp(),
                                     KeyValue.Type.Put,
                                     parser.binaryValue());
          cells.add(kv);
        }
      }
    }
    // Result.create expects cells in comparator order, and the packed object need not be in that
    // order.
    Collections.sort(cells, cellComparator);
    return Result.create(cells);
  }

  /**
   * Like buildIndexRequestFromPut, but walks the mapping's columns and reads each from the result,
   * taking the newest value through getFamilyMap; null is returned when no mapped column is
   * present.
   */
  public IndexRequest buildIndexRequestFromResult(Result result) throws IOException {
    boolean needIndex = false;
    byte[] splitValue = null;
    XContentBuilder builder = XContentFactory.jsonBuilder().startObject();
    for(Map.Entry<String, Map<String, TreeSet<Field>>> entry : this.familyMap.entrySet()) {
      String family = entry.getKey();
      NavigableMap<byte[],byte[]> columns = result.getFamilyMap(Bytes.toBytes(family));
      if(columns != null) {
        for(Map.Entry<String, TreeSet<Field>> column : entry.getValue().entrySet()) {
          String qualifier = column.getKey();
          byte[] value = columns.get(Bytes.toBytes(qualifier));
          if(value != null) {
            needIndex = true;
            TreeSet<Field> fields = column.getValue();
            for(Field field : fields) {
              if(this.partition != null && this.partition.field.equals(field)) {
                splitValue = value;
              }
              setKvValueWithType(builder, field, value);
            }
          }
        }
      }
    }
    builder.endObject();
    if(needIndex) {
      IndexRequest request = new IndexRequest(getIndexName(splitValue)).type(Mapping.INDEXTYPE).id(this.getId(result.getRow())).source(builder);
      if(this.ttl > 0 && this.ttl < Integer.MAX_VALUE) {
        return request.ttl(this.ttl * 1000);
      } else {
        return request;
      }
    } else {
      return null;
    }
  }

  /**
   * Targets the base index name with the id derived from the row.
   */
  public DeleteRequest buildDeleteRequest(byte[] row) throws DataMayCorruptException {
    return new DeleteRequest(this.elasticIndexName, Mapping.INDEXTYPE, getId(row));
  }

  /**
   * Writes one cell value into the document under family:qualifier. With a data type the value is
   * decoded and a null result skipped. Otherwise string values are always written, while numeric
   * and boolean values are skipped when null or empty and else read as text or as Bytes binary by
   * the encode_as_string flag: integer bytes 00 00 00 2A give 42, and so does the text 42 with the
   * flag set.
   */
  private void setKvValueWithType(XContentBuilder builder, Field field, byte[] value) throws IOException {
    HDataType dataType = field.getDataType();
    if (dataType != null) {
      Object obj = dataType.decode(value);
      if(obj != null) {
        builder.field(field.getFieldName(), obj);
      }
    } else {
      String type = field.getType();
      boolean valueEncodedAsString = field.getValueEncodedAsString();
      if (type.equalsIgnoreCase(Field.STRING)) {
        builder.field(field.getFieldName(), Bytes.toString(value));
      } else if (type.equalsIgnoreCase(Field.FLOAT)) {
        if(value != null && value.length > 0) {
          builder.field(field.getFieldName(), valueEncodedAsString ? Float.parseFloat(Bytes.toString(value)) : Bytes.toFloat(value));
        }
      } else if (type.equalsIgnoreCase(Field.DOUBLE)) {
        if(value != null && value.length > 0) {
          builder.field(field.getFieldName(), valueEncodedAsString ? Double.parseDouble(Bytes.toString(value)) : Bytes.toDouble(value));
        }
      } else if (type.equalsIgnoreCase(Field.BYTE)) {
        if(value != null && value.length > 0) {
          // A byte field without the flag writes the raw byte array.
          builder.field(field.getFieldName(), valueEncodedAsString ? (Object) Byte.valueOf(Byte.parseByte(Bytes.toString(value))) : (Object) value);
        }
      } else if (type.equalsIgnoreCase(Field.SHORT)) {
        if(value != null && value.length > 0) {
          // Shorts are widened to int before being written.
          builder.field(field.getFieldName(), valueEncodedAsString ? (int) Short.parseShort(Bytes.toString(value)) : (int) Bytes.toShort(value));
        }
      } else if (type.equalsIgnoreCase(Field.INTEGER)) {
        if(value != null && value.length > 0) {
          builder.field(field.getFieldName(), valueEncodedAsString ? Integer.parseInt(Bytes.toString(value)) : Bytes.toInt(value));
        }
      } else if (type.equalsIgnoreCase(Field.LONG)) {
        if(value != null && value.length > 0) {
          builder.field(field.getFieldName(), valueEncodedAsString ? Long.parseLong(Bytes.toString(value)) : Bytes.toLong(value));
        }
      } else if (type.equalsIgnoreCase(Field.BOOLEAN)) {
        if(value != null && value.length > 0) {
          builder.field(field.getFieldName(), valueEncodedAsString ? Boolean.parseBoolean(Bytes.toString(value)) : Bytes.toBoolean(value));
        }
      }
    }
  }

  public static String getFieldName(String family, String qualifier) {
    return family + Mapping.DELIMITER + qualifier;
  }

  /**
   * Round trips a two-field mapping through Jackson and prints the JSON and the restored mapping
   * to standard error.
   */
  public static void main(String[] args) throws IOException {
    Mapping mapping = new Mapping("table", true);
    mapping.addField(new Field("f1", "q1"));
    mapping.addField(new Field("f1", "q2"));
    ObjectMapper mapper = new ObjectMapper();
    String json = mapper.defaultPrettyPrintingWriter().writeValueAsString(mapping);

    System.err.println("json : " + json);
    Mapping mapping1 = mapper.readValue(json, Mapping.class);
    System.err.println(mapping1.toString());
  }
}
