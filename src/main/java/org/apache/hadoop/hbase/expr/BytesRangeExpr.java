/*
 * A function node for the BYTES_RANGE function, whose children are a variable and constant byte
 * ranges. Both constructors keep the given child order. The accessors find parts by type rather
 * than by position, so they also work on the regrouped order that ExprFactory.parseFrom produces.
 */
package org.apache.hadoop.hbase.expr;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.classification.InterfaceAudience;
import org.apache.hadoop.hbase.classification.InterfaceStability;
import org.apache.hadoop.hbase.expr.function.FunctionType;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;

@InterfaceAudience.Public
@InterfaceStability.Stable
public class BytesRangeExpr extends FunctionExpr {
  protected BytesRangeExpr(ExprInterface var, ExprInterface bytesRange) {
    super(FunctionType.BYTES_RANGE, Lists.newArrayList(var, bytesRange));
  }

  protected BytesRangeExpr(List<ExprInterface> children) {
    super(FunctionType.BYTES_RANGE, children);
  }

  public VariableExpr getVarExpr() {
    for (ExprInterface expr : getChildren()) {
      if (expr instanceof VariableExpr) {
        return (VariableExpr) expr;
      }
    }

    // If there is no variable child, this fails when assertions are enabled and otherwise returns
    // null.
    assert false;
    return null;
  }

  public List<ConstExpr> getCollectionExpr() {
    // Collects every constant child in order, and returns an empty list when there are none.
    List<ConstExpr> constExprs = new ArrayList<ConstExpr>();
    for (ExprInterface expr : getChildren()) {
      if (expr instanceof ConstExpr) {
        constExprs.add((ConstExpr) expr);
      }
    }

    return constExprs;
  }

  @Override
  public HyperbaseProtos.FunctionType getFunctionType() {
    return HyperbaseProtos.FunctionType.BYTES_RANGE_FUNCTION;
  }
}
