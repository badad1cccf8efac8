/*
 * Translates a table's secondary indexes to and from a JSON description and works out what an
 * edited description would change. describe loads the current indexes through the subclass's
 * getTableOriginalIndexs and writes them under "indexs". verifyUpdate reloads them, parses the
 * submitted JSON into SecondaryIndex objects, and sorts each index name into the delete, add or
 * update maps with a reason in changeTips. It then cross-checks the related column families
 * against the "base" descriptor and ends with checkVerifyResult's summary. The per-run maps are
 * instance state that verifyUpdate clears first, so the getters reflect its latest call unless a
 * setter replaced a map; behaviour forks on getIdentify() being "lob", "localindex" or
 * "globalindex".
 */
package org.apache.hadoop.hyperbase.newdescriptor;

import com.google.protobuf.HBaseZeroCopyByteString;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hyperbase.datatype.HDataType;
import org.apache.hadoop.hyperbase.datatype.TypeException;
import org.apache.hadoop.hyperbase.metadata.HyperbaseMetadata;
import org.apache.hadoop.hyperbase.metadata.schema.HyperbaseTableSchema;
import org.apache.hadoop.hyperbase.secondaryindex.Column;
import org.apache.hadoop.hyperbase.secondaryindex.CombineIndex;
import org.apache.hadoop.hyperbase.secondaryindex.IndexedColumn;
import org.apache.hadoop.hyperbase.secondaryindex.LOBIndex;
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndex;
import org.apache.hadoop.hyperbase.util.HColumnDescriptorUtil;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.mortbay.log.Log;

/**
 * Subclasses provide getTableOriginalIndexs and an identify string; the string decides which JSON
 * keys are written or required, which index classes are accepted and whether each index owns an
 * HBase column family named after it.
 */
public abstract class IndexDescriptor extends Descriptor {
  
  //constants
  public static final String DESCRIPTOR_INDEXS = "indexs";
  /**
   * Keys of one index object inside the "indexs" array; the column-info keys are used inside the
   * indexColumnInfos and attachingColumnInfos arrays.
   */
  public static final String DESCRIPTOR_INDEX_NAME = "INDEX_NAME";
  public static final String DESCRIPTOR_INDEX_CLASS = "INDEX_CLASS";
  public static final String DESCRIPTOR_INDEX_UPDATE = "UPDATE";
  public static final String DESCRIPTOR_INDEX_DCOP = "DCOP";
  public static final String DESCRIPTOR_INDEX_COLUMNINFOS = "indexColumnInfos";
  public static final String DESCRIPTOR_ATTACHING_COLUMNINFOS = "attachingColumnInfos";
  public static final String DESCRIPTOR_INDEX_COLUMNINFO_FAMILY = "FAMILY";
  public static final String DESCRIPTOR_INDEX_COLUMNINFO_QUALIFY = "QUALIFY";
  public static final String DESCRIPTOR_INDEX_COLUMNINFO_SEGMENTLENGTH = "SEGMENT_LENGTH";
  public static final String DESCRIPTOR_INDEX_COLUMNINFO_LOCATION = "LOCATION";
  
  /**
   * Short class names are what describe writes; on input either the short name or the full class
   * name is accepted, and the full name is what gets stored in the protobuf.
   */
  public static final String DEFAULT_DESCRIPTOR_INDEX_CLASS_LOB = "LOB_INDEX";
  public static final String DEFAULT_DESCRIPTOR_INDEX_CLASS_NAME_LOB = LOBIndex.class.getName();
  public static final String DEFAULT_DESCRIPTOR_INDEX_CLASS_COMBINE = "COMBINE_INDEX";
  public static final String DEFAULT_DESCRIPTOR_INDEX_CLASS_NAME_COMBINE = CombineIndex.class.getName();
  public static final boolean DEFAULT_DESCRIPTOR_INDEX_UPDATE = true;
  public static final boolean DEFAULT_DESCRIPTOR_INDEX_DCOP = true;
  /**
   * Defaults used when an optional key is absent; a LOCATION of -1 counts as unset, and
   * describeIndexedColumnInfo leaves it out of the output.
   */
  public static final byte[] DEFAULT_DESCRIPTOR_INDEX_COLUMNINFO_FAMILY = Bytes.toBytes("f");
  public static final byte[] DEFAULT_DESCRIPTOR_INDEX_COLUMNINFO_QUALIFY = Bytes.toBytes("q");
  public static final int DEFAULT_DESCRIPTOR_INDEX_COLUMNINFO_SEGMENTLENGTH = 16;
  public static final int DEFAULT_DESCRIPTOR_INDEX_COLUMNINFO_LOCATION = -1;
  
  //class variables
  
  private Map<String, SecondaryIndex> indexsToDelete = new HashMap<String, SecondaryIndex>();
  private Map<String, SecondaryIndex> indexsToUpdate = new HashMap<String, SecondaryIndex>();
  private Map<String, SecondaryIndex> indexsToAdd = new HashMap<String, SecondaryIndex>();
  private Map<String, SecondaryIndex> indexsOriginal = new HashMap<String, SecondaryIndex>();
  /**
   * One reason string per index name; a later put for the same name replaces the earlier reason,
   * so a cascade delete from a base family change overrides a diff reason.
   */
  private Map<String, String> changeTips = new HashMap<String, String>();
  /**
   * Per-index text describing family property changes, filled by parseIndexs only for lob and
   * localindex.
   */
  private Map<String, String> changePropertiesTips = new HashMap<String, String>();
  /**
   * Family descriptors of existing index families keyed by index name; parseIndexs treats any name
   * missing here as a new family. verifyUpdate clears it before calling getTableOriginalIndexs, so
   * that call is where it can be filled for the run.
   */
  protected Map<String, HColumnDescriptor> indexCFsExists = new HashMap<String, HColumnDescriptor>();
  /**
   * Families that parseIndexs created for index names not found in indexCFsExists.
   */
  protected Map<String, HColumnDescriptor> indexCFsToAdd = new HashMap<String, HColumnDescriptor>();
  
