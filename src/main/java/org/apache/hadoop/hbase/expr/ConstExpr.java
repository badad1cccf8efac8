/*
 * A leaf node holding a fixed Result: eval returns it whatever the context, and toPb embeds the
 * result's own protobuf form, which ExprFactory.parseFrom turns back into a ConstExpr.
 */
package org.apache.hadoop.hbase.expr;

import org.apache.hadoop.hbase.classification.InterfaceAudience;
import org.apache.hadoop.hbase.classification.InterfaceStability;
import org.apache.hadoop.hbase.expr.result.Result;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;

@InterfaceAudience.Public
@InterfaceStability.Stable
public class ConstExpr extends AbstractExpr {
  private Result result;

  protected ConstExpr(Result result) {
    this.result = result;
  }

  @Override
  public Result eval(Context context) {
    return result;
  }

  public Result getConstValue() {
    return result;
  }

  @Override
  public HyperbaseProtos.Expr toPb() {
    HyperbaseProtos.Expr.Builder builder = HyperbaseProtos.Expr.newBuilder();
    // result must be non-null here and in toString.
    builder.setConstExpr(result.toPb());
    return builder.build();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(this.getClass().getName() + ". ");
    sb.append(this.result.toString());
    return sb.toString();
  }
}
