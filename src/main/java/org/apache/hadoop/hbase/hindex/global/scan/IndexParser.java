/*
 * Decides whether a scan filter tree can be answered by scanning a global index, walking
 * FilterList nodes recursively and ending at single column filters. Each call returns a flag
 * telling whether the subtree is fully served by index column ranges, plus an IndexParseResult.
 * That result collects value ranges per index column, and it records the filters that must still
 * be applied afterwards, either as covered filters or as queried filters. AND nodes combine their
 * children's ranges, while OR nodes must keep every branch on one index column and merge that
 * column's ranges.
 */
package org.apache.hadoop.hbase.hindex.global.scan;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.hbase.CompareOperator;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.filter.SingleColumnValuePartitionFilter;
import org.apache.hadoop.hbase.hindex.global.common.ColumnQualifier;
import org.apache.hadoop.hbase.hindex.global.common.HIndexSpecification;
import org.apache.hadoop.hbase.hindex.global.filter.SingleColumnRangeFilter;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hbase.thirdparty.com.google.common.collect.Lists;
import org.apache.yetus.audience.InterfaceAudience;

@InterfaceAudience.Private
public class IndexParser {

  /**
   * Parses the filter tree recursively against the index specification.
   *
   * @param filter the filter to parse
   * @param indexSpecification the index to check the filter against
   * @return whether the filter can be served by the index, and the parse result
   */
  public static Pair<Boolean, IndexParseResult> parse(Filter filter,
      HIndexSpecification indexSpecification) {
    // 1. single filter
    if (!(filter instanceof FilterList)) {
      return parseSingle(filter, indexSpecification);
    }

    FilterList filterList = (FilterList) filter;
    FilterList.Operator operator = filterList.getOperator();
    // 2. And
    if (operator == FilterList.Operator.MUST_PASS_ALL) {
      return parseAnd(filterList, indexSpecification);
    }

    // 3. Or
    return parseOr(filterList, indexSpecification);
  }

  private static Pair<Boolean, IndexParseResult> parseAnd(FilterList filterList,
      HIndexSpecification indexSpecification) {
    // Starts true and is ANDed with every child, so a single unusable child makes the whole AND
    // unusable.
    boolean flag = true;
    IndexParseResult indexParseResult = new IndexParseResult(FilterList.Operator.MUST_PASS_ALL);
    List<Filter> filters = filterList.getFilters();
    for (Filter filter : filters) {
      Pair<Boolean, IndexParseResult> parse = parse(filter, indexSpecification);
      Boolean isAvailableInIndex = parse.getFirst();
      IndexParseResult subParseResult = parse.getSecond();
      // Failed children are kept as residual filters so they can still be evaluated, while usable
      // siblings keep their ranges.
      if (!isAvailableInIndex) {
        indexParseResult.addFilter(subParseResult);
      }
      flag &= isAvailableInIndex;
      // Ranges are added for every child, so ranges from usable children still narrow the index
      // scan even when the AND as a whole returns false.
      indexParseResult.addRange(subParseResult.getUsedColumnInIndexColumns());
    }
    return new Pair<>(flag, indexParseResult);
  }

  private static Pair<Boolean, IndexParseResult> parseOr(FilterList filterList,
      HIndexSpecification indexSpecification) {
    // Taken from the first usable branch; later branches are compared against it, e.g. a=1 OR a>5
    // keeps column a and merges both ranges.
    ColumnQualifier columnQualifier = null;
    IndexParseResult indexParseResult = new IndexParseResult(FilterList.Operator.MUST_PASS_ONE);
    boolean isAvailable = true;
    boolean isAllCovered = true;
    List<Filter> filters = filterList.getFilters();
    for (Filter filter : filters) {
      Pair<Boolean, IndexParseResult> parse = parse(filter, indexSpecification);
      IndexParseResult subParseResult = parse.getSecond();
      // A branch fails here if it is not usable by itself or its result reports that it cannot
      // appear inside an OR.
      if (!parse.getFirst() || !subParseResult.isAvailableInOrCondition()) {
        isAvailable = false;
        // A failing branch carrying a second query filter ends the loop early, and the whole OR
        // becomes a queried filter instead of a covered one.
        if (subParseResult.getSecondQueryFilter() != null) {
          isAllCovered = false;
          break;
        }
        continue;
      }
      // every branch of the OR has to use the same index column
      Map<ColumnQualifier, List<ColumnValueRange>> usedColumnInIndexColumns =
          subParseResult.getUsedColumnInIndexColumns();
      columnQualifier = columnQualifier == null ? usedColumnInIndexColumns.keySet().iterator().next()
          : columnQualifier;
      // With a=1 OR b=2 on two index columns, the b branch lacks column a, so the OR falls back to
      // being filtered as a whole.
      if (!usedColumnInIndexColumns.containsKey(columnQualifier)) {
        isAvailable = false;
        continue;
      }
      indexParseResult.addRange(subParseResult.getUsedColumnInIndexColumns());
    }
    if (!isAvailable) {
      // Partial ranges are dropped because an OR with one unusable branch cannot be limited by the
      // ranges of the others.
      indexParseResult.clearRange();
      if (isAllCovered) {
        indexParseResult.addCoveredFilter(filterList);
      } else {
        indexParseResult.addQueriedFilter(filterList);
      }
      return new Pair<Boolean, IndexParseResult>(false, indexParseResult);
    }
    
    Map<ColumnQualifier, List<ColumnValueRange>> usedColumnInIndexColumns = indexParseResult
        .getUsedColumnInIndexColumns();
    List<ColumnValueRange> rangeList = usedColumnInIndexColumns.get(columnQualifier);
    // Overlapping or adjacent ranges from the OR branches are combined into the list stored for
    // the single shared column.
    List<ColumnValueRange> merge = ColumnValueRange.merge(rangeList);
    usedColumnInIndexColumns.put(columnQualifier, merge);
    return new Pair<Boolean, IndexParseResult>(true, indexParseResult);
  }

