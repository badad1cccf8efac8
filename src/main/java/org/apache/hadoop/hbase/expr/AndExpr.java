/*
 * A function node that combines any number of child expressions under FunctionType.AND.
 * FunctionExpr evaluates the children and applies the AND function to their results, and the node
 * serializes with the AND_FUNCTION tag.
 */
package org.apache.hadoop.hbase.expr;

import java.util.List;

import org.apache.hadoop.hbase.classification.InterfaceAudience;
import org.apache.hadoop.hbase.classification.InterfaceStability;
import org.apache.hadoop.hbase.expr.function.FunctionType;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;

@InterfaceAudience.Public
@InterfaceStability.Stable
public class AndExpr extends FunctionExpr {
  protected AndExpr(List<ExprInterface> paramList) {
    super(FunctionType.AND, paramList);
  }

  @Override
  public HyperbaseProtos.FunctionType getFunctionType() {
    return HyperbaseProtos.FunctionType.AND_FUNCTION;
  }
}