  public IndexDescriptor(TableName tableName, Configuration conf, String description) {
    super(tableName, conf, description);
    
    //build key constants
    keyConstantsMap.put(IndexDescriptor.DESCRIPTOR_INDEX_NAME, true);
    keyConstantsMap.put(IndexDescriptor.DESCRIPTOR_INDEX_CLASS, true);
    keyConstantsMap.put(IndexDescriptor.DESCRIPTOR_INDEX_UPDATE, false);
    keyConstantsMap.put(IndexDescriptor.DESCRIPTOR_INDEX_DCOP, false);
    keyConstantsMap.put(IndexDescriptor.DESCRIPTOR_INDEX_COLUMNINFOS, true);
    keyConstantsMap.put(IndexDescriptor.DESCRIPTOR_INDEX_COLUMNINFO_FAMILY, true);
    keyConstantsMap.put(IndexDescriptor.DESCRIPTOR_INDEX_COLUMNINFO_QUALIFY, true);
    keyConstantsMap.put(IndexDescriptor.DESCRIPTOR_INDEX_COLUMNINFO_SEGMENTLENGTH, false);
    keyConstantsMap.put(IndexDescriptor.DESCRIPTOR_INDEX_COLUMNINFO_LOCATION, false);
  }
  
  
  
  @Override
  public void describe(HyperbaseMetadata metadata, HBaseAdmin admin,
      JsonGenerator jgen) throws IOException {
    
    // Replaces indexsOriginal with a fresh load, then writes one JSON object per index.
    indexsOriginal = getTableOriginalIndexs(metadata);
    jgen.writeArrayFieldStart(DESCRIPTOR_INDEXS);
    for(Map.Entry<String, SecondaryIndex> e :  indexsOriginal.entrySet()) {
      describeSecondaryIndex(e.getKey(), e.getValue(), jgen);
    }
    jgen.writeEndArray();
  }
  
  public abstract Map<String, SecondaryIndex> getTableOriginalIndexs(HyperbaseMetadata metadata);
  
  /**
   * Writes one index as a JSON object: name, UPDATE (not for lob), DCOP, optionally INDEX_CLASS,
   * for lob and localindex the index family's properties, then indexed columns and attaching
   * columns.
   */
  public void describeSecondaryIndex(String indexName, SecondaryIndex index, JsonGenerator jgen) throws IOException {
    jgen.writeStartObject();
    HyperbaseProtos.SecondaryIndex builder = index.toPb();
    jgen.writeObjectField(DESCRIPTOR_INDEX_NAME, indexName);
    if(!"lob".equals(getIdentify())) {
      jgen.writeStringField(DESCRIPTOR_INDEX_UPDATE, String.valueOf(builder.getUpdate()));
    }
    jgen.writeStringField(DESCRIPTOR_INDEX_DCOP, String.valueOf(builder.getDcop()));
    
    // INDEX_CLASS is written only when the index class fits this descriptor kind, for example a
    // CombineIndex under "localindex" or "globalindex", or a LOBIndex under "lob"; any other class
    // is left out.
    if((getIdentify().equals("lob") &&
        (DEFAULT_DESCRIPTOR_INDEX_CLASS_LOB.equals(builder.getClassName()) ||
            DEFAULT_DESCRIPTOR_INDEX_CLASS_NAME_LOB.equals(builder.getClassName())
         )) ||
        ((getIdentify().equals("localindex") || 
            getIdentify().equals("globalindex")) &&
        (DEFAULT_DESCRIPTOR_INDEX_CLASS_COMBINE.equals(builder.getClassName()) ||
            DEFAULT_DESCRIPTOR_INDEX_CLASS_NAME_COMBINE.equals(builder.getClassName()))
            )) {
      // Full class names are turned back into short names, for example CombineIndex's class name
      // becomes "COMBINE_INDEX", which parseIndexs and buildSecondaryIndex accept when the JSON is
      // read back.
      if(LOBIndex.class.getName().equals(builder.getClassName())) {
        jgen.writeObjectField(DESCRIPTOR_INDEX_CLASS, DEFAULT_DESCRIPTOR_INDEX_CLASS_LOB);
      } else if(CombineIndex.class.getName().equals(builder.getClassName())) {
        jgen.writeObjectField(DESCRIPTOR_INDEX_CLASS, DEFAULT_DESCRIPTOR_INDEX_CLASS_COMBINE);
      } else {
        jgen.writeObjectField(DESCRIPTOR_INDEX_CLASS, builder.getClassName());
      }
    }
    
    // Every key and value of the HBase family named after the index is written as a top-level
    // field of the index object; parseIndexs reads any field that is not one of the reserved keys
    // back as a family property, so these survive a describe-then-update cycle.
    if(getIdentify().equals("localindex") || getIdentify().equals("lob")) {
      // A separate admin is opened from conf and closed in the finally block whether or not the
      // lookup throws.
      HBaseAdmin admin = new HBaseAdmin(conf);
      try {
        HColumnDescriptor indexCF = admin.getTableDescriptor(tableName).getFamily(Bytes.toBytes(indexName));
        for(Map.Entry<ImmutableBytesWritable, ImmutableBytesWritable> e : indexCF.getValues().entrySet()) {
          jgen.writeStringField(Bytes.toString(e.getKey().get()), Bytes.toString(e.getValue().get()));
        }
      } finally {
        admin.close();
      }
    }
    
    jgen.writeArrayFieldStart(DESCRIPTOR_INDEX_COLUMNINFOS);
    for(HyperbaseProtos.IndexedColumn info : builder.getColumnsList()) {
      describeIndexedColumnInfo(info, jgen);
    }
    jgen.writeEndArray();
    
    describeAttachingColumnInfo(builder.getAttachingsList(), jgen);
    
    jgen.writeEndObject();
  }
  
