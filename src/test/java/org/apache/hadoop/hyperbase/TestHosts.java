package org.apache.hadoop.hyperbase;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hyperbase.client.HyperbaseAdmin;
import org.apache.hadoop.hyperbase.fulltextindex.EsConstants;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeBuilder;

/**
 * The stand-in hosts of the tests: ZooKeeper, a one-region-server HBase mini cluster and, when
 * asked for, an Elasticsearch data node, all in this JVM, on 127.0.0.1 and free ports, with their
 * data under target/.
 */
public class TestHosts {
  public final HBaseTestingUtility hbase;
  private ServerCnxnFactory zookeeper;
  public Node elasticsearch;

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

  /**
   * Starts an Elasticsearch 2.4 data node of its own cluster and points the configuration at it.
   */
  public TestHosts withElasticsearch() throws Exception {
    int port;
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
      port = socket.getLocalPort();
    }
    String cluster = "test-" + port;
    elasticsearch = NodeBuilder.nodeBuilder().local(false).clusterName(cluster)
        .settings(Settings.settingsBuilder()
            .put("path.home", hbase.getDataTestDir("elasticsearch").toString())
            .put("network.host", "127.0.0.1").put("transport.tcp.port", port)
            .put("http.enabled", false)
            .put("discovery.zen.ping.unicast.hosts", "127.0.0.1:" + port)
            .put("discovery.zen.ping_timeout", "200ms")
            .put("cluster.routing.allocation.disk.threshold_enabled", false))
        .node();
    conf().set(EsConstants.UNICAST_HOSTS_KEY, "127.0.0.1:" + port);
    conf().set(EsConstants.CLUSTER_NAME_KEY, cluster);
    return this;
  }

  public void stop() throws Exception {
    try {
      hbase.shutdownMiniHBaseCluster();
    } finally {
      if (zookeeper != null) {
        zookeeper.shutdown();
      }
      if (elasticsearch != null) {
        elasticsearch.close();
      }
    }
  }
}
