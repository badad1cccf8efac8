/*
 * Maintains a combined secondary index in which several columns of one main-table row, plus the
 * row key itself, are packed into a single index row key. genIndexGet says which current columns
 * to read; genIndexDelete builds the old index entry from those values; genIndexPut merges the
 * stored values with the incoming Put or Delete to build the new entry. Each index key starts with
 * one fixed-width, zero-padded segment per indexed column, in list order. A trailer follows with a
 * 2-byte length for each column and any bytes that did not fit its segment. parseMainRow and
 * parseColumnValue walk this layout back, and the scan helpers use it to answer reads from the
 * index alone.
 */
package org.apache.hadoop.hyperbase.secondaryindex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Mutation;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.hyperbase.datatype.DataMayCorruptException;
import org.apache.hadoop.hyperbase.datatype.StructHDataType;
import org.apache.hadoop.hyperbase.datatype.TypeException;

public class CombineIndex extends BaseSecondaryIndex {
  public static final Log LOG = LogFactory.getLog(CombineIndex.class);
  public static final String IndexName = "COMBINE_INDEX";
  /**
   * Joins family and qualifier into the index-store qualifier of an attaching column, so family
   * "cf" and qualifier "q" become "cf_q".
   */
  private static final byte[] ATTACHING_COLUMN_DELIMITER = Bytes.toBytes("_");

  /**
   * List order fixes the segment order inside every index key, so reordering it makes existing
   * index rows unreadable; check() requires the row-key column to be the final entry.
   */
  protected List<IndexedColumn> indexedColumns = new ArrayList<IndexedColumn>();
  /**
   * Columns copied verbatim into the index row as separate cells, so reads can be answered without
   * visiting the main table.
   */
  protected List<Column> attachingColumns = new ArrayList<Column>();

  public CombineIndex() {
  }

  public CombineIndex(HyperbaseProtos.SecondaryIndex index) throws TypeException {
    // update and dcop are inherited flags that are copied straight from the protobuf and written
    // back unchanged by toPb.
    this.update = index.getUpdate();
    this.dcop = index.getDcop();

    // combine indexed column must greater than 0.
    if (index.getColumnsCount() == 0) {
      throw new IllegalArgumentException("invalid pb, indexed column info must exists.");
    }

    for (HyperbaseProtos.IndexedColumn column : index.getColumnsList()) {
      this.indexedColumns.add(new IndexedColumn(column));
    }

    // check the combine index information.
    check();

    // Attaching columns are parsed only after check() passes, and check() never looks at them, so
    // any number of them, including none, is accepted.
    for (HyperbaseProtos.Column column : index.getAttachingsList()) {
      this.attachingColumns.add(new Column(column));
    }
  }

  /**
   * check the combine index information.
   * 
   * 1. Must contain indexed rowKey 2. Rowkey column must be last, other column position has no
   * limit. 3. Must specify indexed column info besides indexed rowKey info
   */
  private void check() {
    // Together these checks allow exactly one row-key column, because a row-key column anywhere
    // but last throws, and they require at least one other column, with every segment length
    // positive.
    boolean containRowKey = false;
    boolean containColumn = false;
    for (int i = 0; i < this.indexedColumns.size(); i++) {
      IndexedColumn info = this.indexedColumns.get(i);
      if (info.isRowKeyColumn()) {
        containRowKey = true;
        // position of rowkey column must be last
        if (i != this.indexedColumns.size() - 1) {
          throw new IllegalArgumentException("rowkey column must be the last column");
        }
      } else {
        containColumn = true;
      }
      if (info.getSegmentLength() <= 0) {
        throw new IllegalArgumentException("segment length should larger that 0");
      }
    }
    if (!containRowKey) {
      throw new IllegalArgumentException("Must specify rowKey info.");
    }
    if (!containColumn) {
      throw new IllegalArgumentException("Must specify at least on column info besides rowKey info.");
    }
  }

