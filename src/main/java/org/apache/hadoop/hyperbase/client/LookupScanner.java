/*
 * Scans a table limited to a list of [start, stop) row ranges. With no list it wraps an ordinary
 * table scan, and with up to five ranges it hands them to SimpleLookupScanner. With more ranges it
 * checks, sorts and merges them, splits them by region using the connection's region lookups, and
 * builds one sub-scan per region, bounded by the region's keys and filtered by
 * MultiRowRangeFilter. ParallelScanner runs those sub-scans on a thread pool: workers push rows
 * into one bounded queue and next() drains it, so rows from different regions arrive in no fixed
 * order. init() runs in the constructor, so every region lookup happens before the first next().
 */
package org.apache.hadoop.hyperbase.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.Stoppable;
import org.apache.hadoop.hbase.client.AbstractClientScanner;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.MultiRowRangeFilter;
import org.apache.hadoop.hbase.filter.MultiRowRangeFilter.RowRange;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;

public class LookupScanner extends AbstractClientScanner {

	private Scan scan = null;
	private List<Pair<byte[], byte[]>> rangeList = null;
	private HConnection connection = null;
	private byte[] tableName = null;
	private HTableInterface table = null;

	/**
	 * Set for the plain scan and for short range lists, while parallelScanner is set only for
	 * longer lists. At most one of the two is set, and next() checks parallelScanner first.
	 */
	private ResultScanner currentScanner = null;
	private ParallelScanner parallelScanner = null;

	private static RowRangeComparator rowRangeComparator = new RowRangeComparator();

	private List<RangeScan> rangeScans = null;
	/**
	 * Lists of this many ranges or fewer skip region splitting.
	 */
	private final int SIMPLE_SCANNER_THRESHOLD = 5;

	public static final Log LOG = LogFactory.getLog(LookupScanner.class);

	public LookupScanner(HTableInterface table, HConnection connection,
			Scan scan, List<Pair<byte[], byte[]>> rangeList) throws IOException {
		this.scan = new Scan(scan);
		this.rangeList = rangeList;
		this.connection = connection;
		this.tableName = table.getTableName();
		this.table = table;
		init();
	}

	/**
	 * Appends range to the list kept for loc's region, creating the inner map and list on first
	 * use. Ranges keep insertion order and are not deduplicated here.
	 */
	private void insertRangeIntoRegion(
			Map<HRegionLocation, Map<HRegionInfo, List<RowRange>>> m,
			HRegionLocation loc, RowRange range) {
		Map<HRegionInfo, List<RowRange>> mm = m.get(loc);
		if (mm == null) {
			mm = new HashMap<HRegionInfo, List<RowRange>>();
			m.put(loc, mm);
		}
		List<RowRange> list = mm.get(loc.getRegionInfo());
		if (list == null) {
			list = new ArrayList<RowRange>();
			mm.put(loc.getRegionInfo(), list);
		}
		list.add(range);
	}

	/**
	 * A region whose end key is null or empty runs to the end of the table, so no later region can
	 * follow it.
	 */
	private boolean isLastRegion(HRegionLocation loc) {
		if (loc.getRegionInfo().getEndKey() == null
				|| Bytes.equals(loc.getRegionInfo().getEndKey(),
						HConstants.EMPTY_BYTE_ARRAY))
			return true;
		return false;
	}

