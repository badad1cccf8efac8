/*
 * Base for primitive types whose encoded width varies; isFixedWidth is final and false, which
 * makes StructHDataType require a cut length for them.
 */
package org.apache.hadoop.hyperbase.datatype;

import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;

public abstract class VariLengthDataType<T> extends PrimaryDataType<T> {

  protected VariLengthDataType(HyperbaseProtos.PrimaryDataType type) {
    super(type);
  }
  @Override
  public final boolean isFixedWidth() {
    return false;
  }
}
