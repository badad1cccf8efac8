/*
 * Handles global secondary indexes on top of IndexDescriptor, adding per-index split keys and a
 * table-level compression flag that shape how index tables are created. verifyUpdate parses both
 * from the JSON and then hands the comparison to the inherited verifyUpdate. checkVerifyResult
 * turns the inherited delete, add and update maps into a confirmation text. update then deletes
 * and adds indexes through HyperbaseAdmin, passing the split keys and the compression flag.
 * describeSecondaryIndex reads the region start keys of an existing index table back out as
 * SPLIT_KEYS. The configuration flag hyperbase.json.descriptor.outputhex selects hex or plain text
 * for keys, both when parsing and when printing.
 */
package org.apache.hadoop.hyperbase.newdescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hyperbase.client.HyperbaseAdmin;
import org.apache.hadoop.hyperbase.metadata.HyperbaseMetadata;
import org.apache.hadoop.hyperbase.secondaryindex.CombineIndex;
import org.apache.hadoop.hyperbase.secondaryindex.LOBIndex;
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndex;
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndexUtil;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

public class GlobalIndexDescriptor extends IndexDescriptor {
  /**
   * JSON field names for an index's split keys and for the compression flag of the global index
   * section.
   */
  public static final String SPLIT_KEYS = "SPLIT_KEYS";
  
  public static final String COMPRESSION = "COMPRESSION";
  
  /**
   * Maps an index name to its parsed split keys. It is rebuilt on each verifyUpdate and holds only
   * indexes that gave at least one key.
   */
  private Map<String, List<byte[]>> indexSplitKeys  = new HashMap<>();

  /**
   * Defaults to true and keeps its last value across calls unless the JSON carries COMPRESSION.
   */
  private boolean compression = true;

  public GlobalIndexDescriptor(TableName tableName, Configuration conf) {
    super(tableName, conf, Descriptor.IDENTIFY_GLOBALINDEX);
  }

  @Override
  public UpdateVerifyResult verifyUpdate(HyperbaseMetadata metadata,
      HBaseAdmin hBaseAdmin, JsonNode node, 
      TableDescriptorManager manager)
      throws IOException {
    // Cleared first, so split keys from an earlier verification are not applied to this one.
    indexSplitKeys.clear();
    if(null != node && node.get(DESCRIPTOR_INDEXS) != null) {
      JsonNode indexsNode = node.get(DESCRIPTOR_INDEXS);
      if(indexsNode == null) {
        throw new IOException("parse json globalindex error! indexs not found in globalindex");
      }
      Iterator<JsonNode> indexsItr = indexsNode.getElements();
      while(indexsItr.hasNext()) {
          JsonNode indexNode = indexsItr.next();
          JsonNode splitKeysNode = indexNode.get(GlobalIndexDescriptor.SPLIT_KEYS);
          // The same flag controls output in describeSecondaryIndex, so a descriptor printed with
          // hex keys parses back to the same bytes. With the flag set, "0a" becomes the single
          // byte 0x0A; without it, "0a" becomes the two bytes of that text.
          boolean inputHex = conf.getBoolean("hyperbase.json.descriptor.outputhex", false);
          if(splitKeysNode != null) {
            List<byte[]> splitKeys = new ArrayList<byte[]>();
            Iterator<JsonNode> itr = splitKeysNode.getElements();
            while(itr.hasNext()) {
              if(inputHex) {
                splitKeys.add( Bytes.fromHex(itr.next().getValueAsText()));
              } else {
                splitKeys.add(Bytes.toBytes(itr.next().getValueAsText()));
              }
            }
            // The name is checked only for indexes that list SPLIT_KEYS, because it is needed as
            // the map key.
            if(null == indexNode.get(DESCRIPTOR_INDEX_NAME)) {
              throw new IOException("parse json globalindex error! there is an index's INDEX_NAME not found !");
            }
            // An empty SPLIT_KEYS array adds no entry, so genSplitKeys later returns null for that
            // index.
            if(splitKeys.size() > 0) {
              indexSplitKeys.put(indexNode.get(DESCRIPTOR_INDEX_NAME).getValueAsText(), splitKeys);
            }
          }
      }
      
      // COMPRESSION is read from the top-level node rather than per index, so one value applies to
      // every index added in this update.
      JsonNode compressionNode = node.get(GlobalIndexDescriptor.COMPRESSION);
      if(compressionNode != null) {
        compression = compressionNode.getBooleanValue();
      }
      
      // Both branches delegate to the parent comparison; split keys and compression are parsed
      // only when the index list is present.
      return super.verifyUpdate(metadata, hBaseAdmin, node, manager);
    }
    
    return super.verifyUpdate(metadata, hBaseAdmin, node, manager);
  }
  