	private void init() throws IOException {
		if (LOG.isDebugEnabled()) {
			LOG.debug("init LookupScanner, rangeList's size "
					+ (rangeList == null ? -1 : rangeList.size()));
		}
		// A null list means no row limit, so the copied scan runs as is. An empty list sets
		// neither scanner, so next() returns null at once.
		if (rangeList == null) {
			this.currentScanner = this.table.getScanner(this.scan);
		} else if (!rangeList.isEmpty()) {
			if (rangeList.size() <= SIMPLE_SCANNER_THRESHOLD) {
				this.currentScanner = new SimpleLookupScanner(table, this.scan,
						this.rangeList);
				return;
			}

			// check range validation
			List<RowRange> ranges = new ArrayList<RowRange>(rangeList.size());
			// Each pair needs a non-null, non-empty start and stop, with start not above stop. One
			// bad pair fails the whole construction. Pairs become RowRanges with an inclusive
			// start and an exclusive stop.
			for (Pair<byte[], byte[]> p : rangeList) {
				if (p.getFirst() == null
						|| p.getSecond() == null
						|| Bytes.equals(p.getFirst(), HConstants.EMPTY_BYTE_ARRAY)
						|| Bytes.equals(p.getSecond(), HConstants.EMPTY_BYTE_ARRAY)
						|| Bytes.compareTo(p.getFirst(), p.getSecond()) > 0) {
					throw new IOException("find invalid start/stop key.");
				}
				ranges.add(new RowRange(p.getFirst(), true, p.getSecond(), false));
			}

			// merge overlap rows
			List<RowRange> merged = mergeRange(ranges);
			Map<HRegionLocation, Map<HRegionInfo, List<RowRange>>> m = new HashMap<HRegionLocation, Map<HRegionInfo, List<RowRange>>>();

			// Lookups pass false for reload, so cached locations may be used. The walk starts at
			// the region holding the smallest merged start row and only moves forward, which
			// relies on merged being sorted.
			HRegionLocation loc = this.connection.getRegionLocation(
					this.tableName, merged.get(0).getStartRow(), false);
			int i = 0;
			while (i < merged.size()) {
				assert (Bytes.compareTo(loc.getRegionInfo().getStartKey(),
						merged.get(i).getStartRow()) <= 0);
				// The last region takes every remaining range whole.
				if (isLastRegion(loc)) {
					for (; i < merged.size(); i++) {
						insertRangeIntoRegion(m, loc, merged.get(i));
					}
				} else if (Bytes.compareTo(loc.getRegionInfo().getEndKey(),
						merged.get(i).getStartRow()) <= 0) {
					// The current region ends at or before this range's start, so the region
					// holding that start is looked up and the same range is retried without
					// advancing i.
					loc = this.connection.getRegionLocation(this.tableName,
							merged.get(i).getStartRow(), false);
					continue;
				} else {
					// The range starts inside this region and is recorded here unclipped, because
					// the per-region scan's stop row bounds it later. While the range reaches past
					// the region's end, the next region is found from that end key and gets the
					// tail [regionStart, rangeStop). Example: a region ending at "m" and a range
					// ["k","p") give ["k","p") in that region and ["m","p") in the next one.
					RowRange range = merged.get(i);
					insertRangeIntoRegion(m, loc, range);
					while (Bytes.compareTo(loc.getRegionInfo().getEndKey(),
							range.getStopRow()) < 0) {
						loc = this.connection.getRegionLocation(this.tableName,
								loc.getRegionInfo().getEndKey(), false);
						insertRangeIntoRegion(m, loc, new RowRange(loc
								.getRegionInfo().getStartKey(), true, range
								.getStopRow(), false));
						if (isLastRegion(loc))
							break;
					}
					i++;
				}
			}

			// Builds one RangeScan per region. The copied scan is narrowed to the region's start
			// and end keys, and that region's ranges are merged again so the filter gets a sorted
			// list with no overlaps.
			this.rangeScans = new ArrayList<RangeScan>();
			for (Map<HRegionInfo, List<RowRange>> mm : m.values()) {
				for (Map.Entry<HRegionInfo, List<RowRange>> e : mm
						.entrySet()) {
					Scan newScan = new Scan(this.scan);
					newScan.setStartRow(e.getKey().getStartKey());
					newScan.setStopRow(e.getKey().getEndKey());
					this.rangeScans.add(new RangeScan(mergeRange(e.getValue()), newScan));
				}
			}
			// Creating ParallelScanner submits every sub-scan immediately.
			this.parallelScanner = new ParallelScanner(this.rangeScans, this.table);
		}
	}

