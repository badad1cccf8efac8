/*
 * Reads and writes the "base" part of a table's JSON descriptor: its column families, split keys,
 * themis flag and, when metadata exists, its encoded families and schema. describe writes the live
 * table's state through a JsonGenerator. verifyUpdate parses a JSON node and compares it with the
 * existing table, or treats the table as new. It records the pending work in instance fields (the
 * add, delete and update maps, split keys, tips, new schema and encoded families) and returns a
 * summary. update applies what was recorded, so it must follow a successful verifyUpdate on the
 * same instance, which clears the earlier pending state at its start.
 */
package org.apache.hadoop.hyperbase.newdescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hyperbase.client.HyperbaseAdmin;
import org.apache.hadoop.hyperbase.metadata.HyperbaseMetadata;
import org.apache.hadoop.hyperbase.metadata.schema.HyperbaseTableSchema;
import org.apache.hadoop.hyperbase.util.HColumnDescriptorUtil;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

public class BaseDescriptor extends Descriptor {

  /**
   * JSON field holding the array of split keys, written and read as text or as hex depending on
   * hyperbase.json.descriptor.outputhex.
   */
  public static final String BASE_DESCRIPTOR_SPLIT_KEYS = "SPLIT_KEYS";
  
  public static final String BASE_DESCRIPTOR_FAMILIES = "families";
  
  public static final String BASE_DESCRIPTOR_FAMILY = "FAMILY";
  
  // this map store the column familys should to add
  private Map<String, HColumnDescriptor> columnFamilysToAdd = new HashMap<String, HColumnDescriptor>();
  
  // this map store the column familys should to delete 
  private Map<String, HColumnDescriptor> columnFamilysToDelete = new HashMap<String, HColumnDescriptor>();
  
  // this map store the column familys should to update 
  private Map<String, HColumnDescriptor> columnFamilysToUpdate = new HashMap<String, HColumnDescriptor>();
  
  /**
   * Split keys parsed by verifyUpdate, with duplicates removed and sorted in byte order; update
   * uses them only when it creates a new table.
   */
  private List<byte[]> splitKeys = new ArrayList<byte[]>();
  
  // key: columnfamily name,value: tips
  private Map<String, String> changeTips = new HashMap<String, String>();
  
  /**
   * Set by verifyUpdate to true when the table is absent from HBase; update then creates the table
   * instead of altering its column families.
   */
  private boolean willNewTable = false;
  
  /**
   * Schema read from the "schema" node for a new table; it stays null when none is given and is
   * passed as is to createTable.
   */
  private HyperbaseTableSchema newSchema = null;
  
  /**
   * Family-to-qualifier pairs registered after a new table is created; the byte comparator makes
   * array keys compare by content rather than by identity.
   */
  private Map<byte[], byte[]> newEncodedFamilies = new TreeMap<byte[], byte[]>(Bytes.BYTES_COMPARATOR);
  
  public BaseDescriptor(TableName tableName, Configuration conf) {
    super(tableName, conf, Descriptor.IDENTIFY_BASE);
  }
  
