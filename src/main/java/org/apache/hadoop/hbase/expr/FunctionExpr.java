/*
 * The base for function nodes in the expression tree: it holds an evaluation type and an ordered
 * list of child expressions. eval evaluates every child against the same Context, left to right,
 * then passes the list of results to the function that FunctionFactory returns for that type. toPb
 * writes the subclass's protobuf function tag together with each child's message in child order,
 * which is what ExprFactory.parseFrom decodes.
 */
package org.apache.hadoop.hbase.expr;

import com.google.common.collect.Lists;

import java.util.List;

import org.apache.hadoop.hbase.classification.InterfaceAudience;
import org.apache.hadoop.hbase.classification.InterfaceStability;
import org.apache.hadoop.hbase.expr.function.FunctionFactory;
import org.apache.hadoop.hbase.expr.function.FunctionType;
import org.apache.hadoop.hbase.expr.result.Result;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;

@InterfaceAudience.Public
@InterfaceStability.Stable
public abstract class FunctionExpr extends AbstractExpr {
  private FunctionType func;
  private List<ExprInterface> children;

  protected FunctionExpr(FunctionType func, List<ExprInterface> children) {
    this.func = func;
    // The list is stored as passed, so getChildren returns that same list.
    this.children = children;
  }

  @Override
  public Result eval(Context context) throws NotImplementedException, IllegalParameterException {
    List<Result> childrenResults = Lists.newArrayList();
    for (ExprInterface child : children) {
      // A child that throws stops evaluation before the function runs.
      Result result = child.eval(context);
      childrenResults.add(result);
    }

    return FunctionFactory.getFunction(func).eval(childrenResults);
  }

  @Override
  public List<ExprInterface> getChildren() {
    return children;
  }

  public FunctionType getFunc() {
    return func;
  }

  @Override
  public HyperbaseProtos.Expr toPb() {
    HyperbaseProtos.Expr.Builder builder = HyperbaseProtos.Expr.newBuilder();

    // set function type
    builder.setFunctionExpr(this.getFunctionType());

    // add children
    for (ExprInterface expr : children) {
      builder.addChildren(expr.toPb());
    }

    return builder.build();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(this.getClass().getName());
    sb.append(". Function is ");
    sb.append(func).append("; ");
    for (ExprInterface expr : children) {
      sb.append(expr);
    }
    sb.append(".");
    return sb.toString();
  }

  /**
   * The protobuf tag written by toPb; it is separate from func, which only selects the evaluation
   * function.
   */
  public abstract HyperbaseProtos.FunctionType getFunctionType();
}
