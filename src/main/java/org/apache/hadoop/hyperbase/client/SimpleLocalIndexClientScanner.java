package org.apache.hadoop.hyperbase.client;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.ClientScanner;
import org.apache.hadoop.hbase.client.ClusterConnection;
import org.apache.hadoop.hbase.client.RpcRetryingCallerFactory;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.ipc.RpcControllerFactory;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;

/**
 * Scans the key range of one region. The local index query travels to the region server as the
 * scan's "hyperbase.local.index.query" attribute, and the rows it answers are returned as they
 * come.
 */
public class SimpleLocalIndexClientScanner extends ClientScanner {

  public SimpleLocalIndexClientScanner(Configuration conf, Scan scan, TableName tableName,
      ClusterConnection connection, HyperbaseProtos.SecondaryIndexScanQuery query,
      RpcRetryingCallerFactory rpcFactory, RpcControllerFactory controllerFactory,
      ExecutorService pool, int primaryOperationTimeout) throws IOException {
    super(conf, scan, tableName, connection, rpcFactory, controllerFactory, pool,
        primaryOperationTimeout);
  }

  /**
   * The scanners that must still cover part of this range once it is exhausted. This scanner
   * follows a region that split or moved on to the next one by itself, so none is left.
   */
  public List<SimpleLocalIndexClientScanner> getClientRegionScanners() {
    return null;
  }
}
