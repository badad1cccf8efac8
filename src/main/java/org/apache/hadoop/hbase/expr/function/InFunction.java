/*
 * Tests whether a bytes value is a member of a collection, returning a BoolResult.
 */
package org.apache.hadoop.hbase.expr.function;

import java.util.List;

import org.apache.hadoop.hbase.classification.InterfaceAudience;
import org.apache.hadoop.hbase.classification.InterfaceStability;
import org.apache.hadoop.hbase.expr.IllegalParameterException;
import org.apache.hadoop.hbase.expr.result.BoolResult;
import org.apache.hadoop.hbase.expr.result.BytesResult;
import org.apache.hadoop.hbase.expr.result.CollectionResult;
import org.apache.hadoop.hbase.expr.result.Result;

@InterfaceAudience.Public
@InterfaceStability.Stable
public class InFunction implements Function {
    @Override
    public Result eval(List<Result> paramList) throws IllegalParameterException {
        // Exactly two parameters: the value first, then the collection.
        if (paramList.size() != 2) {
            throw new IllegalParameterException("Function IN only takes two parameters.");
        }
        // Exact class check, so a subclass of BytesResult fails here even though it would pass an
        // instanceof test.
        if (paramList.get(0).getClass() != BytesResult.class) {
            throw new IllegalParameterException("1nd param for Function IN must be a bytes.");
        }
        if (paramList.get(1).getClass() != CollectionResult.class) {
            throw new IllegalParameterException("2nd param for Function IN must be a collection.");
        }
        CollectionResult resultCollection = (CollectionResult) paramList.get(1);
        // Membership is decided by CollectionResult.contains, so it depends on how the result
        // types define equality.
        return BoolResult.getInstance(resultCollection.contains(paramList.get(0)));
    }
}
