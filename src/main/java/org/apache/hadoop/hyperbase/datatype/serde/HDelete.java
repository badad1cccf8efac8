/*
 * Builds an HBase Delete for one row, whose key is the row object encoded through the table's
 * metadata. The public BuilderHDelete factories are the entry points. The encoded key is kept next
 * to the Delete so callers can read it back through getRow.
 */
package org.apache.hadoop.hyperbase.datatype.serde;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hyperbase.metadata.HyperbaseMetadata;
import org.apache.hadoop.hyperbase.util.SchemaUtil;

public class HDelete {
	private static final Log LOG = LogFactory.getLog(HDelete.class);
	private byte[] row;
	private Delete delete;
	
	private HDelete(Object row, HyperbaseMetadata metadata) throws IOException {
		// Long.MAX_VALUE as the timestamp makes the Delete cover every version of the row, not
		// just versions up to some earlier time.
		this(row, Long.MAX_VALUE, metadata);
	}

	private HDelete(Object row, long timestamp, HyperbaseMetadata metadata) throws IOException {
		// Family and qualifier are passed as null because only the row key is encoded here. The
		// resulting array then backs the Delete over its full length.
		this.row = SchemaUtil.getBinValue(metadata, null, null, row, true);
		this.delete = new Delete(this.row, 0, this.row.length, timestamp);
	}
	
	private HDelete(byte[] row, long timestamp){
		this.delete = new Delete(row,0,row.length,timestamp);
	}
	
	private HDelete(Delete d) {
		this.delete = new Delete(d);
	}

	public static HDelete BuilderHDelete(Object row, HyperbaseMetadata metadata) throws IOException {
		return new HDelete(row, metadata);
	}
	
	public static HDelete BuilderHDelete(Object row, long ts, HyperbaseMetadata metadata) throws IOException {
		return new HDelete(row, ts, metadata);
	}
	
	public Delete getDelete() {
		return this.delete;
	}
	
	public byte[] getRow() {
		return this.row;
	}
}
