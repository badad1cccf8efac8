/*
 * Turns a JSON tree into a TableDescriptorManager by reading the table name, building a manager,
 * and running verifyUpdate over the whole tree.
 */
package org.apache.hadoop.hyperbase.newdescriptor.serde;

import java.io.IOException;

import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hyperbase.newdescriptor.TableDescriptorManager;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

public class TableDescriptorManagerJsonDeserializer extends
    JsonDeserializer<TableDescriptorManager> {
  @Override
  public TableDescriptorManager deserialize(JsonParser jp, DeserializationContext context)
      throws IOException {

    JsonNode node = jp.getCodec().readTree(jp);

    // The tableName field is required; when it is missing, get returns null and the call on it
    // fails.
    String tableName = node.get(TableDescriptorManager.TABLENAME).getTextValue();
    // The new manager holds open admin connections that the caller of the mapper must close.
    TableDescriptorManager manager =
        new TableDescriptorManager(TableName.valueOf(tableName), HBaseConfiguration.create());
    
    manager.verifyUpdate(node);

    return manager;
  }

  /**
   * Variant for updating an existing manager: no new connections are opened, and only
   * verifyResults is replaced.
   */
  @Override
  public TableDescriptorManager deserialize(JsonParser jp, DeserializationContext context,
      TableDescriptorManager manager) throws IOException {
    JsonNode node = jp.getCodec().readTree(jp);
    
    manager.verifyUpdate(node);

    return manager;
  }
}
