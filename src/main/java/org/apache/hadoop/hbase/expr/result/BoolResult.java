/*
 * Wraps a single boolean as an expression result and hands out two shared constant instances
 * through getInstance. compare orders false below true and rejects any other Result type, equals
 * matches on the wrapped value, and toPb writes the value into the bool field of the protobuf
 * Result. A BoolResult is never a null result.
 */
package org.apache.hadoop.hbase.expr.result;

import org.apache.hadoop.hbase.classification.InterfaceAudience;
import org.apache.hadoop.hbase.classification.InterfaceStability;
import org.apache.hadoop.hbase.expr.IllegalParameterException;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;

@InterfaceAudience.Public
@InterfaceStability.Stable
public class BoolResult implements Result {

    //  ==============================  public static  ==============================
    public static final BoolResult TRUE = new BoolResult(true);
    /**
     * The constructor is private, so these two constants are the only instances getInstance can
     * return.
     */
    public static final BoolResult FALSE = new BoolResult(false);

    //  ==============================  private instance fields  ==============================
    private boolean value = false;

    //  ==============================  override Object methods  ==============================
    @Override
    public int compare(Result other) throws IllegalParameterException {
        // Comparing with another type is an error, not an inequality, so callers such as a
        // collection search receive the exception.
        if (false == (other instanceof BoolResult)) {
            throw new IllegalParameterException(
                    other.getClass().getName() + " and BoolResult are not comparable."
            );
        }

        BoolResult otherBool = (BoolResult) other;
        if (value == otherBool.value) {
            return 0;
        }

        // Reached only when the values differ: true against false gives 1, and false against true
        // gives -1.
        return value ? 1 : -1;
    }

    @Override
    public boolean equals(Object other) {
        return (other instanceof BoolResult)
                && (this.value == ((BoolResult) other).value);
    }

    //  ==============================  constructor methods  ==============================
    private BoolResult(boolean value) {
        this.value = value;
    }

    //  ==============================  get/set methods  ==============================
    public boolean getValue() {
        return value;
    }

    //  ==============================  static methods  ==============================
    public static BoolResult getInstance(boolean value) {
        // Returns a shared constant instead of a new object; for example, getInstance(true) is
        // TRUE itself.
        return value ? TRUE : FALSE;
    }

    //  ==============================  override Result methods  ==============================
    @Override
    public HyperbaseProtos.Result toPb() {
        HyperbaseProtos.Result.Builder builder = HyperbaseProtos.Result.newBuilder();
        builder.setBoolValue(this.value);
        return builder.build();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.getClass().getName() + ". ");
        sb.append(value);
        return sb.toString();
    }

    @Override
    public boolean isNullResult() {
        // Always false, because a boolean has no empty form, unlike the byte-array and collection
        // results.
        return false;
    }
}
