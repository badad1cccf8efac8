/*
 * Contract for a typed value codec: it reports its type tag and width, encodes one value to bytes,
 * and decodes one from an array with an optional offset and length, failing with
 * DataMayCorruptException.
 */
package org.apache.hadoop.hyperbase.datatype;

public interface HDataType<T> {

  enum DataType {
    BOOLEAN, TINYINT, SMALLINT, INTEGER, BIGINT, FLOAT, DOUBLE, DECIMAL, DATE
,TIMESTAMP, VARCHAR, STRING, 
STRUCT, BINARY, UNKNOWN 
  }

  DataType getDataType();

  int getDataTypeInt();

  int getEncodeLength(T o);
  
  boolean isFixedWidth();
  
  byte[] encode(T o);

  T decode(byte[] b) throws DataMayCorruptException;
  
  T decode(byte[] b, int o) throws DataMayCorruptException;

  T decode(byte[] b, int o, int l) throws DataMayCorruptException;


}
