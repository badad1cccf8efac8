/*
 * Handles the local secondary indexes of one table. It reads the table's current local indexes
 * from metadata into a map keyed by index name. It then applies the pending changes held by the
 * parent, deleting local indexes and then adding local indexes through the admin client.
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

public class LocalIndexDescriptor extends IndexDescriptor {

	/**
	 * Instantiates a new local index descriptor.
	 *
	 * @param tableName
	 *            the table name
	 * @param conf
	 *            the configuration
	 */
	public LocalIndexDescriptor(TableName tableName, Configuration conf) {
		// Passes the fixed kind tag "localindex" to the parent along with the table and
		// configuration.
		super(tableName, conf, "localindex");
	}

	/* (non-Javadoc)
	 * @see org.apache.hadoop.hyperbase.newdescriptor.IndexDescriptor#getTableOriginalIndexs(org.apache.hadoop.hyperbase.metadata.HyperbaseMetadata)
	 */
	@Override
	public Map<String, SecondaryIndex> getTableOriginalIndexs(
			HyperbaseMetadata indexMetadata) {
		// The result is an empty map, not null, when no metadata is given.
		Map<String, SecondaryIndex> indexs = new HashMap<String, SecondaryIndex>();
		if (indexMetadata != null) {
			Map<byte[], SecondaryIndex> map = indexMetadata.getLocalIndexes();
			for (Map.Entry<byte[], SecondaryIndex> e : map.entrySet()) {
				// Byte-array keys are decoded to strings so that entries can be looked up by name.
				indexs.put(Bytes.toString(e.getKey()), e.getValue());
			}
		}
		return indexs;
	}

	/* (non-Javadoc)
	 * @see org.apache.hadoop.hyperbase.newdescriptor.IndexDescriptor#update(org.apache.hadoop.hyperbase.client.HyperbaseAdmin, org.apache.hadoop.hbase.client.HBaseAdmin)
	 */
	@Override
	public void update(HyperbaseAdmin admin, HBaseAdmin hadmin)
			throws IOException {
		// Nothing is sent to the admin when no deletes, adds or index column-family entries are
		// pending.
		if (this.getIndexsToDelete().isEmpty() && this.getIndexsToAdd().isEmpty()
				&& this.indexCFsExists.isEmpty()) {
			return;
		}

		// Deletes run before adds, so a name present in both sets is dropped and then recreated.
		for (Map.Entry<String, SecondaryIndex> e : this.getIndexsToDelete().entrySet()) {
			admin.deleteLocalIndex(tableName, Bytes.toBytes(e.getKey()));
		}

		for (Map.Entry<String, SecondaryIndex> e : this.getIndexsToAdd().entrySet()) {
			admin.addLocalIndex(tableName, e.getValue(), Bytes.toBytes(e.getKey()), true);
		}
	}

}