  @Override
  public HyperbaseProtos.SecondaryIndex toPb() throws TypeException {
    // Columns are written in list order so that a round trip through the constructor keeps the
    // same key layout.
    HyperbaseProtos.SecondaryIndex.Builder builder = HyperbaseProtos.SecondaryIndex.newBuilder();
    builder.setClassName(this.getClass().getName());
    builder.setUpdate(this.update);
    builder.setDcop(this.dcop);
    for (IndexedColumn info : this.indexedColumns) {
      builder.addColumns(info.toPb());
    }
    for (Column info : this.attachingColumns) {
      builder.addAttachings(info.toColumnPb());
    }
    return builder.build();
  }

  /**
   * Generate get operation based on indexed column.
   * 
   * @param row mainTable rowKey
   * @param mutation put or delete
   * @return get operation for fetching existed kv, return null if no qualifies column family
   *         found.
   */
  @Override
  public Get genIndexGet(byte[] row, Mutation mutation) {
    List<IndexedColumn> indexedColumnsToGet;
    // When updates are possible, every indexed value is read so the old index entry can be rebuilt
    // and deleted. Otherwise only the columns a Put leaves out are read, since the new entry can
    // use the Put's values for the rest.
    if (mayUpdateOperation(null)) {
      indexedColumnsToGet = this.indexedColumns;
    } else {
      List<IndexedColumn> indexedColumnsWithoutMutation = new ArrayList<IndexedColumn>();
      if (mutation instanceof Put) {
        for (int i = 0; i < this.indexedColumns.size(); i++) {
          IndexedColumn info = this.indexedColumns.get(i);
          byte[] family = info.getFamily();
          byte[] qualifier = info.getQualifier();
          if (!info.isRowKeyColumn() && !((Put) mutation).has(family, qualifier)) {
            indexedColumnsWithoutMutation.add(info);
          }
        }
      }
      // A Delete adds nothing to the list, and neither does a Put that covers every indexed
      // column, so both cases return null and no read is made.
      if (indexedColumnsWithoutMutation.isEmpty()) {
        return null;
      }
      indexedColumnsToGet = indexedColumnsWithoutMutation;
    }

    Get get = new Get(row);
    for (IndexedColumn info : indexedColumnsToGet) {
      // The row-key column has no stored cell; its value comes from the row itself.
      if (!info.isRowKeyColumn()) {
        get.addColumn(info.getFamily(), info.getQualifier());
      }
    }
    // Attaching columns are always requested because genIndexPut and genIndexDelete need their
    // current cells.
    for (Column info : this.attachingColumns) {
      get.addColumn(info.getFamily(), info.getQualifier());
    }
    return get;
  }

  /**
   * Generate delete operation for deprecated indexKv, check whether we need to generate delete
   * operation first.
   * 
   * @param result result after put, version is only one in combine index
   * @param m the mutation
   * @param familyName the index store name, not the qualifier of index column
   */
  @Override
  public Delete genIndexDelete(Result result, Mutation m, byte[] familyName) throws IOException {
    Cell indexCell = null;
    // Rebuilds the index entry as it was before the mutation, and only when updates are possible
    // and the row already existed; otherwise no delete is produced.
    if (mayUpdateOperation(null) && !result.isEmpty()) {
      CombineIndexKV combineIndexKV = new CombineIndexKV();
      for (int i = 0; i < this.indexedColumns.size(); i++) {
        IndexedColumn info = this.indexedColumns.get(i);
        byte[] family = info.getFamily();
        byte[] qualifier = info.getQualifier();

        if (info.isRowKeyColumn()) {
          // The row-key segment is filled from a synthetic cell whose value is the main row. Its
          // Long.MAX_VALUE timestamp is ignored by generateCombineIndex, which takes the timestamp
          // only from real columns.
          Cell mockCell = new KeyValue(result.getRow(), family, qualifier, Long.MAX_VALUE,
              KeyValue.Type.Put, result.getRow());
          combineIndexKV.result.get(i).setSecond(mockCell);
        } else if (result.containsColumn(family, qualifier)) {
          combineIndexKV.result.get(i).setSecond(result.getColumnLatestCell(family, qualifier));
        }
      }
      indexCell = combineIndexKV.generateCombineIndex(true, familyName);
    }
    if (null != indexCell) {
      // The marker carries the old entry's timestamp, which is the newest timestamp among its
      // non-row-key columns.
      Delete delete = new Delete(indexCell.getRow(), indexCell.getTimestamp());
      delete.addDeleteMarker(indexCell);
      for (Column info : attachingColumns) {
        byte[] attachingQualifier = this.genIndexQualifierFromAttachingColumn(info.getFamily(),
          info.getQualifier());
        Cell cell = result.getColumnLatestCell(info.getFamily(), info.getQualifier());
        if (cell != null) {
          // Uses the same max(cell, index) timestamp that genIndexPut used when it wrote this
          // attaching cell, so the delete covers that cell.
          delete.deleteColumn(familyName, attachingQualifier, Math.max(cell.getTimestamp(),
            indexCell.getTimestamp()));
        }
      }
      delete.setWriteToWAL(m.getWriteToWAL());
      return delete;
    }
    return null;
  }

