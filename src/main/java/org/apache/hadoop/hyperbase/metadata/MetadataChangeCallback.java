package org.apache.hadoop.hyperbase.metadata;

import org.apache.hadoop.hbase.TableName;

/**
 * Told the new metadata of a table each time it changes; null once the metadata is deleted.
 */
public interface MetadataChangeCallback {
  void afterMetadataChange(TableName tableName, HyperbaseMetadata hyperbaseMetadata);
}
