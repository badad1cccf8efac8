/*
 * Turns serialized protobuf bytes back into a Result, choosing the class from whichever field of
 * the message is set.
 */
package org.apache.hadoop.hbase.expr.result;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.classification.InterfaceAudience;
import org.apache.hadoop.hbase.classification.InterfaceStability;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;

@InterfaceAudience.Public
@InterfaceStability.Stable
public class ResultFactory {

    //  ==============================  static methods  ==============================

    public static Result parseFrom(byte[] pbBytes) throws IOException {
        HyperbaseProtos.Result proto = HyperbaseProtos.Result.parseFrom(pbBytes);

        // Checked in the order bool, bytes range, bytes. A message with none of these yields a
        // CollectionResult, which is empty when there are no nested results either.
        if (proto.hasBoolValue()) {
            return BoolResult.getInstance(proto.getBoolValue());
        }
        if (proto.hasBytesRangeValue()) {
            return BytesRangeResult.getInstance(proto.getBytesRangeValue());
        }
        if (proto.hasBytesValue()) {
            return BytesResult.getInstance(proto.getBytesValue().toByteArray());
        }

        List<Result> exprCollection = new ArrayList<Result>();
        // Nested results are encoded again and parsed by this same method, which keeps their order
        // in the List.
        for (HyperbaseProtos.Result exprPb : proto.getResultsList()) {
            Result expr = parseFrom(exprPb.toByteArray());
            exprCollection.add(expr);
        }

        return CollectionResult.getInstance(exprCollection);
    }
}
