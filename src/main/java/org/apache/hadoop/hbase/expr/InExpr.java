/*
 * A function node for the IN function, with two children: the variable first and the constant
 * collection second. The accessors search the children by type and return the first match. When
 * that kind is absent, as happens when ExprFactory.parseFrom rebuilds the node without one, they
 * fail the assertion or return null.
 */
package org.apache.hadoop.hbase.expr;

import com.google.common.collect.Lists;

import org.apache.hadoop.hbase.classification.InterfaceAudience;
import org.apache.hadoop.hbase.classification.InterfaceStability;
import org.apache.hadoop.hbase.expr.function.FunctionType;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;

@InterfaceAudience.Public
@InterfaceStability.Stable
public class InExpr extends FunctionExpr {
  protected InExpr(ExprInterface var, ExprInterface collectionResultExpr) {
    super(FunctionType.IN, Lists.newArrayList(var, collectionResultExpr));
  }

  public VariableExpr getVarExpr() {
    for (ExprInterface expr : getChildren()) {
      if (expr instanceof VariableExpr) {
        return (VariableExpr) expr;
      }
    }

    assert false;
    return null;
  }

  public ConstExpr getCollectionExpr() {
    for (ExprInterface expr : getChildren()) {
      if (expr instanceof ConstExpr) {
        return (ConstExpr) expr;
      }
    }

    assert false;
    return null;
  }

  @Override
  public HyperbaseProtos.FunctionType getFunctionType() {
    return HyperbaseProtos.FunctionType.IN_FUNCTION;
  }
}
