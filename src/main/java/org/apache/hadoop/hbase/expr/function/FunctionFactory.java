/*
 * Maps each function type to one shared function instance, built once when the class loads, and
 * hands it out on request. A type with no entry raises NotImplementedException.
 */
package org.apache.hadoop.hbase.expr.function;

import com.google.common.collect.Maps;

import java.util.Map;

import org.apache.hadoop.hbase.classification.InterfaceAudience;
import org.apache.hadoop.hbase.classification.InterfaceStability;
import org.apache.hadoop.hbase.expr.NotImplementedException;

@InterfaceAudience.Public
@InterfaceStability.Stable
public class FunctionFactory {

    public static Function getFunction(FunctionType functionType) throws NotImplementedException {
        Function ret = availableFunctions.get(functionType);
        // Every current FunctionType constant has an entry, so this is reached only if a constant
        // is added without one.
        if (ret == null) {
            throw new NotImplementedException("Function not implemented.");
        }
        return ret;
    }

    static private Map<FunctionType, Function> createFunctionMap() {
        // Each instance is shared by all callers, so implementations must keep no per-call state.
        Map<FunctionType, Function> map = Maps.newHashMap();
        map.put(FunctionType.AND, new AndFunction());
        map.put(FunctionType.IN, new InFunction());
        map.put(FunctionType.BYTES_RANGE, new BytesRangeFunction());
        map.put(FunctionType.JOIN, new JoinFunction());
        map.put(FunctionType.JOIN_VARIABLE, new JoinVariableFunction());
        return map;
    }

    /**
     * As a static initializer this runs at class load, before getFunction can be called.
     */
    static Map<FunctionType, Function> availableFunctions = createFunctionMap();
}
