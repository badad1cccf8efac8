/*
 * Client scanner that answers a main-table scan through a global secondary index table. It reads
 * index rows with indexTableScan and turns each batch into main-table results in one of three
 * ways. It can build rows from columns attached to the index, run a batch of Gets that keeps index
 * order, or run one main-table scan limited to the referenced rows, which returns them in main row
 * key order. Results wait in a FIFO cache that next drains, refilling only when it is empty.
 */
package org.apache.hadoop.hyperbase.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.KeyValueUtil;
import org.apache.hadoop.hbase.client.AbstractClientScanner;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.MultiRowRangeFilter;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndex;
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndexUtil;

public class GlobalIndexScanner extends AbstractClientScanner {
  final static Log LOG = LogFactory.getLog(GlobalIndexScanner.class);

  private HTableInterface mainTable;
  private HTableInterface indexTable;
  private ResultScanner indexScanner;
  private Scan mainTableScan;
  private Scan indexTableScan;
  private SecondaryIndex secondaryIndex;
  private Iterator<Result> indexIterator;

  private boolean closed = false;
  private final LinkedList<Result> cache = new LinkedList<>();
  /**
   * Batch size. It counts index rows for Gets and attached columns, and index cells for the range
   * scan.
   */
  private int caching;

  private boolean canUseAttachingColumns = false;
  // according to sortByIndexRowKey
  // if true: sort the result according index row key, use batch get
  // if false: lose the order of index row key, but can use prefetch scan
  private boolean sortByIndexRowKey = true;

  public GlobalIndexScanner(Configuration conf, HTableInterface mainTable,
      HTableInterface indexTable, Scan mainTableScan, Scan indexTableScan,
      SecondaryIndex secondaryIndex) throws IOException {
    this(conf, mainTable, indexTable, mainTableScan, indexTableScan, secondaryIndex, true);
  }

  public GlobalIndexScanner(Configuration conf, HTableInterface mainTable,
      HTableInterface indexTable, Scan mainTableScan, Scan indexTableScan,
      SecondaryIndex secondaryIndex, boolean sortByIndexRowKey) throws IOException {
    if (conf == null || mainTable == null || indexTable == null ||
        mainTableScan == null || indexTableScan == null || secondaryIndex == null) {
      throw new IllegalArgumentException("null pointer");
    }

    this.mainTable = mainTable;
    this.indexTable = indexTable;
    this.mainTableScan = mainTableScan;
    this.indexTableScan = indexTableScan;
    this.secondaryIndex = secondaryIndex;

    indexScanner = indexTable.getScanner(indexTableScan);
    indexIterator = indexScanner.iterator();

    // if mainTableScan has no caching set, fall back to the configured client scanner caching
    if (this.mainTableScan.getCaching() > 0) {
      caching = mainTableScan.getCaching();
    } else {
      caching = conf.getInt("hbase.client.scanner.caching", 200);
    }

    this.sortByIndexRowKey = sortByIndexRowKey;

    // attaching columns are only checked when mainTableScan has no filter
    if (mainTableScan.getFilter() == null) {
      // When this is true, next builds results from index rows alone and never reads the main
      // table.
      canUseAttachingColumns = secondaryIndex.checkUseAttachingColumns(indexTableScan,
        mainTableScan, SecondaryIndexUtil.HYPERBASE_INDEX_FAMILY);
    } else {
      canUseAttachingColumns = false;
    }
    closed = false;
  }

  /**
   * Builds a Get on the main table for the row referenced by the index cell, or null if the
   * main row can not be parsed.
   */
  private Get initializeGet(Cell indexKV) {
    try {
      // Any exception while parsing or building is logged and turned into null, so one bad index
      // cell only skips its row in useGet.
      byte[] mainRow = secondaryIndex.parseMainRow(KeyValueUtil.ensureKeyValue(indexKV));
      Get get = new Get(mainRow);
      // The Get copies the main scan's columns, filter, time range, version count and block
      // caching, so each row is read under the same restrictions as the main scan.
      get.getFamilyMap().putAll(mainTableScan.getFamilyMap());
      get.setFilter(mainTableScan.getFilter());
      get.setTimeRange(mainTableScan.getTimeRange().getMin(), mainTableScan.getTimeRange().getMax());
      get.setMaxVersions(mainTableScan.getMaxVersions());
      get.setCacheBlocks(mainTableScan.getCacheBlocks());
      return get;
    } catch (Exception e) {
      LOG.error("can not build main row by indexCell " + indexKV + " with index "
          + secondaryIndex + ".");
    }
    return null;
  }