  /**
   * Builds one line per index in each category, for example "<identify>: add indexs[idx1], using
   * splitKeys:[a m ]" followed by that index's change tip.
   */
  @Override
  public UpdateVerifyResult checkVerifyResult() {
    StringBuilder strBuilder = new StringBuilder();
    boolean changeExists = false;
    if (!this.getIndexsToDelete().isEmpty()) {
      changeExists = true;
      for (Map.Entry<String, SecondaryIndex> e : this.getIndexsToDelete().entrySet()) {
        strBuilder.append(getIdentify() + ": delete indexs[");
        strBuilder.append(e.getKey());
        strBuilder.append("],");
        strBuilder.append(this.getChangeTips().get(e.getKey()));
        strBuilder.append("\n");
      }
    }

    if (!this.getIndexsToAdd().isEmpty()) {
      changeExists = true;
      for (Map.Entry<String, SecondaryIndex> e : this.getIndexsToAdd().entrySet()) {
        strBuilder.append(getIdentify() + ": add indexs[");
        strBuilder.append(e.getKey());
        strBuilder.append("],");
        // Split keys are shown only for additions, since update passes them only when an index is
        // created.
        if(this.indexSplitKeys.get(e.getKey()) != null ) {
          boolean hexUse = conf.getBoolean("hyperbase.json.descriptor.outputhex", false);
          strBuilder.append(" using splitKeys:[");
          for (byte[] key : indexSplitKeys.get(e.getKey()) ) {
            if(hexUse) {
              strBuilder.append(Bytes.toHex(key) + " ");
            } else {
              strBuilder.append(Bytes.toString(key) + " ");
            }
          }
          strBuilder.append("]");
        }
        strBuilder.append(this.getChangeTips().get(e.getKey()));
        strBuilder.append("\n");
      }
    }

    if (!this.getIndexsToUpdate().isEmpty()) {
      changeExists = true;
      for (Map.Entry<String, SecondaryIndex> e : this.getIndexsToUpdate()
          .entrySet()) {
        strBuilder.append(getIdentify() + ": update indexs[");
        strBuilder.append(e.getKey());
        strBuilder.append("],");
        strBuilder.append(this.getChangeTips().get(e.getKey()));
        strBuilder.append("\n");
      }
    }

    // SUCC when none of the three maps has an entry; otherwise the text goes back for
    // confirmation.
    if(!changeExists) {
      return new UpdateVerifyResult(UpdateVerifyResult.VERIFY_RESULT.SUCC,
          getIdentify() + ": nothing to do due to nothing is changed.");
    }

    return new UpdateVerifyResult(UpdateVerifyResult.VERIFY_RESULT.NEED_DOUBLE_CHECK,
        strBuilder.toString());
  }

