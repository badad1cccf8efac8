/*
 * Tests secondary index definitions from four sides: parsing the text pattern for combine indexes,
 * protobuf round trips, conversion from the older IndexBuilder message, and how CombineIndex and
 * LOBIndex turn main-table Puts and Deletes into index-table mutations. The fixtures combineIndex
 * and lobIndex are shared across tests. combineIndex attaches f:c2 by editing the protobuf after
 * parsing, because its pattern lists no attaching columns.
 */
package org.apache.hadoop.hyperbase.secondaryindex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.protobuf.ByteString;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

public class SecondaryIndexTest {
  static final byte[] F = Bytes.toBytes("f");
  static final byte[] C1 = Bytes.toBytes("c1");
  static final byte[] C2 = Bytes.toBytes("c2");
  static final byte[] ROW = Bytes.toBytes("r1");
  /**
   * All combine index mutations in these tests are written to this index family.
   */
  static final byte[] IDX = SecondaryIndexUtil.HYPERBASE_INDEX_FAMILY;

  /** f:c1 in 4 bytes, then the row key in 3, with f:c2 attached. */
  static CombineIndex combineIndex() throws Exception {
    // Pattern form: the index type, then INDEXED= followed by family:qualifier:segmentLength
    // entries joined by '|' with the row key last, then comma-separated options.
    HyperbaseProtos.SecondaryIndex pb = SecondaryIndexUtil.createSecondaryIndexFromPattern(
        "COMBINE_INDEX|INDEXED=f:c1:4|rowKey:rowKey:3,UPDATE=true,DCOP=false").toPb();
    return (CombineIndex) SecondaryIndexUtil.constructSecondaryIndexFromPb(pb.toBuilder()
        .addAttachings(new Column(F, C2).toColumnPb()).build());
  }

  @Test
  public void patternBuildsCombineIndex() throws Exception {
    CombineIndex index = (CombineIndex) SecondaryIndexUtil.createSecondaryIndexFromPattern(
        "COMBINE_INDEX|INDEXED=f:c1:4|f:c2:2|rowKey:rowKey:6,DCOP=true,UPDATE=false");
    List<IndexedColumn> columns = index.getIndexedColumnInfos();
    assertEquals(3, columns.size());
    assertArrayEquals(C2, columns.get(1).getQualifier());
    assertEquals(2, columns.get(1).getSegmentLength());
    assertTrue(columns.get(2).isRowKeyColumn());
    HyperbaseProtos.SecondaryIndex pb = index.toPb();
    assertTrue(pb.getDcop());
    assertFalse(pb.getUpdate());
    assertEquals(CombineIndex.class.getName(), pb.getClassName());
  }

  @Test
  public void badPatternsAreRefused() {
    // Each pattern differs from a valid one in one way: no INDEXED part, the LOB_INDEX type, a
    // space before an entry, no row key entry, the row key not last, no segment length, or a
    // segment length of zero.
    String[] bad = { "COMBINE_INDEX", "LOB_INDEX|INDEXED=f:c1:4|rowKey:rowKey:3",
        "COMBINE_INDEX|INDEXED=f:c1:4| rowKey:rowKey:3", "COMBINE_INDEX|INDEXED=f:c1:4|f:c2:3",
        "COMBINE_INDEX|INDEXED=rowKey:rowKey:3|f:c1:4", "COMBINE_INDEX|INDEXED=f:c1:4|rowKey:rowKey",
        "COMBINE_INDEX|INDEXED=f:c1:4|rowKey:rowKey:0" };
    for (String pattern : bad) {
      // Any RuntimeException counts as refusal; the test method declares no checked exceptions, so
      // the pattern parser cannot throw one.
      try {
        SecondaryIndexUtil.createSecondaryIndexFromPattern(pattern);
        fail(pattern);
      } catch (RuntimeException expected) {
      }
    }
  }

  @Test
  public void indexesSurviveProtobuf() throws Exception {
    CombineIndex index = combineIndex();
    CombineIndex copy = (CombineIndex) SecondaryIndexUtil.createSecondaryIndexFromPb(
        index.toPb().toByteArray());
    // The protobufs are compared rather than the index objects, so every field, attachings
    // included, has to survive.
    assertEquals(index.toPb(), copy.toPb());
    assertArrayEquals(C2, copy.getAttachingColumnInfos().get(0).getQualifier());

    LOBIndex lob = lobIndex();
    LOBIndex lobCopy = (LOBIndex) SecondaryIndexUtil.createSecondaryIndexFromPb(lob.toPb().toByteArray());
    assertArrayEquals(Bytes.toBytes("l"), lobCopy.getIndexedColumn().getFamily());
  }

