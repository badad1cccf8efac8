package org.apache.hadoop.hyperbase.datatype.serde;

import java.io.IOException;

import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hyperbase.metadata.HyperbaseMetadata;
import org.apache.hadoop.hyperbase.util.SchemaUtil;

/**
 * Wraps an HBase Put whose row key and values are encoded with the table metadata, so callers can
 * pass typed values instead of raw bytes.
 */
public class HPut {
	private Put put;
	private HyperbaseMetadata metadata;

	private HPut(Object row, HyperbaseMetadata metadata) throws IOException {
		this.metadata = metadata;
		this.put = new Put(SchemaUtil.getBinValue(metadata, null, null, row, true));
	}

	public static HPut BuilderPut(Object row, HyperbaseMetadata metadata) throws IOException {
		return new HPut(row, metadata);
	}

	/**
	 * The value is encoded with the type the schema gives family:qualifier.
	 */
	public void add(byte[] family, byte[] qualifier, Object value) throws IOException {
		put.addColumn(family, qualifier, SchemaUtil.getBinValue(metadata, family, qualifier, value, false));
	}

	public Put getPut() {
		return this.put;
	}
}