  /**
   * Split keys are written only when the table has more than one region, then every family except
   * hidden ones, then THEMIS_ENABLE, taken from the metadata when present and otherwise from the
   * table descriptor.
   */
  public void describe(HyperbaseMetadata metadata, HBaseAdmin hBaseAdmin, JsonGenerator jgen) throws IOException {
    HTableDescriptor tableDescriptor = hBaseAdmin.getTableDescriptor(tableName);
    List<HRegionInfo> regions = hBaseAdmin.getTableRegions(tableName);
    boolean outputHex = conf.getBoolean("hyperbase.json.descriptor.outputhex", false);
    if (regions.size() > 1) {
      jgen.writeArrayFieldStart(BASE_DESCRIPTOR_SPLIT_KEYS);
      for (HRegionInfo region : regions) {
        // The first region starts with an empty key, which is no split point; regions starting at
        // "", "b" and "m" write ["b","m"].
        if (region.getStartKey() == null || region.getStartKey().length == 0) {
          continue;
        }
        if (outputHex) {
          jgen.writeString(Bytes.toHex(region.getStartKey()));
        } else {
          jgen.writeString(Bytes.toString(region.getStartKey()));
        }
      }
      jgen.writeEndArray();
    }
    HColumnDescriptor[] columnDescriptors = tableDescriptor.getColumnFamilies();
    jgen.writeArrayFieldStart(BASE_DESCRIPTOR_FAMILIES);
    for (HColumnDescriptor column : columnDescriptors) {
      // skip local index family here
      if (HColumnDescriptorUtil.isLocalIndexFamily(column)) {
        continue;
      }
      // skip L family when themis is enable
      if (HyperbaseAdmin.isThemisEnable(tableDescriptor)
          && Bytes.equals(LOCK_FAMILY_NAME, column.getName())) {
        continue;
      }
      describeColumnFamily(column, jgen);
    }
    jgen.writeEndArray();
    // Only tables with metadata get ENCODED_FAMILIES and schema; verifyUpdate reads
    // ENCODED_FAMILIES back as objects holding "family" and "qualifier".
    if (metadata != null) {
      jgen.writeBooleanField("THEMIS_ENABLE",
          metadata.isTransactionTable());
      Map<byte[], byte[]> map = metadata.getEncodedFamilies();
      if (!map.isEmpty()) {
        jgen.writeArrayFieldStart("ENCODED_FAMILIES");
        for (Map.Entry<byte[], byte[]> entry : map.entrySet()) {
          jgen.writeStartObject();
          jgen.writeStringField("family", Bytes.toString(entry.getKey()));
          jgen.writeStringField("qualifier", Bytes.toString(entry.getValue()));
          jgen.writeEndObject();
        }
        jgen.writeEndArray();
      }
      if (metadata.getSchema() != null) {
        jgen.writeObjectFieldStart("schema");
        metadata.getSchema().describe(jgen);
        jgen.writeEndObject();
      }
    } else {
      jgen.writeBooleanField("THEMIS_ENABLE",
          HyperbaseAdmin.isThemisEnable(tableDescriptor));
    }
  }
  
  /**
   * Writes the family name, then each stored attribute as a string pair, the shape
   * generateColumnFamily parses back.
   */
  private void describeColumnFamily(HColumnDescriptor column, JsonGenerator jgen)
      throws JsonGenerationException, IOException {
    jgen.writeStartObject();
    jgen.writeStringField(BASE_DESCRIPTOR_FAMILY, column.getNameAsString());
    for (Entry<ImmutableBytesWritable, ImmutableBytesWritable> e : column
        .getValues().entrySet()) {
      jgen.writeStringField(Bytes.toString(e.getKey().get()),
          Bytes.toString(e.getValue().get()));
    }
    jgen.writeEndObject();
  }
  
  /**
   * Builds a descriptor from one JSON family object. When the table exists it starts from that
   * table's current family of the same name, so attributes missing from the JSON keep their
   * present values; otherwise it starts from a fresh descriptor. Each call opens and closes its
   * own HBaseAdmin.
   */
  private HColumnDescriptor generateColumnFamily(JsonNode node)
      throws IOException {
    String familyName = null;
    HColumnDescriptor column = null;
    try {
      // A missing FAMILY field makes get return null, and the resulting exception is turned into
      // an IOException naming the field.
      familyName = node.get(BASE_DESCRIPTOR_FAMILY).getValueAsText();
    } catch (Exception e1) {
      throw new IOException(
          "parse json base families error! one family has no " + BASE_DESCRIPTOR_FAMILY + " !");
    }
    HBaseAdmin admin = new HBaseAdmin(conf);
    try {
      if (admin.tableExists(tableName)) {
        column = admin.getTableDescriptor(tableName).getFamily(Bytes.toBytes(familyName));
      }
    } finally {
      admin.close();
    }
    if (null == column) {
      column = new HColumnDescriptor(familyName);
    }

    // set keys and values
    String k = null;
    Iterator<String> itrFields = node.getFieldNames();
    while (itrFields.hasNext()) {
      k = itrFields.next();
      // FAMILY is the name already applied, not an attribute.
      if (BASE_DESCRIPTOR_FAMILY.equals(k)) {
        continue;
      }
      // SPLIT_FAMILY is stored as text, as setSplitFamily writes it. Any text other than "true"
      // (case ignored) becomes false.
      if (Bytes.equals(HColumnDescriptorUtil.SPLIT_FAMILY, Bytes.toBytes(k))) {
        HColumnDescriptorUtil.setSplitFamily(column, Boolean.parseBoolean(node.get(k).getTextValue()));
      } else {
        // getTextValue returns null for non-text nodes, so "BLOCKSIZE":65536 is rejected while
        // "BLOCKSIZE":"65536" is accepted; blank text is rejected as well.
        String v = node.get(k).getTextValue();
        if (v == null || v.trim().length() == 0) {
          throw new IOException("parse json base " + familyName + " " + k
              + " error." + "Maybe expected format is \"key\":\"value\" ");
        }
        // Overwrites any value copied from the existing family.
        column.setValue(k, v);
      }
    }
    return column;
  }

