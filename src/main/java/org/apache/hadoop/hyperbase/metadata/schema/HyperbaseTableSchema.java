/*
 * Holds a table's typed layout: a row key type, a family→qualifier→type map of live columns, and a
 * family→qualifier list of discarded columns. It converts to and from protobuf through the
 * protobuf constructor and toPb, and to and from JSON through describe and fromJson, which the
 * annotated Jackson serializer and deserializer call. Every byte-array map uses
 * Bytes.BYTES_COMPARATOR, so lookups match keys by content rather than by array identity. Both
 * loaders add typed columns through addColumn, so its type whitelist applies to protobuf and JSON
 * input alike.
 */
package org.apache.hadoop.hyperbase.metadata.schema;

import com.google.protobuf.HBaseZeroCopyByteString;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hyperbase.datatype.HDataType;
import org.apache.hadoop.hyperbase.datatype.HDataTypeUtil;
import org.apache.hadoop.hyperbase.datatype.TypeException;
import org.apache.hadoop.hyperbase.metadata.schema.serde.HyperbaseTableSchemaJsonDeserializer;
import org.apache.hadoop.hyperbase.metadata.schema.serde.HyperbaseTableSchemaJsonSerializer;
import org.apache.hadoop.hyperbase.secondaryindex.IndexedColumn;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(using = HyperbaseTableSchemaJsonSerializer.class)
@JsonDeserialize(using = HyperbaseTableSchemaJsonDeserializer.class)
public class HyperbaseTableSchema {
  /** the first byte array key is family, second byte array key is qualifier */
  private Map<byte[], Map<byte[], HDataType>> schema = new TreeMap<byte[], Map<byte[], HDataType>>(
      Bytes.BYTES_COMPARATOR);
  /**
   * Per family, the qualifiers of discarded columns. The protobuf constructor appends without
   * checking, so a list can hold the same qualifier twice. Nothing else in this class fills it.
   */
  private Map<byte[], List<byte[]>> discardedCols = new TreeMap<byte[], List<byte[]>>(
      Bytes.BYTES_COMPARATOR);
  /**
   * Stays null after the no-arg constructor. getColumnType also returns it for the row-key
   * pseudo-column of IndexedColumn.
   */
  private HDataType rowKey = null;

  /**
   * The private names below are the JSON field names; describe writes them and fromJson reads
   * them, so a change must keep the two methods in step.
   */
  public final static String SCHEMA = "schema";
  private final static String ROWKEY = "rowkey";
  private final static String COLUMNS = "columns";
  private final static String FAMILY = "family";
  private final static String QUALIFIER = "qualifier";
  private final static String TYPE = "type";

  public HyperbaseTableSchema() {
  }

  /**
   * Rejects null, so a schema built here always has a row key type.
   */
  public HyperbaseTableSchema(HDataType rowKey) {
    if (rowKey == null) {
      throw new IllegalArgumentException("null pointer");
    }

    this.rowKey = rowKey;
  }

  /**
   * Loads the row key first, then the columns, then the discarded list. A family/qualifier pair
   * that appears twice in the column list keeps the type of its last occurrence, because addColumn
   * replaces the earlier type.
   */
  public HyperbaseTableSchema(HyperbaseProtos.HyperbaseTableSchema schema) throws TypeException {
    if (schema == null) {
      throw new IllegalArgumentException("null pointer");
    }

    this.rowKey = HDataTypeUtil.fromPb(schema.getRowkey());

    for (HyperbaseProtos.Column column : schema.getColumnsList()) {
      // A column with no type fails the whole load, and the message names its family and qualifier
      // as UTF-8 text.
      if (!column.hasType()) {
        throw new TypeException("type miss, family : "
            + Bytes.toString(column.getFamily().toByteArray()) + ", qualifier : "
            + Bytes.toString(column.getQualifier().toByteArray()));
      }
      this.addColumn(column.getFamily().toByteArray(), column.getQualifier().toByteArray(),
          HDataTypeUtil.fromPb(column.getType()));
    }

    for (HyperbaseProtos.DiscardedColumn dCol : schema.getDiscardedColsList()) {
      byte[] family = dCol.getFamily().toByteArray();
      byte[] qualifier = dCol.getQualifier().toByteArray();

      // containsKey matches by content because of the comparator, so two entries for the same
      // family bytes share one list.
      if (discardedCols.containsKey(family)) {
        discardedCols.get(family).add(qualifier);
      } else {
        List<byte[]> qs = new ArrayList<byte[]>();
        qs.add(qualifier);
        discardedCols.put(family, qs);
      }
    }
  }

