package org.apache.hadoop.hyperbase.datatype;

/**
 * Base implementation of {@link HDataType}. The offset-based decode methods call each other,
 * so subclasses must override at least one of them.
 */
public abstract class BaseHDataType<T> implements HDataType<T> {

  @Override
  public final int getDataTypeInt() {
    // The code follows the declaration order of DataType, so reordering its constants changes the
    // code of every type.
    return getDataType().ordinal();
  }

  @Override
  public final T decode(byte[] bytes) throws DataMayCorruptException {
    return decode(bytes, 0);
  }

  @Override
  public T decode(byte[] bytes, int offset) throws DataMayCorruptException {
    assert bytes.length > offset;
    // The value is taken to run from offset to the end of the array.
    return decode(bytes, offset, bytes.length - offset);
  }

  @Override
  public T decode(byte[] bytes, int offset, int encodedLength) throws DataMayCorruptException {
    assert bytes.length >= offset + encodedLength;
    return decode(bytes,offset);
  }

  @Override
  public String toString() {
    return getClass().getName();
  }
}
