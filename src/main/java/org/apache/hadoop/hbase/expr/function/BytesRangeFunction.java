/*
 * Tests whether a byte value falls in any of several sets of ranges: the first parameter is the
 * value and each later parameter is a collection of byte ranges. eval walks the collections in
 * order and returns TRUE at the first one whose every range holds the value, so collections act as
 * OR and the ranges inside one act as AND. inRange compares the value, from each range's offset,
 * against that range's bounds.
 */
package org.apache.hadoop.hbase.expr.function;

import java.util.Collection;
import java.util.List;

import org.apache.hadoop.hbase.classification.InterfaceAudience;
import org.apache.hadoop.hbase.classification.InterfaceStability;
import org.apache.hadoop.hbase.expr.IllegalParameterException;
import org.apache.hadoop.hbase.expr.result.BoolResult;
import org.apache.hadoop.hbase.expr.result.BytesRangeResult;
import org.apache.hadoop.hbase.expr.result.BytesResult;
import org.apache.hadoop.hbase.expr.result.CollectionResult;
import org.apache.hadoop.hbase.expr.result.MatchAllResult;
import org.apache.hadoop.hbase.expr.result.Result;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.util.Bytes;

@InterfaceAudience.Public
@InterfaceStability.Stable
public class BytesRangeFunction implements Function {
    @Override
    public Result eval(List<Result> paramList) throws IllegalParameterException {
        if (paramList.size() < 2) {
            throw new IllegalParameterException("Function BytesRange takes two or more parameters.");
        }
        if (!(paramList.get(0) instanceof BytesResult)) {
            throw new IllegalParameterException("1st param for Function BYTES_RANGE must be bytes.");
        }
        // A MatchAllResult has passed the bytes check above and matches without any range being
        // examined.
        if (paramList.get(0) instanceof MatchAllResult) {
            return BoolResult.TRUE;
        }
        BytesResult bytesResult = (BytesResult) paramList.get(0);
        // A null value never matches any range.
        if (bytesResult.isNullResult()) {
            return BoolResult.FALSE;
        }
        for (int i = 1; i < paramList.size(); i++) {
            // Exact class check, so a subclass of CollectionResult is rejected; the check runs
            // only until a collection matches, so a bad parameter after a match goes unnoticed.
            if (paramList.get(i).getClass() != CollectionResult.class) {
                throw new IllegalParameterException("2nd or later param for Function BYTES_RANGE must be a Collection.");
            }
            CollectionResult resultCollection = (CollectionResult) paramList.get(i);
            if (matchAll(bytesResult.getValue(), resultCollection.getValue())) {
                return BoolResult.TRUE;
            }
        }
        return BoolResult.FALSE;
    }

    private boolean matchAll(byte[] val, Collection<Result> collection) throws IllegalParameterException {
        for (Result result : collection) {
            // Null elements are skipped, so an empty collection or one holding only nulls matches
            // every value.
            if (result.isNullResult()) {
                continue;
            }
            if (result.getClass() != BytesRangeResult.class) {
                throw new IllegalParameterException("Elements in 2nd param must be BytesRange.");
            }
            BytesRangeResult range = (BytesRangeResult) result;
            if (!inRange(val, range.getValue())) {
                return false;
            }
        }
        return true;
    }

    private boolean inRange(byte[] val, HyperbaseProtos.Result.BytesRange range) {
        int offset = range.getOffset();
        // A value shorter than the offset has nothing to compare and is out of range.
        if (val.length < offset) {
            return false;
        }
        int cmp;
        int lowerBoundLength = range.getLowerBound().size();
        // Only as many value bytes as the bound has are compared; with value {1,2,3}, offset 1 and
        // lower bound {2}, the slice {2} equals the bound and passes only if the lower bound is
        // inclusive.
        int varLength = Math.min(val.length - offset, lowerBoundLength);
        if (range.hasLowerBound()) {
            cmp = Bytes.compareTo(val, offset, varLength,
                    range.getLowerBound().toByteArray(), 0, lowerBoundLength);
            // Equality with the bound fails the test only when that bound is exclusive.
            if (cmp < 0 || (cmp == 0 && !range.getIncludeLowerBound())) {
                return false;
            }
        }
        int upperBoundLength = range.getUpperBound().size();
        // With the same value and upper bound {2,5}, two bytes {2,3} are compared against {2,5},
        // which is smaller, so the value is in range.
        varLength = Math.min(val.length - offset, upperBoundLength);
        if (range.hasUpperBound()) {
            cmp = Bytes.compareTo(val, offset, varLength,
                    range.getUpperBound().toByteArray(), 0, upperBoundLength);
            if (cmp > 0 || (cmp == 0 && !range.getIncludeUpperBound())) {
                return false;
            }
        }
        return true;
    }
}
