/*
 * Builds type descriptors from a DataType tag, returning a fresh instance on each call.
 * fixedLength is used only for VARCHAR. DECIMAL takes precision and scale through its own method,
 * and structs are built from ordered (primary type, cut length) pairs.
 */
package org.apache.hadoop.hyperbase.datatype;

import java.util.List;

import org.apache.hadoop.hbase.util.Pair;

public class HDataTypeFactory {
  public static  PrimaryDataType getPrimaryDataType(HDataType.DataType dataType, int fixedLength) {
    switch (dataType) {
    case BOOLEAN:
      return new BooleanDataType();
    case BINARY:
      return new BinaryHDataType();
    case TINYINT:
      return new TinyintDataType();
    case SMALLINT:
      return new SmallintDataType();
    case INTEGER:
      return new IntegerDataType();
    case BIGINT:
      return new BigintDataType();
    case DATE:
      return new DateDataType();
    case TIMESTAMP:
      return new TimestampDataType();
    case DOUBLE:
      return new DoubleDataType();
    case FLOAT:
      return new FloatDataType();
    case STRING:
      return new StringHDataType();
    case VARCHAR:
      return new VarcharHDataType(fixedLength);
    // DECIMAL, STRUCT and UNKNOWN reach this branch and raise UnknownError, which is a
    // java.lang.Error, so a catch of Exception won't stop it.
    default:
      throw new UnknownError("Not found data type");
    }

  }
  
  public static  PrimaryDataType getDecimalDataType(int precision, int scale) {
    return new DecimalHDataType(precision, scale);
  }
  public static StructHDataType getStructDataType( List<Pair<PrimaryDataType, Integer>> dataTypes)
      throws TypeException {
    return new StructHDataType(dataTypes);
  }
  

  
}