  /**
   * \"base\":{\"SPLIT_KEYS\":[\"abc\",\"cde\"],\"families\":[{\"FAMILY\":\"cf1\",\"BLOCKSIZE\":\"65536\",...}]}          
   */
  public UpdateVerifyResult verifyUpdate(HyperbaseMetadata metadata, HBaseAdmin hBaseAdmin, JsonNode node, TableDescriptorManager manager) throws IOException {
    // Drops the results of an earlier call so update sees only what this call records.
    changeTips.clear();
    splitKeys.clear();
    columnFamilysToAdd.clear();
    columnFamilysToDelete.clear();
    columnFamilysToUpdate.clear();
    newSchema = null;
    newEncodedFamilies.clear();
    if (node == null) {
      throw new IOException("parse json error ! not base found in json provided !");
    }
    
    // check SPLIT_KEYS
    JsonNode splitKeysNode = node.get(BASE_DESCRIPTOR_SPLIT_KEYS);
    // Split keys are parsed with the same flag describe uses, so its output can be fed back
    // unchanged.
    boolean inputHex = conf.getBoolean("hyperbase.json.descriptor.outputhex", false);
    if (splitKeysNode != null) {
      // The byte-comparing TreeSet removes duplicates and sorts: ["cde","abc","abc"] becomes [abc,
      // cde].
      Set<byte[]> splitSet = new TreeSet<byte[]>(Bytes.BYTES_COMPARATOR);
      Iterator<JsonNode> itr = splitKeysNode.getElements();
      while (itr.hasNext()) {
        if (inputHex) {
          splitSet.add(Bytes.fromHex(itr.next().getValueAsText()));
        } else {
          splitSet.add(Bytes.toBytes(itr.next().getValueAsText()));
        }
      }
      splitKeys.addAll(splitSet);
    }
    
    // Accepts a JSON boolean or text. getBooleanValue gives false for a text node, so the text is
    // then parsed: " TRUE " trims to true, and an absent field means false.
    JsonNode themisEnableNode = node.get("THEMIS_ENABLE");
    boolean themisEnable = (themisEnableNode == null) ? false : themisEnableNode
        .getBooleanValue();
    if (!themisEnable && themisEnableNode != null
        && themisEnableNode.getTextValue() != null) {
      themisEnable = Boolean.parseBoolean(themisEnableNode.getTextValue().trim());
    }
    
    // check family is valid 
    JsonNode familiesNode = node.get(BASE_DESCRIPTOR_FAMILIES);
    if (familiesNode == null) {
      throw new IOException("parse json format exception! " + BASE_DESCRIPTOR_FAMILIES + " not found in " + getIdentify() + " node!");
    }
    Iterator<JsonNode> families = familiesNode.getElements();
    Map<String, HColumnDescriptor> cfs = new HashMap<String, HColumnDescriptor>();
    /*
     * verify info in each column here, if the base is not exists, create here
     */
    boolean hasOneFamily = false;
    // put returns the earlier entry for a repeated name, which marks a duplicate family.
    while (families.hasNext()) {
      hasOneFamily = true;
      JsonNode family = families.next();
      HColumnDescriptor column = generateColumnFamily(family);
      if (cfs.put(column.getNameAsString(), column) != null) {
        throw new IOException("parse error, find duplicate column familys " +
            "named " + column.getNameAsString() + " in " + Descriptor.IDENTIFY_BASE);
      }
    }
    // An empty families array is rejected as well as a missing one.
    if (!hasOneFamily) {
      throw new IOException("parse json error, no " + getIdentify()
          + " family found ! \"base\":{\"" + BASE_DESCRIPTOR_FAMILIES + "\":[{...},...]} should be found");
    }
    
    StringBuilder strBuilder = new StringBuilder();
    willNewTable = !hBaseAdmin.tableExists(tableName);
    // With metadata the table must already exist, and the schema may not change; it is compared
    // only when both the JSON and the metadata carry one, so leaving schema out of the JSON
    // passes.
    if (metadata != null) {
      if (willNewTable) {
        throw new IOException("metadata exists in zk, but table not exists in hbase.");
      }
      boolean isModified = false;
      JsonNode schemaNode = node.get("schema");
      if (schemaNode != null && metadata.getSchema() != null) {
        HyperbaseTableSchema newSchema = HyperbaseTableSchema.fromJson(schemaNode);
        if (!metadata.getSchema().equals(newSchema)) {
          isModified = true;
        }
      }
      if (isModified) {
        throw new IOException("The schema information of table can't " +
            "be modified！");
      } else {
        verifyExistsTableUpdate(hBaseAdmin, cfs);
      }
    } else {
      // The new-table path is reached only when there is no metadata.
      if (willNewTable) {
        verifyNewTableUpdate(strBuilder, cfs, node, themisEnable);
      } else {
        verifyExistsTableUpdate(hBaseAdmin, cfs);
      }
    }
    
    // Builds one line per change, with its tip, in the order delete, add, update. A new table
    // always has families to add, so its result is NEED_DOUBLE_CHECK, led by the "going to create
    // table" line.
    if (!columnFamilysToDelete.isEmpty() || !columnFamilysToAdd.isEmpty()
        || !columnFamilysToUpdate.isEmpty()) {
      boolean changeExists = false;
      if (!columnFamilysToDelete.isEmpty()) {
        changeExists = true;
        for (Entry<String, HColumnDescriptor> e : columnFamilysToDelete.entrySet()) {
          strBuilder.append(getIdentify() + ": delete columnFamily[");
          strBuilder.append(e.getKey());
          strBuilder.append("] ");
          strBuilder.append(changeTips.get(e.getKey()));
          strBuilder.append("\n");
        }
      }
      
      if (!columnFamilysToAdd.isEmpty()) {
        changeExists = true;
        for (Entry<String, HColumnDescriptor> e : columnFamilysToAdd.entrySet()) {
          strBuilder.append(getIdentify() + ": add columnFamily[");
          strBuilder.append(e.getKey());
          strBuilder.append("] ");
          strBuilder.append(changeTips.get(e.getKey()));
          strBuilder.append("\n");
        }
      }
      
      if (!columnFamilysToUpdate.isEmpty()) {
        changeExists = true;
        for (Entry<String, HColumnDescriptor> e : columnFamilysToUpdate.entrySet()) {
          strBuilder.append(getIdentify() + ": update columnFamily[");
          strBuilder.append(e.getKey());
          strBuilder.append("] ");
          strBuilder.append(changeTips.get(e.getKey()));
          strBuilder.append("\n");
        }
      }
      if (!changeExists) {
        return new UpdateVerifyResult(UpdateVerifyResult.VERIFY_RESULT.SUCC,
            getIdentify() + ": nothing to do!");
      }
      return new UpdateVerifyResult(
          UpdateVerifyResult.VERIFY_RESULT.NEED_DOUBLE_CHECK,
          strBuilder.toString());
    } else {
      return new UpdateVerifyResult(UpdateVerifyResult.VERIFY_RESULT.SUCC,
          getIdentify() + ": nothing to do!");
    }
  }

