/*
 * Holds a collection of results as one expression result. It cannot be ordered against anything.
 * contains searches the collection by calling each member's compare, and toPb writes every
 * member's message into the repeated results field in iteration order. A null or empty collection
 * counts as a null result.
 */
package org.apache.hadoop.hbase.expr.result;

import java.util.Collection;

import org.apache.hadoop.hbase.classification.InterfaceAudience;
import org.apache.hadoop.hbase.classification.InterfaceStability;
import org.apache.hadoop.hbase.expr.IllegalParameterException;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;

@InterfaceAudience.Public
@InterfaceStability.Stable
public class CollectionResult implements Result {

    //  ==============================  private instance fields  ==============================
    private Collection<Result> value = null;

    //  ==============================  override Object methods  ==============================
    @Override
    public int compare(Result other) throws IllegalParameterException {
        // Always thrown, even when the other result is also a collection.
        throw new IllegalParameterException("Collection is not comparable.");
    }

    //  ==============================  constructor methods  ==============================
    private CollectionResult(Collection<Result> resultCollection) {
        this.value = resultCollection;
    }

    //  ==============================  get/set methods  ==============================
    public Collection<Result> getValue() {
        return value;
    }

    //  ==============================  static methods  ==============================
    public static CollectionResult getInstance(Collection<Result> resultCollection) {
        // The collection is kept as given, so later changes to it are seen by contains, toPb and
        // toString.
        return new CollectionResult(resultCollection);
    }

    //  ==============================  other public methods  ==============================
    /**
     * Check the specified result is in collection.
     * This method internally use {@link Result#compare(Result)} method to judge
     * if one element equal to another.
     */
    public boolean contains(Result result) throws IllegalParameterException {
        // A null or empty collection never contains anything, and neither a null probe nor a
        // null-result probe is ever found; this check also keeps the loop below from running over
        // a null value.
        if (isNullResult() || null == result || result.isNullResult()) {
            return false;
        }

        for (Result r : value) {
            // Exceptions from compare are not caught. A probe of another type, such as a
            // BoolResult searched among BytesResults, ends the search with
            // IllegalParameterException unless a matching member comes earlier in iteration order.
            if (0 == r.compare(result)) {
                return true;
            }
        }

        return false;
    }

    //  ==============================  override Result methods  ==============================
    @Override
    public HyperbaseProtos.Result toPb() {
        HyperbaseProtos.Result.Builder builder = HyperbaseProtos.Result.newBuilder();
        // A null collection yields a message with no fields set, which parses back as an empty
        // collection.
        if (null != value) {
            for (Result r : value) {
                builder.addResults(r.toPb());
            }
        }
        return builder.build();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.getClass().getName() + ". ");
        if (null != value) {
            for (Result result : value) {
                // Members are appended with no separator, each through its own toString.
                sb.append(result);
            }
        }
        return sb.toString();
    }

    @Override
    public boolean isNullResult() {
        // An empty collection counts as null, so callers of isNullResult treat an empty list like
        // a missing value.
        return null == value || value.isEmpty();
    }
}
