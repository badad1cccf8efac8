package org.apache.hadoop.hyperbase.client;

import java.io.Closeable;
import java.io.IOException;

import org.apache.hadoop.hbase.client.HTableInterface;

/**
 * Base of the tables that answer scans through an index. A subclass opens the data table into
 * table.
 */
public abstract class BaseIndexHTable implements Closeable {
  protected HTableInterface table = null;

  @Override
  public void close() throws IOException {
    table.close();
  }
}
