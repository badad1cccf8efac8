/*
 * Keeps one table's HyperbaseMetadata in memory, in step with that table's ZooKeeper node, and
 * passes every new value to registered callbacks. The constructor registers a listener on the
 * watcher and loads the metadata once. After that, each create, delete or data-change event calls
 * updateMetadata with the event path, which ignores other paths, sets the watch again, reloads the
 * metadata and notifies each callback. The callback methods and updateMetadata are synchronized on
 * this object, so callbacks run while its lock is held. The metadata handed to callbacks may be
 * null when the node holds no data.
 */
package org.apache.hadoop.hyperbase.metadata.zookeeper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZooKeeperListener;
import org.apache.hadoop.hbase.zookeeper.ZooKeeperWatcher;
import org.apache.hadoop.hyperbase.metadata.HyperbaseMetadata;
import org.apache.hadoop.hyperbase.metadata.MetadataChangeCallback;
import org.apache.zookeeper.KeeperException;

public class HyperbaseMetadataZKListener {
  private static final Log LOG = LogFactory.getLog(HyperbaseMetadataZKListener.class);
  private Configuration conf = null;
  private TableName tableName = null;
  private HyperbaseMetadata metadata = null;
  /**
   * Pre-incremented, so the first id is 1. Deleted ids are not handed out again.
   */
  private int nextId = 0;
  private Map<Integer, MetadataChangeCallback> metadataChangeCallback = new HashMap<Integer, MetadataChangeCallback>();
  /**
   * Either supplied by the caller or created here; close() closes it in both cases.
   */
  private ZooKeeperWatcher zkw = null;

  public HyperbaseMetadataZKListener(Configuration conf, TableName tableName) throws IOException,
      KeeperException, InterruptedException {
    this(conf, tableName, null);
  }

  public HyperbaseMetadataZKListener(Configuration conf, TableName tableName,
      ZooKeeperWatcher zooKeeperWatcher) throws IOException, KeeperException, InterruptedException {
    if (conf == null || tableName == null) {
      throw new IllegalArgumentException("null pointer.");
    }

    this.conf = conf;
    this.zkw = zooKeeperWatcher == null ? new ZooKeeperWatcher(conf, "HyperbaseMetadata", null)
        : zooKeeperWatcher;
    this.tableName = tableName;

    // Registered before the first load, so events that arrive from then on reach updateMetadata.
    this.zkw.registerListener(new ZKListener(zkw, conf));
    try {
      // A null path skips the path filter, forcing the initial load.
      updateMetadata(null);
    } catch (IOException | KeeperException | InterruptedException | RuntimeException e) {
      // A watcher created here has no other owner.
      if (zooKeeperWatcher == null) {
        zkw.close();
      }
      throw e;
    }
  }

  public synchronized int addMetadataChangeCallback(MetadataChangeCallback callback) {
    int id = ++nextId;
    // The callback sees the current metadata before it is stored; if it throws, it is not
    // registered, but its id is still used up.
    callback.afterMetadataChange(tableName, metadata);
    metadataChangeCallback.put(id, callback);
    return id;
  }

  public synchronized MetadataChangeCallback deleteMetadataChangeCallback(int id) {
    return metadataChangeCallback.remove(id);
  }

  /**
   * Adds or replaces the callback under the given id and returns the previous one or null. The new
   * callback is invoked first, with the current metadata.
   */
  public synchronized MetadataChangeCallback updateMetadataChangeCallback(int id,
      MetadataChangeCallback callback) {
    callback.afterMetadataChange(tableName, metadata);
    return metadataChangeCallback.put(id, callback);
  }

  public synchronized void clearCallback() {
    metadataChangeCallback.clear();
  }

  public void close() {
    if (null != zkw) {
      zkw.close();
    }
  }

  /**
   * Loads the metadata and notifies callbacks. A non-null path that is not this table's node
   * returns without doing anything.
   */
  public synchronized void updateMetadata(String path) throws IOException, KeeperException,
      InterruptedException {
    // A new helper on each call; its constructor also creates the base node if it is missing.
    HyperbaseMetadataZookeeper metadataZookeeper = new HyperbaseMetadataZookeeper(zkw);
    String metaPath = metadataZookeeper.getMetaPathInZK(tableName);
    // The listener receives events for every path on the watcher, so events for other tables are
    // dropped here.
    if (path != null && !metaPath.equals(path)) {
      LOG.info(metaPath + "!=" + path + " , skip update metadata.");
      return;
    }

    // ZooKeeper watches fire once, so the watch is set again on every update; it is set even when
    // the node does not exist, so a later creation still raises an event.
    ZKUtil.watchAndCheckExists(zkw, metaPath);
    LOG.info("start to register zk listener for hyperbase metadata, zk node : " + metaPath);

    // The metadata is replaced before any callback runs, so every callback receives the same new
    // value.
    this.metadata = metadataZookeeper.getMetadata(this.tableName);
    for (Map.Entry<Integer, MetadataChangeCallback> e : this.metadataChangeCallback.entrySet()) {
      e.getValue().afterMetadataChange(this.tableName, this.metadata);
    }
  }

  private class ZKListener extends ZooKeeperListener {
    Configuration conf;

    public ZKListener(ZooKeeperWatcher watcher, Configuration conf) {
      super(watcher);
      this.conf = conf;
    }

    /**
     * Failures are only printed, and an interrupt is kept for the thread. The metadata keeps its
     * previous value until the next event succeeds.
     */
    @Override
    public void nodeCreated(String path) {
      try {
        updateMetadata(path);
      } catch (IOException e) {
        e.printStackTrace();
      } catch (KeeperException e) {
        e.printStackTrace();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }

    /**
     * A deletion reloads as well, so callbacks then receive whatever getMetadata returns for the
     * missing node.
     */
    @Override
    public void nodeDeleted(String path) {
      try {
        updateMetadata(path);
      } catch (IOException e) {
        e.printStackTrace();
      } catch (KeeperException e) {
        e.printStackTrace();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }

    /**
     * Same handling as nodeCreated.
     */
    @Override
    public void nodeDataChanged(String path) {
      try {
        updateMetadata(path);
      } catch (IOException e) {
        e.printStackTrace();
      } catch (KeeperException e) {
        e.printStackTrace();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }
}