  public byte[] genIndexQualifierFromAttachingColumn(byte[] family, byte[] qualifier) {
    return Bytes.add(family, ATTACHING_COLUMN_DELIMITER, qualifier);
  }

  /**
   * Generate put operation for indexKv, check whether we need to generate a put operation first.
   * 
   * @param result the result before mutation
   * @param m the mutation
   * @param familyName the index store name, not the qualifier of index column
   * @throws IOException
   */
  @Override
  public Put genIndexPut(Result result, Mutation m, byte[] familyName) throws IOException {
    Cell indexCell = null;

    // Slots start null. They are filled first from the stored row, then overridden or cleared by
    // the mutation, so the result describes the row after the change.
    CombineIndexKV combineIndexKV = new CombineIndexKV();

    if (!result.isEmpty()) {
      for (int i = 0; i < this.indexedColumns.size(); i++) {
        IndexedColumn info = this.indexedColumns.get(i);
        byte[] family = info.getFamily();
        byte[] qualifier = info.getQualifier();

        if (info.isRowKeyColumn()) {
          Cell mockCell = new KeyValue(result.getRow(), family, qualifier, Long.MAX_VALUE,
              KeyValue.Type.Put, result.getRow());
          combineIndexKV.result.get(i).setSecond(mockCell);
        } else if (result.containsColumn(family, qualifier)) {
          combineIndexKV.result.get(i).setSecond(result.getColumnLatestCell(family, qualifier));
        }
      }
    }

    // A Put always refreshes the row-key slot and replaces any column it carries, taking its first
    // cell. A Delete clears a slot when it names that qualifier, or when the first cell for the
    // family is a family-delete marker.
    for (int i = 0; i < this.indexedColumns.size(); i++) {
      IndexedColumn info = this.indexedColumns.get(i);
      byte[] family = info.getFamily();
      byte[] qualifier = info.getQualifier();
      if (m instanceof Put) {
        if (info.isRowKeyColumn()) {
          Cell mockCell = new KeyValue(m.getRow(), family, qualifier, Long.MAX_VALUE,
              KeyValue.Type.Put, m.getRow());
          combineIndexKV.result.get(i).setSecond(mockCell);
        } else {
          if (((Put) m).has(family, qualifier)) {
            combineIndexKV.result.get(i).setSecond(((Put) m).get(family, qualifier).get(0));
          }
        }
      } else {
        assert (m instanceof Delete);
        Map<byte[], List<Cell>> familyMaps = m.getFamilyCellMap();
        if (familyMaps.containsKey(family)) {
          // Only the first cell of the family is checked for a family-delete marker; in that case
          // the whole family is treated as removed.
          if (!CellUtil.isDeleteFamily(familyMaps.get(family).get(0))) {
            for (Cell kv : familyMaps.get(family)) {
              if (Bytes.equals(qualifier, 0, qualifier.length, kv.getQualifierArray(),
                kv.getQualifierOffset(), kv.getQualifierLength())) {
                combineIndexKV.result.get(i).setSecond(null);
                break;
              }
            }
          } else {
            combineIndexKV.result.get(i).setSecond(null);
          }
        }
      }
    }

    // Yields null when every slot is empty or only the row key is set, for example a Delete that
    // removes all indexed columns, so no index Put is made.
    indexCell = combineIndexKV.generateCombineIndex(false, familyName);

    if (null != indexCell) {
      Put p = new Put(CellUtil.cloneRow(indexCell), indexCell.getTimestamp());
      p.add(indexCell);
      for (Column info : this.attachingColumns) {
        byte[] f = info.getFamily();
        byte[] q = info.getQualifier();
        byte[] attachingQualifier = this.genIndexQualifierFromAttachingColumn(f, q);
        // Starts from the stored value and then applies the same Put-override and Delete-clear
        // rules used for the indexed columns above.
        Cell cell = result.getColumnLatestCell(f, q);
        if (m instanceof Put) {
          if (((Put) m).has(f, q)) {
            cell = ((Put) m).get(f, q).get(0);
          }
        } else if (m instanceof Delete) {
          Map<byte[], List<Cell>> familyMaps = m.getFamilyCellMap();
          if (familyMaps.containsKey(f)) {
            if (!CellUtil.isDeleteFamily(familyMaps.get(f).get(0))) {
              for (Cell kv : familyMaps.get(f)) {
                if (Bytes.equals(q, 0, q.length, kv.getQualifierArray(), kv.getQualifierOffset(),
                  kv.getQualifierLength())) {
                  cell = null;
                  break;
                }
              }
            } else {
              cell = null;
            }
          }
        } else {
          // The indexed-column loop only asserts the mutation type, so an unexpected mutation type
          // is rejected here.
          throw new RuntimeException("assert fail, mutation can only be Put or Delete.");
        }
        if (cell != null) {
          // The attaching cell gets the later of its own timestamp and the index timestamp, so it
          // is never older than the index entry beside it.
          p.add(familyName, attachingQualifier, Math.max(cell.getTimestamp(), indexCell
              .getTimestamp()), CellUtil.cloneValue(cell));
        }
      }
      p.setWriteToWAL(m.getWriteToWAL());
      return p;
    }
    return null;
  }

