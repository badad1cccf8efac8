/*
 * Base for types whose encoding has one fixed width; isFixedWidth is final and returns true for
 * every subclass.
 */
package org.apache.hadoop.hyperbase.datatype;

import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;

public abstract class FixedLengthDataType<T> extends PrimaryDataType<T> {

  protected FixedLengthDataType(HyperbaseProtos.PrimaryDataType primaryDataType) {
    super(primaryDataType);
  }

  @Override
  public final boolean isFixedWidth() {
    return true;
  }
}
