/*
 * The callback that accept invokes with a node and the Context it was given.
 */
package org.apache.hadoop.hbase.expr;

import org.apache.hadoop.hbase.classification.InterfaceAudience;
import org.apache.hadoop.hbase.classification.InterfaceStability;

@InterfaceAudience.Public
@InterfaceStability.Stable
public interface ExprVisitorInterface {
  void visit(ExprInterface expr, Context context);
}
