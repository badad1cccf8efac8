package org.apache.hadoop.hbase.hindex.global.scan;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.ClientScanner;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.hindex.global.cache.IndexMaintainer;
import org.apache.hadoop.hbase.hindex.global.common.ColumnQualifier;
import org.apache.hadoop.hbase.hindex.global.common.HIndexSpecification;
import org.apache.hadoop.hbase.hindex.global.util.IndexUtil;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hbase.thirdparty.org.apache.commons.collections4.CollectionUtils;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Reads index table rows and turns them into data table row keys or data table results.
@InterfaceAudience.Private
public class IndexObtainer {
  /**
   * Messages are logged under the ClientScanner logger name, not this class.
   */
  private static final Logger LOG = LoggerFactory.getLogger(ClientScanner.class);

  private final ResultScanner resultScanner;
  private final IndexMaintainer indexMaintainer;
  private final IndexParseResult indexParseResult;
  /**
   * Queried indexed columns that are not covered, so their values are rebuilt from the index row
   * key.
   */
  private Set<ColumnQualifier> selectedIndexColumns = new HashSet<>();
  /**
   * Null when no scan was given, or when the scan named no family and not all columns are covered;
   * empty only when all columns are covered and no family was named.
   */
  private Map<byte[], NavigableSet<byte[]>> coveredMap;

  public IndexObtainer(ResultScanner resultScanner, IndexMaintainer indexMaintainer,
      IndexParseResult indexParseResult) {
    this.resultScanner = resultScanner;
    this.indexMaintainer = indexMaintainer;
    this.indexParseResult = indexParseResult;
  }

  public IndexObtainer(ResultScanner resultScanner, IndexMaintainer indexMaintainer,
      IndexParseResult indexParseResult, Scan scan) {
    this(resultScanner, indexMaintainer, indexParseResult);
    storeScannedColumns(scan, indexMaintainer);
  }

  // Splits the scanned columns into those read from covered cells (coveredMap) and those
  // rebuilt from the index row key (selectedIndexColumns).
  private void storeScannedColumns(Scan scan, IndexMaintainer indexMaintainer) {
    // The byte[] keys need a content comparator, because step B looks families up with freshly
    // cloned arrays.
    coveredMap = new TreeMap<>(Bytes.BYTES_COMPARATOR);
    HIndexSpecification spec = indexMaintainer.getSpec();
    Map<byte[], NavigableSet<byte[]>> familyMap = scan.getFamilyMap();
    if (spec.isCoveredAllColumns()) {
      // Values are taken as they are; a null value still means every column of that family.
      coveredMap.putAll(familyMap);
      return;
    }

    Set<String> coveredFamilies = spec.getCoveredFamilies();
    Set<ColumnQualifier> coveredColumns = spec.getCoveredColumns();
    for (Map.Entry<byte[], NavigableSet<byte[]>> entry : familyMap.entrySet()) {
      byte[] family = entry.getKey();
      NavigableSet<byte[]> value = entry.getValue();
      // if all columns of the family are queried, put null which means all columns.
      if (CollectionUtils.isEmpty(value)) {
        // A null entry makes step B copy every index cell of this family.
        coveredMap.put(family, null);
        continue;
      }
      // if column family is covered, keep the queried columns under family
      if (coveredFamilies.contains(Bytes.toString(family))) {
        // The copy keeps the comparator of the scan's sorted set, so contains() in step B behaves
        // as the scan's set does.
        NavigableSet<byte[]> newValue = new TreeSet<>(value);
        coveredMap.put(family, newValue);
        continue;
      }

      // family is not covered, keep only the queried columns that are covered
      NavigableSet<byte[]> newValue = new TreeSet<>(Bytes.BYTES_COMPARATOR);
      // The family stays mapped even if none of its queried columns is covered, so step B copies
      // nothing from it.
      coveredMap.put(family, newValue);
      for (byte[] qf : value) {
        ColumnQualifier columnQualifier = new ColumnQualifier(family, qf);
        if (coveredColumns.contains(columnQualifier)) {
          newValue.add(qf);
          continue;
        }
        // not covered, its value is taken from the index row key.
        selectedIndexColumns.add(columnQualifier);
      }
    }

    // no family was requested by the scan
    if (coveredMap.isEmpty()) {
      coveredMap = null;
    }
  }

  public IndexMaintainer getIndexMaintainer() {
    return indexMaintainer;
  }

  public IndexParseResult getIndexParseResult() {
    return indexParseResult;
  }