  protected void describeAttachingColumnInfo(List<HyperbaseProtos.Column> attachList, JsonGenerator jgen) throws IOException {
    jgen.writeArrayFieldStart(DESCRIPTOR_ATTACHING_COLUMNINFOS);
    for(HyperbaseProtos.Column info : attachList) {
      jgen.writeStartObject();
      jgen.writeObjectField(DESCRIPTOR_INDEX_COLUMNINFO_FAMILY, Bytes.toString(info.getFamily().toByteArray()));
      jgen.writeObjectField(DESCRIPTOR_INDEX_COLUMNINFO_QUALIFY, Bytes.toString(info.getQualifier().toByteArray()));
      jgen.writeEndObject();
    }
    jgen.writeEndArray();
  }
  
  protected void describeIndexedColumnInfo(HyperbaseProtos.IndexedColumn info, JsonGenerator jgen) throws IOException {
    jgen.writeStartObject();
    jgen.writeObjectField(DESCRIPTOR_INDEX_COLUMNINFO_FAMILY, Bytes.toString(info.getColumn().getFamily().toByteArray()));
    jgen.writeObjectField(DESCRIPTOR_INDEX_COLUMNINFO_QUALIFY, Bytes.toString(info.getColumn().getQualifier().toByteArray()));
    jgen.writeObjectField(DESCRIPTOR_INDEX_COLUMNINFO_SEGMENTLENGTH, String.valueOf(info.getSegmentLength()));
    // A location equal to the -1 default is omitted, matching the default applied when LOCATION is
    // absent on input.
    if(DEFAULT_DESCRIPTOR_INDEX_COLUMNINFO_LOCATION != info.getLocation()) {
      jgen.writeObjectField(DESCRIPTOR_INDEX_COLUMNINFO_LOCATION, info.getLocation());
    }
    jgen.writeEndObject();
  }
  