  @Override
  public List<IndexedColumn> getIndexedColumnInfos() {
    return this.indexedColumns;
  }

  @Override
  public List<Column> getAttachingColumnInfos() {
    return this.attachingColumns;
  }

  public class CombineIndexKV {
    // <indexedColumns, kv>
    List<Pair<IndexedColumn, Cell>> result;

    /**
     * Slot i pairs with indexedColumns.get(i); the callers depend on this order when they set
     * slots by position.
     */
    public CombineIndexKV() {
      this.result = new ArrayList<Pair<IndexedColumn, Cell>>();
      for (IndexedColumn indexedFamily : indexedColumns) {
        result.add(new Pair<IndexedColumn, Cell>(indexedFamily, null));
      }
    }

    /**
     * Generate index <i>Cell</i> from in indexedFamilies because in combine index, we treat all
     * indexed column families as one.
     * 
     * @param isDelete generate delete kv or not
     * @param familyName the index store name, not the qualifier of index column
     */
    public Cell generateCombineIndex(boolean isDelete, byte[] familyName)
        throws DataMayCorruptException {
      // if we have no column in the Result, we don't generate index.
      boolean hasValue = false;
      for (Pair<IndexedColumn, Cell> pair : result) {
        if (null != pair.getSecond()) {
          hasValue = true;
          break;
        }
      }
      // With no cells at all there is nothing to index, so return early before allocating buffers.
      if (!hasValue) return null;

      // Long.MAX_VALUE marks "no timestamp yet", so the first real column's timestamp is taken
      // as-is and later ones raise it to the maximum.
      long timeStamp = Long.MAX_VALUE;
      int sumSegmentLength = getSumSegmentLength();
      byte[] value = new byte[sumSegmentLength];
      int valueOffset = 0;
      byte[] externalValues = new byte[0]; // to store the values which are longer than
      // segmentLength;
      boolean isValid = false;

      for (int i = 0; i < result.size(); i++) {
        IndexedColumn indexedColumn = result.get(i).getFirst();
        Cell kv = result.get(i).getSecond();
        if (null != kv) {
          if (!indexedColumn.isRowKeyColumn()) {
            isValid = true;
            if (timeStamp == Long.MAX_VALUE) {
              timeStamp = kv.getTimestamp();
            } else {
              timeStamp = Math.max(timeStamp, kv.getTimestamp());
            }
          }
          // Each present column fills its segment and appends its length, plus any overflow, to
          // the trailer.
          externalValues = genEncodedBytesForColumn(indexedColumn, kv, value, valueOffset,
            externalValues);
        } else {
          // A missing column leaves its segment all zeros and writes a length of 0 to the trailer;
          // parseMainRow and parseColumnValue depend on this.
          externalValues = Bytes.add(externalValues, Bytes.toBytes((short) 0));
        }
        // The offset always advances by the full segment width, so positions do not depend on how
        // long the values are.
        valueOffset += indexedColumn.getSegmentLength();
      }

      // An entry built only from the row key, with no real column present, is not written. The row
      // is the segment area followed by the trailer, and the cell's value is null.
      if (isValid) {
        KeyValue createdKV = new KeyValue(Bytes.add(value, externalValues), familyName,
            SecondaryIndexUtil.HYPERBASE_INDEX_QUALIFIER, timeStamp,
            isDelete ? KeyValue.Type.Delete : KeyValue.Type.Put, null);
        return createdKV;
      } else {
        return null;
      }
    }
  }