  /**
   * Marks every parsed family for adding and gives each one a tip; with themis on, THEMIS_ENABLE
   * is also written onto each family descriptor.
   */
  private void verifyNewTableUpdate(StringBuilder strBuilder, Map<String, HColumnDescriptor> cfs,
      JsonNode node, boolean themisEnable)
      throws IOException {
    columnFamilysToAdd.putAll(cfs);
    for (Entry<String, HColumnDescriptor> e : cfs.entrySet()) {
      StringBuilder tips = new StringBuilder("due to " + tableName.getNameAsString() + " is a new table");
      // set themis
      if (themisEnable) {
        e.getValue().setValue("THEMIS_ENABLE", "true");
        tips.append(",also enable themis");
      }
      changeTips.put(e.getKey(), tips.toString());
    }
    
    // Header line of the summary, listing split keys in the same text or hex form used for
    // parsing.
    strBuilder.append("going to create table[" + tableName.getNameAsString() + "]");
    if(splitKeys != null && splitKeys.size() > 0){
      boolean hexUse = conf.getBoolean("hyperbase.json.descriptor.outputhex", false);
      strBuilder.append(" using splitKeys:[");
      for(byte[] key : splitKeys){
        if(hexUse){
          strBuilder.append(Bytes.toHex(key) + " ");
        } else {
          strBuilder.append(Bytes.toString(key) + " ");
        }
      }
      strBuilder.append("]");
    }
    strBuilder.append("\n");
    // schema
    JsonNode schemaNode = node.get("schema");
    // A schema is taken only here, for a new table; for existing tables it is only compared.
    if (schemaNode != null) {
      newSchema = HyperbaseTableSchema.fromJson(schemaNode);
    }
    // encoded families
    JsonNode encodedFamiliesNode = node
        .get("ENCODED_FAMILIES");
    if (encodedFamiliesNode != null) {
      Iterator<JsonNode> families = encodedFamiliesNode.getElements();
      // Replaces the map; an entry lacking family or qualifier aborts with
      // IllegalArgumentException rather than IOException.
      newEncodedFamilies = new TreeMap<byte[], byte[]>(Bytes.BYTES_COMPARATOR);
      while (families.hasNext()) {
        JsonNode n = families.next();
        JsonNode familyNode = n.get("family");
        JsonNode qualifierNode = n.get("qualifier");
        if (familyNode == null || qualifierNode == null) {
          throw new IllegalArgumentException("invalid json, invalid encoded family.");
        }
        newEncodedFamilies.put(Bytes.toBytes(familyNode.getTextValue()),
            Bytes.toBytes(qualifierNode.getTextValue()));
      }
    }
  }