  @Override
  public UpdateVerifyResult verifyUpdate(HyperbaseMetadata metadata,
      HBaseAdmin hBaseAdmin, JsonNode node,
      TableDescriptorManager tableDescriptorManager) throws IOException {
    
    Log.info("verifyUpdate " + getIdentify() + " start ");
    // All per-run state is cleared before the original indexes are loaded, so nothing from an
    // earlier call leaks into this diff.
    indexsToAdd.clear();
    indexsToDelete.clear();
    indexsToUpdate.clear();
    indexsOriginal.clear();
    indexCFsExists.clear();
    indexCFsToAdd.clear();
    changeTips.clear();
    changePropertiesTips.clear();
    indexsOriginal = getTableOriginalIndexs(metadata);
    // No "indexs" key (or no JSON at all) means every existing index is deleted; indexsToDelete
    // becomes the same map object as indexsOriginal, and no family checks run in this branch.
    if(node == null || node.get(DESCRIPTOR_INDEXS) == null) {
      indexsToDelete = indexsOriginal;
      for(Map.Entry<String, SecondaryIndex> e : indexsToDelete.entrySet()) {
        changeTips.put(e.getKey(), "due to " + e.getKey() + " in " + tableName.getNameAsString() + ", but not in json");
      }
    } else {
      //parse json
      Map<String, SecondaryIndex> updateIndexs = parseIndexs(node.get(DESCRIPTOR_INDEXS), metadata);
      
      // With existing indexes, names only in the original are deleted, names in both go through
      // checkIfUpdateNeeds, and names only in the JSON are added.
      if(indexsOriginal != null && indexsOriginal.size() != 0) {
        //compare updateIndexs with the original index
        //part1 -- checkout if original index exists in json index
        for(Map.Entry<String, SecondaryIndex> e : indexsOriginal.entrySet()) {
          if(updateIndexs.get(e.getKey()) == null) {
            indexsToDelete.put(e.getKey(), e.getValue());
            changeTips.put(e.getKey(), "due to " + e.getKey() + " in " + tableName.getNameAsString() + ", but not in json");
            continue;
          }
          // An index whose definition differs is put into both indexsToDelete and indexsToAdd
          // under the same name, meaning drop and rebuild.
          this.checkIfUpdateNeeds(e.getKey(), e.getValue(), updateIndexs.get(e.getKey()));
        }
        
        //part2 -- whether json index exists in original index or not
        for(Map.Entry<String, SecondaryIndex> e : updateIndexs.entrySet()) {
          if(indexsOriginal.get(e.getKey()) == null) {
            indexsToAdd.put(e.getKey(), e.getValue());
            changeTips.put(e.getKey(), "due to " + e.getKey() + " in json,but not in " + tableName.getNameAsString());
          }
        }
        
      } else {
        if(updateIndexs.size() > 0) {
          // indexsToAdd becomes the parsed map itself, so later removals from indexsToAdd also
          // change updateIndexs.
          indexsToAdd = updateIndexs;
          for(Map.Entry<String, SecondaryIndex> e : indexsToAdd.entrySet()) {
            changeTips.put(e.getKey(), "due to " + e.getKey() + " in json,but not in " + tableName.getNameAsString());
          }
        }
      }
      
      // Family checks depend on whether the table already exists: existing tables are checked
      // against their current families, new ones against the families the base descriptor will
      // add.
      HBaseAdmin admin = new HBaseAdmin(conf);
      if(admin.tableExists(tableName)) {
        HTableDescriptor tableDesc = admin.getTableDescriptor(tableName);
        BaseDescriptor baseDesc = (BaseDescriptor)tableDescriptorManager.getDescriptors().get("base");
        for(Map.Entry<String, SecondaryIndex> e : indexsOriginal.entrySet()) {
          List<String> indexRelatedFamily = this.parseFamily(e.getValue());
          for(String relatedFamily : indexRelatedFamily) {
            // If a base family such as "cf1" is scheduled for deletion and not re-added, every
            // original index touching "cf1" is dropped instead of added or updated, with a cascade
            // reason.
            if(baseDesc.getColumnFamilysToDelete().get(relatedFamily) != null &&
                 baseDesc.getColumnFamilysToAdd().get(relatedFamily) == null) {
              indexsToAdd.remove(e.getKey());
              indexsToUpdate.remove(e.getKey());
              indexsToDelete.put(e.getKey(), e.getValue());
              changeTips.put(e.getKey(), "due to base table's family[" + relatedFamily + 
                  "] will be deleted,cascade delete related index " + getIdentify() + "[" + e.getKey() + 
                  "]");
            }
            
            // An original index whose family is neither in the current table nor among the base
            // families to add is also moved to the delete set.
            if(tableDesc.getFamily(Bytes.toBytes(relatedFamily)) == null && baseDesc.getColumnFamilysToAdd().get(relatedFamily) == null) {
              indexsToAdd.remove(e.getKey());
              indexsToUpdate.remove(e.getKey());
              indexsToDelete.put(e.getKey(), e.getValue());
              changeTips.put(e.getKey(), "due to base table's family[" + relatedFamily + 
                  "] does not exists currently, this index will not be added " + getIdentify() + "[" + e.getKey() + 
                  "]");
            }
          }
        }
        
        //check the indexs to add
        for(Map.Entry<String, SecondaryIndex> e : indexsToAdd.entrySet()) {
          List<String> indexsFamilies = this.parseFamily(e.getValue());
          //check if family exists
          for(String family : indexsFamilies) {
            if(tableDesc.getFamily(Bytes.toBytes(family)) == null) {
              indexsToAdd.remove(e.getKey());
              admin.close();
              throw new IOException(changeTips.get(e.getKey()) + ", one " + getIdentify() + 
                  "'s related family[" + family + "] dose not exists in original table!!! " +
                  		"please check your json !");
            }
          }
        }
      } else { //table is not exists, check if base table's new families contains the family required by indexs
        BaseDescriptor baseDesc = (BaseDescriptor)tableDescriptorManager.getDescriptors().get("base");
        
        //check the indexs to add
        for(Map.Entry<String, SecondaryIndex> e : indexsToAdd.entrySet()) {
          List<String> indexsFamilies = this.parseFamily(e.getValue());
          //check if family exists
          for(String family : indexsFamilies) {
            if(baseDesc.getColumnFamilysToAdd().get(family) == null) {
              indexsToUpdate.remove(e.getKey());
              indexsToAdd.remove(e.getKey());
              admin.close();
              throw new IOException(changeTips.get(e.getKey()) + ", one " + getIdentify() + 
                  "'s related family[" + family + "] dose not exists in original table's families" +
                  		baseDesc.getColumnFamilysToAdd().keySet() + "!!! please check your json !");
            }
          }
        }
      }
      admin.close();
    }
    
    Log.info("verifyUpdate " + getIdentify() + " completed . ");
    // The result text is built from the maps filled above, not returned from the branches.
    return checkVerifyResult();
  }
  
  /**
   * Collects the family names of the indexed columns, skipping the rowKey pseudo-family since it
   * is not a real column family; a family used by two columns appears twice.
   */
  private List<String> parseFamily(SecondaryIndex index) {
    List<String> family = new ArrayList<String>();
    for(IndexedColumn info : index.getIndexedColumnInfos()) {
      if(Bytes.equals(info.getFamily(), IndexedColumn.ROWKEY_FAMILY)) {
        continue;
      }
      family.add(Bytes.toString(info.getFamily()));
    }
    
    return family;
  }
  
