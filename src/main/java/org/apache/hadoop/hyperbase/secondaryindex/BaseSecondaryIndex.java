/*
 * Shared base for secondary index implementations, holding two switches that subclasses and
 * callers toggle, and helpers that test whether a Put or Delete touches a given column and strip
 * repeated columns from a Put.
 */
package org.apache.hadoop.hyperbase.secondaryindex;

import java.io.IOException;
import java.util.List;
import java.util.Map.Entry;
import java.util.TreeSet;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Mutation;
import org.apache.hadoop.hbase.client.Put;

public abstract class BaseSecondaryIndex implements SecondaryIndex {
  /**
   * Reported by mayDuplicateColumnInOnePut; true by default.
   */
  protected boolean dcop = true;
  protected boolean update = true;
  
  public void setUpdate(boolean isUpdate){
    this.update = isUpdate;
  }
  
  public void setDCOP(boolean dcop) {
    this.dcop = dcop;
  }

  protected boolean mayDuplicateColumnInOnePut() {
    return dcop;
  }

  @Override
  public boolean mayUpdateOperation(Put put) {
    // Ignores the Put and just reports the flag set by setUpdate, true by default.
    return update;
  }
  
  public String getName() {
    return getClass().getName();
  }

  @Override
  public Put copyAndRemoveDuplicateColumn(Put put) throws IOException {
    Put copyPut = new Put(put.getRow());
    for (Entry<byte[], List<Cell>> entry : put.getFamilyCellMap()
        .entrySet()) {
      TreeSet<Cell> kvSet = new TreeSet<Cell>(KeyValue.COMPARATOR);
      for (Cell kv : entry.getValue()) {
        if (kvSet.contains(kv)) {
          // Removing before adding replaces a cell the comparator treats as equal with the later
          // one from the Put.
          kvSet.remove(kv);
        }
        kvSet.add(kv);
      }
      // keep only the first cell of each family/qualifier in comparator order
      Cell lastKV = null;
      // KeyValue.COMPARATOR orders equal family and qualifier by descending timestamp, so the kept
      // cell is the newest; for cf:q at timestamps 5 and 9, only 9 is copied.
      for (Cell kv : kvSet) {
        if (lastKV != null && CellUtil.matchingFamily(kv, lastKV)
            && CellUtil.matchingQualifier(kv, lastKV)) {
          continue;
        }
        copyPut.add(kv);
        lastKV = kv;
      }
    }
    return copyPut;
  }

  @Override
  public void transformOriginalMutation(Mutation m) {
  }

  @Override
  public abstract byte[] parseMainRow(Cell kv);

  protected boolean isDeleteCoverColumn(Delete delete, Column column) {
    // A Delete with no family entries removes the whole row, so it covers every column.
    if(delete.getFamilyCellMap().isEmpty()) {
      return true;
    }
    // The family cell map is keyed with a byte comparator, so looking up by the family array finds
    // the entry.
    List<Cell> cells = delete.getFamilyCellMap().get(column.getFamily());
    for (int i = 0; cells != null && i < cells.size(); i++) {
      if (CellUtil.matchingQualifier(cells.get(i), column.getQualifier())) {
        return true;
      }
    }
    // A family delete marker as the first cell of that family covers all its qualifiers.
    if (delete.getFamilyCellMap().containsKey(column.getFamily())
        && CellUtil.isDeleteFamily(delete.getFamilyCellMap()
            .get(column.getFamily()).get(0))) {
      return true;
    }
    return false;
  }
  
  protected boolean isPutCoverColumn(Put put, Column column) {
    return put.has(column.getFamily(), column.getQualifier());
  }
}