  /**
   * Emits one Column per family/qualifier pair in comparator order, then one DiscardedColumn per
   * listed qualifier, then the row key type.
   */
  public HyperbaseProtos.HyperbaseTableSchema toPb() throws TypeException {
    HyperbaseProtos.HyperbaseTableSchema.Builder builder = HyperbaseProtos.HyperbaseTableSchema.newBuilder();
    for (Map.Entry<byte[], Map<byte[], HDataType>> entry : this.schema.entrySet()) {
      byte[] family = entry.getKey();
      for (Map.Entry<byte[], HDataType> e : entry.getValue().entrySet()) {
        builder.addColumns(HyperbaseProtos.Column.newBuilder()
            .setFamily(HBaseZeroCopyByteString.wrap(family))
            .setQualifier(HBaseZeroCopyByteString.wrap(e.getKey()))
            .setType(HDataTypeUtil.toPb(e.getValue())));
      }
    }

    for (Map.Entry<byte[], List<byte[]>> entry : this.discardedCols.entrySet()) {
      for (byte[] q : entry.getValue()) {
        builder.addDiscardedCols(HyperbaseProtos.DiscardedColumn.newBuilder()
            .setFamily(HBaseZeroCopyByteString.wrap(entry.getKey()))
            .setQualifier(HBaseZeroCopyByteString.wrap(q)));
      }
    }

    builder.setRowkey(HDataTypeUtil.toPb(rowKey));

    return builder.build();
  }

  public HDataType getRowKey() {
    return this.rowKey;
  }

  /**
   * Returns the type previously stored for the pair, or null. For example, adding f:q as INTEGER
   * and then as STRING returns the INTEGER type and keeps STRING.
   */
  public HDataType addColumn(byte[] family, byte[] qualifier, HDataType type) throws TypeException {
    if (family == null || qualifier == null || type == null) {
      throw new IllegalArgumentException("null pointer.");
    }

    checkType(type);

    // The inner map is created on first use and uses the same comparator, so qualifiers also match
    // by content.
    Map<byte[], HDataType> map = schema.get(family);
    if (map == null) {
      map = new TreeMap<byte[], HDataType>(Bytes.BYTES_COMPARATOR);
      schema.put(family, map);
    }

    return map.put(qualifier, type);
  }

  /**
   * A whitelist of the 14 data types a column may have; any other value of getDataType() fails
   * with TypeException before anything is stored.
   */
  private void checkType(HDataType type) throws TypeException {
    switch (type.getDataType()) {
    case BOOLEAN:
    case TINYINT:
    case SMALLINT:
    case INTEGER:
    case BIGINT:
    case DATE:
    case TIMESTAMP:
    case FLOAT:
    case DOUBLE:
    case DECIMAL:
    case VARCHAR:
    case STRING:
    case STRUCT:
    case BINARY:
      return;
    default:
      throw new TypeException("unknown type " + type.getDataType());
    }
  }

  public HDataType getColumnType(byte[] family, byte[] qualifer) {
    // This check runs before the map lookup, so the rowkey family/qualifier pair always resolves
    // to the row key type. An unknown family or qualifier gives null.
    if(Bytes.equals(family, IndexedColumn.ROWKEY_FAMILY) && Bytes.equals(qualifer, IndexedColumn.ROWKEY_QUALIFIER)){
      return this.rowKey;
    }
    Map<byte[], HDataType> map = this.schema.get(family);
    if (map != null) {
      return map.get(qualifer);
    }

    return null;
  }

  /**
   * Returns the live map, not a copy.
   */
  public Map<byte[], Map<byte[], HDataType>> getSchema() {
    return this.schema;
  }

  public Map<byte[], List<byte[]>> getDiscardedCols() {
    return this.discardedCols;
  }

  /**
   * Writes only fields, into an object the caller has already opened. The shape is
   * {"rowkey":{…},"columns":[{"family":…,"qualifier":…,"type":{…}}]}, with names written through
   * Bytes.toString. Discarded columns have no JSON form here.
   */
  public void describe(JsonGenerator jgen) throws IOException {
    jgen.writeObjectFieldStart(ROWKEY);
    HDataTypeUtil.describeType(jgen, rowKey);
    jgen.writeEndObject();

    jgen.writeArrayFieldStart(HyperbaseTableSchema.COLUMNS);
    for (Map.Entry<byte[], Map<byte[], HDataType>> entry : schema.entrySet()) {
      byte[] family = entry.getKey();
      for (Map.Entry<byte[], HDataType> e : entry.getValue().entrySet()) {
        jgen.writeStartObject();
        jgen.writeStringField(HyperbaseTableSchema.FAMILY, Bytes.toString(family));
        jgen.writeStringField(HyperbaseTableSchema.QUALIFIER, Bytes.toString(e.getKey()));
        jgen.writeObjectFieldStart(HyperbaseTableSchema.TYPE);
        HDataTypeUtil.describeType(jgen, e.getValue());
        jgen.writeEndObject();
        jgen.writeEndObject();
      }
    }
    jgen.writeEndArray();
  }

