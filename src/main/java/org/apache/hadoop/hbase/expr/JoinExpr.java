/*
 * A function node for the JOIN function, whose children are a JoinVariableExpr and a constant
 * collection. As in InExpr, both parts are found by type, but the variable accessor matches only a
 * JoinVariableExpr, not a plain VariableExpr.
 */
package org.apache.hadoop.hbase.expr;

import com.google.common.collect.Lists;

import org.apache.hadoop.hbase.classification.InterfaceAudience;
import org.apache.hadoop.hbase.classification.InterfaceStability;
import org.apache.hadoop.hbase.expr.function.FunctionType;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;

@InterfaceAudience.Public
@InterfaceStability.Stable
public class JoinExpr extends FunctionExpr {
  protected JoinExpr(ExprInterface var, ExprInterface collectionResultExpr) {
    super(FunctionType.JOIN, Lists.newArrayList(var, collectionResultExpr));
  }

  public JoinVariableExpr getVarExpr() {
    for (ExprInterface expr : getChildren()) {
      if (expr instanceof JoinVariableExpr) {
        return (JoinVariableExpr) expr;
      }
    }

    // If there is no JoinVariableExpr child, this fails when assertions are enabled and otherwise
    // returns null.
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
    return HyperbaseProtos.FunctionType.JOIN_FUNCTION;
  }
}
