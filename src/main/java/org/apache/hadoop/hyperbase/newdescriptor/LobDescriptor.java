/*
 * Handles large-object (LOB) indexes by reusing the comparison in IndexDescriptor. It supplies the
 * table's stored LOBs as the original indexes, and update then applies the resulting deletions
 * before the additions through deleteLob and addLob.
 */
package org.apache.hadoop.hyperbase.newdescriptor;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hyperbase.client.HyperbaseAdmin;
import org.apache.hadoop.hyperbase.metadata.HyperbaseMetadata;
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndex;

public class LobDescriptor extends IndexDescriptor {

  public LobDescriptor(TableName tableName, Configuration conf) {
    super(tableName, conf, Descriptor.IDENTIFY_LOB);
  }

  @Override
  public Map<String, SecondaryIndex> getTableOriginalIndexs(
      HyperbaseMetadata metadata) {
    // Stored LOB names are byte arrays and are decoded with Bytes.toString so they can be matched
    // against the names in the JSON. The HashMap keeps no particular order.
    Map<String, SecondaryIndex> indexes = new HashMap<String, SecondaryIndex>();
    if (metadata != null) {
      Map<byte[], SecondaryIndex> map = metadata.getLobs();
      for (Map.Entry<byte[], SecondaryIndex> entry : map.entrySet()) {
        indexes.put(Bytes.toString(entry.getKey()), entry.getValue());
      }
    }
    return indexes;
  }

  @Override
  public void update(HyperbaseAdmin admin, HBaseAdmin hBaseAdmin)
      throws IOException {

    // Returns early only when the add map, the delete map and the inherited indexCFsExists are all
    // empty.
    if (this.getIndexsToAdd().isEmpty() && this.getIndexsToDelete().isEmpty()
        && this.indexCFsExists.isEmpty()) {
      return;
    }

    for (Map.Entry<String, SecondaryIndex> e : this.getIndexsToDelete()
        .entrySet()) {
      admin.deleteLob(tableName, Bytes.toBytes(e.getKey()));
    }
    for (Map.Entry<String, SecondaryIndex> e : this.getIndexsToAdd()
        .entrySet()) {
      // Every LOB is added with the same fixed trailing arguments, true and -1.
      admin.addLob(tableName, e.getValue(), Bytes.toBytes(e.getKey()), true, -1);
    }

  }
}
