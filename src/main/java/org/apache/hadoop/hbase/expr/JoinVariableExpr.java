/*
 * Evaluates a join-variable node by looking up each variable child in the evaluation context and
 * gathering the looked-up values into one collection result. The constructor tags the node with
 * FunctionType.JOIN_VARIABLE, and getFunctionType reports the matching protobuf function type.
 */
package org.apache.hadoop.hbase.expr;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.classification.InterfaceAudience;
import org.apache.hadoop.hbase.classification.InterfaceStability;
import org.apache.hadoop.hbase.expr.function.FunctionType;
import org.apache.hadoop.hbase.expr.result.CollectionResult;
import org.apache.hadoop.hbase.expr.result.Result;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;

@InterfaceAudience.Public
@InterfaceStability.Stable
public class JoinVariableExpr extends FunctionExpr {
    protected JoinVariableExpr(List<ExprInterface> variables) {
        super(FunctionType.JOIN_VARIABLE, variables);
    }

    @Override
    public Result eval(Context context) {
        List<Result> results = new ArrayList<>();
        for (ExprInterface expr : this.getChildren()) {
            // Children that are not VariableExpr are skipped silently, so the collection can be
            // shorter than the child list; three children with one non-variable yield two results.
            if (expr instanceof VariableExpr) {
                VariableExpr variableExpr = (VariableExpr) expr;
                // Results keep the order of the children.
                results.add(context.getVar(variableExpr.getFamily(), variableExpr.getQualifier()));
            }
        }
        return CollectionResult.getInstance(results);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Output is the class name followed by each child, every part ending in ". ".
        sb.append(getClass().getName()).append(". ");
        for (ExprInterface expr : getChildren()) {
            sb.append(expr).append(". ");
        }
        return sb.toString();
    }

    @Override
    public HyperbaseProtos.FunctionType getFunctionType() {
        return HyperbaseProtos.FunctionType.JOIN_VARIABLE_FUNCTION;
    }

}