  /**
   * Turns the delete, add and update maps into one message, one line per index plus any property
   * lines. Returns SUCC with a "nothing is changed" message when every section is empty, otherwise
   * NEED_DOUBLE_CHECK with the message.
   */
  public UpdateVerifyResult checkVerifyResult() {
    
    StringBuilder strBuilder = new StringBuilder();
    boolean changeExists = false;
    //processing deleted indexs
    if(!indexsToDelete.isEmpty()) {
      changeExists = true;
      for(Map.Entry<String, SecondaryIndex> e : indexsToDelete.entrySet()) {
        strBuilder.append(this.getIdentify() + ": delete indexs[");
        strBuilder.append(e.getKey());
        strBuilder.append("] ");
        strBuilder.append(changeTips.get(e.getKey()));
        strBuilder.append("\n");
        
        // lob and localindex indexes own a column family named after the index, so deleting the
        // index also reports deleting that family.
        if(getIdentify().equals("lob")||getIdentify().equals("localindex")) {
          strBuilder.append("delete " + getIdentify() + " related cf: " + e.getKey());
          strBuilder.append("\n");
        }
      }
    }
    
    if(!indexsToAdd.isEmpty()) {
      changeExists = true;
      for(Map.Entry<String, SecondaryIndex> e : indexsToAdd.entrySet()) {
        strBuilder.append(this.getIdentify() + ": add indexs[");
        strBuilder.append(e.getKey());
        strBuilder.append("] ");
        strBuilder.append(changeTips.get(e.getKey()));
        strBuilder.append("\n");
        if(changePropertiesTips.get(e.getKey()) != null) {
          strBuilder.append(changePropertiesTips.get(e.getKey()));
          strBuilder.append("\n");
        }
      }
    }
    
    if(!indexsToUpdate.isEmpty()) {
      changeExists = true;
      for(Map.Entry<String, SecondaryIndex> e : indexsToUpdate.entrySet()) {
        strBuilder.append(this.getIdentify() + ": update indexs[");
        strBuilder.append(e.getKey());
        strBuilder.append("] ");
        strBuilder.append(changeTips.get(e.getKey()));
        strBuilder.append("\n");
        if(changePropertiesTips.get(e.getKey()) != null) {
          strBuilder.append(changePropertiesTips.get(e.getKey()));
          strBuilder.append("\n");
        }
      }
    } else {
      // Without update entries, a non-empty indexCFsExists makes every entry in
      // changePropertiesTips a reported property update, even one whose text only names the family
      // with no "set" lines.
      if(!indexCFsExists.isEmpty()) {
        changeExists = true;
        for(Map.Entry<String, String> e : this.changePropertiesTips.entrySet()) {
          strBuilder.append(this.getIdentify() + ": update indexs[");
          strBuilder.append(e.getKey());
          strBuilder.append("] properties\n");
          if(changePropertiesTips.get(e.getKey()) != null) {
            strBuilder.append(changePropertiesTips.get(e.getKey()));
            strBuilder.append("\n");
          }
        }
      }
    }
    
    if(!changeExists) {
      return new UpdateVerifyResult(UpdateVerifyResult.VERIFY_RESULT.SUCC, getIdentify() + 
          ": nothing to do due to nothing is changed.");
    }
    return new UpdateVerifyResult(UpdateVerifyResult.VERIFY_RESULT.NEED_DOUBLE_CHECK, strBuilder.toString());
  }
  
  private Map<String, Boolean> keyConstantsMap = new HashMap<String, Boolean>();
  /**
   * Returns the child node or null for an optional key; throws for a missing required key. A key
   * not registered in keyConstantsMap whose node is missing makes the Boolean unboxing throw a
   * NullPointerException, so every key passed here must be registered in the constructor.
   */
  private JsonNode checkAndGet(JsonNode parent, String attrName) throws IOException {
    JsonNode res = parent.get(attrName);
    if(res == null && keyConstantsMap.get(attrName)) {
      throw new IOException("parse json " + getIdentify() + " fail! " + "missing attr :" + attrName);
    }
    return res;
  }
  
  /**
   * Builds index name to SecondaryIndex from the "indexs" array; for lob and localindex it also
   * updates or creates the index family descriptor from the object's extra fields. Two objects
   * with the same name leave only the later one in the map.
   */
  private Map<String, SecondaryIndex> parseIndexs(JsonNode indexsNode, HyperbaseMetadata metadata) throws IOException {
    Map<String, SecondaryIndex> indexMap = new HashMap<String, SecondaryIndex>();
    Iterator<JsonNode> itr = indexsNode.getElements();
    JsonNode tmpNode = null;
    while(itr.hasNext()) {
      JsonNode indexNode = itr.next();
      tmpNode = checkAndGet(indexNode, DESCRIPTOR_INDEX_NAME);
      String indexName = tmpNode == null ? "f" : tmpNode.getValueAsText();
      
      String indexClass = DEFAULT_DESCRIPTOR_INDEX_CLASS_COMBINE;
      if(getIdentify().equalsIgnoreCase("lob")) {
        indexClass = DEFAULT_DESCRIPTOR_INDEX_CLASS_LOB;
      } else if(getIdentify().equalsIgnoreCase("globalindex") || getIdentify().equalsIgnoreCase("localindex")){
        indexClass = DEFAULT_DESCRIPTOR_INDEX_CLASS_COMBINE;
      }
      tmpNode = checkAndGet(indexNode, DESCRIPTOR_INDEX_CLASS);
      indexClass = tmpNode == null ? indexClass : tmpNode.getValueAsText();
      
      tmpNode = checkAndGet(indexNode, DESCRIPTOR_INDEX_UPDATE);
      // Accepts both JSON booleans and text: true gives true via getBooleanValue, "true" gives
      // false there but true via Boolean.parseBoolean; anything else gives false.
      boolean update = tmpNode == null ? DEFAULT_DESCRIPTOR_INDEX_UPDATE : tmpNode.getBooleanValue() || Boolean.parseBoolean(tmpNode.getValueAsText());
      
      tmpNode = checkAndGet(indexNode, DESCRIPTOR_INDEX_DCOP);
      boolean dcop = tmpNode == null ? DEFAULT_DESCRIPTOR_INDEX_DCOP : tmpNode.getBooleanValue() || Boolean.parseBoolean(tmpNode.getValueAsText());
      
      //compare JsonNode with HColumnDescriptor values
      if("lob".equals(getIdentify()) || "localindex".equals(getIdentify())){
        HColumnDescriptor indexCFDesc = indexCFsExists.get(indexName);
        StringBuilder indexCfTips = new StringBuilder();
        if(indexCFDesc == null) {
          indexCFDesc = new HColumnDescriptor(indexName);
          indexCFsToAdd.put(indexName, indexCFDesc);
          indexCfTips.append("add " + this.getIdentify() + " related family[ " + indexName + " ]");
        } else {
          indexCfTips.append("update " + this.getIdentify() + " related family[ " + indexName + " ]");
        }
        
        Iterator<String> itrFields = indexNode.getFieldNames();
        while(itrFields.hasNext()) {
          String k = itrFields.next();
          // Any field other than these six is treated as a family property.
          if(!DESCRIPTOR_INDEX_DCOP.equals(k) && !DESCRIPTOR_INDEX_CLASS.equals(k) && !DESCRIPTOR_INDEX_COLUMNINFOS.equals(k) 
              && !DESCRIPTOR_INDEX_NAME.equals(k) && !DESCRIPTOR_INDEX_UPDATE.equals(k)
              && !DESCRIPTOR_ATTACHING_COLUMNINFOS.equals(k)) {
            // SPLIT_FAMILY is stored as boolean bytes, not text: "true" is parsed to a boolean and
            // compared to the stored bytes, and a tip line is added only if they differ.
            if(Bytes.equals(HColumnDescriptorUtil.SPLIT_FAMILY, Bytes.toBytes(k))) {
              if(!Bytes.equals(indexCFDesc.getValue(HColumnDescriptorUtil.SPLIT_FAMILY), Bytes.toBytes(Boolean.parseBoolean(indexNode.get(k).getTextValue())))) {
                indexCFDesc.setValue(HColumnDescriptorUtil.SPLIT_FAMILY, Bytes.toBytes(Boolean.parseBoolean(indexNode.get(k).getTextValue())));
                indexCfTips.append("\n set " + k + " to " + indexNode.get(k).getTextValue());
              }
              continue;
            }
            
            // Other properties are compared as text, so only a new or different value is set and
            // reported.
            if(indexCFDesc.getValue(k)!=null && indexCFDesc.getValue(k).equals(indexNode.get(k).getValueAsText())) {
              continue;
            } else {
              indexCFDesc.setValue(k, indexNode.get(k).getValueAsText());
              indexCfTips.append("\n set " + k + " to " + indexNode.get(k).getValueAsText());
            }
          }
        }
        // A tip is stored for every lob or localindex index, even when it holds only the
        // "add"/"update" header line.
        changePropertiesTips.put(indexName, indexCfTips.toString());
      }
      
      List<IndexedColumn> indexedColumns = parseIndexedColumnInfo(indexNode, indexName, metadata);
      
      List<Column> attachingColumns = parseAttachingColumnInfo(indexNode);
      
      indexMap.put(indexName, buildSecondaryIndex(indexClass, update, dcop, indexedColumns,attachingColumns));
    }
    
    return indexMap;
  }
  
