/*
 * During evaluation, supplies the Result for a column named by family and qualifier.
 */
package org.apache.hadoop.hbase.expr;

import org.apache.hadoop.hbase.classification.InterfaceAudience;
import org.apache.hadoop.hbase.classification.InterfaceStability;
import org.apache.hadoop.hbase.expr.result.Result;

@InterfaceAudience.Public
@InterfaceStability.Stable
public interface Context {
  Result getVar(byte[] columnFamily, byte[] qualifier);
}
