/*
 * Base class for single-value types. It holds the shared flag bytes (0x00 for present, 0x80 for
 * null) and serializes a type to protobuf as its class name only.
 */
package org.apache.hadoop.hyperbase.datatype;

import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;

public abstract class PrimaryDataType<T> extends BaseHDataType<T> {
  protected static byte[] NOT_NULL_FLAG = new byte[] { 0x00};
  protected static byte[] NULL_FLAG = new byte[] { (byte) 0x80};
  public static final int SIZEOF_NULL_FLAG = 1;
  
  
  /**
   * The proto is ignored, but HDataTypeUtil.fromPb finds subclass constructors of this form by
   * reflection.
   */
  protected PrimaryDataType(HyperbaseProtos.PrimaryDataType type) {
    //do nothing, for extract class user
  }
  
  public HyperbaseProtos.PrimaryDataType toPb() {
    return HyperbaseProtos.PrimaryDataType.newBuilder()
        .setClassName(getClass().getName()).build();
  }
}
