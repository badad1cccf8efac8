/*
 * next() opens a scanner for a range only once the previous one is exhausted, closing and skipping
 * an empty range within the same call, so callers see one stream that ends in null. The range
 * index and the open scanner are the only state.
 */
package org.apache.hadoop.hyperbase.client;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.hbase.client.AbstractClientScanner;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Pair;

/**
 * Scans a short list of [start, stop) row ranges one after another, in list order, each with a
 * copy of the given scan.
 */
public class SimpleLookupScanner extends AbstractClientScanner {
  private HTableInterface table;
  private Scan scan;
  private List<Pair<byte[], byte[]>> rangeList;
  /**
   * Index of the next range to open; every range below it has been opened already.
   */
  private int next = 0;
  private ResultScanner currentScanner = null;

  public SimpleLookupScanner(HTableInterface table, Scan scan,
      List<Pair<byte[], byte[]>> rangeList) {
    this.table = table;
    this.scan = scan;
    this.rangeList = rangeList;
  }

  @Override
  public Result next() throws IOException {
    while (true) {
      if (currentScanner == null) {
        if (next >= rangeList.size()) {
          return null;
        }
        Pair<byte[], byte[]> range = rangeList.get(next++);
        // A copy, so the shared scan keeps its own start and stop rows while each range inherits
        // its other settings.
        Scan s = new Scan(scan);
        s.setStartRow(range.getFirst());
        s.setStopRow(range.getSecond());
        currentScanner = table.getScanner(s);
      }
      Result result = currentScanner.next();
      if (result != null) {
        return result;
      }
      currentScanner.close();
      currentScanner = null;
    }
  }

  @Override
  public void close() {
    if (currentScanner != null) {
      currentScanner.close();
      currentScanner = null;
    }
    // Marking every range as consumed makes a later next() return null instead of opening the
    // remaining ranges.
    next = rangeList.size();
  }

  @Override
  public boolean renewLease() {
    return false;
  }
}
