/*
 * Checked exception carrying only a message, thrown by FunctionFactory.getFunction when a type has
 * no registered function.
 */
package org.apache.hadoop.hbase.expr;

import org.apache.hadoop.hbase.classification.InterfaceAudience;
import org.apache.hadoop.hbase.classification.InterfaceStability;

@InterfaceAudience.Public
@InterfaceStability.Stable
public class NotImplementedException extends Exception {

    public NotImplementedException(String err) {
        super(err);
    }

}