  @Test
  public void oldFashionIndexBuilderIsConverted() throws Exception {
    HyperbaseProtos.IndexBuilder.Builder old = HyperbaseProtos.IndexBuilder.newBuilder()
        .setClassName("org.apache.hadoop.hbase.secondaryindex.indexbuilder.CombineIndex")
        .setUpdate(true).setDcop(false)
        .addColumns(HyperbaseProtos.IndexedColumnInfo.newBuilder().setFamily(ByteString.copyFrom(F))
            .setQualifier(ByteString.copyFrom(C1)).setLocation(-1).setSegmentLength(4))
        .addColumns(HyperbaseProtos.IndexedColumnInfo.newBuilder()
            .setFamily(ByteString.copyFrom(IndexedColumn.ROWKEY_FAMILY))
            .setQualifier(ByteString.copyFrom(IndexedColumn.ROWKEY_QUALIFIER)).setLocation(-1)
            .setSegmentLength(3))
        .addAttachingColumns(HyperbaseProtos.ColumnInfo.newBuilder().setFamily(ByteString.copyFrom(F))
            .setQualifier(ByteString.copyFrom(C2)));
    HyperbaseProtos.SecondaryIndex pb = SecondaryIndexUtil.buildSecondaryIndexPbFromOldFashion(old.build());
    assertEquals(combineIndex().toPb().toBuilder().setDcop(false).build(), pb);
    try {
      SecondaryIndexUtil.buildSecondaryIndexPbFromOldFashion(old.setClassName("x.Other").build());
      fail();
    } catch (IOException expected) {
    }
  }

  @Test
  public void combineIndexRowsFromPutAndDelete() throws Exception {
    CombineIndex index = combineIndex();
    Put put = new Put(ROW);
    put.addColumn(F, C1, 100L, Bytes.toBytes("abcdef"));
    put.addColumn(F, C2, 90L, Bytes.toBytes("att"));
    // The current row is empty, so the index row is built only from the Put's values.
    Put indexPut = index.genIndexPut(Result.EMPTY_RESULT, put, IDX);
    // "abcd", "r1" padded to 3, then the full length 6 and "ef", then the row key's length 2
    byte[] indexRow = Bytes.add(Bytes.toBytes("abcdr1\0"), Bytes.toBytes((short) 6),
        Bytes.add(Bytes.toBytes("ef"), Bytes.toBytes((short) 2)));
    assertArrayEquals(indexRow, indexPut.getRow());
    Cell indexCell = indexPut.get(IDX, SecondaryIndexUtil.HYPERBASE_INDEX_QUALIFIER).get(0);
    // Both the index cell and the attached cell f_c2 carry c1's timestamp 100, not c2's 90, and
    // parseMainRow recovers "r1" from the index row.
    assertEquals(100L, indexCell.getTimestamp());
    assertArrayEquals(ROW, index.parseMainRow(indexCell));
    Cell attached = indexPut.get(IDX, Bytes.toBytes("f_c2")).get(0);
    assertArrayEquals(Bytes.toBytes("att"), CellUtil.cloneValue(attached));
    assertEquals(100L, attached.getTimestamp());

    Result stored = Result.create(Arrays.<Cell>asList(new KeyValue(ROW, F, C1, 100L, Bytes.toBytes("abcdef")),
        new KeyValue(ROW, F, C2, 90L, Bytes.toBytes("att"))));
    // A whole-row Delete carries no values, so the stored row supplies them and the same index row
    // as the Put is rebuilt; two delete markers are produced.
    Delete indexDelete = index.genIndexDelete(stored, new Delete(ROW), IDX);
    assertArrayEquals(indexRow, indexDelete.getRow());
    List<Cell> markers = indexDelete.getFamilyCellMap().get(IDX);
    assertEquals(2, markers.size());
    assertTrue(CellUtil.isDelete(markers.get(0)) && CellUtil.isDelete(markers.get(1)));

    Put update = new Put(ROW);
    update.addColumn(F, C1, 200L, Bytes.toBytes("xy"));
    // "xy" is shorter than the 4-byte segment, so it is padded with two zero bytes, and since
    // nothing overflows, only the lengths 2 and 2 follow "r1\0"; the new value wins over the
    // stored "abcdef".
    assertArrayEquals(Bytes.add(Bytes.toBytes("xy\0\0r1\0"), Bytes.toBytes((short) 2), Bytes.toBytes((short) 2)),
        index.genIndexPut(stored, update, IDX).getRow());
    Delete deleteC1 = new Delete(ROW);
    deleteC1.addColumns(F, C1);
    // With c1 deleted there is no value to index, so no index Put is made; with an empty stored
    // row there is no old index row to delete either.
    assertNull(index.genIndexPut(stored, deleteC1, IDX));
    assertNull(index.genIndexDelete(Result.EMPTY_RESULT, deleteC1, IDX));

    // A Put that touches only a column the index neither indexes nor attaches is ignored, while
    // the indexed Put and a whole-row Delete are not.
    assertTrue(index.ignoreMutation(new Put(ROW).addColumn(F, Bytes.toBytes("other"), new byte[0])));
    assertFalse(index.ignoreMutation(put));
    assertFalse(index.ignoreMutation(new Delete(ROW)));
    assertEquals(2, index.genIndexGet(ROW, put).getFamilyMap().get(F).size());
  }

