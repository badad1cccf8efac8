/*
 * Rebuilds a Result from its serialized protobuf form, reversing the toPb methods of the result
 * classes.
 */
package org.apache.hadoop.hbase.expr.result;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.hadoop.hbase.classification.InterfaceAudience;
import org.apache.hadoop.hbase.classification.InterfaceStability;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;

@InterfaceAudience.Public
@InterfaceStability.Stable
public class ParseResult {

    //  ==============================  static methods  ==============================

    public static Result parseFrom(byte[] pbBytes) throws IOException {
        HyperbaseProtos.Result proto = HyperbaseProtos.Result.parseFrom(pbBytes);

        // Fields are tested in a fixed order: bool, then bytes range, then bytes. The first one
        // set decides the type, and a message with none of them, even an empty one, becomes a
        // collection.
        if (proto.hasBoolValue()) {
            return BoolResult.getInstance(proto.getBoolValue());
        }
        if (proto.hasBytesRangeValue()) {
            return BytesRangeResult.getInstance(proto.getBytesRangeValue());
        }
        if (proto.hasBytesValue()) {
            return BytesResult.getInstance(proto.getBytesValue().toByteArray());
        }

        Collection<Result> resultCollection = new ArrayList<Result>();
        for (HyperbaseProtos.Result r : proto.getResultsList()) {
            // Each nested message is serialized again and parsed by this same method, so nested
            // collections are rebuilt at every depth in their original order.
            Result result = parseFrom(r.toByteArray());
            resultCollection.add(result);
        }

        return CollectionResult.getInstance(resultCollection);
    }
}