	/**
	 * With neither scanner set, as for an empty range list, this returns null.
	 */
	@Override
	public Result next() throws IOException {
		if (parallelScanner != null)
			return this.parallelScanner.next();
		else if (currentScanner != null)
			return this.currentScanner.next();
		return null;
	}

	/**
	 * Stops at the first null from next(), so the array can be shorter than nbRows, or empty at
	 * the end of the scan.
	 */
	@Override
	public Result[] next(int nbRows) throws IOException {
		ArrayList<Result> resultSets = new ArrayList<Result>(nbRows);
		for (int i = 0; i < nbRows; i++) {
			Result next = next();
			if (next != null) {
				resultSets.add(next);
			} else {
				break;
			}
		}
		return resultSets.toArray(new Result[resultSets.size()]);
	}

	/**
	 * Only a wrapped single scanner can renew. ParallelScanner's renewLease throws, so the
	 * parallel case reports false instead.
	 */
	@Override
	public boolean renewLease() {
		if (this.parallelScanner == null &&
				this.currentScanner instanceof AbstractClientScanner) {
			return ((AbstractClientScanner) currentScanner).renewLease();
		}
		return false;
	}

	@Override
	public void close() {
		if (currentScanner != null)
			currentScanner.close();
		if (parallelScanner != null)
			parallelScanner.close();
		if (LOG.isDebugEnabled()) {
			LOG.debug("LookupScanner closed");
		}
	}

	/**
	 * Requires a non-empty list. Sorts a copy by start and then stop, and folds it in one pass: a
	 * range that starts after the current stop opens a new output range, and otherwise it extends
	 * the stop if it reaches further. Touching ranges merge, since an equal stop and start do not
	 * compare below zero. Example from main: the ten inputs give [0,3),[5,9),[90,94),[97,99). "9"
	 * sorts before "90" as a byte prefix, so [8,9) and [90,91) stay apart.
	 */
	private static List<RowRange> mergeRange(List<RowRange> ranges) {
		assert(!ranges.isEmpty());

		List<RowRange> merged = new ArrayList<RowRange>();
		RowRange[] tmp = ranges.toArray(new RowRange[0]);
		Arrays.sort(tmp, rowRangeComparator);

		byte[] start = tmp[0].getStartRow();
		byte[] stop = tmp[0].getStopRow();

		for (int i = 1; i < tmp.length; i++) {
			if (Bytes.BYTES_COMPARATOR.compare(stop, tmp[i].getStartRow()) < 0) {
				merged.add(new RowRange(start, true, stop, false));
				start = tmp[i].getStartRow();
				stop = tmp[i].getStopRow();
			} else if (Bytes.BYTES_COMPARATOR.compare(stop, tmp[i].getStopRow()) < 0) {
				stop = tmp[i].getStopRow();
			}
		}

		merged.add(new RowRange(start, true, stop, false));
		if (LOG.isDebugEnabled()) {
			for (int i = 0; i < merged.size(); i++) {
				LOG.debug("range start : " + Bytes.toString(merged.get(i).getStartRow()) + 
						", end : " + Bytes.toString(merged.get(i).getStopRow()));
			}
		}
		return merged;
	}

	/**
	 * Orders by start row and then stop row, both compared as unsigned byte arrays. mergeRange
	 * depends on the start order for its single pass.
	 */
	private static class RowRangeComparator implements
			Comparator<MultiRowRangeFilter.RowRange> {
		@Override
		public int compare(MultiRowRangeFilter.RowRange range1,
				MultiRowRangeFilter.RowRange range2) {
			int cmp = Bytes.BYTES_COMPARATOR.compare(range1.getStartRow(),
					range2.getStartRow());
			if (cmp == 0)
				return Bytes.BYTES_COMPARATOR.compare(range1.getStopRow(),
						range2.getStopRow());
			return cmp;
		}
	}

