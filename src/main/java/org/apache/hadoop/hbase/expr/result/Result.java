/*
 * Common contract for every expression result: ordering against another result, a check for a null
 * value, and conversion to the protobuf Result message.
 */
package org.apache.hadoop.hbase.expr.result;

import org.apache.hadoop.hbase.classification.InterfaceAudience;
import org.apache.hadoop.hbase.classification.InterfaceStability;
import org.apache.hadoop.hbase.expr.IllegalParameterException;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;

@InterfaceAudience.Public
@InterfaceStability.Stable
public interface Result {
    /**
     * 比较当前Result值与给定的{@code other}的参数值
     * 如果当前值比other大，返回正数，等于时返回0，反之返回负数
     *
     * @param other 另一个对象，可以是任意类型
     * @return 当当前值大于other时返回正数，等于时返回0，反之返回负数
     * 否则抛出{@link IllegalParameterException}
     */
    int compare(Result other) throws IllegalParameterException;

    /**
     * @return 是否是Null-Result
     */
    boolean isNullResult();

    /**
     * Serializes this result; the parseFrom methods rebuild it by checking which field of the
     * message is set.
     */
    HyperbaseProtos.Result toPb();
}
