package org.apache.hadoop.hyperbase;

import java.io.File;
import java.net.InetSocketAddress;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hyperbase.client.HyperbaseAdmin;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

/**
 * The stand-in hosts of the tests: ZooKeeper and a one-region-server HBase mini cluster in this
 * JVM, on 127.0.0.1 and free ports, with their data under target/.
 */
public class TestHosts {
  public final HBaseTestingUtility hbase;
  private ServerCnxnFactory zookeeper;

  private TestHosts() {
    System.setProperty("test.build.data.basedirectory", "target/test-data");
    hbase = new HBaseTestingUtility();
  }

  public Configuration conf() {
    return hbase.getConfiguration();
  }

  public static TestHosts start() throws Exception {
    TestHosts hosts = new TestHosts();
    Configuration conf = hosts.conf();
    for (String key : new String[] { "hbase.zookeeper.quorum", "hbase.master.hostname",
        "hbase.regionserver.hostname", "hbase.master.ipc.address", "hbase.regionserver.ipc.address" }) {
      conf.set(key, "127.0.0.1");
    }
    conf.setInt("hbase.master.info.port", -1);
    conf.setInt("hbase.regionserver.info.port", -1);
    conf.setBoolean(HyperbaseAdmin.IS_UT, true);
    // no native Snappy here: families that ask for it are let through
    conf.setBoolean("hbase.table.sanity.checks", false);
    conf.setBoolean("hbase.master.check.compression", false);
    // the compaction policy that addLob sets: the region server's own, not the forked server's
    conf.set(HyperbaseAdmin.DEFAULT_COMPACTION_POLICY_CLASS_KEY,
        "org.apache.hadoop.hbase.regionserver.compactions.ExploringCompactionPolicy");
    try {
      // HBaseTestingUtility's own ZooKeeper listens on every interface; this one on loopback only
      File dir = new File(hosts.hbase.getDataTestDir("zookeeper").toString());
      hosts.zookeeper = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 100);
      hosts.zookeeper.startup(new ZooKeeperServer(dir, dir, 2000));
      conf.setInt("hbase.zookeeper.property.clientPort", hosts.zookeeper.getLocalPort());
      hosts.hbase.startMiniHBaseCluster(1, 1);
    } catch (Exception e) {
      hosts.stop();
      throw e;
    }
    return hosts;
  }

  public void stop() throws Exception {
    try {
      hbase.shutdownMiniHBaseCluster();
    } finally {
      if (zookeeper != null) {
        zookeeper.shutdown();
      }
    }
  }
}
