/*
 * Reads one Scan through several concurrent ClientScanner instances, one for each row range
 * recorded in the scan's PARALLEL_SCAN_RANGES attribute, or through a single scanner when the
 * attribute is absent. Each scanner is wrapped in an InternalScanner and placed in activeQueue.
 * next() takes scanners from the queue and returns their rows; when a scanner has no cached rows
 * left, next() hands it to a Worker on the pool, which prefetches one row and puts the scanner
 * back. A scanner is therefore held by at most one of the queue, currentScanner or a worker, and
 * rows from different ranges arrive interleaved. next() reports the end once as many scanners are
 * exhausted as were created.
 */
package org.apache.hadoop.hbase.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.classification.InterfaceAudience;
import org.apache.hadoop.hbase.classification.InterfaceStability;
import org.apache.hadoop.hbase.ipc.RpcControllerFactory;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;

/**
 * Implements the scanner interface for the HBase client. If the scan has
 * parallel scan ranges, one scanner is created per range and the ranges
 * are read concurrently.
 *
 * Note: ParallelClientScanner doesn't guarantee to create a sorted result.
 */
@InterfaceAudience.Public
@InterfaceStability.Stable
public class ParallelClientScanner extends AbstractClientScanner {
  final Log LOG = LogFactory.getLog(ParallelClientScanner.class);
  public static final String PARALLEL_SCAN_RANGES = "hyperbase.parallel.scan.ranges";
  /**
   * Holds scanners that next() can read now: fresh ones, ones holding a prefetched row, or ones
   * carrying a worker's exception.
   */
  private BlockingQueue<InternalScanner> activeQueue = new LinkedBlockingQueue<InternalScanner>();
  /**
   * Holds every scanner created; close() uses it, and next() compares finishedScannerNum against
   * its size.
   */
  private List<ClientScanner> allScanners = new ArrayList<ClientScanner>();
  private InternalScanner currentScanner = null;
  private ExecutorService pool;
  /**
   * Only next() changes this count, so it is kept on the calling thread.
   */
  private int finishedScannerNum = 0;
  private boolean closed = false;

  public ParallelClientScanner(final Configuration conf, final Scan scan, final TableName tableName,
                               ClusterConnection connection, RpcRetryingCallerFactory rpcFactory,
                               RpcControllerFactory controllerFactory, ExecutorService pool,
                               int primaryOperationTimeout) throws IOException, InterruptedException  {
    init(conf, scan, tableName, connection, rpcFactory,
            controllerFactory, pool, primaryOperationTimeout);
    this.pool = pool;
  }

  private void init(final Configuration conf, final Scan scan, final TableName tableName,
                    ClusterConnection connection, RpcRetryingCallerFactory rpcFactory,
                    RpcControllerFactory controllerFactory, ExecutorService pool,
                    int primaryOperationTimeout) throws IOException, InterruptedException  {
    List<Scan> scans = new ArrayList<Scan>();
    if (getParallelScanRanges(scan) != null) {
      List<Pair<byte[], byte[]>> subRanges = getParallelScanRanges(scan);
      for (Pair<byte[], byte[]> p : subRanges) {
        // Each sub-scan copies the original scan's settings and replaces only its start and stop
        // rows.
        Scan newScan = new Scan(scan);
        newScan.setStartRow(p.getFirst());
        newScan.setStopRow(p.getSecond());
        scans.add(newScan);
      }
    } else {
      scans.add(scan);
    }

    for (Scan s : scans) {
      ClientScanner scanner = new ClientScanner(conf, s, tableName, connection, rpcFactory,
              controllerFactory, pool, primaryOperationTimeout);
      // put on this unbounded LinkedBlockingQueue does not wait.
      activeQueue.put(new InternalScanner(scanner));
      allScanners.add(scanner);
    }
  }

  @Override
  public Result next() throws IOException {
    if (closed) {
      return null;
    }
    try {
      while (true) {
        if (currentScanner != null) {
          // wouldBlock rethrows an exception stored by a worker, and the outer catch wraps it as
          // IOException.
          if (currentScanner.wouldBlock()) {
            InternalScanner scanner = currentScanner;
            currentScanner = null;
            // The scanner leaves this thread while the worker fetches its next row and re-queues
            // it, so next() moves on to another ready scanner instead of waiting on this one.
            pool.submit(new Worker(scanner));
          } else {
            Result result = currentScanner.next();
            if (result != null) {
              return result;
            } else {
              // An exhausted scanner is not re-queued; it only counts toward finishedScannerNum.
              currentScanner = null;
              LOG.info("scanner exhausted, current finishedScannerNum " + finishedScannerNum + ", allScanners num : " + allScanners.size());
              // Example: with three ranges, the third exhausted scanner raises the count to 3,
              // which equals allScanners.size(), so next() returns null.
              if (++finishedScannerNum == allScanners.size()) {
                return null;
              }
            }
          }
        }
        try {
          // Blocks until some scanner is ready, which may be one that a worker is still
          // refreshing.
          currentScanner = activeQueue.take();
        } catch (InterruptedException e) {
          // The interrupt cancels the scan: the flag is kept and the outer catch wraps the error.
          Thread.currentThread().interrupt();
          throw e;
        }
      }
    } catch (Throwable e) {
      // Every failure, including the interrupt and worker exceptions, reaches the caller as an
      // IOException.
      throw new IOException(e);
    }
  }