	/**
	 * Pairs a region-bounded scan with the merged ranges that fall in that region. ParallelScanner
	 * turns each one into a filtered sub-scan.
	 */
	private static class RangeScan {
		public List<MultiRowRangeFilter.RowRange> ranges = null;
		public Scan scan = null;
		RangeScan(List<MultiRowRangeFilter.RowRange> ranges, Scan scan) {
			this.ranges = ranges;
			this.scan = scan;
		}
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("range size "+ranges.size());
			for (MultiRowRangeFilter.RowRange r : ranges) {
				sb.append("start row : " + Bytes.toString(r.getStartRow()) +
						", stop row : " + Bytes.toString(r.getStopRow()));
			}
			return sb.toString();
		}
	}

	private static class ParallelScanner extends AbstractClientScanner {

    	/**
    	 * At most 20 sub-scans run at a time, and the rest wait in the pool until a thread is
    	 * free.
    	 */
    	private final ExecutorService pool = Executors.newFixedThreadPool(20);
    	/**
    	 * Shared by all workers. put blocks once 1000 rows are waiting, so workers pause until
    	 * next() drains rows.
    	 */
    	private BlockingQueue<Result> queue = new ArrayBlockingQueue<Result>(1000);
    	private HTableInterface table = null;
    	/**
    	 * Counts the workers that have finished, whether by success or by error. next() compares
    	 * it with rangeScans.size().
    	 */
    	private AtomicInteger count = new AtomicInteger(0);
    	private List<RangeScan> rangeScans = null;
    	private List<ParallelScannerWorkerThread> workers = new ArrayList<ParallelScannerWorkerThread>();

    	public ParallelScanner(final List<RangeScan> rangeScans, HTableInterface table)
    			throws IOException {
    		this.rangeScans = rangeScans;
    		this.table = table;
    		initialize();
        }

        /**
         * Initialize the scanner.  Submits one worker per range scan.
         * @throws IOException
         */
        private void initialize() throws IOException {
            try {
            	for (RangeScan subScan : rangeScans) {
			        // Each sub-scan gets its own copy with the range filter added. An existing
			        // filter is kept and combined in a FilterList, whose default operator requires
			        // both filters to pass.
			        Scan s = new Scan(subScan.scan);
			        MultiRowRangeFilter filter = new MultiRowRangeFilter(subScan.ranges);
			        Filter of = s.getFilter();
			        if (of != null) {
			            s.setFilter(new FilterList(of, filter));
			        } else {
			            s.setFilter(filter);
			        }
		            ParallelScannerWorkerThread worker = new ParallelScannerWorkerThread(s);
		            workers.add(worker);
		            pool.submit(worker);
		        }
            } catch (IOException e) {
                // The pool is shut down before the error propagates, so workers already submitted
                // are interrupted.
                close();
                throw e;
            }
        }

         /**
         * Implements ResultScanner.next(), the client API call that user invoke.
         *
         */
        public Result next() throws IOException {
            try {
            	// Ends only when every worker has been counted as finished and the queue is then
            	// empty. The count is read first, since a worker puts its last row before it is
            	// counted. The short poll timeout lets the finished count be checked again.
            	while (count.get() != rangeScans.size() || queue.size() > 0) {
	            	Result r = queue.poll(10, TimeUnit.MICROSECONDS);
	            	if (r != null)
	            		return r;
            	}
            } catch (InterruptedException ite) {
            	throw new IOException(ite);
            }
            // A worker whose sub-scan failed ends the scan with its error, not with a short result.
            for (ParallelScannerWorkerThread worker : workers) {
            	if (worker.isError()) {
            		throw new IOException(worker.getException());
            	}
            }
            return null;
        }

        /**
         * Get <param>nbRows</param> rows.
         *
         * @param nbRows
         *          number of rows to return
         * @return Between zero and <param>nbRows</param>RowResults
         * @throws IOException
         *           e
         */
        public Result[] next(int nbRows) throws IOException {
            ArrayList<Result> resultSets = new ArrayList<Result>(nbRows);
            for (int i = 0; i < nbRows; i++) {
                Result next = next();
                if (next != null) {
                    resultSets.add(next);
                } else {
                    break;
                }
            }
            return resultSets.toArray(new Result[resultSets.size()]);
        }

    	/**
    	 * Always throws. LookupScanner.renewLease avoids calling it.
    	 */
    	public boolean renewLease() {
    		throw new UnsupportedOperationException();
    	}

    	/**
    	 * shutdownNow interrupts running workers. A worker blocked in queue.put records an
    	 * InterruptedException and still counts itself finished.
    	 */
    	public void close() {
    		pool.shutdownNow();
    	}

        /**
         * Runs one sub-scan and feeds its results into the shared queue.
         */
        private class ParallelScannerWorkerThread extends Thread implements Stoppable {
            private ResultScanner scanner;
            private AtomicBoolean stopped = new AtomicBoolean(false);
            /**
             * Holds the IOException or InterruptedException that ended run. next() reads it after
             * every worker has been counted.
             */
            private Exception exception;
            private Scan scan;

            protected ParallelScannerWorkerThread(Scan scan)
                    throws IOException {
            	this.scan = scan;
            }

            public void stop(String why) {
                this.stopped.compareAndSet(false, true);
            }
            public boolean isStopped() {
                return this.stopped.get();
            }

            public boolean isError() {
                return exception != null;
            }

            public Exception getException() {
                return exception;
            }

            /**
             * Streams each row of the sub-scan into the shared queue. The finally block closes the
             * scanner and increments count on every exit, so next() can end even after a failure.
             * Rows put before an error stay in the queue.
             */
            @Override
            public void run() {
                try {
                	scanner = table.getScanner(scan);
                    Result r = scanner.next();
                    while (r != null) {
                       queue.put(r);
                       r = scanner.next();
                    }
                } catch (IOException ioe) {
                    exception = ioe;
                } catch (InterruptedException ite) {
                	exception = ite;
                } finally {
                	if (scanner != null)
                		scanner.close();
                	stopped.compareAndSet(false, true);
                	count.incrementAndGet();
                }
            }
        }
	}

	/**
	 * Prints the output of mergeRange for ten sample ranges, covering duplicates, nested ranges,
	 * touching ranges and byte-prefix order. The expected output is traced at mergeRange.
	 */
	public static void main(String[] args) {
		RowRange r1 = new RowRange(Bytes.toBytes("0"), true, Bytes.toBytes("3"), false);
		RowRange r2 = new RowRange(Bytes.toBytes("0"), true, Bytes.toBytes("1"), false);
		RowRange r3 = new RowRange(Bytes.toBytes("0"), true, Bytes.toBytes("2"), false);
		RowRange r4 = new RowRange(Bytes.toBytes("5"), true, Bytes.toBytes("7"), false);
		RowRange r5 = new RowRange(Bytes.toBytes("6"), true, Bytes.toBytes("8"), false);
		RowRange r6 = new RowRange(Bytes.toBytes("8"), true, Bytes.toBytes("9"), false);
		RowRange r7 = new RowRange(Bytes.toBytes("90"), true, Bytes.toBytes("91"), false);
		RowRange r8 = new RowRange(Bytes.toBytes("91"), true, Bytes.toBytes("94"), false);
		RowRange r9 = new RowRange(Bytes.toBytes("97"), true, Bytes.toBytes("99"), false);
		RowRange r10 = new RowRange(Bytes.toBytes("97"), true, Bytes.toBytes("99"), false);
		List<RowRange> ranges = new ArrayList<RowRange>();
		ranges.add(r1);
		ranges.add(r2);
		ranges.add(r3);
		ranges.add(r4);
		ranges.add(r5);
		ranges.add(r6);
		ranges.add(r7);
		ranges.add(r8);
		ranges.add(r9);
		ranges.add(r10);
		List<RowRange> merged = mergeRange(ranges);
		for (RowRange r : merged) {
			System.err.println("start : " + Bytes.toString(r.getStartRow()) +
					", stop : " + Bytes.toString(r.getStopRow()));
		}
	}

}
