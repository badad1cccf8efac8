/*
 * Stands in for a join during evaluation by always yielding TRUE, whatever its parameters.
 */
package org.apache.hadoop.hbase.expr.function;

import java.util.List;

import org.apache.hadoop.hbase.classification.InterfaceAudience;
import org.apache.hadoop.hbase.classification.InterfaceStability;
import org.apache.hadoop.hbase.expr.IllegalParameterException;
import org.apache.hadoop.hbase.expr.result.BoolResult;
import org.apache.hadoop.hbase.expr.result.Result;

@InterfaceAudience.Public
@InterfaceStability.Stable
public class JoinFunction implements Function {
    /**
     * The list is never read, so any count, type, empty list or null list returns TRUE.
     */
    @Override
    public Result eval(List<Result> paramList) throws IllegalParameterException {
        //Instead of evaluating the parameter, it simply returns true here.
        return BoolResult.getInstance(true);
    }
}
