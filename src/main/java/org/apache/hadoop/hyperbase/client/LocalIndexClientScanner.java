/*
 * Client scanner that serves a scan either as one plain ClientScanner or, when the scan carries a
 * local index query, as a queue of per-region scanners run one after another. For a query, the
 * constructor builds one SimpleLocalIndexClientScanner per region overlapping the scan's row
 * range. next reads from the head of the queue. When a region scanner is exhausted, it is closed
 * and replaced at the head by any scanners it returns from getClientRegionScanners, so those run
 * before the remaining regions. close closes every scanner still queued.
 */
package org.apache.hadoop.hyperbase.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.classification.InterfaceStability;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.AbstractClientScanner;
import org.apache.hadoop.hbase.client.ClientScanner;
import org.apache.hadoop.hbase.client.ClusterConnection;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.RpcRetryingCallerFactory;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.ipc.RpcControllerFactory;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndex;
import org.apache.hadoop.hyperbase.util.Utils;

/**
 * {@link LocalIndexClientScanner} implements the multi client region scanners for local index.
 * The client region scanners are run sequentially, one after another, with one client region
 * scanner blocking the next one from opening.
 * */
@InterfaceAudience.Public
@InterfaceStability.Stable
public class LocalIndexClientScanner extends AbstractClientScanner {

  public static final Log LOG = LogFactory.getLog(LocalIndexClientScanner.class);

  protected SecondaryIndex secondaryIndex;
  protected Scan scan;
  protected TableName tableName;
  private final ClusterConnection connection;
  private AbstractClientScanner currentScanner = null;
  private List<AbstractClientScanner> scanners = new ArrayList<AbstractClientScanner>();
  private boolean closed = false;
  private HyperbaseProtos.SecondaryIndexScanQuery query;

  public LocalIndexClientScanner(final Configuration conf, final Scan scan,
      final TableName tableName, ClusterConnection connection, RpcRetryingCallerFactory rpcFactory,
      RpcControllerFactory controllerFactory, ExecutorService pool, int primaryOperationTimeout)
      throws IOException {
    this.scan = scan;
    this.tableName = tableName;
    this.connection = connection;
    // The attribute holds a serialized SecondaryIndexScanQuery, and its presence alone chooses the
    // local-index path.
    byte[] queryBytes = scan.getAttribute("hyperbase.local.index.query");
    if (null == queryBytes) {
      LOG.info("client scanner, tableName is " + this.tableName + ", mainScan is " + scan);
      scanners.add(new ClientScanner(conf, scan, tableName, connection, rpcFactory, controllerFactory,
          pool, primaryOperationTimeout));
    } else {
      query = HyperbaseProtos.SecondaryIndexScanQuery.parseFrom(queryBytes);

      HTable htable = new HTable(conf, this.tableName);
      try {
        byte[] start = scan.getStartRow();
        byte[] stop = scan.getStopRow();
        // Passing true reloads region locations instead of reusing cached ones.
        List<HRegionLocation> locations = htable.getRegionsInRange(start, stop, true);
        for (HRegionLocation location : locations) {
          // Utils combines the region's boundaries with the scan's start and stop rows to give the
          // range this region scanner covers.
          byte[] startRow = Utils.getMaxStartRow(location.getRegionInfo().getStartKey(), start);
          byte[] stopRow = Utils.getMinStopRow(location.getRegionInfo().getEndKey(), stop);
          Scan regionScan = new Scan(scan);
          regionScan.setStartRow(startRow);
          regionScan.setStopRow(stopRow);
          // Each region scan carries the query under the same attribute the constructor read.
          regionScan.setAttribute("hyperbase.local.index.query", query.toByteArray());
          scanners.add(new SimpleLocalIndexClientScanner(conf, regionScan, tableName, getConnection(),
              query, rpcFactory, controllerFactory, pool, primaryOperationTimeout));
        }
        LOG.info("local index scanner, tableName is " + this.tableName + ", mainScan is " + scan);
      } catch (IOException e) {
        // The region scanners opened so far are closed with the table.
        close();
        throw e;
      } finally {
        htable.close();
      }
    }
  }

  protected ClusterConnection getConnection() {
    return this.connection;
  }

  protected TableName getTable() {
    return this.tableName;
  }

  protected Scan getScan() {
    return scan;
  }

  @Override public Result next() throws IOException {
    if (closed) {
      return null;
    }
    if (scanners.isEmpty()) {
      return null;
    }
    if (null == currentScanner) {
      // The head of the list is the scanner being read. currentScanner holds it and is reset
      // whenever the head is removed.
      currentScanner = scanners.get(0);
    }
    Result result = currentScanner.next();
    if (null != result) {
      return result;
    }
    // A finished region scanner is swapped for the scanners it returns, inserted at the front in
    // their order, and next retries. Each finished region adds one level of recursion. When the
    // list runs out, next returns null without calling close.
    if (currentScanner instanceof SimpleLocalIndexClientScanner) {
      SimpleLocalIndexClientScanner clientRegionScanner =
          (SimpleLocalIndexClientScanner) currentScanner;
      currentScanner = null;
      scanners.remove(0);
      List<SimpleLocalIndexClientScanner> clientRegionScanners =
          clientRegionScanner.getClientRegionScanners();
      int size = clientRegionScanners == null ? 0 : clientRegionScanners.size();
      LOG.debug("generate two client scanner: " + size);
      if (null != clientRegionScanners) {
        scanners.addAll(0, clientRegionScanners);
      }
      clientRegionScanner.close();
      return next();
    } else {
      // A plain ClientScanner at its end means the whole scan is done, so everything is closed and
      // later calls return null.
      close();
      currentScanner = null;
      return null;
    }
  }

  @Override public void close() {
    // Only scanners still queued are closed here; next closed the ones it removed.
    for (AbstractClientScanner scanner : scanners) {
      scanner.close();
    }
    closed = true;
  }

  public boolean wouldBlock() {
    if (closed) {
      return false;
    }
    for (AbstractClientScanner scanner : scanners) {
      // Reports true when any queued scanner has an empty client-side cache. Every queued scanner
      // is cast to ClientScanner.
      if (((ClientScanner) scanner).getCacheSize() == 0) {
        return true;
      }
    }
    return false;
  }

  @Override public boolean renewLease() {
    // Lease renewal is not offered for this composite scanner, so callers get
    // UnsupportedOperationException.
    throw new UnsupportedOperationException();
  }
}
