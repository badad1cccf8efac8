/*
 * Client scanner that wraps another ResultScanner and expands the cells of encoded column families
 * into decoded cells. The constructor keeps only the encoded families the scan asks for, or all of
 * them when the scan names no family. next decodes those families' cells with the scan's requested
 * qualifiers, passes other cells through, and re-sorts the row. Closing, hit counts and lease
 * renewal go to the wrapped scanner.
 */
package org.apache.hadoop.hyperbase.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeMap;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellComparator;
import org.apache.hadoop.hbase.client.AbstractClientScanner;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hyperbase.fulltextindex.client.TotalHit;
import org.apache.hadoop.hyperbase.util.Utils;

public class DecodeScanner extends AbstractClientScanner implements TotalHit {

  private ResultScanner scanner;
  /**
   * next reads only the keys: a family's presence here decides whether its cells are decoded.
   */
  private Map<byte[], byte[]> encodedFamilies = new TreeMap<byte[], byte[]>(Bytes.BYTES_COMPARATOR);

  protected Map<byte[], NavigableSet<byte[]>> familyMap;
  private CellComparator cellComparator = new CellComparator();

  public DecodeScanner(Scan scan, Map<byte[], byte[]> encodedFamilies, ResultScanner scanner)
      throws IOException {
    this.scanner = scanner;
    familyMap = scan.getFamilyMap();

    for (Map.Entry<byte[], byte[]> entry : encodedFamilies.entrySet()) {
      // if familyMap is empty, it means the scan object is adding all data, and we should add all
      // the existed encoded column family into decodeScanner
      if (familyMap.isEmpty() || familyMap.containsKey(entry.getKey())) {
        this.encodedFamilies.put(entry.getKey(), entry.getValue());
      }
    }
  }

  @Override
  public Result next() throws IOException {
    Result result = scanner.next();
    // With no encoded family selected, or at the end of the wrapped scan, the result is returned
    // without rebuilding.
    if (this.encodedFamilies.isEmpty())
      return result;
    if (result == null)
      return result;

    List<Cell> cells = new ArrayList<Cell>();
    Cell[] rawCells = result.rawCells();
    for (Cell cell : rawCells) {
      byte[] family = cell.getFamily();
      if (encodedFamilies.containsKey(family)) {
        // The qualifier set is null when the scan named no families.
        List<Cell> newCells = Utils.decodeCells(cell, familyMap.get(family));
        cells.addAll(newCells);
      } else {
        cells.add(cell);
      }
    }
    // in case some decoded cell is not sorted
    Collections.sort(cells, cellComparator);
    return Result.create(cells);
  }

  @Override
  public void close() {
    scanner.close();
  }

  @Override
  public long getTotalHitSize() {
    // A wrapped scanner that is no TotalHit has no search response to count.
    return scanner instanceof TotalHit ? ((TotalHit) scanner).getTotalHitSize() : -1;
  }

  @Override
  public boolean renewLease() {
    // Only a wrapped AbstractClientScanner can renew; any other scanner reports false.
    if (scanner instanceof AbstractClientScanner) {
      return ((AbstractClientScanner) scanner).renewLease();
    }
    return false;
  }
}
