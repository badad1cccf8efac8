/*
 * Carries a protobuf BytesRange message as an expression result, without copying or interpreting
 * it. A range cannot be ordered against anything, so compare always throws. toPb places the
 * message in the bytes-range field, and toString lists whichever of the offset, bound flags and
 * bound bytes the message has set. A null message counts as a null result.
 */
package org.apache.hadoop.hbase.expr.result;

import org.apache.hadoop.hbase.classification.InterfaceAudience;
import org.apache.hadoop.hbase.classification.InterfaceStability;
import org.apache.hadoop.hbase.expr.IllegalParameterException;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;

@InterfaceAudience.Public
@InterfaceStability.Stable
public class BytesRangeResult implements Result {

    //  ==============================  private instance fields  ==============================
    private HyperbaseProtos.Result.BytesRange value;

    //  ==============================  override Object methods  ==============================
    @Override
    public int compare(Result other) throws IllegalParameterException {
        // Thrown whatever the other operand is, even another range, so code that sorts or searches
        // results must not pass ranges to compare.
        throw new IllegalParameterException("ByteRangeResult is not comparable.");
    }

    //  ==============================  constructor methods  ==============================
    private BytesRangeResult(HyperbaseProtos.Result.BytesRange value) {
        this.value = value;
    }

    //  ==============================  get/set methods  ==============================
    public HyperbaseProtos.Result.BytesRange getValue() {
        return value;
    }

    //  ==============================  static methods  ==============================
    public static BytesRangeResult getInstance(HyperbaseProtos.Result.BytesRange value) {
        // Each call builds a new wrapper; a null message is accepted and yields a null result.
        return new BytesRangeResult(value);
    }

    //  ==============================  override Result methods  ==============================
    @Override
    public HyperbaseProtos.Result toPb() {
        HyperbaseProtos.Result.Builder builder = HyperbaseProtos.Result.newBuilder();
        builder.setBytesRangeValue(this.value);
        return builder.build();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.getClass().getName() + ". ");
        // With no message, only the class name followed by ". " is printed.
        if (null == value) {
            return sb.toString();
        }

        // Each part is printed only if it is set in the message, so an unset field never appears
        // with its default value.
        if (value.hasOffset()) {
            sb.append("offset: " + value.getOffset() + ". ");
        }
        if (value.hasIncludeLowerBound()) {
            sb.append("hasLowerBound: " + value.getIncludeLowerBound() + ". ");
        }
        if (value.hasLowerBound()) {
            sb.append("lowerBound: . ");
            // Bound bytes are printed as signed decimals, each followed by a space; for example,
            // the bytes 0x01 0xFF print as "1 -1 ".
            for (byte b : value.getLowerBound()) {
                sb.append(b + " ");
            }
            sb.append(". ");
        }
        if (value.hasIncludeUpperBound()) {
            sb.append("hasUpperBound: " + value.getIncludeUpperBound() + ". ");
        }
        if (value.hasUpperBound()) {
            sb.append("upperBound: . ");
            for (byte b : value.getUpperBound()) {
                sb.append(b + " ");
            }
            sb.append(". ");
        }

        return sb.toString();
    }

    @Override
    public boolean isNullResult() {
        return null == value;
    }


}