  /**
   * Reads the next index row and converts it into a data table result.
   *
   * @return the data table result, or null when no more index rows are left
   * @throws IOException if the index table cannot be read
   */
  public Result transformIndexResultToDataResult() throws IOException {
    Result indexResult = getIndexResult();
    // An empty index row is treated the same as an exhausted scanner.
    if (indexResult == null || indexResult.isEmpty()) {
      return null;
    }
    List<Cell> cellList = new ArrayList<>();
    byte[] row = indexResult.getRow();
    // The second element is null when the index row has no row key offset info cell.
    Pair<byte[], String> pair = getDataTableRowKey(indexResult);
    byte[] rawRowKey = pair.getFirst();
    String posInfo = pair.getSecond();
    HIndexSpecification spec = indexMaintainer.getSpec();
    List<Cell> indexCellList = indexResult.listCells();
    /*
     * A. all columns are covered and no family was requested: copy every index cell except the
     * internal empty column and row key position cells.
     */
    if (coveredMap != null && coveredMap.isEmpty()) {
      for (Cell cell : indexCellList) {
        byte[] family = CellUtil.cloneFamily(cell);
        byte[] qualifier = CellUtil.cloneQualifier(cell);
        if (Bytes.compareTo(family, IndexMaintainer.EMPTY_COLUMN_BYTES) == 0
            && (Bytes.compareTo(qualifier, IndexMaintainer.EMPTY_COLUMN_VALUE_BYTES) == 0
                || Bytes.compareTo(qualifier,
                  IndexMaintainer.EMPTY_ROWKEY_POSITION_VALUE_BYTES) == 0)) {
          continue;
        }
        // Index cells are moved onto the data table row key but keep their own timestamp and
        // value.
        cellList.add(new KeyValue(rawRowKey, family, qualifier, cell.getTimestamp(),
            CellUtil.cloneValue(cell)));
      }
      return Result.create(cellList);
    }

    /*
     * B. collect the covered cells that the scan asks for.
     */
    if (coveredMap != null) {
      for (Cell cell : indexCellList) {
        byte[] family = CellUtil.cloneFamily(cell);
        byte[] qualifier = CellUtil.cloneQualifier(cell);
        // get() returns null both for an absent family and for an "all columns" entry, so
        // containsKey tells them apart.
        NavigableSet<byte[]> cqList = coveredMap.get(family);
        if (coveredMap.containsKey(family) && (cqList == null || cqList.contains(qualifier))) {
          cellList.add(new KeyValue(rawRowKey, family, qualifier, cell.getTimestamp(),
              CellUtil.cloneValue(cell)));
        }
      }
    }

    // no column has to be rebuilt from the index row key
    if (selectedIndexColumns.isEmpty()) {
      return Result.create(cellList);
    }

    /*
     * C. rebuild the queried indexed columns from the index row key.
     */
    Cell emptyCell = indexResult.getColumnLatestCell(IndexMaintainer.EMPTY_COLUMN_BYTES,
      IndexMaintainer.EMPTY_COLUMN_VALUE_BYTES);
    long timestamp = emptyCell.getTimestamp();
    // get index columns value based on position info (if present)
    Map<ColumnQualifier, byte[]> columnsValueMap =
        posInfo == null ? IndexUtil.getColumnsFromIndexRowKey(row, spec)
            : IndexUtil.getColumnsValsFromRowKeyBasedOnOffset(row, posInfo, spec);
    for (ColumnQualifier cq : selectedIndexColumns) {
      byte[] columnValue = columnsValueMap.get(cq);
      // An indexed column with no value in the row key is left out of the result.
      if (columnValue == null) {
        continue;
      }
      cellList.add(new KeyValue(rawRowKey, cq.getColumnFamily(), cq.getQualifier(), timestamp,
          columnValue));
    }
    return Result.create(cellList);
  }

  /**
   * Reads up to the given number of index rows and returns their data table row keys.
   *
   * @param rows maximum number of index rows to read
   * @return the data table row keys, fewer than rows when the scanner is exhausted
   * @throws IOException if the index table cannot be read
   */
  public List<byte[]> getDataTableRowKey(int rows) throws IOException {
    List<byte[]> dataTableRowKeyList = new ArrayList<>();
    Result result;
    LOG.debug("obtain all the caching scan result, start time : {}", System.currentTimeMillis());
    // Fewer than rows keys come back once next() returns null; only null ends the loop here, not
    // an empty result.
    for (int i = 0; i < rows; i++) {
      if ((result = getIndexResult()) == null) break;
      byte[] dataTableRowKey = getDataTableRowKey(result).getFirst();
      dataTableRowKeyList.add(dataTableRowKey);
    }
    return dataTableRowKeyList;
  }

  /**
   * Returns the data table row key and the offset info string, or null for the string when the
   * cell is absent.
   */
  private Pair<byte[], String> getDataTableRowKey(Result result) {
    byte[] row = result.getRow();
    byte[] dataTableRowKey = null;
    String posInfo = null;
    Cell posInfoCell = result.getColumnLatestCell(indexMaintainer.getEmptyKeyValueFamily(),
      indexMaintainer.getIndexRowKeyOffsetInfoQualifier());
    if (posInfoCell != null) {
      // The offset info is read as a string and drives both the data row key extraction and the
      // column split in step C.
      posInfo = Bytes.toString(posInfoCell.getValueArray(), posInfoCell.getValueOffset(),
        posInfoCell.getValueLength());
      dataTableRowKey = IndexUtil.getDataTableRowKey(row, posInfo);
    } else {
      dataTableRowKey = IndexUtil.getDataTableRowKey(row);
    }
    return Pair.newPair(dataTableRowKey, posInfo);
  }

  /**
   * Reads a single index row; the list is empty when the scanner is exhausted.
   */
  public List<byte[]> getDataTableRowKey() throws IOException {
    return getDataTableRowKey(1);
  }

  /**
   * Returns null once the scanner is exhausted; read failures are logged and then rethrown.
   */
  private Result getIndexResult() throws IOException {
    Result indexResult;
    try {
      indexResult = resultScanner.next();
    } catch (IOException e) {
      LOG.error("failed to obtain the index table result.");
      throw e;
    }
    return indexResult;
  }

  public void close() {
    resultScanner.close();
  }
}
