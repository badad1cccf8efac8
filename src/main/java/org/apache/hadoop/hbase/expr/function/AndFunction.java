/*
 * Combines boolean results by logical AND, rejecting any parameter that is not exactly a
 * BoolResult.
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
public class AndFunction implements Function {
    @Override
    public Result eval(List<Result> paramList) throws IllegalParameterException {
        // Starting at true means an empty parameter list yields TRUE.
        boolean ret = true;
        for (Result result : paramList) {
            // Exact class check, so subclasses of BoolResult are rejected; there is no
            // short-circuit, so every parameter is type-checked even after a false one.
            if (result.getClass() != BoolResult.class) {
                throw new IllegalParameterException("Function AND only takes boolean parameters.");
            }
            ret &= ((BoolResult) result).getValue();
        }
        return BoolResult.getInstance(ret);
    }
}