  private byte[] genEncodedBytesForColumn(IndexedColumn indexedColumn, Cell kv, byte[] buffer,
      int offset, byte[] externalBuffer) throws DataMayCorruptException {
    byte[] ret;
    // A non-negative location selects a single field of a struct-typed value through
    // StructHDataType; otherwise the whole cell value is indexed.
    if (indexedColumn.getLocation() >= 0) {
      StructHDataType structType = (StructHDataType) indexedColumn.getType();
      byte[] bytes =
          structType.getRawBytes(kv.getValueArray(), kv.getValueOffset(), indexedColumn
              .getLocation());
      ret = constructValues(bytes, indexedColumn.getSegmentLength(), buffer, offset, externalBuffer);
    } else {
      ret =
          constructValues(kv.getValue(), indexedColumn.getSegmentLength(), buffer, offset,
              externalBuffer);
    }
    return ret;
  }

  private byte[] constructValues(byte[] bytes, int segmentLength, byte[] buffer, int offset,
      byte[] externalBuffer) {
    // With a segment length of 4 and the value "abcdef", "abcd" goes into the segment and the
    // trailer gets the short 6 followed by "ef". With "ab", the segment holds "ab" plus two zero
    // bytes and the trailer gets only the short 2.
    if (bytes.length > segmentLength) {
      System.arraycopy(bytes, 0, buffer, offset, segmentLength);
      byte[] externalValue = new byte[bytes.length - segmentLength];
      System.arraycopy(bytes, segmentLength, externalValue, 0, externalValue.length);
      return Bytes.add(externalBuffer, Bytes.toBytes((short) bytes.length), externalValue);
    } else {
      System.arraycopy(bytes, 0, buffer, offset, bytes.length);
      return Bytes.add(externalBuffer, Bytes.toBytes((short) bytes.length));
    }
  }

  /**
   * The total segment width is the size of the fixed part at the start of every index key.
   */
  private int getSumSegmentLength() {
    int length = 0;
    for (IndexedColumn columnInfo : indexedColumns) {
      length += columnInfo.getSegmentLength();
    }
    return length;
  }

  /**
   * Check if the indexed or attaching columns cover the modification.
   * 
   * @param mutation modification
   * @return true if not cover, false otherwise
   */
  @Override
  public boolean ignoreMutation(Mutation mutation) {
    // Returns false, meaning the index must be maintained, when the mutation touches any indexed
    // or attaching column; coverage is tested by the inherited isPutCoverColumn and
    // isDeleteCoverColumn.
    if (mutation instanceof Put
        && (isPutCoverColumns((Put) mutation, this.indexedColumns) || isPutCoverColumns(
          (Put) mutation, this.attachingColumns))) {
      return false;
    }
    if (mutation instanceof Delete
        && (isDeleteCoverColumns((Delete) mutation, this.indexedColumns) || isDeleteCoverColumns(
          (Delete) mutation, this.attachingColumns))) {
      return false;
    }
    return true;
  }