  /**
   * The empty qualifier makes the LOB index cover the whole family l.
   */
  static LOBIndex lobIndex() throws Exception {
    return new LOBIndex(HyperbaseProtos.SecondaryIndex.newBuilder()
        .setClassName(LOBIndex.class.getName()).setUpdate(true).setDcop(true)
        .addColumns(new IndexedColumn(Bytes.toBytes("l"), new byte[0]).toPb()).build());
  }

  @Test
  public void lobIndexRowsFromPutAndDelete() throws Exception {
    LOBIndex lob = lobIndex();
    byte[] l = Bytes.toBytes("l");
    byte[] lobFamily = Bytes.toBytes("lobf");
    Put put = new Put(ROW);
    put.addColumn(l, Bytes.toBytes("a"), 5L, Bytes.toBytes("big value"));
    put.addColumn(l, Bytes.toBytes("b"), 6L, Bytes.toBytes("other"));
    // The LOB index row uses the main row key, with one empty-valued cell per written qualifier of
    // l in the target family, each keeping its own timestamp, 5 and 6.
    Put indexPut = lob.genIndexPut(Result.EMPTY_RESULT, put, lobFamily);
    assertArrayEquals(ROW, indexPut.getRow());
    List<Cell> cells = indexPut.getFamilyCellMap().get(lobFamily);
    assertEquals(2, cells.size());
    assertEquals(0, cells.get(0).getValueLength());
    assertEquals(6L, cells.get(1).getTimestamp());
    // A Put with no cells in family l yields no index Put.
    assertNull(lob.genIndexPut(Result.EMPTY_RESULT, new Put(ROW).addColumn(F, C1, new byte[0]), lobFamily));

    Delete delete = new Delete(ROW);
    delete.addColumns(l, Bytes.toBytes("a"), 7L);
    // The stored row is passed as null because deletes map directly: a column delete becomes a
    // DeleteColumns marker for the same qualifier.
    Cell marker = lob.genIndexDelete(null, delete, lobFamily).getFamilyCellMap().get(lobFamily).get(0);
    assertTrue(CellUtil.isDeleteColumns(marker));
    assertArrayEquals(Bytes.toBytes("a"), CellUtil.cloneQualifier(marker));
    Delete familyDelete = new Delete(ROW).addFamily(l, 8L);
    marker = lob.genIndexDelete(null, familyDelete, lobFamily).getFamilyCellMap().get(lobFamily).get(0);
    // A family delete becomes a DeleteFamily marker that keeps timestamp 8.
    assertTrue(CellUtil.isDeleteFamily(marker));
    assertEquals(8L, marker.getTimestamp());
    assertFalse(lob.ignoreMutation(delete));
    // After the transform the Delete holds no cells at all, so the original mutation no longer
    // touches family l.
    lob.transformOriginalMutation(delete);
    assertTrue(delete.getFamilyCellMap().isEmpty());
    assertTrue(lob.ignoreMutation(new Put(ROW).addColumn(F, C1, new byte[0])));
  }
}
