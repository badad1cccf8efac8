/*
 * Stores each table's HyperbaseMetadata as protobuf bytes in ZooKeeper, at
 * <base>/hyperbasemetadata/<namespace>/<qualifier>. The constructor ensures the hyperbasemetadata
 * node exists. addMetadata creates the table node with any missing parents, updateMetadata
 * overwrites its data, deleteMetadata removes it, and getMetadata parses it, returning null when
 * no data is read. Every method resolves its node through getMetaPathInZK.
 */
package org.apache.hadoop.hyperbase.metadata.zookeeper;

import com.google.protobuf.InvalidProtocolBufferException;

import java.io.Closeable;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZooKeeperWatcher;
import org.apache.hadoop.hyperbase.datatype.TypeException;
import org.apache.hadoop.hyperbase.metadata.HyperbaseMetadata;
import org.apache.zookeeper.KeeperException;

public class HyperbaseMetadataZookeeper implements Closeable {
  private static final Log LOG = LogFactory.getLog(HyperbaseMetadataZookeeper.class);
  private final ZooKeeperWatcher zookeeper;
  private String hyperbaseMetadataZNode;

  public HyperbaseMetadataZookeeper(ZooKeeperWatcher zk) throws KeeperException {
    this.zookeeper = zk;
    initBaseNode();
  }

  private void initBaseNode() throws KeeperException {
    // Hangs under the watcher's configured base znode.
    hyperbaseMetadataZNode = ZKUtil.joinZNode(zookeeper.baseZNode, "hyperbasemetadata");
    // Does not fail if the node already exists, so building this helper repeatedly, as the
    // listener does on every update, is harmless.
    ZKUtil.createAndFailSilent(zookeeper, hyperbaseMetadataZNode);
  }

  public HyperbaseMetadata getMetadata(TableName tableName) throws KeeperException,
      InvalidProtocolBufferException, TypeException, InterruptedException {
    if (tableName == null) {
      throw new IllegalArgumentException("null pointer");
    }
    String tablePath = getMetaPathInZK(tableName);
    byte[] bytes = ZKUtil.getData(zookeeper, tablePath);
    // A missing node or an empty one both give null rather than a parse error.
    if (bytes == null || bytes.length == 0) {
      return null;
    }
    return new HyperbaseMetadata(HyperbaseProtos.HyperbaseMetadata.parseFrom(bytes));
  }

  /**
   * For example, table ns:t maps to <base>/hyperbasemetadata/ns/t, and a table t in the default
   * namespace maps to …/default/t.
   */
  public String getMetaPathInZK(TableName tableName) {
    if (tableName == null) {
      throw new IllegalArgumentException("null pointer");
    }
    String namespacePath = ZKUtil.joinZNode(hyperbaseMetadataZNode, tableName.getNamespaceAsString());
    return ZKUtil.joinZNode(namespacePath, tableName.getQualifierAsString());
  }

  public void addMetadata(TableName tableName, HyperbaseMetadata metadata) throws TypeException,
      KeeperException {
    if (tableName == null || metadata == null) {
      throw new IllegalArgumentException("null pointer");
    }

    String tablePath = getMetaPathInZK(tableName);
    // Creates the namespace node first if needed.
    ZKUtil.createWithParents(this.zookeeper, tablePath, metadata.toPb().toByteArray());
  }

  public void updateMetadata(TableName tableName, HyperbaseMetadata metadata) throws TypeException,
      KeeperException {
    if (tableName == null || metadata == null) {
      throw new IllegalArgumentException("null pointer");
    }

    String tablePath = getMetaPathInZK(tableName);
    // Writes to the existing table node; it is not created here.
    ZKUtil.setData(this.zookeeper, tablePath, metadata.toPb().toByteArray());
  }

  public void deleteMetadata(TableName tableName) throws KeeperException {
    if (tableName == null) {
      throw new IllegalArgumentException("null pointer");
    }

    String tablePath = getMetaPathInZK(tableName);
    ZKUtil.deleteNode(this.zookeeper, tablePath);
  }

  /**
   * Closes the watcher passed to the constructor, not a private one. HyperbaseMetadataZKListener
   * builds instances over its own watcher and never calls this.
   */
  @Override
  public void close() throws IOException {
    this.zookeeper.close();
  }
}
