/*
 * A checked exception declared by eval for evaluation that receives parameters it cannot use; it
 * carries only a message.
 */
package org.apache.hadoop.hbase.expr;

import org.apache.hadoop.hbase.classification.InterfaceAudience;
import org.apache.hadoop.hbase.classification.InterfaceStability;

@InterfaceAudience.Public
@InterfaceStability.Stable
public class IllegalParameterException extends Exception {
  public IllegalParameterException(String err) {
    super(err);
  }
}
