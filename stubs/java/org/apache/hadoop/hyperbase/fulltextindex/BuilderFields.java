/*
 * Stand-in for the getters that the forked Elasticsearch 2.x client added to its builders
 * (BoolQueryBuilder.getMustClauses/getShouldClauses/getFilterClauses, TermQueryBuilder.getName/
 * getValue, RangeQueryBuilder.getName/getFrom/getTo, FieldSortBuilder.getFieldName/getOrder).
 * The released 2.4.6 builders keep these values in private fields of the same names, which this
 * class reads.
 */
package org.apache.hadoop.hyperbase.fulltextindex;

import java.lang.reflect.Field;

public class BuilderFields {
  /**
   * The value of the named private field of an Elasticsearch builder, e.g. "mustClauses" of a
   * BoolQueryBuilder, "name" and "value" of a TermQueryBuilder, "from" and "to" of a
   * RangeQueryBuilder, "fieldName" and "order" of a FieldSortBuilder.
   */
  @SuppressWarnings("unchecked")
  public static <T> T get(Object builder, String fieldName) {
    try {
      Field field = builder.getClass().getDeclaredField(fieldName);
      field.setAccessible(true);
      return (T) field.get(builder);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("no field " + fieldName + " in " + builder.getClass(), e);
    }
  }
}