  /**
   * The inverse of describe. An object with no fields gives null. A missing rowkey or columns
   * field, or a column without family, qualifier or type, gives IllegalArgumentException. Names go
   * back through Bytes.toBytes, and each column passes addColumn's type check.
   */
  public static HyperbaseTableSchema fromJson(JsonNode jsonNode) throws TypeException {
    if (jsonNode == null) {
      throw new IllegalArgumentException("null pointer");
    }

    if (!jsonNode.getFieldNames().hasNext()) {
      // an empty json object yields no schema
      return null;
    }

    JsonNode rowkeyNode = jsonNode.get(ROWKEY);
    if (rowkeyNode == null) {
      throw new IllegalArgumentException("invalid json, not rowkey.");
    }

    JsonNode columnsNode = jsonNode.get(COLUMNS);
    if (columnsNode == null) {
      throw new IllegalArgumentException("invalid json, not columns.");
    }

    // The row key type is parsed first, and the single-argument constructor rejects a null result.
    HyperbaseTableSchema schema = new HyperbaseTableSchema(HDataTypeUtil.parseTypeFromJson(rowkeyNode));

    Iterator<JsonNode> columns = columnsNode.getElements();
    while (columns.hasNext()) {
      JsonNode columnNode = columns.next();
      JsonNode familyNode = columnNode.get(FAMILY);
      JsonNode qualifierNode = columnNode.get(QUALIFIER);
      JsonNode typeNode = columnNode.get(TYPE);
      if (familyNode == null || qualifierNode == null || typeNode == null) {
        throw new IllegalArgumentException("invalid json, invalid column.");
      }

      schema.addColumn(Bytes.toBytes(familyNode.getTextValue()),
          Bytes.toBytes(qualifierNode.getTextValue()), HDataTypeUtil.parseTypeFromJson(typeNode));
    }

    return schema;
  }

  /**
   * Fast path: both column maps are equal by value and the row keys are equal (Objects.equals, so
   * two nulls match). Otherwise the families, the qualifier names and the counts must match, and
   * each column, like the row key, is compared only by getDataType() and isFixedWidth(). Two
   * columns whose HDataType objects differ in anything else therefore still match. Discarded
   * columns are never compared.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    HyperbaseTableSchema other = (HyperbaseTableSchema) o;
    if (this.schema.equals(other.schema) && Objects.equals(this.rowKey, other.rowKey)) {
      return true;
    }

    // fall back to comparing data type and fixed width of every column
    if (this.schema.size() == other.schema.size()) {
      for (Map.Entry<byte[], Map<byte[], HDataType>> f : this.schema.entrySet()) {
        if (!other.getSchema().containsKey(f.getKey())) {
          return false;
        }
        // Equal qualifier counts, together with the containsKey test below for each of this
        // schema's qualifiers, make the two qualifier sets identical.
        if (other.getSchema().get(f.getKey()).size() != this.schema.get(f.getKey()).size()) {
          return false;
        }
        for (Map.Entry<byte[], HDataType> q : this.schema.get(f.getKey()).entrySet()) {
          if (!other.getSchema().get(f.getKey()).containsKey(q.getKey())) {
            return false;
          }

          HDataType oHDataType = other.schema.get(f.getKey()).get(q.getKey());
          if (oHDataType.getDataType() != this.schema.get(f.getKey()).get(q.getKey()).getDataType()
              || oHDataType.isFixedWidth() != this.schema.get(f.getKey()).get(q.getKey())
                  .isFixedWidth()) {
            return false;
          }
        }
      }

      // check rowKey; a schema without one equals only another without one
      if (this.rowKey == null || other.rowKey == null) {
        return this.rowKey == other.rowKey;
      }
      if (this.rowKey.getDataType() == other.rowKey.getDataType()
          && this.rowKey.isFixedWidth() == other.rowKey.isFixedWidth()) {
        return true;
      }
    }

    return false;
  }
}