  /**
   * Compares the table's families with the parsed ones and mutates cfs: matched names are removed,
   * so the leftovers are the additions. With table families {a,b} and JSON {b,c}, a is deleted, b
   * is checked for changes and c is added.
   */
  private void verifyExistsTableUpdate(HBaseAdmin hBaseAdmin,
      Map<String, HColumnDescriptor> cfs) throws IOException {
    HTableDescriptor tableDescriptor = hBaseAdmin.getTableDescriptor(tableName);
    HColumnDescriptor[] columnDescriptors = tableDescriptor.getColumnFamilies();
    for (HColumnDescriptor column : columnDescriptors) {
      if (!cfs.containsKey(column.getNameAsString())) {
        // should delete this column family, unless it is a local index family
        if (HColumnDescriptorUtil.isLocalIndexFamily(column)) {
          continue;
        }

        // check L family
        if (HyperbaseAdmin.isThemisEnable(tableDescriptor)
            && Bytes.equals(LOCK_FAMILY_NAME, column.getName())) {
          continue;
        }
        columnFamilysToDelete.put(column.getNameAsString(), column);
        changeTips.put(column.getNameAsString(), "due to "
            + column.getNameAsString() + " dose not exists in json");
      } else {
        // check whether column family need to update
        checkColumnFamilyUpdate(cfs.get(column.getNameAsString()), column);
        cfs.remove(column.getNameAsString());
      }
    }
    
    columnFamilysToAdd.putAll(cfs);
    for (Entry<String, HColumnDescriptor> e : cfs.entrySet()) {
      changeTips.put(e.getKey(), "due to " + e.getKey()
          + " does not exists in " + tableName.getNameAsString());
    }
  }

  /**
   * For each attribute of the parsed family, a key missing from srcColumn is added and a differing
   * value overwritten, while equal values are skipped. Any change puts the merged srcColumn into
   * the update map and stores one tip; it returns whether anything changed. Since
   * generateColumnFamily started from the current family, only keys given in the JSON can differ.
   * BLOCKSIZE "65536" against "131072" gives "BLOCKSIZE change from 65536 to 131072".
   */
  private boolean checkColumnFamilyUpdate(HColumnDescriptor newColumn,
      HColumnDescriptor srcColumn) {
    boolean result = false;
    StringBuilder tips = new StringBuilder();
    tips.append("due to ");
    byte tmpValue[] = null;
    for (Entry<ImmutableBytesWritable, ImmutableBytesWritable> e : newColumn
        .getValues().entrySet()) {
      tmpValue = srcColumn.getValue(e.getKey().get());
      if (tmpValue == null) {
        srcColumn.setValue(e.getKey().get(), e.getValue().get());
        tips.append(" " + Bytes.toString(e.getKey().get())
            + " is new property added to  " + srcColumn.getNameAsString() + ".");
      } else {
        if (!Bytes.equals(tmpValue, e.getValue().get())) {
          srcColumn.setValue(e.getKey().get(), e.getValue().get());
          tips.append(" " + Bytes.toString(e.getKey().get())
              + " change from   " + Bytes.toString(tmpValue) + "  to "
              + Bytes.toString(e.getValue().get()) + ".");
        } else {
          continue;
        }
      }
      // Repeated puts for several changed attributes hit the same key and keep a single entry.
      columnFamilysToUpdate.put(srcColumn.getNameAsString(), srcColumn);
      result = true;
    }
    if (result) {
      changeTips.put(newColumn.getNameAsString(), tips.toString());
    }
    return result;
  }

