/*
 * Server-side row filter that keeps a cell of one column family only when a second, LOB family
 * holds a cell with the same qualifier. It drops every cell of that LOB family and passes cells of
 * any other family through unchanged. filterKeyValue includes every cell, and because hasFilterRow
 * returns true, the whole row is then rewritten in filterRowCells. The two qualifier maps and the
 * output list hold one row's state, so reset must clear them before the next row. toByteArray and
 * parseFrom carry the two family names through a protobuf message.
 */
package org.apache.hadoop.hbase.filter;

import com.google.protobuf.HBaseZeroCopyByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.KeyValueUtil;
import org.apache.hadoop.hbase.classification.InterfaceAudience;
import org.apache.hadoop.hbase.classification.InterfaceStability;
import org.apache.hadoop.hbase.exceptions.DeserializationException;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.util.Bytes;

@InterfaceAudience.Public
@InterfaceStability.Stable
public class LOBFilter extends FilterBase {
  private byte[] family;
  private byte[] lobFamily;
  /**
   * Keyed by qualifier bytes. When several cells share a qualifier, the one later in the row
   * replaces the earlier, so one cell per qualifier remains.
   */
  private Map<byte[], KeyValue> famCells = new TreeMap<>(Bytes.BYTES_COMPARATOR);
  private Map<byte[], KeyValue> lobCells = new TreeMap<>(Bytes.BYTES_COMPARATOR);
  /**
   * The output is built across skipLOBKVList and fillCells, then sorted and copied back into the
   * row.
   */
  private List<KeyValue> cells = new ArrayList<>();

  public LOBFilter(byte[] family, byte[] lobFamily) {
    this.family = family;
    this.lobFamily = lobFamily;
  }

  @Override
  public ReturnCode filterKeyValue(Cell ignored) {
    return ReturnCode.INCLUDE;
  }

  @Override
  public void filterRowCells(List<Cell> rowCells) throws IOException {
    // Cells become KeyValues for the family and qualifier reads below, and the caller's list is
    // then replaced in place.
    List<KeyValue> kvs = new ArrayList<>(rowCells.size());
    for (Cell c : rowCells) {
      kvs.add(KeyValueUtil.ensureKeyValue(c));
    }
    filterRow(kvs);
    rowCells.clear();
    rowCells.addAll(kvs);
  }

  private void filterRow(List<KeyValue> rowCells) throws IOException {
    // The kept cells go back in HBase's cell order, which Result's lookups rely on.
    skipLOBKVList(rowCells);
    fillFamCells(rowCells, famCells, family);
    fillFamCells(rowCells, lobCells, lobFamily);
    // Example with family f and LOB family l: a row of f:a, f:b, l:a, x:c leaves f:a and x:c.
    fillCells();
    Collections.sort(cells, KeyValue.COMPARATOR);
    rowCells.clear();
    rowCells.addAll(cells);
  }

  @Override
  public void reset() throws IOException {
    famCells.clear();
    lobCells.clear();
    cells.clear();
  }

  @Override
  public boolean hasFilterRow() {
    return true;
  }

  /**
   * Walks the LOB qualifiers and adds the matching family cell. A family cell without a LOB
   * partner and a LOB cell of any kind are both left out.
   */
  private void fillCells() {
    for (Map.Entry<byte[], KeyValue> entry : lobCells.entrySet()) {
      if (famCells.containsKey(entry.getKey())) {
        cells.add(famCells.get(entry.getKey()));
      }
    }
  }

  private void fillFamCells(List<KeyValue> rowCells, Map<byte[], KeyValue> filled,
      byte[] fillFamily) {
    for (KeyValue cell : rowCells) {
      if (Bytes.equals(fillFamily, 0, fillFamily.length, cell.getFamilyArray(),
          cell.getFamilyOffset(), cell.getFamilyLength())) {
        filled.put(cell.getQualifier(), cell);
      }
    }
  }

  @Override
  public byte[] toByteArray() {
    return HyperbaseProtos.LOBFilter.newBuilder().setFamily(HBaseZeroCopyByteString.wrap(family))
        .setLobFamily(HBaseZeroCopyByteString.wrap(lobFamily)).build().toByteArray();
  }

  public static LOBFilter parseFrom(final byte[] pbBytes) throws DeserializationException {
    try {
      HyperbaseProtos.LOBFilter filter = HyperbaseProtos.LOBFilter.parseFrom(pbBytes);
      return new LOBFilter(filter.getFamily().toByteArray(), filter.getLobFamily().toByteArray());
    } catch (InvalidProtocolBufferException e) {
      throw new DeserializationException(e);
    }
  }

  /**
   * Keeps each cell whose family matches neither configured family.
   */
  private void skipLOBKVList(List<KeyValue> rowCells) {
    for (KeyValue cell : rowCells) {
      if (!Bytes.equals(family, 0, family.length, cell.getFamilyArray(), cell.getFamilyOffset(),
          cell.getFamilyLength())
          && !Bytes.equals(lobFamily, 0, lobFamily.length, cell.getFamilyArray(),
              cell.getFamilyOffset(), cell.getFamilyLength())) {
        cells.add(cell);
      }
    }
  }
}
