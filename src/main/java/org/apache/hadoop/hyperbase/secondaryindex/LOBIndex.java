/*
 * Indexes one column family on rows keyed the same as the main table: a Put of that family yields
 * one empty-valued cell per qualifier in the index family, and a Delete yields matching family and
 * column delete markers. It is built from a SecondaryIndex protobuf holding exactly one column,
 * and toPb records the class name so SecondaryIndexUtil can rebuild it by reflection.
 * genIndexDelete reads the indexed family's cells from the main Delete, so it must run before
 * transformOriginalMutation, which strips that family from the same Delete.
 */
package org.apache.hadoop.hyperbase.secondaryindex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.KeyValueUtil;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Mutation;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hyperbase.datatype.TypeException;

public class LOBIndex extends BaseSecondaryIndex {

  public static final Log LOG = LogFactory.getLog(LOBIndex.class);

  public static final String USE_GET = "USE_GET";

  public static final String IndexName = "LOB_INDEX";

  protected IndexedColumn indexedColumn = null;

  /**
   * update is always false here whatever the protobuf holds; zero or several columns throw
   * IllegalArgumentException.
   */
  public LOBIndex(HyperbaseProtos.SecondaryIndex builder) throws TypeException {
    this.update = false;
    this.dcop = builder.getDcop();
    if (builder.getColumnsCount() != 1) {
      throw new IllegalArgumentException("invalid pb, indexed column info size must be one.");
    }
    List<HyperbaseProtos.IndexedColumn> columns = builder.getColumnsList();
    this.indexedColumn = new IndexedColumn(columns.get(0));
  }

  @Override
  public HyperbaseProtos.SecondaryIndex toPb() throws TypeException {
    HyperbaseProtos.SecondaryIndex.Builder builder = HyperbaseProtos.SecondaryIndex.newBuilder();
    builder.setClassName(this.getClass().getName());
    builder.setUpdate(update);
    builder.setDcop(dcop);
    builder.addColumns(indexedColumn.toPb());
    return builder.build();
  }

  @Override
  public Get genIndexGet(byte[] row, Mutation mutation) {
    return null;
  }

  @Override
  public boolean mayUpdateOperation(Put put) {
    return false;
  }

  /**
   * The index Delete uses the main row and each marker's timestamp: a family marker deletes the
   * whole index family, a column marker deletes all versions of that qualifier, and other markers
   * add nothing, so a Delete holding only those yields null.
   */
  @Override
  public Delete genIndexDelete(Result result, Mutation m, byte[] familyName) throws IOException {

    if(m instanceof Delete) {
      List<Cell> cells = m.getFamilyCellMap().get(indexedColumn.getFamily());
      if(null != cells && !cells.isEmpty()) {
        Delete indexDelete = new Delete(m.getRow());

        for(Cell cell : cells) {
          KeyValue kv = KeyValueUtil.ensureKeyValue(cell);
          if (CellUtil.isDeleteFamily(kv)) {
            indexDelete.deleteFamily(familyName, kv.getTimestamp());
          } else if (CellUtil.isDeleteColumnOrFamily(kv)) {
            indexDelete.deleteColumns(familyName, kv.getQualifier(), kv.getTimestamp());
          }
        }

        if(indexDelete.isEmpty()) return null;

        indexDelete.setWriteToWAL(m.getWriteToWAL());
        return indexDelete;
      }
    }
    return null;
  }

  @Override
  public Put genIndexPut(Result result, Mutation m, byte[] familyName) throws IOException {

    if(m instanceof  Put) {
      List<Cell> cells = m.getFamilyCellMap().get(indexedColumn.getFamily());
      if(null != cells && !cells.isEmpty()) {
        Put indexPut = new Put(m.getRow());

        for(Cell cell : cells) {
          indexPut.add(familyName, cell.getQualifier(), cell.getTimestamp(), HConstants.EMPTY_BYTE_ARRAY);
        }

        indexPut.setWriteToWAL(m.getWriteToWAL());
        return indexPut;
      }
    }

    return null;
  }

  @Override
  public List<IndexedColumn> getIndexedColumnInfos() {
    // Fixed-size single-element list; callers cannot add or remove entries.
    return Arrays.asList(indexedColumn);
  }

  public IndexedColumn getIndexedColumn() {
    return indexedColumn;
  }

  @Override
  public List<Column> getAttachingColumnInfos() {
    return new ArrayList<Column>();
  }

  /**
   * Indexes the whole family: empty qualifier and no type, so IndexedColumn's check passes.
   */
  public void setLocalIndexColumn(byte[] family) throws TypeException {
    this.indexedColumn = new IndexedColumn(family, HConstants.EMPTY_BYTE_ARRAY);
  }

  public void setLocalIndexColumn(IndexedColumn indexedFamily) {
    this.indexedColumn = indexedFamily;
  }

  /**
   * A Delete with no family cells removes the whole row, so it is kept; a non-empty Delete, like a
   * Put, is skipped when it does not touch the indexed family. Other mutation types are always
   * ignored.
   */
  @Override
  public boolean ignoreMutation(Mutation mutation) {
    if (mutation instanceof Put) {
      return !mutation.getFamilyCellMap().containsKey(indexedColumn.getFamily());
    } else if (mutation instanceof Delete) {
      return !mutation.isEmpty()
          && !mutation.getFamilyCellMap().containsKey(indexedColumn.getFamily());
    } else {
      return true;
    }
  }

  protected void reset() {
    this.indexedColumn = null;
    this.dcop = false;
    this.update = false;
  }

  @Override
  public void transformOriginalMutation(Mutation m) {
    if (m instanceof Delete) {
      removeFamily((Delete) m, indexedColumn.getFamily(), indexedColumn.getQualifier());
    }
  }

  /**
   * Drops the whole family entry; the qualifier argument is not used.
   */
  private void removeFamily(Delete delete, byte[] family, byte[] qualifier) {
    delete.getFamilyCellMap().remove(family);
  }

  @Override
  public byte[] parseMainRow(Cell indexKV) {
    // assume the indexkv is the indexed kv
    return indexKV.getRow();
  }

  @Override
  public boolean checkUseAttachingColumns(Scan indexScan, Scan originalScan, byte[] indexFamilyName) {
    return false;
  }

  @Override
  public List<Cell> buildMainResultFromIndexResult(Result indexResult, Scan mainScan, byte[] indexFamilyName) {
    return null;
  }
}
