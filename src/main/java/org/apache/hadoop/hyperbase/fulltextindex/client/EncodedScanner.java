/*
 * Reads rows from a table where each row's record is stored as one SMILE-encoded object in a
 * single column, and expands that object back into ordinary cells. The constructor builds a scan
 * over just that column, carrying the original scan's row range and time range, and opens it. Each
 * next() decodes one row and keeps only the fields that map to columns the original scan asked
 * for.
 */
package org.apache.hadoop.hyperbase.fulltextindex.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellComparator;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.AbstractClientScanner;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.hyperbase.fulltextindex.metadata.Mapping;
import org.elasticsearch.common.xcontent.XContent;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.common.xcontent.XContentParser;
import org.elasticsearch.common.xcontent.XContentType;

public class EncodedScanner extends AbstractClientScanner {
  private Scan encodedScan = null;

  private byte[] family = null;
  private byte[] qualifier = null;
  private ResultScanner scanner = null;
  private Map<byte[], NavigableSet<byte[]>> familyMap = null;
  private static CellComparator cellComparator = new CellComparator();
  private Log LOG = LogFactory.getLog(EncodedScanner.class);

  public EncodedScanner(HTableInterface table, Scan originalScan, byte[] family, byte[] qualifier) throws IOException {
    // Used only to select decoded fields, since the encoded scan itself reads the single store
    // column.
    this.familyMap = originalScan.getFamilyMap();
    this.encodedScan = new Scan();
    this.encodedScan.addColumn(family, qualifier);
    this.encodedScan.setStartRow(originalScan.getStartRow());
    this.encodedScan.setStopRow(originalScan.getStopRow());
    // Only the row range and time range carry over; the original scan's filter, caching and other
    // settings do not.
    this.encodedScan.setTimeRange(originalScan.getTimeRange().getMin(), originalScan.getTimeRange().getMax());
    this.family = family;
    this.qualifier = qualifier;
    this.scanner = table.getScanner(this.encodedScan);
  }

  @Override
  public Result next() throws IOException {
    // Skips rows that are empty, that lack the column, or whose value does not start with an
    // object, so one call may read several rows. It returns null only when the underlying scanner
    // ends.
    while (true) {
      Result result = scanner.next();
      if (result == null) {
        return null;
      }
      if (!result.isEmpty()) {
        Cell cell = result.getColumnLatestCell(family, qualifier);
        if (cell != null) {
          XContent content = XContentFactory.xContent(XContentType.SMILE);
          XContentParser parser = content.createParser(cell.getValue());
          XContentParser.Token token = parser.nextToken();
          if (token == XContentParser.Token.START_OBJECT) {
            List<Cell> cells = new ArrayList<Cell>();
            String currentFieldName = null;
            while ((token = parser.nextToken()) != XContentParser.Token.END_OBJECT) {
              if (token == XContentParser.Token.FIELD_NAME) {
                currentFieldName = parser.currentName();
              } else if (token.isValue()) {
                // Field names that Mapping cannot split into family and qualifier give null and
                // are dropped.
                Pair<String, String> p = Mapping.buildFamilyQualifierFromFieldName(currentFieldName);
                if (p != null) {
                  boolean contains = false;
                  // An empty family map means the whole row, so every field is kept. A family that
                  // is absent from the map, or mapped to a null whole-family set, gives null below
                  // and is kept too. For a family with listed qualifiers, only those are kept: a
                  // scan for cf:a keeps cf:a, drops cf:b and keeps any field of another family.
                  if (familyMap.isEmpty()) {
                    contains = true;
                  } else {
                    NavigableSet<byte[]> set = familyMap.get(Bytes.toBytes(p.getFirst()));
                    if (set != null) {
                      contains = set.contains(Bytes.toBytes(p.getSecond()));
                    } else {
                      contains = true;
                    }
                  }
                  if (contains) {
                    // Each cell takes the row and timestamp of the encoded cell.
                    KeyValue kv = new KeyValue(result.getRow(), Bytes.toBytes(p.getFirst()), Bytes.toBytes(p.getSecond()), cell.getTimestamp(),
                            KeyValue.Type.Put, parser.binaryValue());
                    cells.add(kv);
                  }
                }
              }
            }
            
            // Fields arrive in encoding order, not HBase column order, so the cells are sorted
            // before the Result is built.
            Collections.sort(cells, cellComparator);
            return Result.create(cells);
          }
        }
      }
    }
  }

  @Override
  public void close() {
    scanner.close();
  }

  /**
   * Delegates lease renewal when the underlying scanner is an AbstractClientScanner; otherwise it
   * reports false.
   */
  public boolean renewLease() {
    if (scanner instanceof AbstractClientScanner) {
      return ((AbstractClientScanner) scanner).renewLease();
    }
    
    return false;
  }
}
