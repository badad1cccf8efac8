/*
 * Contract for functions that compute one Result from parameter results already evaluated,
 * throwing IllegalParameterException when the parameters have the wrong count or type.
 */
package org.apache.hadoop.hbase.expr.function;

import java.util.List;

import org.apache.hadoop.hbase.classification.InterfaceAudience;
import org.apache.hadoop.hbase.classification.InterfaceStability;
import org.apache.hadoop.hbase.expr.IllegalParameterException;
import org.apache.hadoop.hbase.expr.result.Result;

@InterfaceAudience.Public
@InterfaceStability.Stable
public interface Function {
    Result eval(List<Result> paramList) throws IllegalParameterException;
}