  /**
   * Attaching columns are optional as a list, but each entry needs both FAMILY and QUALIFY or
   * parsing fails.
   */
  private List<Column> parseAttachingColumnInfo(JsonNode indexNode) throws IOException {
    List<Column> columns = new ArrayList<Column>();
    
    JsonNode columnsNode = indexNode.get(DESCRIPTOR_ATTACHING_COLUMNINFOS);
    if(columnsNode != null) {
      Iterator<JsonNode> iter = columnsNode.getElements();
      while(iter.hasNext()) {
        JsonNode columnNode = iter.next();
        JsonNode familyNode = columnNode.get(DESCRIPTOR_INDEX_COLUMNINFO_FAMILY);
        JsonNode qualifierNode = columnNode.get(DESCRIPTOR_INDEX_COLUMNINFO_QUALIFY);
        if(familyNode == null || qualifierNode == null) {
          throw new IOException("family and qualifer missing in attaching column.");
        }
        columns.add(new Column(Bytes.toBytes(familyNode.getValueAsText()),Bytes.toBytes(qualifierNode.getValueAsText())));
      }
    }
    return columns;
  }
  
  /**
   * Parses the indexed columns in JSON order; that order matters because checkIfUpdateNeeds
   * compares columns by position.
   */
  private List<IndexedColumn> parseIndexedColumnInfo(JsonNode indexNode, String indexName, HyperbaseMetadata metadata) throws IOException {
    JsonNode indexInfoList = checkAndGet(indexNode, DESCRIPTOR_INDEX_COLUMNINFOS);
    boolean isRowKeyColumnExists = false;
    List<IndexedColumn> list = new ArrayList<IndexedColumn>();
    if(indexInfoList != null) {
      Iterator<JsonNode> itrInfos = indexInfoList.getElements();
      while(itrInfos.hasNext()) {
        JsonNode infoNode = itrInfos.next();
        JsonNode tmpNode = checkAndGet(infoNode, DESCRIPTOR_INDEX_COLUMNINFO_FAMILY);
        byte[] family = tmpNode == null ? DEFAULT_DESCRIPTOR_INDEX_COLUMNINFO_FAMILY : Bytes.toBytes(tmpNode.getValueAsText());

        tmpNode = checkAndGet(infoNode, DESCRIPTOR_INDEX_COLUMNINFO_QUALIFY);
        byte[] qualify = tmpNode == null ? DEFAULT_DESCRIPTOR_INDEX_COLUMNINFO_QUALIFY : Bytes.toBytes(tmpNode.getValueAsText());
        
        if(Bytes.equals(family, IndexedColumn.ROWKEY_FAMILY) && Bytes.equals(qualify, IndexedColumn.ROWKEY_QUALIFIER)) {
          isRowKeyColumnExists = true;
        }
        
        tmpNode = checkAndGet(infoNode, DESCRIPTOR_INDEX_COLUMNINFO_SEGMENTLENGTH);
        // Segment length resolution: an explicit SEGMENT_LENGTH wins; otherwise the schema type's
        // encode length is used, unless the column is STRING, which must be explicit; with no type
        // or no metadata the default of 16 is used.
        int segmentLength = -1;
        if(tmpNode != null) {
          segmentLength = Integer.parseInt(tmpNode.getValueAsText());
        } else if(metadata!= null) {
          HyperbaseTableSchema schema = metadata.getSchema();
          HDataType type = schema.getColumnType(family, qualify);
          if(type != null) {
            if(type.getDataType() == HDataType.DataType.STRING){
              throw new IOException("Must set segment length for STRING index column!");
            } else {
              segmentLength = type.getEncodeLength(null);
            }
          } else {
            segmentLength = DEFAULT_DESCRIPTOR_INDEX_COLUMNINFO_SEGMENTLENGTH;
          }
        } else {
          segmentLength = DEFAULT_DESCRIPTOR_INDEX_COLUMNINFO_SEGMENTLENGTH;
        }
     
        // For global and local indexes the length must be at least 1; an explicit
        // "SEGMENT_LENGTH":"0" is rejected here.
        if(segmentLength < 1 && 
            (getIdentify().equals("globalindex") || getIdentify().equals("localindex"))) { 
          throw new IOException("parse json " + getIdentify() + " " + DESCRIPTOR_INDEX_COLUMNINFOS + " error! " +
            indexName + " " + DESCRIPTOR_INDEX_COLUMNINFO_SEGMENTLENGTH + " > 0 is expected !!!");
        }
        
        tmpNode = checkAndGet(infoNode, DESCRIPTOR_INDEX_COLUMNINFO_LOCATION);
        int location = tmpNode == null ? DEFAULT_DESCRIPTOR_INDEX_COLUMNINFO_LOCATION : tmpNode.getIntValue();
        list.add(new IndexedColumn(family, qualify, null, location, segmentLength));
      }
      
      // Global and local indexes must list the rowKey column among their indexed columns; an index
      // without it fails to parse.
      if(!isRowKeyColumnExists && 
          (getIdentify().equals("globalindex") || 
              getIdentify().equals("localindex"))) {
        throw new IOException(getIdentify() + " parse error , " + indexName + " must provide rowKey indexedColumnInfo such as "+
            "{\"FAMILY\":\"rowKey\",\"QUALIFY\":\"rowKey\",\"SEGMENT_LENGTH\":18} !");
      }
    }
    
    return list;
  }
  