  /**
   * Ranges are kept in the scan's PARALLEL_SCAN_RANGES attribute: their count, then each start and
   * stop row as a length-prefixed byte array.
   */
  public static void setParallelScanRanges(Scan scan, List<Pair<byte[], byte[]>> ranges)
      throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // Example: two ranges are written as the count 2 followed by four arrays in the order start1,
    // stop1, start2, stop2.
    out.writeInt(ranges.size());
    for (Pair<byte[], byte[]> range : ranges) {
      Bytes.writeByteArray(out, range.getFirst());
      Bytes.writeByteArray(out, range.getSecond());
    }
    scan.setAttribute(PARALLEL_SCAN_RANGES, bytes.toByteArray());
  }

  /**
   * Null when the scan carries no parallel scan ranges.
   */
  public static List<Pair<byte[], byte[]>> getParallelScanRanges(Scan scan) throws IOException {
    byte[] bytes = scan.getAttribute(PARALLEL_SCAN_RANGES);
    if (bytes == null) {
      return null;
    }
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
    List<Pair<byte[], byte[]>> ranges = new ArrayList<Pair<byte[], byte[]>>();
    // The stored count drives the loop, so a count of zero gives an empty list rather than null.
    for (int i = in.readInt(); i > 0; i--) {
      // Java evaluates arguments left to right, so the first array read is the start row and the
      // second is the stop row, matching the write order.
      ranges.add(new Pair<byte[], byte[]>(Bytes.readByteArray(in), Bytes.readByteArray(in)));
    }
    return ranges;
  }

  @Override
  public void close() {
    for (ClientScanner scanner : allScanners) {
      scanner.close();
    }
    // Once this is set, next() returns null without touching the queue.
    closed = true;
  }

  @Override
  public boolean renewLease() {
    throw new UnsupportedOperationException();
  }

  /**
   * Pairs one ClientScanner with the row a worker prefetched and any exception the worker hit, so
   * the consumer thread sees both when it next takes this scanner.
   */
  class InternalScanner {
    Result result = null;
    ClientScanner scanner = null;
    Throwable e = null;

    public InternalScanner(ClientScanner scanner) {
      this.scanner = scanner;
    }

    public Result next() throws IOException {
      // A prefetched row is returned once and then cleared, after which reading resumes from the
      // scanner.
      if (result != null) {
        Result t = result;
        result = null;
        return t;
      } else {
        return scanner.next();
      }
    }

    public boolean wouldBlock() throws Throwable {
      if (e != null) {
        throw e;
      }
      // With a prefetched row waiting, next() will not block, whatever the scanner's state.
      // Only a scanner that must still go to the server would block; a closed one is exhausted.
      return (result == null && scanner.getCacheSize() == 0 && !scanner.closed);
    }

    public void refresh() throws IOException {
      // Runs on a pool thread; if this returns null, the next call to next() reads from the
      // scanner itself.
      result = scanner.next();
    }


    public void setException(Throwable e) {
      this.e = e;
    }
  }

  class Worker extends Thread {
    /**
     * Although it extends Thread, it is submitted to the pool, which calls run() on one of the
     * pool's own threads.
     */
    private InternalScanner scanner = null;

    public Worker(InternalScanner scanner) {
      this.scanner = scanner;
    }

    @Override
    public void run() {
      try {
        scanner.refresh();
      } catch (Throwable e) {
        LOG.info("exception occur in ParallelClientScanner.");
        scanner.setException(e);
        return;
      } finally {
        // This runs in finally, so a scanner whose refresh threw is still put back despite the
        // return in the catch, and its stored exception then surfaces in next().
        enqueue();
      }
    }

    private void enqueue() {
      try {
        activeQueue.put(scanner);
      } catch (InterruptedException e1) {
        // The queue is unbounded, so offer never waits; the scanner must be put back, or next()
        // waits for it forever.
        activeQueue.offer(scanner);
        Thread.currentThread().interrupt();
      }
    }
  }
}
