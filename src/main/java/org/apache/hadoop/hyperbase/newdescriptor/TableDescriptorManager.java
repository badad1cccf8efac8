/*
 * Builds a per-table bundle of descriptors (base, global index, fulltext index and LOB), keyed in
 * a sorted map, and runs describe, pre-update checks, update and update verification over them.
 * The constructor opens a HyperbaseAdmin and an HBaseAdmin and reads the table metadata once; the
 * caller must call close() to release both admins. JSON serialization goes through describe(), and
 * deserialization feeds the parsed tree to verifyUpdate(), which fills verifyResults. update()
 * runs the "base" descriptor before every other one.
 */
package org.apache.hadoop.hyperbase.newdescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hyperbase.client.HyperbaseAdmin;
import org.apache.hadoop.hyperbase.datatype.HDataType;
import org.apache.hadoop.hyperbase.datatype.HDataType.DataType;
import org.apache.hadoop.hyperbase.metadata.HyperbaseMetadata;
import org.apache.hadoop.hyperbase.metadata.schema.HyperbaseTableSchema;
import org.apache.hadoop.hyperbase.newdescriptor.serde.TableDescriptorManagerJsonDeserializer;
import org.apache.hadoop.hyperbase.newdescriptor.serde.TableDescriptorManagerJsonSerializer;
import org.apache.hadoop.hyperbase.secondaryindex.IndexedColumn;
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndex;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(using = TableDescriptorManagerJsonSerializer.class)
@JsonDeserialize(using = TableDescriptorManagerJsonDeserializer.class)
public class TableDescriptorManager {
  public static final String TABLENAME = "tableName";
  public static final String METADATAREPORT = "metadataReport";
  
  /**
   * Sorted by identify key, so describe, update and verifyUpdate all visit descriptors in the same
   * alphabetical key order.
   */
  private TreeMap<String, Descriptor> descriptors = new TreeMap<String, Descriptor>();
  private TableName tableName = null;
  private Configuration conf = null;
  /**
   * Read once at construction; checkBeforeUpdating and verifyUpdate use this snapshot, while
   * describe fetches fresh metadata.
   */
  private HyperbaseMetadata metadata = null;
  private HyperbaseAdmin admin = null;
  private HBaseAdmin hBaseAdmin = null;
  /**
   * Reused across calls; verifyUpdate clears it before refilling, so it holds only the results of
   * the latest verification.
   */
  private List<UpdateVerifyResult> verifyResults = new ArrayList<UpdateVerifyResult>();

  public TableDescriptorManager(TableName tableName, Configuration conf) throws IOException {
    this.tableName = tableName;
    this.conf = conf;
    // init must come first because it sets up the admins and metadata, and it closes them itself
    // if reading metadata fails.
    init();
    initDescriptors();
  }

  private void init() throws IOException {
    admin = new HyperbaseAdmin(conf);
    hBaseAdmin = new HBaseAdmin(conf);
    try {
      metadata = admin.getTableMetadata(tableName);
    } catch (IOException e) {
      // Releases both admins before rethrowing, since no manager is returned to the caller to
      // close them later.
      close();
      throw e;
    }
  }

  /**
   * Closes the two admin connections that the constructor opened.
   */
  public void close() throws IOException {
    try {
      admin.close();
    } finally {
      hBaseAdmin.close();
    }
  }

  private void initDescriptors() {
    Descriptor descriptor;
    BaseDescriptor base = new BaseDescriptor(this.tableName, this.conf);
    // put returns the value already under the key, so the assert catches two descriptors sharing
    // an identify, but only when assertions are enabled.
    descriptor = descriptors.put(base.getIdentify(), base);
    assert (descriptor == null);

    GlobalIndexDescriptor global = new GlobalIndexDescriptor(this.tableName, this.conf);
    descriptor = descriptors.put(global.getIdentify(), global);
    assert (descriptor == null);

    FulltextIndexDescriptor fulltext = new FulltextIndexDescriptor(this.tableName, this.conf);
    descriptor = descriptors.put(fulltext.getIdentify(), fulltext);
    assert (descriptor == null);

    LobDescriptor lob = new LobDescriptor(this.tableName, this.conf);
    descriptor = descriptors.put(lob.getIdentify(), lob);
    assert (descriptor == null);
  }

