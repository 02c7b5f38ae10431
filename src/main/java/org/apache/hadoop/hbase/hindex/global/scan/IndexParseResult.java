/*
 * Accumulates what parsing a filter against one index yields: value ranges per index column, used
 * to locate rows in the index table, plus two residual filters, one on covered columns and one for
 * the data-table query. IndexParser builds one per filter node, with MUST_PASS_ALL for AND lists,
 * MUST_PASS_ONE for OR lists and null for single filters, and folds child results in. The operator
 * decides whether ranges are intersected or appended and merged, and how residual filters are
 * combined.
 */
package org.apache.hadoop.hbase.hindex.global.scan;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.hindex.global.cache.IndexMaintainer;
import org.apache.hadoop.hbase.hindex.global.common.ColumnQualifier;
import org.apache.yetus.audience.InterfaceAudience;

@InterfaceAudience.Private
public class IndexParseResult {
  // index columns and their value ranges used to locate rows in the index table
  private final Map<ColumnQualifier, List<ColumnValueRange>> usedColumnInIndexColumns =
      new LinkedHashMap<>();

  // filters on covered columns
  private Filter coveredColumnFilter;

  // filters on columns which are neither index columns nor covered columns,
  // applied when querying the data table
  private Filter secondQueryFilter;

  private IndexMaintainer indexMaintainer;

  /**
   * Null marks a single-filter result, for which addRange stores ranges without combining them.
   */
  private final FilterList.Operator operator;

  /**
   * True while coveredColumnFilter is a filter stored as given and not yet wrapped in a FilterList
   * made here.
   */
  private boolean needToCreateFilterListInCoveredFilter;

  /**
   * Same role for secondQueryFilter.
   */
  private boolean needToCreateFilterListInQueryFilter;

  public FilterList.Operator getOperator() {
    return operator;
  }

  public IndexParseResult(FilterList.Operator operator) {
    this.operator = operator;
  }

  public void addRange(Map<ColumnQualifier, List<ColumnValueRange>> range) {
    // putAll replaces any ranges already held for the same column.
    if (operator == null) {
      usedColumnInIndexColumns.putAll(range);
      return;
    }

    if (operator == FilterList.Operator.MUST_PASS_ALL) {
      addRangeInAndCondition(range);
    } else {
      addRangeInOrCondition(range);
    }
  }

  public void clearRange() {
    usedColumnInIndexColumns.clear();
  }

  private void addRangeInAndCondition(Map<ColumnQualifier, List<ColumnValueRange>> range) {
    for (Map.Entry<ColumnQualifier, List<ColumnValueRange>> entry : range.entrySet()) {
      ColumnQualifier key = entry.getKey();
      List<ColumnValueRange> value = entry.getValue();

      List<ColumnValueRange> rangeList = usedColumnInIndexColumns.get(key);
      List<ColumnValueRange> mergedList = new ArrayList<>();
      if (rangeList == null) {
        mergedList.addAll(value);
        usedColumnInIndexColumns.put(key, mergedList);
        continue;
      }

      // Each existing range is intersected with each new one, so two existing and three new ranges
      // give six candidates before ColumnValueRange.merge. A column absent so far takes a copy of
      // the new list as is.
      for (ColumnValueRange beforeRange : rangeList) {
        for (ColumnValueRange toBeMergedRange : value) {
          mergedList.add(beforeRange.intersect(toBeMergedRange));
        }
      }
      mergedList = ColumnValueRange.merge(mergedList);
      usedColumnInIndexColumns.put(key, mergedList);
    }
  }

  private void addRangeInOrCondition(Map<ColumnQualifier, List<ColumnValueRange>> range) {
    for (Map.Entry<ColumnQualifier, List<ColumnValueRange>> entry : range.entrySet()) {
      ColumnQualifier key = entry.getKey();
      List<ColumnValueRange> value = entry.getValue();
      List<ColumnValueRange> rangeList = usedColumnInIndexColumns.get(key);
      if (rangeList == null) {
        rangeList = new ArrayList<>();
      }
      // Under OR a column seen for the first time starts from an empty list; its list is merged
      // again after each addition.
      rangeList.addAll(value);
      rangeList = ColumnValueRange.merge(rangeList);
      usedColumnInIndexColumns.put(key, rangeList);
    }
  }

  /**
   * Only the residual filters are taken over; ranges are added separately, as parseAnd does with
   * addRange.
   */
  public void addFilter(IndexParseResult parseResult) {
    addCoveredFilter(parseResult.getCoveredColumnFilter());
    addQueriedFilter(parseResult.getSecondQueryFilter());
  }

  public void addCoveredFilter(Filter filter) {
    if (filter == null) {
      return;
    }

    // The first filter is stored bare, the second wraps it in a FilterList with this operator, and
    // later ones are appended. Example under MUST_PASS_ALL: adding A, B, C gives A, then ALL[A,
    // B], then ALL[A, B, C].
    if (coveredColumnFilter == null) {
      coveredColumnFilter = filter;
      needToCreateFilterListInCoveredFilter = true;
      return;
    }

    // The flag, not an instanceof check, decides wrapping. So a FilterList passed in first, as
    // parseOr passes its whole OR list, is wrapped instead of having filters appended to it.
    if (needToCreateFilterListInCoveredFilter) {
      FilterList filterList = new FilterList(operator);
      filterList.addFilter(coveredColumnFilter);
      coveredColumnFilter = filterList;
      needToCreateFilterListInCoveredFilter = false;
    }

    ((FilterList) coveredColumnFilter).addFilter(filter);
  }

  public void addQueriedFilter(Filter filter) {
    if (filter == null) {
      return;
    }

    // Same lazy wrapping as addCoveredFilter, for the filter GlobalIndexClientScanner attaches to
    // its data-table Gets.
    if (secondQueryFilter == null) {
      needToCreateFilterListInQueryFilter = true;
      secondQueryFilter = filter;
      return;
    }

    if (needToCreateFilterListInQueryFilter) {
      FilterList filterList = new FilterList(operator);
      filterList.addFilter(secondQueryFilter);
      secondQueryFilter = filterList;
      needToCreateFilterListInQueryFilter = false;
    }

    ((FilterList) secondQueryFilter).addFilter(filter);
  }

  //for OR condition, usable only when exactly one index column is involved
  public boolean isAvailableInOrCondition() {
    return usedColumnInIndexColumns.size() == 1;
  }

  /**
   * Returns the live map; IndexParser.parseOr replaces a column's list through it.
   */
  public Map<ColumnQualifier, List<ColumnValueRange>> getUsedColumnInIndexColumns() {
    return usedColumnInIndexColumns;
  }

  public Filter getCoveredColumnFilter() {
    return coveredColumnFilter;
  }

  public Filter getSecondQueryFilter() {
    return secondQueryFilter;
  }

  public void setIndexMaintainer(IndexMaintainer indexMaintainer) {
    this.indexMaintainer = indexMaintainer;
  }

  public IndexMaintainer getIndexMaintainer() {
    return indexMaintainer;
  }
}
