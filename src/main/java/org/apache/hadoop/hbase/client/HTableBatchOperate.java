/*
 * Forwards reads, writes and configuration calls to one wrapped HTableInterface, and adds a
 * client-side buffer for deletes. deleteWithBuffer collects Delete objects and hands the whole
 * buffer to the table's batch delete once it holds deleteBufferSize entries. flushCommits and
 * close send any deletes still buffered before flushing or closing the wrapped table. The delete
 * buffer and its threshold belong to this wrapper, while the write buffer and auto-flush settings
 * belong to the wrapped table.
 */
package org.apache.hadoop.hbase.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.classification.InterfaceAudience;
import org.apache.hadoop.hbase.classification.InterfaceStability;

/**
 * Wrapper around an HTableInterface for batch operations,
 * with an additional buffer for deletes.
 */
@InterfaceAudience.Public
@InterfaceStability.Stable
public class HTableBatchOperate {
  private HTableInterface htable = null;

  // used for table delete with buffer.
  private int deleteBufferSize;
  private final ArrayList<Delete> deleteBuffer = new ArrayList<Delete>();

  public HTableBatchOperate(HTableInterface htable) {
    this.htable = htable;
    // The threshold comes from hbase.client.delete.write.size and defaults to 1024; the wrapped
    // table must be non-null at this point.
    this.deleteBufferSize = this.htable.getConfiguration().getInt(
            "hbase.client.delete.write.size", 1024);
  }

  public Configuration getConfiguration() {
    return this.htable.getConfiguration();
  }

  public byte[] getTableName() {
    return this.htable.getTableName();
  }

  public HTableDescriptor getTableDescriptor() throws IOException {
    return htable.getTableDescriptor();
  }

  public Result get(final Get get) throws IOException {
    return htable.get(get);
  }

  public Result[] get(List<Get> gets) throws IOException {
    return htable.get(gets);
  }

  public void delete(final Delete delete) throws IOException {
    htable.delete(delete);
  }

  public void delete(final List<Delete> deletes) throws IOException {
    htable.delete(deletes);
  }

  public void put(final Put put) throws IOException {
    htable.put(put);
  }

  public void put(final List<Put> puts) throws IOException {
    htable.put(puts);
  }

  public void flushCommits() throws IOException {
    // send buffered deletes before flushing
    if (!deleteBuffer.isEmpty()) {
      this.delete(deleteBuffer);
    }
    // If sending the buffered deletes throws, this flush is never reached.
    htable.flushCommits();
  }

  public void close() throws IOException {
    // send buffered deletes before closing
    try {
      if (!deleteBuffer.isEmpty()) {
        this.delete(deleteBuffer);
      }
    } finally {
      // This runs in finally, so the wrapped table is closed even when sending the buffered
      // deletes throws.
      htable.close();
    }
  }

  public boolean isAutoFlush() {
    return htable.isAutoFlush();
  }

  public void setAutoFlush(boolean autoFlush) {
    htable.setAutoFlush(autoFlush);
  }

  public long getWriteBufferSize() {
    return htable.getWriteBufferSize();
  }

  public void setWriteBufferSize(long writeBufferSize) throws IOException {
    htable.setWriteBufferSize(writeBufferSize);
  }

  public void setDeleteBufferSize(int deleteBufferSize) {
    // The new size takes effect on the next deleteWithBuffer call; a value of zero or below makes
    // every call send the buffer.
    this.deleteBufferSize = deleteBufferSize;
  }

  public long getDeleteBufferSize() {
    return this.deleteBufferSize;
  }

  public void deleteWithBuffer(Delete delete) throws IOException {
    deleteBuffer.add(delete);
    // Example: with a size of 1024, the 1024th buffered delete triggers the batch send, because
    // 1024 >= 1024.
    if (deleteBuffer.size() >= deleteBufferSize) {
      delete(deleteBuffer);
    }
  }
}
