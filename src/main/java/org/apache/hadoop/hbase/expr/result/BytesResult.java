/*
 * Wraps a byte array as an expression result, ordered lexicographically by HBase's unsigned byte
 * comparison. compare throws for other types and for a null array on either side, and equals
 * reuses compare, turning those errors into false. toPb copies the array into the bytes field, and
 * toString shows the bytes as signed numbers followed by the string decoding of the array. The
 * constructor is protected, so subclasses reuse all of this behaviour.
 */
package org.apache.hadoop.hbase.expr.result;

import com.google.protobuf.ByteString;

import org.apache.hadoop.hbase.classification.InterfaceAudience;
import org.apache.hadoop.hbase.classification.InterfaceStability;
import org.apache.hadoop.hbase.expr.IllegalParameterException;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.util.Bytes;

@InterfaceAudience.Public
@InterfaceStability.Stable
public class BytesResult implements Result {

    //  ==============================  private instance fields  ==============================
    private byte[] value;

    //  ==============================  override Object methods  ==============================
    @Override
    public int compare(Result other) throws IllegalParameterException {
        if (false == (other instanceof BytesResult)) {
            throw new IllegalParameterException(
                    other.getClass().getName() + " and BytesResult are not comparable."
            );
        }
        BytesResult otherBytes = (BytesResult) other;
        // A null array has no order, so null against null is an error in compare and false in
        // equals.
        if (isNullResult() || otherBytes.isNullResult()) {
            throw new IllegalParameterException("A null BytesResult is not comparable.");
        }
        // Bytes.compareTo treats bytes as unsigned, so {(byte)0xFF} sorts after {0x01}, and a
        // prefix sorts first, so {1} comes before {1, 0}.
        return Bytes.compareTo(
                this.value, 0, this.value.length,
                otherBytes.value, 0, otherBytes.value.length);
    }

    @Override
    public boolean equals(Object other) {
        if (false == (other instanceof BytesResult)) {
            return false;
        }
        try {
            // Gives 0 only for arrays of the same length and content, so equal contents held in
            // distinct arrays are equal.
            return this.compare((BytesResult) other) == 0;
        } catch (IllegalParameterException e) {
            // do nothing.
        }

        // Reached when compare threw, that is, when either side holds a null array.
        return false;
    }

    //  ==============================  constructor methods  ==============================
    protected BytesResult(byte[] value) {
        this.value = value;
    }

    //  ==============================  get/set methods  ==============================
    public byte[] getValue() {
        return value;
    }

    //  ==============================  static methods  ==============================
    public static BytesResult getInstance(byte[] value) {
        // The array is stored as given, not copied, so later changes to it show through getValue
        // and compare.
        return new BytesResult(value);
    }

    //  ==============================  override Result methods  ==============================
    @Override
    public HyperbaseProtos.Result toPb() {
        HyperbaseProtos.Result.Builder builder = HyperbaseProtos.Result.newBuilder();
        // copyFrom takes a copy, so the built message does not share the array.
        builder.setBytesValue(ByteString.copyFrom(this.value));
        return builder.build();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append(this.getClass().getName() + ". ");

        sb.append("bytes result: ");
        if (null != value) {
            for (byte b : value) {
                sb.append(b + " ");
            }
        }
        sb.append(", ");
        sb.append("string result: ").append(Bytes.toString(this.value)).append(". ");
        return sb.toString();
    }

    @Override
    public boolean isNullResult() {
        return null == value;
    }
}