  /**
   * Builds the concrete index from the parsed values; either a short or a full class name selects
   * the type, and the protobuf always gets the full class name, so a short name in JSON still
   * compares equal to a stored full name. Any other class name is an error.
   */
  private SecondaryIndex buildSecondaryIndex(String indexClass, boolean update, boolean dcop, List<IndexedColumn> indexedColumns, List<Column> attachingColumns) throws IOException {
    SecondaryIndex index = null;
    if(indexClass.equals(DEFAULT_DESCRIPTOR_INDEX_CLASS_COMBINE) || indexClass.equals(CombineIndex.class.getName())) {
      HyperbaseProtos.SecondaryIndex.Builder builder = HyperbaseProtos.SecondaryIndex.newBuilder();
      builder.setDcop(dcop);
      builder.setUpdate(update);
      builder.setClassName(CombineIndex.class.getName());
      for(IndexedColumn info : indexedColumns) {
        builder.addColumns(info.toPb());
      }
      
      for(Column info : attachingColumns) {
        builder.addAttachings(info.toColumnPb());
      }
      
      try {
        index = new CombineIndex(builder.build());
      } catch(Exception e) {
        throw new IOException("parse json error ! build CombineIndex failed!", e);
      }
    } else if(indexClass.equals(DEFAULT_DESCRIPTOR_INDEX_CLASS_LOB) || indexClass.equals(LOBIndex.class.getName())) {
      //lob index takes exactly one indexed column
      HyperbaseProtos.SecondaryIndex.Builder builder = HyperbaseProtos.SecondaryIndex.newBuilder();
      builder.setUpdate(update);
      builder.setDcop(dcop);
      builder.setClassName(LOBIndex.class.getName());
      // A LOB index is rejected unless exactly one indexed column is given.
      if(indexedColumns == null || 
          indexedColumns.size() != 1) {
        throw new IOException("parse json error! lob index currently supports one LOB famliy to create for a time! such as indexColumnInfos:[{\"FAMILY\":\"f\",\"QUALIFY\",\"q\"}] ");
      }
      for(IndexedColumn info : indexedColumns) {
        HyperbaseProtos.IndexedColumn.Builder infoBuilder = HyperbaseProtos.IndexedColumn.newBuilder();
        infoBuilder.setColumn(HyperbaseProtos.Column.newBuilder().setFamily(
            HBaseZeroCopyByteString.wrap(info.getFamily())).setQualifier(
            HBaseZeroCopyByteString.wrap(info.getQualifier())));
        // The location comes from the column's getIndex value, and the segment length is copied as
        // parsed.
        infoBuilder.setLocation(info.getIndex());
        infoBuilder.setSegmentLength(info.getSegmentLength());
        builder.addColumns(infoBuilder.build());
      }
      try {
        index = new LOBIndex(builder.build());
      } catch(Exception e) {
        throw new IOException("parse json error ! build LOBIndex failed!", e);
      }
    } else {
      throw new IOException("parse json error ! build secondaryindex failed !, unknown class " + indexClass);
    }
    
    return index;
  }
  
