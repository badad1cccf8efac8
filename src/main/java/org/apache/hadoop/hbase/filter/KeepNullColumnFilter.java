/*
 * Makes each row report every configured qualifier of one family, adding a DeleteColumn marker at
 * HConstants.LATEST_TIMESTAMP for each qualifier the row lacks. filterKeyValue includes every
 * cell, while filterKeyValueAnyWay walks the sorted qualifier list in step with the cells and
 * marks the qualifiers it sees. filterRowCells then appends markers for the rest and re-sorts the
 * row. reset must run between rows to clear the row key, the walk position and the found flags.
 */
package org.apache.hadoop.hbase.filter;

import com.google.protobuf.ByteString;
import com.google.protobuf.HBaseZeroCopyByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.classification.InterfaceAudience;
import org.apache.hadoop.hbase.classification.InterfaceStability;
import org.apache.hadoop.hbase.exceptions.DeserializationException;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * This filter used to keep all kvs in the filtered row, even if the kv is null.
 *
 */
@InterfaceAudience.Public
@InterfaceStability.Stable
public class KeepNullColumnFilter extends FilterBase {
  /**
   * Position in the sorted qualifier list for the current row; it only moves forward, so the walk
   * depends on cells arriving in ascending qualifier order within the family.
   */
  private int index = 0;
  private List<Column> qualifiers = new ArrayList<Column>();
  /**
   * Copied from the first cell of the row; it stays null for a row with no cells, and
   * filterRowCells then adds nothing.
   */
  private byte[] row = null;
  private byte[] family = null;
  
  /**
   * Pairs a qualifier with whether the current row has contained it.
   */
  static class Column {
    private boolean found = false;
    private byte[] qualifier = null;
    
    public Column(byte[] q) {
      qualifier = q;
    }
    
    public void setFound(boolean f) {
      found = f;
    }
    
    public boolean isFound() {
      return found;
    }
    
    public byte[] getQualifier() {
      return qualifier;
    }
  }
  
  public KeepNullColumnFilter() {
  }
  
  public KeepNullColumnFilter(byte[] family, List<byte[]> qualifiers) {
    this.family = family;
    init(qualifiers);
  }
  
  private void init(List<byte[]> qualifiers) {
    byte[][] bytes = qualifiers.toArray(new byte[0][]);
    // Sorting with unsigned byte order lets filterKeyValueAnyWay step through the list in a single
    // forward pass.
    Arrays.sort(bytes, Bytes.BYTES_COMPARATOR);
    for (byte[] b : bytes) {
      this.qualifiers.add(new Column(b));
    }
  }
  
  @Override
  public void reset() {
    index = 0;
    row = null;
    for (Column q : qualifiers) {
      q.setFound(false);
    }
  }
  
  @Override
  public ReturnCode filterKeyValue(Cell v) {
    filterKeyValueAnyWay(v);
    return ReturnCode.INCLUDE;
  }

  public void filterKeyValueAnyWay(Cell v) {
    if (row == null) {
      row = CellUtil.cloneRow(v);
    }
    // Cells of other families are still included but do not move the walk.
    if (CellUtil.matchingFamily(v, family)) {
      // Merge step: qualifiers below the cell's are passed over as missing, an equal one is marked
      // found, and the walk stops at the first one above. Example with list {a,c}: cell b passes
      // over a and stops at c, then cell c marks c found and index becomes 2.
      while (index < qualifiers.size()) {
        byte[] q = qualifiers.get(index).getQualifier();
        int res = Bytes.compareTo(v.getQualifierArray(), v.getQualifierOffset(),
            v.getQualifierLength(), q, 0, q.length);
        if (res < 0) {
          return;
        }
        if (res == 0) {
          qualifiers.get(index).setFound(true);
        }
        index++;
      }
    }
  }
  
  @Override
  public boolean hasFilterRow() {
    return true;
  }

  /**
   * Insert back the keys those are not found in this row.
   */
  @Override
  public void filterRowCells(List<Cell> ignored) throws IOException {
    if (row != null) {
      boolean isAdded = false;
      for (Column q : qualifiers) {
        if (!q.isFound()) {
          // The marker carries the row, family and missing qualifier with type DeleteColumn, so
          // the row gains an entry for that qualifier.
          ignored.add(new KeyValue(row, family, q.getQualifier(), HConstants.LATEST_TIMESTAMP,
              KeyValue.Type.DeleteColumn));
          isAdded = true;
        }
      }
      // Appended markers break the list's order, so it is sorted again, only when something was
      // added.
      if (isAdded) {
        Collections.sort(ignored, KeyValue.COMPARATOR);
      }
    }
  }
  
  @Override
  public byte[] toByteArray() {
    // Qualifiers are written already sorted, and parseFrom sorts them again through the
    // constructor.
    HyperbaseProtos.KeepNullColumnFilter.Builder builder = HyperbaseProtos.KeepNullColumnFilter.newBuilder();
    builder.setFamily(HBaseZeroCopyByteString.wrap(family));
    for (Column q : qualifiers) {
      builder.addQualifiers(HBaseZeroCopyByteString.wrap(q.getQualifier()));
    }
    return builder.build().toByteArray();
  }
  
  public static KeepNullColumnFilter parseFrom(final byte[] pbBytes)
      throws DeserializationException {
    try {
      HyperbaseProtos.KeepNullColumnFilter filter = HyperbaseProtos.KeepNullColumnFilter.parseFrom(pbBytes);
      List<byte[]> qualifiers = new ArrayList<byte[]>(filter.getQualifiersCount());
      for (ByteString bs : filter.getQualifiersList()) {
        qualifiers.add(bs.toByteArray());
      }
      return new KeepNullColumnFilter(filter.getFamily().toByteArray(), qualifiers);
    } catch (InvalidProtocolBufferException e) {
      throw new DeserializationException(e);
    }
  }
 
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("family : ").append(Bytes.toString(family)).append("\n")
    .append("qualifiers : ").append("\n");
    for (Column column : qualifiers) {
      sb.append(Bytes.toString(column.getQualifier())).append(",");
    }
    return sb.toString();
  }
}
