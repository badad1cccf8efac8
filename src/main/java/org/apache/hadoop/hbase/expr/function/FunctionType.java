/*
 * Names the functions an expression can invoke; FunctionFactory keys its function instances by
 * these constants.
 */
package org.apache.hadoop.hbase.expr.function;

import org.apache.hadoop.hbase.classification.InterfaceAudience;
import org.apache.hadoop.hbase.classification.InterfaceStability;

@InterfaceAudience.Public
@InterfaceStability.Stable
public enum FunctionType {
    AND,
    IN,
    JOIN,
    JOIN_VARIABLE,
    BYTES_RANGE,
}
