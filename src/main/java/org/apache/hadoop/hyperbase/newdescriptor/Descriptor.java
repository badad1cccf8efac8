package org.apache.hadoop.hyperbase.newdescriptor;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hyperbase.client.HyperbaseAdmin;
import org.apache.hadoop.hyperbase.metadata.HyperbaseMetadata;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * There are 5 parts need to store when create a hyperbase table:
 * base(column familys info) global local text lob
 */
public abstract class Descriptor {
  public static final String IDENTIFY_BASE = "base";
  
  public static final String IDENTIFY_GLOBALINDEX = "globalindex";
  
  public static final String IDENTIFY_LOCALINDEX = "localindex";
  
  public static final String IDENTIFY_LOB = "lob";
  
  public static final String IDENTIFY_FULLTEXT = "fulltextindex";
  
  /**
   * The lock family that themis adds. When themis is enabled it is hidden from output and never
   * deleted.
   */
  public static final byte[] LOCK_FAMILY_NAME = Bytes.toBytes("L");
  
  // the table name which has the part described here
  protected TableName tableName = null;
  
  protected Configuration conf = null;
  
  protected String identify = null;
  
  public Descriptor(TableName tableName, Configuration conf, String identify){
    this.tableName = tableName;
    this.conf = conf;
    this.identify = identify;
  }
  
  public String getIdentify(){
    return this.identify;
  }
  
  /**
   * Describe in json format the descriptor which belong to a table.
   * 
   * @param metadata
   * @param hBaseAdmin
   * @param jgen
   * @throws IOException
   */
  public abstract void describe(HyperbaseMetadata metadata, HBaseAdmin hBaseAdmin, JsonGenerator jgen) throws IOException;
  
  /**
   * Parse the add/modify node of the json, to verify the updating info yet, should not create table etc.
   * @param metadata 
   * @param hBaseAdmin
   * @param node
   * @param manager 
   * @throws IOException
   */
  public abstract UpdateVerifyResult verifyUpdate(HyperbaseMetadata metadata, HBaseAdmin hBaseAdmin, JsonNode node, TableDescriptorManager manager) throws IOException;
  
  /**
   * Start do the update, only call this method after the method verifyUpdate called, if no exception throw
   * @param admin
   * @param hBaseAdmin
   * @throws IOException
   */
  public abstract void update(HyperbaseAdmin admin, HBaseAdmin hBaseAdmin) throws IOException;
}
