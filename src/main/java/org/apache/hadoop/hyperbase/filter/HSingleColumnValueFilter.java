/*
 * Single-column value filter that takes its comparison value as a String and turns it into the
 * table's stored binary form before comparing. encodeValue looks up the table's cached metadata,
 * parses the string into a typed object for that column, then encodes it. The encoded bytes feed a
 * BinaryComparator, so matching follows byte order of the encoded form.
 */
package org.apache.hadoop.hyperbase.filter;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.filter.BinaryComparator;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hyperbase.metadata.HyperbaseMetadata;
import org.apache.hadoop.hyperbase.util.SchemaUtil;

public class HSingleColumnValueFilter extends SingleColumnValueFilter {
	
static final Log LOG = LogFactory.getLog(HSingleColumnValueFilter.class);
	
	public HSingleColumnValueFilter(String tableName, byte[] family, byte[] qualifier, CompareFilter.CompareOp compareOp, String value) throws IOException {
		// Without a Configuration argument, a fresh HBase configuration is loaded from classpath
		// resources on each construction.
		this(tableName, HBaseConfiguration.create(), family, qualifier, compareOp, value);
	}
	
	public HSingleColumnValueFilter(String tableName, Configuration conf, byte[] family, byte[] qualifier, CompareFilter.CompareOp compareOp, String value) throws IOException {
		// encodeValue is static, so it can run inside the super call, before the filter object
		// exists.
		super(family, qualifier, compareOp, new BinaryComparator(encodeValue(tableName, conf, family, qualifier, value)));
	}
	
	protected HSingleColumnValueFilter(String tableName, byte[] family, byte[] qualifier, CompareFilter.CompareOp compareOp, String value, boolean filterIfMissing, boolean latestVersionOnly) throws IOException {
		this(tableName,HBaseConfiguration.create(), family, qualifier, compareOp, value, filterIfMissing, latestVersionOnly);
	}
	
	protected HSingleColumnValueFilter(String tableName, Configuration conf, byte[] family, byte[] qualifier, CompareFilter.CompareOp compareOp, String value, boolean filterIfMissing, boolean latestVersionOnly) throws IOException {
		super(family, qualifier, compareOp, new BinaryComparator(encodeValue(tableName, conf, family, qualifier, value)), filterIfMissing, latestVersionOnly);
	}
	
	private static byte[] encodeValue(String tableName, Configuration conf, byte[] family, byte[] qualifier, String value) throws IOException {
		try {
			HyperbaseMetadata metadata = HyperbaseMetadata.getMetaDataInCache(conf, TableName.valueOf(tableName));
			Object o = SchemaUtil.genObjectFromPuts(metadata, value, family, qualifier);
			// Any parse, lookup or encoding failure is wrapped so that constructors only need to
			// declare IOException.
			return SchemaUtil.getBinValue(metadata, family, qualifier, o, false);
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

}