  /**
   * Check if put cover any column in the columns
   * 
   * @param put put operation
   * @param columns candidate columns
   * @return true if cover, false otherwise
   */
  private <T extends Column> boolean isPutCoverColumns(Put put, List<T> columns) {
    for (T info : columns) {
      if (isPutCoverColumn(put, info)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Check if delete cover any column in the list of column
   * 
   * @param delete delete operation
   * @param columns candidate columns
   * @return true if cover, false otherwise
   */
  private <T extends Column> boolean isDeleteCoverColumns(Delete delete, List<T> columns) {
    for (T info : columns) {
      if (isDeleteCoverColumn(delete, info)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Parse rowKey from index kv
   * 
   * @param indexKv index kv
   */
  @Override
  public byte[] parseMainRow(Cell indexKv) {
    // With segments of 4 for column A and 8 for the row key, and values "ab" and "r1", the key is
    // 12 segment bytes followed by the shorts 2 and 2. The first pass copies the 8-byte padded row
    // segment, and the trailer pass then trims it to "r1".
    byte[] row = CellUtil.cloneRow(indexKv);
    int off = 0;
    byte[] mainRow = null;
    for (int i = 0; i < this.indexedColumns.size(); i++) {
      IndexedColumn info = this.indexedColumns.get(i);
      if (info.isRowKeyColumn()) {
        mainRow = Bytes.copy(row, off, info.getSegmentLength());
      }
      off = off + info.getSegmentLength();
    }
    // The trailer pass reads each column's 2-byte length and skips that column's overflow bytes,
    // so it must visit every column in order, not just the row-key column.
    if (off < row.length) {
      for (int i = 0; i < this.indexedColumns.size(); i++) {
        IndexedColumn info = this.indexedColumns.get(i);
        int len = Bytes.toShort(row, off, 2);
        int valueLen = len - info.getSegmentLength();
        valueLen = valueLen < 0 ? 0 : valueLen;
        if (info.isRowKeyColumn()) {
          // A shorter length means the segment held padding, so it is truncated. Otherwise the
          // overflow bytes that follow the length are appended, which leaves a value exactly as
          // long as its segment unchanged.
          if (len < info.getSegmentLength()) {
            mainRow = Bytes.copy(mainRow, 0, len);
          } else {
            mainRow = Bytes.add(mainRow, Bytes.copy(row, off + 2, valueLen));
          }
        }
        off = off + valueLen + 2;
      }
    }
    return mainRow;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(this.getClass().getName()).append("\n").append("update : ").append(update)
        .append("\n").append("dcop : ").append(dcop).append("\n").append("IndexedColumnInfos : ")
        .append("\n");
    for (IndexedColumn info : this.indexedColumns) {
      sb.append("column info:").append("\n").append(info);
    }
    return sb.toString();
  }

  @Override
  public boolean checkUseAttachingColumns(Scan indexScan, Scan originalScan, byte[] indexFamilyName) {
    if (indexScan != null && originalScan != null) {
      List<byte[]> attachingQualifierNames = new ArrayList<byte[]>();
      // Maps each family to the set of its attaching qualifiers, compared byte-wise so that
      // lookups with byte-array keys work.
      Map<byte[], TreeSet<byte[]>> attachingMap = new TreeMap<byte[], TreeSet<byte[]>>(Bytes.BYTES_COMPARATOR);
      for (Column info : this.attachingColumns) {
        TreeSet<byte[]> set = attachingMap.get(info.getFamily());
        if (set == null) {
          set = new TreeSet<byte[]>(Bytes.BYTES_COMPARATOR);
          attachingMap.put(info.getFamily(), set);
        }
        set.add(info.getQualifier());
      }

      // An empty family map or a null qualifier set means the scan wants every column. Attaching
      // columns cannot promise that, so the main table must be read.
      if (originalScan.getFamilyMap().isEmpty()) {
        LOG.debug("need to fetch all qualifiers, fetch from hbase");
        return false;
      }
      for (Map.Entry<byte[], NavigableSet<byte[]>> m : originalScan.getFamilyMap().entrySet()) {
        String family = Bytes.toString(m.getKey());
        if (m.getValue() == null) {
          LOG.debug("need to fetch all qualifiers for family : " + family
              + ", will fetch from hbase.");
          return false;
        }
        for (byte[] q : m.getValue()) {
          TreeSet<byte[]> set = attachingMap.get(m.getKey());
          // Only attaching columns are accepted here. A requested column that is indexed but not
          // attached also sends the read to the main table.
          if (! (set != null && set.contains(q))) {
            LOG.debug("column " + family + ":" + Bytes.toString(q)
                + " not exist in index, will fetch from hbase.");
            return false;
          } else {
            attachingQualifierNames.add(genIndexQualifierFromAttachingColumn(m.getKey(), q));
          }
        }
      }
      // The index scan is extended only once every requested column has been found, so a false
      // return leaves indexScan unchanged.
      for (byte[]b: attachingQualifierNames) {
        indexScan.addColumn(indexFamilyName, b);
      }
      return true;
    } else {
      return false;
    }
  }

  @Override
  public List<Cell> buildMainResultFromIndexResult(Result indexResult, Scan mainScan, byte[] indexFamilyName) {
    if (indexResult == null) return null;
    // The first cell of the index result is taken as the index entry; its row key carries the main
    // row and the values of the indexed columns.
    Cell indexCell = indexResult.listCells().get(0);
    byte[] mainRow = parseMainRow(indexCell);
    List<Cell> cells = new ArrayList<Cell>();
    for (Map.Entry<byte[], NavigableSet<byte[]>> entry : mainScan.getFamilyMap().entrySet()) {
      byte[] family = entry.getKey();
      for (byte[] qualifier : entry.getValue()) {
        // Indexed columns are decoded from the index key and stamped with the entry's timestamp.
        // The others are read from attaching cells and skipped when absent.
        if (indexContainsColumn(family, qualifier)) {
          byte[] value = parseColumnValue(family, qualifier, indexCell);
          cells.add(new KeyValue(mainRow, family, qualifier, indexCell.getTimestamp(),
              KeyValue.Type.Put, value));
        } else {
          byte[] indexQualifier = genIndexQualifierFromAttachingColumn(entry.getKey(), qualifier);
          Cell cell = indexResult.getColumnLatestCell(indexFamilyName, indexQualifier);
          if (cell != null) {
            cells.add(new KeyValue(mainRow, entry.getKey(), qualifier,
                cell.getTimestamp(), KeyValue.Type.Put, CellUtil.cloneValue(cell)));
          }
        }
      }
    }
    return cells;
  }
  
  private boolean indexContainsColumn(byte[] family, byte[] qualifier) {
    for (IndexedColumn column : this.indexedColumns) {
      if (column.isSameColumn(family, qualifier)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Decodes one column from the key with the same two-pass walk as parseMainRow, but matches by
   * family and qualifier; it returns null when the column is not indexed.
   */
  private byte[] parseColumnValue(byte[] family, byte[] qualifier, Cell indexKv) {
    byte[] row = indexKv.getRow();
    int off = 0;
    byte[] mainRow = null;
    for (int i = 0; i < this.indexedColumns.size(); i++) {
      IndexedColumn info = this.indexedColumns.get(i);
      if (info.isSameColumn(family, qualifier)) {
        mainRow = Bytes.copy(row, off, info.getSegmentLength());
      }
      off = off + info.getSegmentLength();
    }
    if (off < row.length) {
      for (int i = 0; i < this.indexedColumns.size(); i++) {
        IndexedColumn info = this.indexedColumns.get(i);
        // A zero length, written for a missing column, trims the copied segment to an empty array.
        int len = Bytes.toShort(row, off, 2);
        int valueLen = len - info.getSegmentLength();
        valueLen = valueLen < 0 ? 0 : valueLen;
        if (info.isSameColumn(family, qualifier)) {
          if (len < info.getSegmentLength()) {
            mainRow = Bytes.copy(mainRow, 0, len);
          } else {
            mainRow = Bytes.add(mainRow, Bytes.copy(row, off + 2, valueLen));
          }
        }
        off = off + valueLen + 2;
      }
    }
    return mainRow;
  }

}
