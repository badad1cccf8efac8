/*
 * Intersects scan row ranges and packs a list of cells into one SMILE-encoded object, then unpacks
 * it again. In that object each cell becomes a field named by its qualifier, holding its value as
 * binary. encodeCells drops each cell's row, family and timestamp. decodeCells restores them from
 * the single cell that carries the encoded bytes.
 */
package org.apache.hadoop.hyperbase.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.util.Bytes;
import org.elasticsearch.common.xcontent.XContent;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.common.xcontent.XContentParser;
import org.elasticsearch.common.xcontent.XContentType;

public class Utils {

  /**
   * An empty start row means unbounded, so the other row wins. Otherwise the later row is kept.
   * For example, "a" and "b" give "b", and a tie returns start1.
   */
  public static byte[] getMaxStartRow(byte[] start1, byte[] start2) {
    if (start1.length == 0) {
      return start2;
    }
    if (start2.length == 0) {
      return start1;
    }
    return (Bytes.compareTo(start1, start2) >= 0) ? start1 : start2;
  }
  
  /**
   * An empty stop row means unbounded, so the other row wins. Otherwise the earlier row is kept.
   * For example, "c" and "d" give "c".
   */
  public static byte[] getMinStopRow(byte[] stop1, byte[] stop2) {
    if (stop1.length == 0) {
      return stop2;
    }
    if (stop2.length == 0) {
      return stop1;
    }
    return (Bytes.compareTo(stop1, stop2) <= 0) ? stop1 : stop2;
  }
  
  public static byte[] encodeCells(List<Cell> cells) throws IOException {
    // A null or empty list yields null rather than an empty object.
    if (cells == null || cells.isEmpty()) {
      return null;
    }
    XContentBuilder builder = XContentFactory.smileBuilder().startObject();
    for (Cell kv : cells) {
      String qualifier = Bytes.toString(kv.getQualifier());
      builder.field(qualifier, kv.getValue());
    }
    builder.endObject();
    return builder.bytes().toBytes();
  }
  
  // Expands a SMILE-encoded cell back into one cell per qualifier, keeping only selected qualifiers when a set is given.
  public static List<Cell> decodeCells(Cell cell, Set<byte[]> selectables) throws IOException {
    if (cell == null) {
      return null;
    }
    XContent content = XContentFactory.xContent(XContentType.SMILE);
    XContentParser parser = content.createParser(cell.getValue());
    XContentParser.Token token = parser.nextToken();
    // The encoded value must open with an object, as encodeCells writes it.
    if (token != XContentParser.Token.START_OBJECT) {
      throw new RuntimeException("Invalid encoded result.");
    }


    List<Cell> cells = new ArrayList<Cell>();
    String currentFieldName = null;
    while ((token = parser.nextToken()) != XContentParser.Token.END_OBJECT) {
      if (token == XContentParser.Token.FIELD_NAME) {
        // The name is kept until the value token that follows it.
        currentFieldName = parser.currentName();
      } else if (token.isValue()) {
        boolean contains;
        if (selectables == null) {
          contains = true;
        } else {
          contains = selectables.contains(Bytes.toBytes(currentFieldName));
        }
        if (contains) {
          // Each rebuilt cell takes the row, family and timestamp of the encoded cell and is typed
          // as a Put.
          KeyValue kv = new KeyValue(cell.getRow(), cell.getFamily(),
              Bytes.toBytes(currentFieldName), cell.getTimestamp(), KeyValue.Type.Put, parser.binaryValue());
          cells.add(kv);
        }
      }
    }
    return cells;
  }
}
