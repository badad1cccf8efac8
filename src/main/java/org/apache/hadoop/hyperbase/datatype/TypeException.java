/*
 * Checked IOException subtype thrown when a type definition is rejected, such as a bad struct cut
 * length.
 */
package org.apache.hadoop.hyperbase.datatype;

import java.io.IOException;

/**
 * HyperBase类型异常
 */
public class TypeException extends IOException {
    public TypeException(String msg){
        super(msg);
    }
    public TypeException(Exception e){
        super(e);
    }
}