  /**
   * Applies what verifyUpdate recorded and must be called only after it. An existing table with
   * nothing pending is left untouched.
   */
  public void update(HyperbaseAdmin admin, HBaseAdmin hBaseAdmin) throws IOException {
    if (!willNewTable) {
      if (!columnFamilysToDelete.isEmpty() || !columnFamilysToAdd.isEmpty()
          || !columnFamilysToUpdate.isEmpty()) {
        // Families are added, deleted and modified between disableTable and enableTable.
        hBaseAdmin.disableTable(tableName);
        for (Entry<String, HColumnDescriptor> e : columnFamilysToAdd.entrySet()) {
          hBaseAdmin.addColumn(tableName, e.getValue());
        }
        for (Entry<String, HColumnDescriptor> e : columnFamilysToDelete.entrySet()) {
          hBaseAdmin.deleteColumn(tableName, Bytes.toBytes(e.getKey()));
        }
        for (Entry<String, HColumnDescriptor> e : columnFamilysToUpdate.entrySet()) {
          hBaseAdmin.modifyColumn(tableName, e.getValue());
        }
        hBaseAdmin.enableTable(tableName);
      }
    } else {
      // A new table gets exactly the families marked for adding, which verifyNewTableUpdate filled
      // from the JSON.
      HTableDescriptor descriptor = new HTableDescriptor(tableName);
      for (Entry<String, HColumnDescriptor> e : columnFamilysToAdd.entrySet()) {
        descriptor.addFamily(e.getValue());
      }
      if(splitKeys != null && splitKeys.size() > 0){
        admin.createTable(descriptor, newSchema, genSplitKeys());
      } else {
        admin.createTable(descriptor, newSchema);
      }
      // Encoded families are registered only after the table has been created.
      for (Entry<byte[], byte[]> entry : newEncodedFamilies.entrySet()) {
        admin.addEncodedFamily(tableName, entry.getKey(), entry.getValue());
      }
    }
  }
  
  /**
   * Copies the split keys into an array in list order, which is sorted byte order from the
   * TreeSet.
   */
  private byte[][] genSplitKeys(){
    byte[][] keys = new byte[splitKeys.size()][];
    for(int i=0; i<splitKeys.size(); i++){
      keys[i] = splitKeys.get(i);
    }
    return keys;
  }
  
  /**
   * @return the columnFamilysToAdd
   */
  public Map<String, HColumnDescriptor> getColumnFamilysToAdd() {
    // Returns the live map rather than a copy, so changes made by a caller alter what update
    // applies.
    return columnFamilysToAdd;
  }

  /**
   * @param columnFamilysToAdd the columnFamilysToAdd to set
   */
  public void setColumnFamilysToAdd(Map<String, HColumnDescriptor> columnFamilysToAdd) {
    // Replaces the map update reads; the next verifyUpdate clears whichever map is set here.
    this.columnFamilysToAdd = columnFamilysToAdd;
  }

  /**
   * @return the columnFamilysToDelete
   */
  public Map<String, HColumnDescriptor> getColumnFamilysToDelete() {
    // Returns the live map; families in it are deleted by update on an existing table.
    return columnFamilysToDelete;
  }

  /**
   * @param columnFamilysToDelete the columnFamilysToDelete to set
   */
  public void setColumnFamilysToDelete(
      Map<String, HColumnDescriptor> columnFamilysToDelete) {
    // Replaces the delete map; the next verifyUpdate clears whichever map is set here.
    this.columnFamilysToDelete = columnFamilysToDelete;
  }

}