  @Override
  public Result next() throws IOException {
    long start = System.currentTimeMillis();
    if (cache.size() == 0 && closed)
      return null;

    // A batch can add nothing, for example when every referenced main row is missing or filtered
    // out. Batches repeat until a result arrives or the index is exhausted.
    while (cache.size() == 0 && indexIterator.hasNext()) {
      if (canUseAttachingColumns) {
        useAttachingResult();
      } else if (sortByIndexRowKey) {
        useGet();
      } else {
        useScan();
      }
    }
    if (cache.size() > 0) {
      Result res = this.cache.poll();
      if (LOG.isDebugEnabled()) {
        LOG.debug("out global index next: " + (System.currentTimeMillis() - start) +
            ". result is " + res + ". mainTableScan: " + mainTableScan);
      }
      return res;
    }
    return null;
  }


  private void useScan() throws IOException {
    List<Cell> indexCells = new ArrayList<>();
    // The limit is checked before each index row, so it can be overshot: with caching 200, 199
    // collected cells and a next row of 3 cells give 202.
    while (indexCells.size() < this.caching && indexIterator.hasNext()) {
      Result indexResults = indexIterator.next();
      for (Cell indexKV : indexResults.rawCells()) {
        indexCells.add(indexKV);
      }
    }

    List<byte[]> lists = new ArrayList<>(indexCells.size());
    for (Cell cell : indexCells) {
      lists.add(secondaryIndex.parseMainRow(cell));
    }
    Collections.sort(lists, Bytes.BYTES_COMPARATOR);

    List<MultiRowRangeFilter.RowRange> rowKeyRanges = new ArrayList<>();
    for (int i = 0; i < lists.size(); i++) {
      // Each main row key becomes a range that starts and stops at that key, both ends inclusive,
      // so only those exact rows are read.
      rowKeyRanges.add(new MultiRowRangeFilter.RowRange(lists.get(i), true, lists.get(i), true));
    }
    MultiRowRangeFilter multiRowRangeFilter = new MultiRowRangeFilter(rowKeyRanges);
    Scan newScan = new Scan(this.mainTableScan);
    if (null != newScan.getFilter()) {
      // FilterList defaults to MUST_PASS_ALL, so a row must lie in a range and also pass the
      // scan's own filter.
      FilterList filterList = new FilterList(multiRowRangeFilter, newScan.getFilter());
      newScan.setFilter(filterList);
    } else {
      newScan.setFilter(multiRowRangeFilter);
    }
    // A failure to open or read the main table reaches the caller instead of a shorter result.
    ResultScanner rs = mainTable.getScanner(newScan);
    try {
      Iterator<Result> iter = rs.iterator();
      while (iter.hasNext()) {
        this.cache.add(iter.next());
      }
    } finally {
      // The scanner is closed even when reading fails. Results added before the failure stay in
      // the cache.
      rs.close();
    }
  }

  private void useAttachingResult() {
    int count = 0;
    // count rises on every check, so at most caching index rows are read per batch. Index rows
    // that yield an empty main result are dropped.
    while (count++ < caching && indexIterator.hasNext()) {
      Result indexResult = indexIterator.next();
      Result mainResult = Result.create(secondaryIndex.buildMainResultFromIndexResult(indexResult,
        mainTableScan, SecondaryIndexUtil.HYPERBASE_INDEX_FAMILY));
      if (!mainResult.isEmpty()) {
        cache.add(mainResult);
      }
    }
  }

  public void useGet() throws IOException {
    List<Get> gets = new ArrayList<>();
    // Index cells whose main row cannot be parsed produce no Get and do not count toward the
    // limit. The attached copies in an index row point at the same main row as its index cell, so
    // each index row gives one Get.
    while (gets.size() < this.caching && indexIterator.hasNext()) {
      Result indexResults = indexIterator.next();
      Get get = initializeGet(indexResults.rawCells()[0]);
      if (get != null) {
        gets.add(get);
      }
    }

    if (gets.size() > 0) {
      // The array lines up with gets. Empty results, for rows missing or filtered out, are
      // dropped, and the rest keep index order.
      Result[] primaryTableResults = mainTable.get(gets);
      for (int i = 0; i < primaryTableResults.length; i++) {
        Result primaryTableResult = primaryTableResults[i];
        if (!primaryTableResult.isEmpty()) {
          cache.add(primaryTableResult);
        }
      }
      gets.clear();
    }
  }

  @Override
  public Result[] next(int nbRows) throws IOException {
    // Stops at the first null, so fewer than nbRows results, possibly none, mean the scan is
    // exhausted.
    ArrayList<Result> resultSets = new ArrayList<>(nbRows);
    for (int i = 0; i < nbRows; i++) {
      Result next = next();
      if (next == null) {
        break;
      }
      resultSets.add(next);
    }
    return resultSets.toArray(new Result[resultSets.size()]);
  }

  @Override
  public boolean renewLease() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void close() {
    // Only the index scanner is closed; this class never closes the two tables. next still returns
    // results already in the cache.
    indexScanner.close();
    closed = true;
  }

  public byte[] getIndexTableName() {
    return this.indexTable.getTableName();
  }
}
