/*
 * Extends HTable so that reads and writes of one table also cover its global secondary indexes,
 * LOB families, encoded families and an Elasticsearch fulltext index, whose descriptions arrive
 * through a ZooKeeper metadata listener and are held in an IndexMeta. Construction registers that
 * listener, either per instance or once per table name in a static cache, then creates the shared
 * thread pool on first open and installs the buffered mutator. getScanner rewrites scans for
 * encoded families, picks a plain, parallel, global-index or local-index scanner and wraps each in
 * DecodeScanner, while getFulltextIndexScanner chooses among Elasticsearch scanners. Before
 * buffered puts reach the main table, the mutator writes global index rows and fulltext documents
 * when the metadata says the client does the inserting. Readers of IndexMeta hold its read lock,
 * and metadata refreshes rebuild it under the write lock.
 */
package org.apache.hadoop.hyperbase.client;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NavigableSet;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.AbstractClientScanner;
import org.apache.hadoop.hbase.client.BufferedMutator;
import org.apache.hadoop.hbase.client.BufferedMutatorImplBase;
import org.apache.hadoop.hbase.client.BufferedMutatorParams;
import org.apache.hadoop.hbase.client.ClusterConnection;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Mutation;
import org.apache.hadoop.hbase.client.ParallelClientScanner;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.RetriesExhaustedWithDetailsException;
import org.apache.hadoop.hbase.client.Row;
import org.apache.hadoop.hbase.client.RpcRetryingCallerFactory;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.ipc.RpcControllerFactory;
import org.apache.hadoop.hbase.protobuf.ProtobufUtil;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.hyperbase.fulltextindex.BuilderFields;
import org.apache.hadoop.hyperbase.fulltextindex.EsConstants;
import org.apache.hadoop.hyperbase.fulltextindex.client.CompoundedScanner;
import org.apache.hadoop.hyperbase.fulltextindex.client.FulltextIndexScrollScanner;
import org.apache.hadoop.hyperbase.fulltextindex.client.FulltextIndexSortedScanner;
import org.apache.hadoop.hyperbase.fulltextindex.client.FulltextIndexTotalHitScrollScanner;
import org.apache.hadoop.hyperbase.fulltextindex.exception.ConfMissingException;
import org.apache.hadoop.hyperbase.fulltextindex.metadata.Mapping;
import org.apache.hadoop.hyperbase.metadata.HyperbaseMetadata;
import org.apache.hadoop.hyperbase.metadata.MetadataChangeCallback;
import org.apache.hadoop.hyperbase.metadata.zookeeper.HyperbaseMetadataZKListener;
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndex;
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndexUtil;
import org.apache.zookeeper.KeeperException;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.node.NodeBuilder;
import org.elasticsearch.search.sort.FieldSortBuilder;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortOrder;

/**
 * An internal used class for HTable
 *
 */
public class HyperbaseHTable extends HTable {
	/**
	 * Configuration key deciding whether instances of the same table share one IndexMeta from
	 * META_CACHE (true) or each build their own listener and IndexMeta (false).
	 */
	public static String HYPERBASE_USE_META_CACHE = "hyperbase.use.meta.cache";
	/**
	 * Default for HYPERBASE_USE_META_CACHE, read in setZkListener and again in close, where it
	 * decides whether this instance closes its IndexMeta.
	 */
	public boolean DEFAULT_HYPERBASE_USE_META_CACHE = true;
	private static final Log LOG = LogFactory.getLog(HyperbaseHTable.class);

	/**
	 * Shared IndexMeta per table name, filled by setZkListener when the meta cache is on; this
	 * class only adds and reads entries.
	 */
	private static Map<TableName, IndexMeta> META_CACHE = new ConcurrentHashMap<TableName, IndexMeta>();

	// Count for how many instance of HyperbaseHTable was opened.
	private static final AtomicInteger openCount = new AtomicInteger(0);

	// one thread pool shared by all open HyperbaseHTable instances.
	private static ExecutorService pool = null;

	// use the following two fields to ensure close() can only executed once.
	private boolean alreadyClosed = false;
	/**
	 * Monitor for the second check of alreadyClosed, so that concurrent close calls run the
	 * teardown once.
	 */
	private Object closeLock = new Object();

	/**
	 * Either this instance's own IndexMeta or the one shared through META_CACHE; set in
	 * setZkListener before anything else reads it.
	 */
	private IndexMeta indexMeta = null;

	/**
	 * Holds the current index description of one table and the clients that act on it. initialize
	 * rebuilds it in place on each metadata change, so every table instance holding a reference
	 * sees the new content without being updated.
	 */
	private static class IndexMeta {
		private HyperbaseMetadataZKListener zkListener;
		/**
		 * Open HTable per global index name, with the same keys as globalIndexes;
		 * Bytes.BYTES_COMPARATOR is needed because byte arrays otherwise compare by identity.
		 */
		private Map<byte[], HTableInterface> globalIndexTables = new TreeMap<byte[], HTableInterface>(Bytes.BYTES_COMPARATOR);
		/**
		 * When true, backgroundFlushCommits writes global index rows and fulltext documents from
		 * this client, and setAutoFlushTo and setAutoFlush(boolean, boolean) pass their setting on
		 * to the index tables.
		 */
		private boolean isClientInsert = false;
		/**
		 * The write lock is taken only by initialize and close; scanners, autoflush setters and
		 * the mutator take the read lock while reading these maps.
		 */
		private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
		private Map<byte[], SecondaryIndex> globalIndexes = new TreeMap<>(Bytes.BYTES_COMPARATOR);
		private Map<byte[], SecondaryIndex> lobs = new TreeMap<byte[], SecondaryIndex>(Bytes.BYTES_COMPARATOR);
		/**
		 * Maps an encoded family to the single qualifier that the scan methods read in its place.
		 */
		private Map<byte[], byte[]> encodedFamilies = new TreeMap<byte[], byte[]>(Bytes.BYTES_COMPARATOR);
		private Client client = null;
		private Mapping fulltext = null;
		/**
		 * Tells initialize and close whether client is a local node built here that must be
		 * closed.
		 */
		private boolean localNode = true;

