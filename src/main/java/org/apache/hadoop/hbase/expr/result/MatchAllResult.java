/*
 * A BytesResult with no added behaviour; equals and compare treat it like a BytesResult with the
 * same bytes, and only its class differs.
 */
package org.apache.hadoop.hbase.expr.result;

import org.apache.hadoop.hbase.classification.InterfaceAudience;
import org.apache.hadoop.hbase.classification.InterfaceStability;

@InterfaceAudience.Public
@InterfaceStability.Stable
public class MatchAllResult extends BytesResult {
    public MatchAllResult(byte[] value) {
        super(value);
    }
}
