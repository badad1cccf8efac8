/*
 * The contract for every expression tree node: evaluate against a Context, expose child nodes,
 * accept a visitor, and convert to the protobuf Expr message that ExprFactory.parseFrom reads
 * back.
 */
package org.apache.hadoop.hbase.expr;

import java.util.List;

import org.apache.hadoop.hbase.classification.InterfaceAudience;
import org.apache.hadoop.hbase.classification.InterfaceStability;
import org.apache.hadoop.hbase.expr.result.Result;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;

@InterfaceAudience.Public
@InterfaceStability.Stable
public interface ExprInterface {
  Result eval(Context context) throws NotImplementedException, IllegalParameterException;
  List<ExprInterface> getChildren();
  void accept(ExprVisitorInterface visitor, Context context);
  HyperbaseProtos.Expr toPb();
}