		public IndexMeta(HyperbaseMetadataZKListener zkListener) {
			this.zkListener = zkListener;
		}

		public Map<byte[], SecondaryIndex> getGlobalIndexes() {
			return globalIndexes;
		}

		public Map<byte[], SecondaryIndex> getLobs() {
			return lobs;
		}

		public Map<byte[], HTableInterface> getGlobalIndexTables() {
			return globalIndexTables;
		}

		public Mapping getFulltext() {
			return fulltext;
		}

		/**
		 * Called from the ZooKeeper change callback. Under the write lock it closes every previous
		 * index table, rebuilds the maps from hyperbaseMetadata (null leaves them empty), then
		 * replaces the Elasticsearch client, so no scan or flush sees a half-built state.
		 */
		public void initialize(TableName tableName, HyperbaseMetadata hyperbaseMetadata, Configuration conf) {
			lock.writeLock().lock();
			try {
				// close old htable first
				for (Entry<byte[], HTableInterface> entry : globalIndexTables.entrySet()) {
					try {
						entry.getValue().close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Emptying every map before rebuilding means an index dropped from the metadata
				// leaves no table or entry behind.
				globalIndexTables.clear();
				globalIndexes.clear();
				lobs.clear();
				encodedFamilies.clear();

				// create htable according to new metadata
				if (hyperbaseMetadata != null) {
					isClientInsert = hyperbaseMetadata.isClientInsert();
					Map<byte[], SecondaryIndex> global = hyperbaseMetadata.getGlobalIndexes();
					for (Entry<byte[], SecondaryIndex> entry : global.entrySet()) {
						TableName indexTableName = SecondaryIndexUtil.getIndexTableName(tableName, entry.getKey());
						try {
							// A failure to open an index table is rethrown unchecked; the finally
							// block still releases the write lock.
							globalIndexTables.put(entry.getKey(), new HTable(conf, indexTableName));
						} catch (IOException e) {
							throw new IllegalArgumentException(e);
						}
					}

					globalIndexes.putAll(global);

					// The local variable shadows the field, hence the explicit this.lobs.
					Map<byte[], SecondaryIndex> lobs = hyperbaseMetadata.getLobs();
					this.lobs.clear();
					this.lobs.putAll(lobs);

					// full text index
					fulltext = hyperbaseMetadata.getFulltextMetadata();
					// encoded family
					encodedFamilies.putAll(hyperbaseMetadata.getEncodedFamilies());
				}

				try {
					// init elastic search environment
					// A local node built for the previous metadata is closed before a new one is built.
					if (null != client && localNode) {
						client.close();
					}
					// USE_LOCAL_NODE true gives an in-process client node with the default home
					// path; otherwise a transport client comes from EsConstants, and such a client
					// is not closed by this class.
					if (conf.getBoolean(EsConstants.USE_LOCAL_NODE, false)) {
						localNode = true;
						client = NodeBuilder.nodeBuilder().client(true).local(true)
								.settings(Settings.builder().put("path.home", EsConstants.DEFAULT_HOME_PATH)).node().client();
					} else { // use remote mode elastic search.
						localNode = false;
						client = EsConstants.getTransportClientInstance(conf);
					}
				} catch (ConfMissingException e) {
					// elasticsearch is not configured, the table just has no fulltext client.
					LOG.info("elasticsearch conf missing!");
				}
			} finally {
				lock.writeLock().unlock();
			}
		}

		/**
		 * Closes the listener first, then every index table and a locally built node client under
		 * the write lock.
		 */
		public void close() throws IOException {
			zkListener.close();
			lock.writeLock().lock();
			try {
				for (HTableInterface htable: globalIndexTables.values()) {
					htable.close();
				}
				if (null != client && localNode) {
					client.close();
				}
			} finally {
				lock.writeLock().unlock();
			}
		}
	}

	/**
	 * Both constructors finish through initialize, which uses the table name and configuration set
	 * up by super.
	 */
	public HyperbaseHTable(HConnection connection, final TableName tableName)
			throws IOException, KeeperException, InterruptedException {
		super(tableName, connection);
		initialize();
	}

	public HyperbaseHTable(Configuration conf, final TableName tableName)
			throws IOException, KeeperException, InterruptedException {
		super(conf, tableName);
		initialize();
	}

	/**
	 * Order matters: IndexMeta must exist before anything reads it, and the pool must exist before
	 * getBufferedMutator passes it into the mutator params. openCount is guarded by its own
	 * monitor here and in close, where the last close shuts the pool down.
	 */
	private void initialize() throws IOException, KeeperException, InterruptedException {

		// Register at ZK to get notification when the index metadata changes.
		setZkListener(getConfiguration());
		synchronized (openCount){
			if(0 == openCount.get()){
				// The first open creates a fixed pool of 1000 threads; an open after the count has
				// fallen back to zero creates a fresh pool, since the old one was shut down.
				pool = Executors.newFixedThreadPool(1000);
			}
			openCount.addAndGet(1);
		}
		// The mutator is opened here so that HTable's own puts and flushes go through it.
		getBufferedMutator();
	}


	/**
	 * Picks the scanner from the local index query that genScanQuery parses: no query gives a
	 * parallel or plain scan, useLocalIndex set to false gives the global index scanner, and
	 * anything else, including an absent flag, gives the local index scanner. The rewritten
	 * realScan goes to the servers while the caller's scan goes to DecodeScanner.
	 */
	@Override
	public ResultScanner getScanner(Scan scan) throws IOException {
		HyperbaseProtos.SecondaryIndexScanQuery secondaryIndexScanQuery = genScanQuery(scan);
		Scan realScan = scan;// a new Scan object is used when there are encoded families.
		try{
			indexMeta.lock.readLock().lock();
			// A family the scan names loses its listed qualifiers and gets only its encoded one; a
			// family the scan does not name is skipped unless the scan names no family at all. For
			// example, scanning f:a and f:b with f encoded as q makes realScan read just f:q. The
			// filter is dropped once any encoded family is touched, and the caller's scan with its
			// filter goes to DecodeScanner instead.
			if (!indexMeta.encodedFamilies.isEmpty()) {
				realScan = new Scan(scan);
				Map<byte[], NavigableSet<byte[]>> map = realScan.getFamilyMap();
				for (Entry<byte[], byte[]> entry : indexMeta.encodedFamilies.entrySet()) {
					if (!map.isEmpty() && !map.containsKey(entry.getKey())) {
						continue;
					}
					// A family added whole has no qualifier set, so there is nothing to clear.
					if (map.get(entry.getKey()) != null) {
						map.get(entry.getKey()).clear();
					}
					// A scan that names no family reads every family, the encoded column among them.
					if (!scan.getFamilyMap().isEmpty()) {
						realScan.addColumn(entry.getKey(), entry.getValue());
					}
					realScan.setFilter(null);
				}
			}
		}finally {
			indexMeta.lock.readLock().unlock();
		}
		if (null == secondaryIndexScanQuery) {
			if (LOG.isInfoEnabled()) {
				LOG.info("Use ClientScanner for scan " + scan);
			}
			ResultScanner rs = null;
			// use a parallel scanner when the scan carries parallel scan ranges.
			if (ParallelClientScanner.getParallelScanRanges(scan) != null) {
				try {
					LOG.info("use parallelClientScanner.");
					rs = new ParallelClientScanner(getConfiguration(), realScan, getName(), connection,
							connection.getRpcRetryingCallerFactory(), connection.getRpcControllerFactory(), pool,
							connection.getConnectionConfiguration().getReplicaCallTimeoutMicroSecondScan());
				} catch (InterruptedException e) {
					LOG.warn("use parallelClientScanner. " + e);
				}
			}
			if (null == rs) {
				rs = super.getScanner(realScan);
			}
			return new DecodeScanner(scan, indexMeta.encodedFamilies, rs);
		} else {
			if ((secondaryIndexScanQuery.hasUseLocalIndex() && !secondaryIndexScanQuery.getUseLocalIndex())) {
				// The index scan and index family come from the query message;
				// getGlobalIndexScanner throws IOException when that family names no open index
				// table.
				Scan indexScan = ProtobufUtil.toScan(secondaryIndexScanQuery.getIndexScan());
				byte[] indexName = secondaryIndexScanQuery.getIndexFamily().toByteArray();
				return new DecodeScanner(scan, indexMeta.encodedFamilies, getGlobalIndexScanner(realScan, indexScan, indexName));
			} else {
				if (LOG.isInfoEnabled()) {
					LOG.info("Use local index scanner for scan " + scan);
				}
				return new DecodeScanner(scan, indexMeta.encodedFamilies, getLocalIndexScanner(realScan, secondaryIndexScanQuery));
			}
		}
	}

	/**
	 * Get global index scanner
	 *
	 *
	 * @param mainTableScan
	 *            Main data table scan
	 * @param indexTableScan
	 *            Index table scan
	 * @param indexName
	 *            Index Name
	 * @return
	 */
	public ResultScanner getGlobalIndexScanner(Scan mainTableScan, Scan indexTableScan, byte[] indexName) throws IOException {
		// The index table and its SecondaryIndex are looked up under one read lock, so both come
		// from the same metadata version.
		try {
			indexMeta.lock.readLock().lock();
			HTableInterface indexTable = indexMeta.globalIndexTables.get(indexName);
			if (indexTable == null) {
				throw new IOException("index not exists in table, index name : " + Bytes.toString(indexName) + ", table name : " + getName());
			}
			return new GlobalIndexScanner(getConfiguration(), this, indexTable, mainTableScan, indexTableScan, indexMeta.getGlobalIndexes().get(indexName));
		} finally {
			indexMeta.lock.readLock().unlock();
		}
	}

	/**
	 * Get fulltext query scanner. the fulltext index should be initialized then return the valid
	 * scanner object.
	 *
	 * @param scan
	 *            FilterList used to Scan Hyperbase main table.
	 * @param queryBuilder
	 *            queryBuilder used to generate ElasticSearch Query.
	 * @param sortBuilders
	 *            ElasticSearch SortBuilders.
	 *
	 * @return
	 */
	public ResultScanner getFulltextIndexScanner(Scan scan, QueryBuilder queryBuilder, List<SortBuilder> sortBuilders) throws IOException{
		// Applies the same encoded-family rewrite as getScanner but builds the scanner while still
		// holding the read lock; internalGetFulltextIndexScanner expects fulltext metadata and a
		// client to be present.
		Scan realScan = scan;// a new Scan object is used when there are encoded families.
		try{
			indexMeta.lock.readLock().lock();
			if (!indexMeta.encodedFamilies.isEmpty()) {
				realScan = new Scan(scan);
				Map<byte[], NavigableSet<byte[]>> map = realScan.getFamilyMap();
				for (Entry<byte[], byte[]> entry : indexMeta.encodedFamilies.entrySet()) {
					if (!map.isEmpty() && !map.containsKey(entry.getKey())) {
						continue;
					}
					if (map.get(entry.getKey()) != null) {
						map.get(entry.getKey()).clear();
					}
					if (!scan.getFamilyMap().isEmpty()) {
						realScan.addColumn(entry.getKey(), entry.getValue());
					}
					realScan.setFilter(null);
				}
			}
			return new DecodeScanner(scan, indexMeta.encodedFamilies, internalGetFulltextIndexScanner(realScan, queryBuilder, sortBuilders));
		} finally {
			indexMeta.lock.readLock().unlock();
		}
	}

	/**
	 * The bulk builder takes each request kind through its own overload, so the request is cast by
	 * type; any other ActionRequest is logged and left out of the bulk.
	 */
	private void addToBulkRequestBuilder(BulkRequestBuilder request, ActionRequest r) {
		if (r instanceof IndexRequest) {
			request.add((IndexRequest)r);
		} else if (r instanceof DeleteRequest) {
			request.add((DeleteRequest)r);
		} else if (r instanceof UpdateRequest) {
			request.add((UpdateRequest)r);
		} else {
			LOG.warn("No support for request [" + r + "]");
		}
	}

	/**
	 * Unlike the two overrides below, this one pushes the setting to every global index table
	 * without checking isClientInsert; the main table's setting is applied after the lock is
	 * released.
	 */
	@Override
	@Deprecated
	public void setAutoFlush(boolean autoFlush) {
		indexMeta.lock.readLock().lock();
		try {
			// apply the setting to the global index tables too
			if (!indexMeta.globalIndexes.isEmpty()) {

				for (byte[] indexName : indexMeta.globalIndexes.keySet()) {
					HTableInterface htable = indexMeta.globalIndexTables.get(indexName);
					htable.setAutoFlush(autoFlush);
				}
			}
		}finally {
			indexMeta.lock.readLock().unlock();
		}
		super.setAutoFlush(autoFlush);
	}

	/**
	 * Index tables are written by this client only when isClientInsert holds, so only then do they
	 * follow the main table's flush setting.
	 */
	@Override
	public void setAutoFlushTo(boolean autoFlush) {
		indexMeta.lock.readLock().lock();
		try {
			// apply the setting to the global index tables too
			if (!indexMeta.globalIndexes.isEmpty() && indexMeta.isClientInsert) {

				for (byte[] indexName : indexMeta.globalIndexes.keySet()) {
					HTableInterface htable = indexMeta.globalIndexTables.get(indexName);
					htable.setAutoFlushTo(autoFlush);
				}
			}
		}finally {
			indexMeta.lock.readLock().unlock();
		}
		super.setAutoFlushTo(autoFlush);
	}

	/**
	 * Same propagation rule as setAutoFlushTo, also passing clearBufferOnFail to each index table.
	 */
	@Override
	public void setAutoFlush(boolean autoFlush, boolean clearBufferOnFail) {
		indexMeta.lock.readLock().lock();
		try {
			// apply the setting to the global index tables too
			if (!indexMeta.globalIndexes.isEmpty() && indexMeta.isClientInsert) {

				for (byte[] indexName : indexMeta.globalIndexes.keySet()) {
					HTableInterface htable = indexMeta.globalIndexTables.get(indexName);
					htable.setAutoFlush(autoFlush, clearBufferOnFail);
				}
			}
		}finally {
			indexMeta.lock.readLock().unlock();
		}
		super.setAutoFlush(autoFlush, clearBufferOnFail);
	}

	/**
	 * choose the fulltext index scanner according to the sorters and the scan attributes.
	 * @param scan
	 * @param queryBuilder
	 * @param sortBuilders
	 * @return
	 */
	private ResultScanner internalGetFulltextIndexScanner(
			Scan scan, QueryBuilder queryBuilder, List<SortBuilder> sortBuilders) {
		assert queryBuilder != null;
		assert indexMeta.getFulltext() != null;
		assert indexMeta.client != null;

		Mapping metadata = indexMeta.getFulltext();

		LOG.info("Will use fulltext index scanner.");
		if (LOG.isDebugEnabled()) {
			LOG.debug("queryBuilder : " + queryBuilder);
			if (sortBuilders != null) {
				for (SortBuilder sb : sortBuilders) {
					LOG.debug("sortBuilder : " + sb);
				}
			}
		}

		// With a partition column the names cover the partitions the query's range selects, or
		// every index when no range is found; without one it is just the base index name.
		String[] indexNames = findSearchIndexNames(metadata, queryBuilder);
		if (indexNames.length == 0) {
			throw new RuntimeException("index names is empty? that must be logic error!");
		}

		// A single sorter on the partition column gives one sorted scanner per partition index,
		// chained in a CompoundedScanner in ascending or descending order; partitions p1, p2, p3
		// with a DESC sort give scanners for p3, p2, p1. Any other sorting uses one sorted scanner
		// across all names.
		if (sortBuilders != null && !sortBuilders.isEmpty()) {
			// only a single sorter on the partition column is handled per partition.
			FieldSortBuilder sb = findPartitionSorter(metadata, sortBuilders);
			if (sb != null) {

				if ( metadata.getPartitionColumn() != null ) {
					// leave out the base elastic index, keep only the partition indexes
					List<String> names = new ArrayList<String>();
					for (String s : indexNames) {
						// The base index name is dropped so only partition indexes take part in
						// the per-partition scan.
						if (!s.equals(metadata.getElasticIndexName())) {
							names.add(s);
						}
					}
					indexNames = names.toArray(new String[0]);
				}
				List<AbstractClientScanner> scanners = new ArrayList<AbstractClientScanner>(indexNames.length);
				if (BuilderFields.get(sb, "order") != SortOrder.DESC) {
					for (int i = 0; i < indexNames.length; i++) {
						scanners.add(new FulltextIndexSortedScanner(indexMeta.client, queryBuilder, sortBuilders, metadata, this, scan, new String[] { indexNames[i] }));
					}
				} else {
					for (int i = indexNames.length - 1; i >= 0; i--) {
						scanners.add(new FulltextIndexSortedScanner(indexMeta.client, queryBuilder, sortBuilders, metadata, this, scan, new String[] { indexNames[i] }));
					}
				}
				return new CompoundedScanner(scanners);
			} else {
				return new FulltextIndexSortedScanner(indexMeta.client, queryBuilder, sortBuilders, metadata, this, scan, indexNames);
			}
		} else {
			// no sort, will use scan api, which will ignore scoring and sorting and prefer efficiency

			boolean sequentialMode = scan.getAttribute("_esseqmode_") != null ? Bytes.toBoolean(scan.getAttribute("_esseqmode_")) : true;
			// Each of the three attributes is read with Bytes.toBoolean and defaults to true when
			// absent, so a scan with none of them set gets a FulltextIndexTotalHitScrollScanner.
			// needTotalHits is consulted only when useScroll is true.
			boolean useScroll = scan.getAttribute("_usescroll_") != null ? Bytes.toBoolean(scan.getAttribute("_usescroll_")) : true;
			boolean needTotalHits = scan.getAttribute("_needtotalhits_") != null? Bytes.toBoolean(scan.getAttribute("_needtotalhits_")) : true;
			if (useScroll) { // use scroll and get result fast without rows number accurate
				// needTotalHits is checked first, so sequentialMode has no effect while it is
				// true.
				if (needTotalHits) {
					return new FulltextIndexTotalHitScrollScanner(indexMeta.client, queryBuilder, metadata, this, scan, indexNames);
				}
				// With needTotalHits false, sequentialMode false scrolls all indexes in one
				// scanner, while true chains one scroll scanner per index name.
				if (!sequentialMode) {
					return new FulltextIndexScrollScanner(indexMeta.client, queryBuilder, metadata, this, scan, indexNames);
				} else {
					// sequential mode. compose CompoundedScanner and FulltextIndexScrollScanner
					List<AbstractClientScanner> scanners = new ArrayList<AbstractClientScanner>(indexNames.length);
					for (String name : indexNames) {
						scanners.add(new FulltextIndexScrollScanner(indexMeta.client, queryBuilder, metadata, this, scan,
								new String[] { name }));
					}
					return new CompoundedScanner(scanners);
				}
			} else {
				// if user indicate sequential mode, use CompoundedScanner and FulltextIndexSortedScanner
				if (!sequentialMode) {
					// Without scroll, one sorted scanner covers every index name; sortBuilders is
					// null or empty on this path.
					return new FulltextIndexSortedScanner(indexMeta.client, queryBuilder, sortBuilders, metadata, this, scan, indexNames);
				} else {
					// Sequential mode chains one sorted scanner per index name, in the order
					// findSearchIndexNames returned them.
					List<AbstractClientScanner> scanners = new ArrayList<AbstractClientScanner>(indexNames.length);
					for (String name : indexNames) {
						scanners.add(new FulltextIndexSortedScanner(indexMeta.client, queryBuilder, sortBuilders, metadata, this, scan,
								new String[] { name }));
					}
					return new CompoundedScanner(scanners);
				}
			}
		}
	}

	/**
	 * find the partition field sorter, return null if not found
	 * @param mapping
	 * @param sortBuilders
	 * @return
	 */
	private FieldSortBuilder findPartitionSorter(Mapping mapping, List<SortBuilder> sortBuilders) {
		// Returns the sorter only when there is exactly one, it is a FieldSortBuilder, and its
		// field name equals the partition column's; two sorters, another sorter type or a sort on
		// another field all give null.
		Mapping.Field field = mapping.getPartitionColumn();
		if (field != null) {
			if (sortBuilders.size() == 1 && sortBuilders.get(0) instanceof FieldSortBuilder) {
				FieldSortBuilder sb = (FieldSortBuilder)sortBuilders.get(0);
				if (BuilderFields.get(sb, "fieldName").equals(field.getFieldName())) {
					return sb;
				}
			}
		}
		return null;
	}

	/**
	 * Get Lookup query scanner.
	 *
	 * @param mainTableScan
	 *            Main data table scan
	 * @param rangeList
	 *            The Scan ranges of Index Table
	 * @return
	 */
	public ResultScanner getLookupScanner(Scan mainTableScan, List<Pair<byte[], byte[]>> rangeList) throws IOException {
		// LookupScanner gets this table and its connection; rangeList gives the index table ranges
		// to read.
		return new LookupScanner(this, connection, mainTableScan, rangeList);
	}

	public ResultScanner getLocalIndexScanner(Scan mainScan,
			HyperbaseProtos.SecondaryIndexScanQuery scanQuery) throws IOException {

		// The serialized query travels to the servers in the same attribute genScanQuery reads,
		// set on the scan passed in, so that scan object is changed.
		mainScan.setAttribute("hyperbase.local.index.query", scanQuery.toByteArray());

		// Uses the shared pool and the connection's retry, controller and replica timeout
		// settings, as the parallel scanner does.
		return new LocalIndexClientScanner(getConfiguration(), mainScan, getName(), connection,
				connection.getRpcRetryingCallerFactory(), connection.getRpcControllerFactory(), pool,
				connection.getConnectionConfiguration().getReplicaCallTimeoutMicroSecondScan());
	}

	/**
	 * LOB reads take the ordinary getScanner path.
	 */
	public ResultScanner getLobScanner(Scan scan) throws IOException {
		return getScanner(scan);
	}

	@Override
	public void close() throws IOException {
		// The unsynchronized check is a fast path; the check inside closeLock decides which caller
		// runs the teardown.
		if(alreadyClosed){
			LOG.debug("this hyperbasehtable[" + this.hashCode()  +"] already closed.");
			return;
		}

		synchronized (closeLock){
			if(alreadyClosed){
				LOG.debug("this hyperbasehtable[" + this.hashCode()  +"] already closed.");
				return;
			}
			alreadyClosed = true;
		}

		LOG.debug("close hyperbasehtable[" + this.hashCode() + "] ");
		super.close();
		// With the meta cache on, IndexMeta is shared through META_CACHE with other instances of
		// the table, so only a private IndexMeta is closed here.
		if (!getConfiguration().getBoolean(HYPERBASE_USE_META_CACHE, DEFAULT_HYPERBASE_USE_META_CACHE)) {
			indexMeta.close();
		}

		// The last open instance to close shuts the shared pool down with shutdownNow, which
		// interrupts running tasks.
		synchronized (openCount){
			openCount.addAndGet(-1);
			if(0 == openCount.get()){
				pool.shutdownNow();
			}
		}
	}

	/**
	 * With the cache off each instance gets its own listener and IndexMeta. With it on, the first
	 * instance for a table name builds them under the META_CACHE monitor, re-checking inside so
	 * concurrent opens build only one, and later instances reuse the cached IndexMeta. The
	 * callback captures the creating instance's conf, so a shared IndexMeta is always rebuilt with
	 * the first opener's configuration.
	 */
	private void setZkListener(final Configuration conf) throws IOException, KeeperException, InterruptedException {
		if (!conf.getBoolean(HYPERBASE_USE_META_CACHE, DEFAULT_HYPERBASE_USE_META_CACHE)) {
			LOG.debug("Not use meta cache for table "+ getName());
			HyperbaseMetadataZKListener zkListener = new HyperbaseMetadataZKListener(conf, getName());
			indexMeta = new IndexMeta(zkListener);
			zkListener.addMetadataChangeCallback(new MetadataChangeCallback() {

				@Override
				public void afterMetadataChange(TableName tableName, HyperbaseMetadata hyperbaseMetadata) {
					// Each metadata change rebuilds this IndexMeta in place.
					indexMeta.initialize(tableName, hyperbaseMetadata, conf);
				}
			});
		} else {
			LOG.debug("Use meta cache for table "+ getName());
			if (null == META_CACHE.get(getName())) {
				synchronized (META_CACHE) {
					if (null == META_CACHE.get(getName())) {
						HyperbaseMetadataZKListener zkListener = new HyperbaseMetadataZKListener(conf, getName());
						indexMeta = new IndexMeta(zkListener);
						zkListener.addMetadataChangeCallback(new MetadataChangeCallback() {
							@Override
							public void afterMetadataChange(TableName tableName, HyperbaseMetadata hyperbaseMetadata) {
								indexMeta.initialize(tableName, hyperbaseMetadata, conf);
							}
						});
						META_CACHE.put(getName(), indexMeta);
					} else {
						indexMeta = META_CACHE.get(getName());
					}
				}
			} else {
				indexMeta = META_CACHE.get(getName());
			}
		}
	}

	private static String[] findSearchIndexNames(Mapping mapping, QueryBuilder queryBuilder) {
		if (mapping.getPartitionColumn() != null) {
			return determinePartitions(mapping, queryBuilder).toArray(new String[0]);
		} else {
			return new String[]{ mapping.getElasticIndexName() };
		}
	}

	private static List<String> determinePartitions(Mapping mapping, QueryBuilder qb) {
		Mapping.Field field = mapping.getPartitionColumn();
		Pair<Object, Object> range = findPartitionRange(field, qb);
		// No recognisable range on the partition column means every index of the mapping must be
		// searched.
		return (range == null) ? mapping.getAllElasticIndexName() : mapping.getPartitionIndexNames(range);
	}

	/**
	 * Looks for a term or range query on the partition field, descending through bool queries. A
	 * term on value 5 gives (5, 5) and a range from 10 to 20 gives (10, 20); any other query type,
	 * or the same types on another field, gives null.
	 */
	private static Pair<Object, Object> findPartitionRange(Mapping.Field field, QueryBuilder qb) {
		if (qb == null) {
			return null;
		}

		String fieldName = field.getFieldName();
		if (qb instanceof BoolQueryBuilder) {
			BoolQueryBuilder bqb = (BoolQueryBuilder)qb;
			List<QueryBuilder> musts = BuilderFields.get(bqb, "mustClauses");
			List<QueryBuilder> shoulds = BuilderFields.get(bqb, "shouldClauses");
			List<QueryBuilder> filters = BuilderFields.get(bqb, "filterClauses");
			// if query contains optional requirements, just ignore partition resolve here
			// for simplify, we only process must and filter clauses
			if (!shoulds.isEmpty()) {
				return null;
			}
			// filter clauses are checked before must clauses
			for (QueryBuilder q : filters) {
				// The first clause that yields a range wins and later ones are not combined with
				// it; a filter range (10, 20) plus a must term 15 returns (10, 20).
				Pair<Object, Object> p = findPartitionRange(field, q);
				if (p != null) {
					return p;
				}
			}
			for (QueryBuilder q : musts) {
				Pair<Object, Object> p = findPartitionRange(field, q);
				if (p != null) {
					return p;
				}
			}
		} else if (qb instanceof TermQueryBuilder) {
			TermQueryBuilder tqb = (TermQueryBuilder)qb;
			if (fieldName.equals(BuilderFields.get(tqb, "name"))) {
				return new Pair(BuilderFields.get(tqb, "value"), BuilderFields.get(tqb, "value"));
			}
		} else if (qb instanceof RangeQueryBuilder) {
			RangeQueryBuilder rqb = (RangeQueryBuilder)qb;
			if (fieldName.equals(BuilderFields.get(rqb, "name"))) {
				return new Pair(BuilderFields.get(rqb, "from"), BuilderFields.get(rqb, "to"));
			}
		}

		return null;
	}

	/**
	 * Returns null both when the attribute is absent and when it does not parse, so getScanner
	 * treats an unparsable query as a plain scan.
	 */
	public static HyperbaseProtos.SecondaryIndexScanQuery genScanQuery(Scan scan) {
		byte[] queryBytes = scan.getAttribute("hyperbase.local.index.query");
		if (null != queryBytes) {
			try {
				return HyperbaseProtos.SecondaryIndexScanQuery.parseFrom(queryBytes);
			} catch (Exception e) {
				LOG.warn("Parse SecondaryIndexScanQuery error! " + e);
				return null;
			}
		}
		return null;
	}

	/**
	 * Lazily creates the inherited mutator as a BufferedMutatorImplV2 using the shared pool and
	 * the connection's write buffer and maximum key-value sizes; initialize calls it once at open.
	 */
	protected BufferedMutator getBufferedMutator() throws IOException {
		if (mutator == null) {
			mutator = new BufferedMutatorImplV2(connection,
					connection.getRpcRetryingCallerFactory(), connection.getRpcControllerFactory(),
					new BufferedMutatorParams(getName())
							.pool(pool)
							.writeBufferSize(connection.getConnectionConfiguration().getWriteBufferSize())
							.maxKeyValueSize(connection.getConnectionConfiguration().getMaxKeyValueSize()));
		}

		return mutator;
	}

	/**
	 * Buffered mutator that writes client-side index rows and fulltext documents for buffered puts
	 * before the main-table buffer is flushed.
	 */
	private class BufferedMutatorImplV2 extends BufferedMutatorImplBase {
		BufferedMutatorImplV2(ClusterConnection conn, RpcRetryingCallerFactory rpcCallerFactory,
				RpcControllerFactory rpcFactory, BufferedMutatorParams params) {
			super(conn, rpcCallerFactory, rpcFactory, params);
		}

		/**
		 * A full buffer is flushed inside super.mutate, so the index and fulltext writes of the
		 * buffer and the new mutations go first.
		 */
		@Override
		public void mutate(List<? extends Mutation> ms) throws InterruptedIOException,
		RetriesExhaustedWithDetailsException {
			// Sums the heap size of the new mutations to predict a flush: with a 2097152-byte
			// buffer already holding 2000000 bytes, adding 150000 gives 2150000, over the limit,
			// so index writes run first for all buffered rows plus the new ones.
			long size = 0;
			for (Mutation m : ms) {
				size += m.heapSize();
			}
			if (getCurrentWriteBufferSize() + size > getWriteBufferSize()) {
				List<Row> rows = new ArrayList<Row>(getWriteBuffer());
				rows.addAll(ms);
				backgroundFlushCommits(rows);
			}
			super.mutate(ms);
		}

		@Override
		public synchronized void flush() throws InterruptedIOException,
		RetriesExhaustedWithDetailsException {
			// Index and fulltext writes for the current buffer come first; if they throw,
			// super.flush is not reached.
			backgroundFlushCommits(getWriteBuffer());
			super.flush();
		}

		/**
		 * Only Puts are indexed. Each Put yields one index Put per global index, built against an
		 * empty previous Result, and all index tables are flushed before the fulltext step; Puts
		 * for which the mapping builds no IndexRequest are skipped, and the rest go out in one
		 * bulk.
		 */
		private void backgroundFlushCommits(List<Row> buffer) throws InterruptedIOException {
			indexMeta.lock.readLock().lock();
			try {
				if (!indexMeta.globalIndexes.isEmpty() && indexMeta.isClientInsert) {
					// generate index put operation
					for (Row r : buffer) {
						if (r instanceof Put) {
							Put put = (Put)r;
							for (byte[] indexName : indexMeta.globalIndexes.keySet()) {
								SecondaryIndex secondary = indexMeta.globalIndexes.get(indexName);
								HTableInterface htable = indexMeta.globalIndexTables.get(indexName);
								Put indexPut = secondary.genIndexPut(Result.EMPTY_RESULT, put, SecondaryIndexUtil.HYPERBASE_INDEX_FAMILY);
								htable.put(indexPut);
							}
						}
					}
					for (HTableInterface table : indexMeta.globalIndexTables.values()) {
						table.flushCommits();
					}
				}
				if (null != indexMeta.fulltext && indexMeta.isClientInsert) {
					for (Row r : buffer) {
						if (r instanceof Put) {
							Put put = (Put)r;
							IndexRequest request = indexMeta.fulltext.buildIndexRequestFromPut(put);
							if (request != null) {
								// requests is a list kept by this mutator across calls and emptied
								// after writeToEsAndHandleRetry returns normally.
								requests.add(request);
							}
						}
					}
					assert indexMeta.client != null;
					writeToEsAndHandleRetry(requests);
					requests.clear();
				}
			} catch (IOException e) {
				// The exception leaves before the callers' data flush, so the main-table buffer is
				// not flushed when an index or fulltext write fails.
				throw new InterruptedIOException(e.getMessage());
			} finally {
				indexMeta.lock.readLock().unlock();
			}
		}

		/**
		 * Sends one bulk at the mapping's write consistency level, then resends only the failed
		 * items. retryTime++ < 3 allows three resends, four sends in all, each preceded by a
		 * one-second pause; if failures remain after the third resend, request is still non-null
		 * and an IOException is thrown. A null or empty list sends nothing.
		 */
		private void writeToEsAndHandleRetry(List<ActionRequest> actionRequests) throws ElasticsearchException, IOException {
			if (null == actionRequests || actionRequests.isEmpty()) {
				return;
			}

			BulkRequestBuilder request = indexMeta.client.prepareBulk();
			request.setConsistencyLevel(indexMeta.fulltext.getWriteConsistencyLevel());
			for (ActionRequest r : actionRequests) {
				addToBulkRequestBuilder(request, r);
			}
			BulkResponse responses = request.execute().actionGet();
			int retryTime = 0;
			// resend only the failed requests, at most 3 times
			while ((request = buildRetryRequest(request.request(), responses)) != null && retryTime++ < 3) {
				LOG.warn("retry failed index requests, retry times : " + retryTime);
				try{
					Thread.sleep(1000);
				}catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new InterruptedIOException("interrupted between retries of failed index requests");
				}
				responses = request.execute().actionGet();
			}
			if (request != null) {
				throw new IOException("ERROR to put data to ES!");
			}
		}

		/**
		 * Matches response items to requests by position, so the bulk response must list items in
		 * request order; returns null when nothing failed, otherwise a new bulk holding only the
		 * failed requests.
		 */
		private BulkRequestBuilder buildRetryRequest(BulkRequest request, BulkResponse response) {
			if (response.hasFailures()) {
				BulkItemResponse[] responses = response.getItems();
				List<ActionRequest> requests = request.requests();
				BulkRequestBuilder newRequest = indexMeta.client.prepareBulk();
				newRequest.setConsistencyLevel(indexMeta.fulltext.getWriteConsistencyLevel());
				assert(responses.length == requests.size());
				for (int i = 0; i < responses.length; i++) {
					if (responses[i].isFailed()) {
						addToBulkRequestBuilder(newRequest, requests.get(i));
					}
					LOG.warn(responses[i].getFailureMessage());
				}
				return newRequest;
			} else {
				return null;
			}
		}

		/**
		 * Fulltext IndexRequests collected by backgroundFlushCommits for the bulk about to be
		 * sent.
		 */
		private List<ActionRequest> requests = new ArrayList<ActionRequest>();
	}
}