  private static Pair<Boolean, IndexParseResult> parseSingle(Filter filter,
      HIndexSpecification indexSpecification) {
    byte[] cq = null;
    byte[] cf = null;
    ColumnValueRange valueRange = null;
    // A leaf result has no operator because it holds at most one filter or one range.
    IndexParseResult indexParseResult = new IndexParseResult(null);
    if (filter instanceof SingleColumnValueFilter
        && !(filter instanceof SingleColumnValuePartitionFilter)) {
      SingleColumnValueFilter scvf = (SingleColumnValueFilter) filter;
      cf = scvf.getFamily();
      cq = scvf.getQualifier();
      // Not-equal and no-op comparisons are not turned into a value range, so they stay as filters
      // applied after the index scan.
      if (scvf.getCompareOperator() == CompareOperator.NOT_EQUAL
          || scvf.getCompareOperator() == CompareOperator.NO_OP) {
        indexParseResult.addQueriedFilter(filter);
        return new Pair<>(false, indexParseResult);
      }
      valueRange = ColumnValueRange.createValueRange(scvf);
    } else if (filter instanceof SingleColumnRangeFilter) {
      SingleColumnRangeFilter scrf = (SingleColumnRangeFilter) filter;
      cf = scrf.getFamily();
      cq = scrf.getQualifier();
      valueRange = ColumnValueRange.createValueRange(scrf);
    } else {
      indexParseResult.addQueriedFilter(filter);
      return new Pair<>(false, indexParseResult);
    }
    // A range is produced only when the filter's family and qualifier match an index column
    // exactly.
    ColumnQualifier columnQualifier = containedIndexCol(indexSpecification, cf, cq);
    if (columnQualifier == null) {
      // A non-index column can still be checked cheaply if its values are covered by the index;
      // otherwise it needs the queried path.
      if (!containedCoveredCol(indexSpecification, cf, cq)) {
        indexParseResult.addQueriedFilter(filter);
      } else {
        indexParseResult.addCoveredFilter(filter);
      }
      return new Pair<>(false, indexParseResult);
    }
    Map<ColumnQualifier, List<ColumnValueRange>> columnValueRangeMap = new HashMap<>();
    columnValueRangeMap.put(columnQualifier, Lists.newArrayList(valueRange));
    indexParseResult.addRange(columnValueRangeMap);
    return new Pair<>(true, indexParseResult);
  }

  /**
   * Linear search comparing family and qualifier bytes by content; returns the matching
   * specification entry so later map lookups use that same object.
   */
  private static ColumnQualifier containedIndexCol(HIndexSpecification indexSpecification,
      byte[] cf, byte[] cq) {
    Set<ColumnQualifier> indexColumns = indexSpecification.getIndexColumns();
    for (ColumnQualifier columnQualifier : indexColumns) {
      if (Arrays.equals(columnQualifier.getColumnFamily(), cf)
          && Arrays.equals(columnQualifier.getQualifier(), cq)) {
        return columnQualifier;
      }
    }
    return null;
  }
  
  private static boolean containedCoveredCol(HIndexSpecification indexSpecification, byte[] cf, byte[] cq) {
    // Covering everything, or covering the family by name, makes any qualifier count as covered
    // without checking individual columns.
    if (indexSpecification.isCoveredAllColumns()
        || indexSpecification.getCoveredFamilies().contains(Bytes.toString(cf))) {
      return true;
    }
    Set<ColumnQualifier> coveredColumns = indexSpecification.getCoveredColumns();
    for (ColumnQualifier columnQualifier : coveredColumns) {
      if (Arrays.equals(columnQualifier.getColumnFamily(), cf)
          && Arrays.equals(columnQualifier.getQualifier(), cq)) {
        return true;
      }
    }
    return false;
  }
}
