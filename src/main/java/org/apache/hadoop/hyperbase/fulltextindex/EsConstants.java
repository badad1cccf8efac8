/*
 * Holds Elasticsearch configuration keys and builds clients from an HBase Configuration. The index
 * path helper places each table's fulltext index znode under a configurable parent beneath the
 * ZooKeeper base znode. buildTransportClient reads the cluster name and a comma-separated host
 * list. getTransportClientInstance caches the first client it builds for the rest of the process.
 */
package org.apache.hadoop.hyperbase.fulltextindex;

import java.net.InetSocketAddress;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZooKeeperWatcher;
import org.apache.hadoop.hyperbase.fulltextindex.exception.ConfMissingException;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeBuilder;

/**
 * define some constants for ElasticSearch
 *
 */
public class EsConstants {

	private static final Log LOG = LogFactory.getLog(EsConstants.class);
	
	public static final String USE_LOCAL_NODE = 
			"io.transwarp.elasticsearch.mode.uselocal";

	/*
	 * use the field of discovery.zen.ping.unicast.hosts and cluster.name
	 * of configuration to create a client_node
	 */
	public static final String UNICAST_HOSTS_KEY = "discovery.zen.ping.unicast.hosts";
	public static final String CLUSTER_NAME_KEY = "cluster.name";
	
	/*
	 * The Default home path for local node
	 */
	public static final String DEFAULT_HOME_PATH = "./data/elasticsearch/";
	
	
	/**
	 * 
	 * @param tableName
	 * @return znode path of the fulltext index for tableName
	 */
	public static String getIndexPathInZK(ZooKeeperWatcher zkw, Configuration conf, byte[] tableName) {
		// The parent znode name can be overridden and defaults to "fulltextindex". For base
		// "/hbase" and table "t1", the path is "/hbase/fulltextindex/t1".
		String fulltextIndex = conf.get("zookeeper.znode.org.apache.hadoop.hbase.fulltextindex", "fulltextindex");
		return ZKUtil.joinZNode(
				ZKUtil.joinZNode(zkw.baseZNode, fulltextIndex), Bytes.toString(tableName));
	}
	
	@Deprecated
	public static Node buildClientNode(Configuration conf) throws ConfMissingException {

		NodeBuilder builder = NodeBuilder.nodeBuilder();		
		Settings.Builder settings = builder.getSettings();
		
		LOG.info(UNICAST_HOSTS_KEY + " : " + conf.get(UNICAST_HOSTS_KEY));
		LOG.info(CLUSTER_NAME_KEY + " : " + conf.get(CLUSTER_NAME_KEY));

		// Both keys are required. Either one missing stops the build before any client is created.
		if (conf.get(UNICAST_HOSTS_KEY) == null
				|| conf.get(CLUSTER_NAME_KEY) == null) {
			throw new ConfMissingException("Conf missing for elasticsearch, check your hbase-site.xml");
		} else {
			settings.put(UNICAST_HOSTS_KEY, conf.get(UNICAST_HOSTS_KEY));
			// client(true) makes the node join the cluster as a client node that holds no data.
			return builder.client(true).clusterName(conf.get(CLUSTER_NAME_KEY)).node();
		}
	}
	
	public static Client buildTransportClient(Configuration conf) throws ConfMissingException {
		LOG.info(UNICAST_HOSTS_KEY + " : " + conf.get(UNICAST_HOSTS_KEY));
		LOG.info(CLUSTER_NAME_KEY + " : " + conf.get(CLUSTER_NAME_KEY));

		if (conf.get(UNICAST_HOSTS_KEY) == null
				|| conf.get(CLUSTER_NAME_KEY) == null) {
			throw new ConfMissingException("Conf missing for elasticsearch, check your hbase-site.xml");
		} else {
			Settings esSettings = Settings.settingsBuilder()
					 .put(CLUSTER_NAME_KEY, conf.get(CLUSTER_NAME_KEY))
			         .build();
			
			TransportClient client = TransportClient.builder()
					.settings(esSettings)
					.build();

			// Entries take the form host or host:port, with 9300 when no port is given. For
			// example, "h1:9301,h2" adds h1 on 9301 and h2 on 9300.
			String[] hosts = conf.get(UNICAST_HOSTS_KEY).split(",");
			try {
				for(String hostAndPort : hosts) {
					String[] parts = hostAndPort.split(":");
					String host = parts[0];
					// A non-numeric port throws NumberFormatException, which the catch below
					// handles like any other runtime failure.
					int port = parts.length == 1 ? 9300 : Integer.parseInt(parts[1]); 
					client.addTransportAddress(new InetSocketTransportAddress(new InetSocketAddress(host, port)));
				}
			} catch (RuntimeException e) {
				// The client built above is closed before the error is passed on.
				client.close();
				throw e;
			}
			
			return client;
		}
	}
	
	/**
	 * volatile lets the unsynchronized fast path below see a fully built client once another
	 * thread has set it.
	 */
	private static volatile Client CLIENT_INSTANCE = null;
	public static Client getTransportClientInstance(Configuration conf) throws ConfMissingException {
		// Only the first successful call's Configuration is used. Later calls return the cached
		// client whatever configuration they pass.
		if(null != CLIENT_INSTANCE) {
			return CLIENT_INSTANCE;
		}
		
		synchronized (EsConstants.class) {
			// The check is repeated under the lock so two threads that both saw null build only
			// one client.
			if(null == CLIENT_INSTANCE) {
				CLIENT_INSTANCE = buildTransportClient(conf);
			}
		}
		
		return CLIENT_INSTANCE;
	}
}
