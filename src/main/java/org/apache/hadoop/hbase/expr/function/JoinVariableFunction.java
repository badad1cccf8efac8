/*
 * Packs bytes parameters into one collection result in their given order, rejecting any parameter
 * that is not a BytesResult.
 */
package org.apache.hadoop.hbase.expr.function;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.classification.InterfaceAudience;
import org.apache.hadoop.hbase.classification.InterfaceStability;
import org.apache.hadoop.hbase.expr.IllegalParameterException;
import org.apache.hadoop.hbase.expr.result.BytesResult;
import org.apache.hadoop.hbase.expr.result.CollectionResult;
import org.apache.hadoop.hbase.expr.result.Result;

@InterfaceAudience.Public
@InterfaceStability.Stable
public class JoinVariableFunction implements Function {
    @Override
    public Result eval(List<Result> paramList) throws IllegalParameterException {
        // A new list is built, so the result does not share the caller's list; an empty input
        // yields an empty collection.
        List<Result> results = new ArrayList<>();
        for (Result result : paramList) {
          // instanceof accepts subclasses of BytesResult, unlike the exact class checks in IN; the
          // first bad parameter aborts the whole call.
          if (!(result instanceof BytesResult)) {
            throw new IllegalParameterException("Function Join Variable only take BytesResult parameter.");
          }
          results.add(result);
        }
        return CollectionResult.getInstance(results);
    }
}