  /**
   * Checks in order class name, DCOP, UPDATE, column count, then each column by position; the
   * first difference puts the index in both the delete and add sets and records its reason.
   * Attaching columns are not compared.
   */
  private void checkIfUpdateNeeds(String indexName, SecondaryIndex original, SecondaryIndex custom) throws TypeException {
    HyperbaseProtos.SecondaryIndex originalBuilder = original.toPb();
    HyperbaseProtos.SecondaryIndex customBuilder = custom.toPb();
    
    if(!originalBuilder.getClassName().equals(customBuilder.getClassName())) {
      //secondary index is needed to rebuild
      indexsToDelete.put(indexName, original);
      indexsToAdd.put(indexName, custom);
      changeTips.put(indexName, "due to INDEX_CLASS updated from " + 
          original.getClass().getSimpleName() + " to " + custom.getClass().getSimpleName());
      return;
    }
    
    if(originalBuilder.getDcop() != customBuilder.getDcop()) {
      indexsToDelete.put(indexName, original);
      indexsToAdd.put(indexName, custom);
      changeTips.put(indexName, "due to DCOP changed from " + 
          originalBuilder.getDcop() + " to " + customBuilder.getDcop());
      return;
    }
    
    if(originalBuilder.getUpdate() != customBuilder.getUpdate()) {
      indexsToDelete.put(indexName, original);
      indexsToAdd.put(indexName, custom);
      changeTips.put(indexName, "due to UPDATE changed from " + 
          originalBuilder.getUpdate() + " to " + customBuilder.getUpdate());
      return;
    }
    List<HyperbaseProtos.IndexedColumn> originalInfos = originalBuilder.getColumnsList();
    List<HyperbaseProtos.IndexedColumn> customInfos = customBuilder.getColumnsList();
    if(originalInfos.size() != customInfos.size()) {
      //secondary index is needed to rebuild
      indexsToDelete.put(indexName, original);
      indexsToAdd.put(indexName, custom);
      changeTips.put(indexName, "due to json " + DESCRIPTOR_INDEX_COLUMNINFOS + " has " + 
          customInfos.size() + " infos, but actual " + DESCRIPTOR_INDEX_COLUMNINFOS + " has " + originalInfos.size() + " infos");
      return;
    }
    
    // Comparison is by position, so listing the same columns in a different order also triggers a
    // rebuild.
    for(int i = 0; i < originalInfos.size(); i++) {
      //check IndexedColumn
      if(!this.isEqual(originalInfos.get(i), customInfos.get(i), indexName)) {
        //secondary index is needed to rebuild
        indexsToDelete.put(indexName, original);
        indexsToAdd.put(indexName, custom);
        break;
      }
    }
  }
  
  /**
   * Compares family, qualifier and segment length only, writing the first mismatch into
   * changeTips; LOCATION is not compared, so a location change alone reports the columns as equal.
   */
  private boolean isEqual(HyperbaseProtos.IndexedColumn original, HyperbaseProtos.IndexedColumn custom, String indexName) {
    if(!original.getColumn().getFamily().equals(custom.getColumn().getFamily())) {
      changeTips.put(indexName, 
          "due to json " + DESCRIPTOR_INDEX_COLUMNINFOS + " does not match actual " + DESCRIPTOR_INDEX_COLUMNINFOS + ", family from " + Bytes.toString(original.getColumn().getFamily().toByteArray()) + 
          " change to " + Bytes.toString(custom.getColumn().getFamily().toByteArray()));
      return false;
    }
    if(!original.getColumn().getQualifier().equals(custom.getColumn().getQualifier())) {
      changeTips.put(indexName, 
          "due to json " + DESCRIPTOR_INDEX_COLUMNINFOS + " does not match actual " + DESCRIPTOR_INDEX_COLUMNINFOS + ", qualifier from " + Bytes.toString(original.getColumn().getQualifier().toByteArray()) + 
          " change to " + Bytes.toString(custom.getColumn().getQualifier().toByteArray()));
      return false;
    }
    if(original.getSegmentLength() != custom.getSegmentLength()) {
      changeTips.put(indexName, 
          "due to json " + DESCRIPTOR_INDEX_COLUMNINFOS + " does not match actual " + DESCRIPTOR_INDEX_COLUMNINFOS + ", SegmentLength from " + original.getSegmentLength() + 
          " change to " + custom.getSegmentLength());
      return false;
    }
    
    return true;
  }

  /**
   * Holds the outcome of the latest verifyUpdate; after the no-JSON branch this is the same map
   * object as indexsOriginal.
   */
  public Map<String, SecondaryIndex> getIndexsToDelete() {
    return indexsToDelete;
  }

  public void setIndexsToDelete(Map<String, SecondaryIndex> indexsToDelete) {
    this.indexsToDelete = indexsToDelete;
  }

  public Map<String, SecondaryIndex> getIndexsToUpdate() {
    return indexsToUpdate;
  }

  public void setIndexsToUpdate(Map<String, SecondaryIndex> indexsToUpdate) {
    this.indexsToUpdate = indexsToUpdate;
  }

  public Map<String, SecondaryIndex> getIndexsToAdd() {
    return indexsToAdd;
  }

  public void setIndexsToAdd(Map<String, SecondaryIndex> indexsToAdd) {
    this.indexsToAdd = indexsToAdd;
  }

  public Map<String, SecondaryIndex> getIndexsOriginal() {
    return indexsOriginal;
  }

  public void setIndexsOriginal(Map<String, SecondaryIndex> indexsOriginal) {
    this.indexsOriginal = indexsOriginal;
  }

  /**
   * Reasons keyed by index name, used to build the verification message and the text of
   * family-check exceptions.
   */
  public Map<String, String> getChangeTips() {
    return changeTips;
  }

  public void setChangeTips(Map<String, String> changeTips) {
    this.changeTips = changeTips;
  }
}
