/*
 * Supplies default behaviour for expression nodes: eval is unsupported until a subclass overrides
 * it, a node has no children, and accept hands only this node to the visitor. Each subclass
 * provides its own toPb.
 */
package org.apache.hadoop.hbase.expr;

import java.util.Collections;
import java.util.List;

import org.apache.hadoop.hbase.classification.InterfaceAudience;
import org.apache.hadoop.hbase.classification.InterfaceStability;
import org.apache.hadoop.hbase.expr.result.Result;

@InterfaceAudience.Public
@InterfaceStability.Stable
public abstract class AbstractExpr implements ExprInterface {
  @Override
  public Result eval(Context context) throws NotImplementedException, IllegalParameterException {
    throw new NotImplementedException("Interface eval not implemented.");
  }

  @Override
  public List<ExprInterface> getChildren() {
    return Collections.<ExprInterface>emptyList();
  }

  @Override
  public void accept(ExprVisitorInterface visitor, Context context) {
    visitor.visit(this, context);
  }
}
