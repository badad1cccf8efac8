package org.apache.hadoop.hbase.expr.eval;

import java.util.List;
import java.util.TreeMap;

import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.classification.InterfaceAudience;
import org.apache.hadoop.hbase.classification.InterfaceStability;
import org.apache.hadoop.hbase.expr.Context;
import org.apache.hadoop.hbase.expr.result.BytesResult;
import org.apache.hadoop.hbase.expr.result.Result;

/**
 * Looks variables up in the cells of the current row. Family, qualifier and value are views into
 * the cells' buffers, not copies. A column missing from the row reads as a null BytesResult.
 */
@InterfaceAudience.Public
@InterfaceStability.Stable
public class EvalContext implements Context {
  private TreeMap<BytesReference, TreeMap<BytesReference, BytesReference>> row =
      new TreeMap<BytesReference, TreeMap<BytesReference, BytesReference>>();

  /**
   * Cells come sorted with the newest version of a column first, and that one is kept.
   */
  public void setCurrentRow(List<KeyValue> kvs) {
    row.clear();
    for (KeyValue kv : kvs) {
      BytesReference family = new BytesReference(kv.getFamilyArray(), kv.getFamilyOffset(),
          kv.getFamilyLength());
      TreeMap<BytesReference, BytesReference> columns = row.get(family);
      if (columns == null) {
        columns = new TreeMap<BytesReference, BytesReference>();
        row.put(family, columns);
      }
      BytesReference qualifier = new BytesReference(kv.getQualifierArray(),
          kv.getQualifierOffset(), kv.getQualifierLength());
      if (!columns.containsKey(qualifier)) {
        columns.put(qualifier, new BytesReference(kv.getValueArray(), kv.getValueOffset(),
            kv.getValueLength()));
      }
    }
  }

  @Override
  public Result getVar(byte[] columnFamily, byte[] qualifier) {
    TreeMap<BytesReference, BytesReference> columns =
        row.get(new BytesReference(columnFamily, 0, columnFamily.length));
    BytesReference value = columns == null ? null
        : columns.get(new BytesReference(qualifier, 0, qualifier.length));
    return BytesResult.getInstance(value == null ? null : value.toBytes());
  }
}