  @Override
  public void describeSecondaryIndex(String indexName, SecondaryIndex index, JsonGenerator jgen)
      throws JsonGenerationException, IOException {
    jgen.writeStartObject();

    HyperbaseProtos.SecondaryIndex builder = index.toPb();

    jgen.writeObjectField(DESCRIPTOR_INDEX_NAME, indexName);
    
    // A separate HBaseAdmin is opened for each described index and closed in the finally block,
    // even when the region lookup throws.
    HBaseAdmin admin = new HBaseAdmin(conf);
    try {
      List<HRegionInfo> regions = admin.getTableRegions(SecondaryIndexUtil.getIndexTableName(tableName, Bytes.toBytes(indexName)));
      // A table with a single region has no split points, so SPLIT_KEYS is left out. The first
      // region's empty start key is skipped, so N regions yield N-1 keys: regions starting at "",
      // "m" and "t" give ["m", "t"].
      if(regions != null && regions.size() > 1) {
        boolean outputHex = conf.getBoolean("hyperbase.json.descriptor.outputhex", false);
        jgen.writeArrayFieldStart(GlobalIndexDescriptor.SPLIT_KEYS);
        for (HRegionInfo region : regions) {
          if(null == region.getStartKey() || region.getStartKey().length == 0) {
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
    } finally {
      admin.close();
    }
    

    jgen.writeStringField(DESCRIPTOR_INDEX_UPDATE, String.valueOf(builder.getUpdate()));
    jgen.writeStringField(DESCRIPTOR_INDEX_DCOP, String.valueOf(builder.getDcop()));
    
    // A class field is written only for a LOB descriptor whose index uses one of the LOB class
    // names, or a global descriptor whose index uses one of the combine class names. Full LOBIndex
    // and CombineIndex class names are written as their default short constants.
    if (getIdentify().equals(Descriptor.IDENTIFY_LOB) && (DEFAULT_DESCRIPTOR_INDEX_CLASS_LOB.equals(builder.getClassName())
        || IndexDescriptor.DEFAULT_DESCRIPTOR_INDEX_CLASS_NAME_LOB.equals(builder.getClassName()))
        || (getIdentify().equals(Descriptor.IDENTIFY_GLOBALINDEX) && (DEFAULT_DESCRIPTOR_INDEX_CLASS_COMBINE
            .equals(builder.getClassName()) || IndexDescriptor.DEFAULT_DESCRIPTOR_INDEX_CLASS_NAME_COMBINE
            .equals(builder.getClassName())))) {
      if (LOBIndex.class.getName().equals(builder.getClassName())) {
        jgen.writeObjectField(DESCRIPTOR_INDEX_CLASS, DEFAULT_DESCRIPTOR_INDEX_CLASS_LOB);
      } else if (CombineIndex.class.getName().equals(builder.getClassName())) {
        jgen.writeObjectField(DESCRIPTOR_INDEX_CLASS, DEFAULT_DESCRIPTOR_INDEX_CLASS_COMBINE);
      } else {
        jgen.writeObjectField(DESCRIPTOR_INDEX_CLASS, builder.getClassName());
      }
    }
    
    jgen.writeArrayFieldStart(DESCRIPTOR_INDEX_COLUMNINFOS);
    for (HyperbaseProtos.IndexedColumn info : builder.getColumnsList()) {
      describeIndexedColumnInfo(info, jgen);
    }
    jgen.writeEndArray();

    describeAttachingColumnInfo(builder.getAttachingsList(), jgen);
    jgen.writeEndObject();
  }
  
  @Override
  public void update(HyperbaseAdmin admin, HBaseAdmin hBaseAdmin)
      throws IOException {

    // Returns at once when there is nothing to delete or add.
    if(getIndexsToDelete().isEmpty() && getIndexsToAdd().isEmpty()) {
      return;
    }

    // All deletions run before any addition.
    for (Map.Entry<String, SecondaryIndex> e : this.getIndexsToDelete()
        .entrySet()) {
      admin.deleteGlobalIndex(tableName, Bytes.toBytes(e.getKey()));
    }

    for (Map.Entry<String, SecondaryIndex> e : this.getIndexsToAdd()
        .entrySet()) {
      // An index without parsed split keys gets null, through genSplitKeys.
      admin.addGlobalIndex(tableName, e.getValue(), Bytes.toBytes(e.getKey()),
          genSplitKeys(this.indexSplitKeys.get(e.getKey())), compression);
    }
  }

  /**
   * Copies the list into the array form that addGlobalIndex takes, and returns null for a null or
   * empty list instead of an empty array.
   */
  private byte[][] genSplitKeys(List<byte[]> splitKeys) {
    if(splitKeys == null || splitKeys.size() == 0) {
      return null;
    }
    byte[][] keys = new byte[splitKeys.size()][];
    for(int i=0; i < splitKeys.size(); i++) {
      keys[i] = splitKeys.get(i);
    }
    return keys;
  }
  
  /**
   * @return an empty map if the metadata is null
   */
  @Override
  public Map<String, SecondaryIndex> getTableOriginalIndexs(
      HyperbaseMetadata metadata) {
    // A TreeMap keeps the indexes ordered by name, with the stored byte-array names decoded by
    // Bytes.toString.
    Map<String, SecondaryIndex> indexes = new TreeMap<String, SecondaryIndex>();
    if (metadata != null) {
      Map<byte[], SecondaryIndex> map = metadata.getGlobalIndexes();
      for (Map.Entry<byte[], SecondaryIndex> entry : map.entrySet()) {
        indexes.put(Bytes.toString(entry.getKey()), entry.getValue());
      }
    }
    return indexes;
  }

  public Map<String, List<byte[]>> getIndexSplitKeys() {
    return indexSplitKeys;
  }

  /**
   * Replaces the map object itself; the next verifyUpdate clears whatever map is set here.
   */
  public void setIndexSplitKeys(Map<String, List<byte[]>> indexSplitKeys) {
    this.indexSplitKeys = indexSplitKeys;
  }
}