  public void describe(JsonGenerator jgen) throws IOException {
    String inconsistentReport = null;

    jgen.writeStringField(TABLENAME, tableName.toString());

    if (inconsistentReport != null) {
      jgen.writeStringField(METADATAREPORT, inconsistentReport);
    } else {
      // Reads current metadata from the cluster rather than the field cached at construction, so
      // the output reflects the table as it is now.
      HyperbaseMetadata metadata = admin.getTableMetadata(tableName);

      for (Entry<String, Descriptor> e : descriptors.entrySet()) {
        // Each descriptor writes into its own nested object named by its key, and the matching
        // writeEndObject closes it.
        jgen.writeObjectFieldStart(e.getKey());
        e.getValue().describe(metadata, hBaseAdmin, jgen);
        jgen.writeEndObject();
      }
    }
  }

  /**
   * Only entries keyed "globalindex", "localindex" or "lob" are checked, and their values must be
   * IndexDescriptor for the cast. STRING and DECIMAL columns in added indexes need an explicit
   * segment length, where -1 means unset. For other types it throws when an existing index on the
   * same column stores the type's encode length. A LOB's whole-family column (empty qualifier) has
   * no one type and is passed over.
   */
  public void checkBeforeUpdating() throws IOException {
    // Uses the schema from the metadata snapshot taken in the constructor, not a fresh read.
    HyperbaseTableSchema schema = metadata.getSchema();
    for (Entry<String, Descriptor> indexDesc : descriptors.entrySet()) {
      if (!indexDesc.getKey().equals("globalindex")
          && !indexDesc.getKey().equals("localindex") && !indexDesc.getKey().equals("lob")) {
        continue;
      }

      IndexDescriptor indexDescriptor = (IndexDescriptor) indexDesc.getValue();
      Map<String, SecondaryIndex> addIndexs = indexDescriptor.getIndexsToAdd();
      for (Entry<String, SecondaryIndex> indexEntry : addIndexs.entrySet()) {
        SecondaryIndex index = indexEntry.getValue();
        List<IndexedColumn> indexColumnsInfo = index.getIndexedColumnInfos();
        for (IndexedColumn col : indexColumnsInfo) {
          if (col.getQualifier().length == 0)
            continue;
          HDataType colType = schema.getColumnType(col.getFamily(), col.getQualifier());
          if (colType.getDataType() == DataType.STRING && col.getSegmentLength() == -1) {
            throw new IOException("STRING field must be set length!");
          } else if (colType.getDataType() == DataType.DECIMAL && col.getSegmentLength() == -1) {
            throw new IOException("DECIMAL field must be set length!");
          } else if (colType.getDataType() != DataType.STRING
              && colType.getDataType() != DataType.DECIMAL) {
            // The table's existing indexes are looked up again for each non-STRING, non-DECIMAL
            // column being checked.
            Collection<SecondaryIndex> secondaryIndexs =
                indexDescriptor.getTableOriginalIndexs(metadata).values();
            for (SecondaryIndex si : secondaryIndexs) {
              for (IndexedColumn idx : si.getIndexedColumnInfos()) {
                // Matching is by combined family and qualifier, so an existing index on the same
                // column with a segment length equal to the type's encode length makes the update
                // fail.
                if (idx.getFamilyQualifier().equals(col.getFamilyQualifier())
                    && idx.getSegmentLength() == colType.getEncodeLength(null)) {
                  throw new IOException("Can not modify segment length of "
                      + colType.getDataType().name() + " columns!");
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Requires an entry keyed "base"; without one the first call is made on null and fails before
   * any other descriptor is updated.
   */
  public void update() throws IOException {
    // must update base descriptor firstly
    descriptors.get("base").update(admin, hBaseAdmin);

    for (Entry<String, Descriptor> e : descriptors.entrySet()) {
      if ("base".equals(e.getKey())) {
        continue;
      }

      // Each remaining descriptor updates in key order, and an exception stops the loop, leaving
      // later descriptors unchanged.
      e.getValue().update(admin, hBaseAdmin);
    }
  }

  public List<UpdateVerifyResult> getVerifyResults() {
    return this.verifyResults;
  }
  
  /**
   * Only descriptors whose key appears as a field of the node produce a result, so results line up
   * with the present keys in sorted order, not with the JSON field order.
   */
  public void verifyUpdate(JsonNode node) throws IOException {
    verifyResults.clear();
    for (Entry<String, Descriptor> e : descriptors.entrySet()) {
      JsonNode descriptorNode = node.get(e.getKey());
      if (descriptorNode != null) {
        // Passes this manager so a descriptor can reach the others while verifying.
        verifyResults.add(e.getValue().verifyUpdate(metadata, hBaseAdmin, descriptorNode, this));
      }
    }
  }

  public TreeMap<String, Descriptor> getDescriptors() {
    // Returns the live map, so changes made by a caller affect later describe, update and verify
    // calls.
    return this.descriptors;
  }

  public void setDescriptors(TreeMap<String, Descriptor> descriptors) {
    this.descriptors = descriptors;
  }
}
