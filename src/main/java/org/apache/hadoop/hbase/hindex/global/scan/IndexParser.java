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
import org.apache.hadoop.hbase.hindex.global.common.ValueType;
import org.apache.hadoop.hbase.hindex.global.filter.SingleColumnRangeFilter;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hbase.thirdparty.com.google.common.collect.Lists;
import org.apache.yetus.audience.InterfaceAudience;

@InterfaceAudience.Private
public class IndexParser {

  /**
   * @param filter user query's filter
   * @param indexSpecification index specification
   * @return true if the filter can be used in the index table
   *         false if the filter can not be used in the index table
   */
  public static Pair<Boolean, IndexParseResult> parse(Filter filter,
      HIndexSpecification indexSpecification) {
    // Walks the filter tree recursively. The Boolean is true only when the whole filter can be
    // answered from index ranges alone.
    if (!(filter instanceof FilterList)) {
      return parseSingle(filter, indexSpecification);
    }

    FilterList filterList = (FilterList) filter;
    FilterList.Operator operator = filterList.getOperator();
    if (operator == FilterList.Operator.MUST_PASS_ALL) {
      return parseAnd(filterList, indexSpecification);
    }

    return parseOr(filterList, indexSpecification);
  }

  private static Pair<Boolean, IndexParseResult> parseAnd(FilterList filterList,
      HIndexSpecification indexSpecification) {
    boolean allAvailable = true; //all filter is available in index table
    IndexParseResult indexParseResult = new IndexParseResult(FilterList.Operator.MUST_PASS_ALL);
    for (Filter filter : filterList.getFilters()) {
      Pair<Boolean, IndexParseResult> parse = parse(filter, indexSpecification);
      boolean isAvailableInIndex = parse.getFirst();
      IndexParseResult subParseResult = parse.getSecond();

      // Only unusable children add filters; a usable child is fully represented by its ranges.
      if (!isAvailableInIndex) {
        indexParseResult.addFilter(subParseResult);
      }

      //if still true, then all filter are available in index table
      //only when all the filters are available,
      //the updated value of allAvailable is true
      allAvailable &= isAvailableInIndex;
      // Ranges from usable children are still intersected when a sibling is unusable, so the index
      // scan narrows the rows and the leftover filters finish the job.
      indexParseResult.addRange(subParseResult.getUsedColumnInIndexColumns());
    }

    return new Pair<Boolean, IndexParseResult>(allAvailable, indexParseResult);
  }

  private static Pair<Boolean, IndexParseResult> parseOr(FilterList filterList,
      HIndexSpecification indexSpecification) {
    ColumnQualifier columnQualifier = null;
    IndexParseResult indexParseResult = new IndexParseResult(FilterList.Operator.MUST_PASS_ONE);
    //true only if every sub filter uses the same single index column
    boolean isAvailable = true;
    boolean isAllCovered = true;
    for (Filter filter : filterList.getFilters()) {
      Pair<Boolean, IndexParseResult> parse = parse(filter, indexSpecification);
      IndexParseResult subParseResult = parse.getSecond();
      //1. can not be used for sub filter
      //2. can be used for sub filter, the OR condition can not be used,
      //   because can not be the same index column
      if (!parse.getFirst() || !subParseResult.isAvailableInOrCondition()) {
        isAvailable = false;
        // Once any child needs the data table the whole OR goes there, so there is no point in
        // parsing more children.
        if (subParseResult.getSecondQueryFilter() != null) {
          isAllCovered = false;
          break;
        }
        continue;
      }

      //can be used, compare the column
      //if can not compare or do not match, means OR condition can not be used
      //because every column in condition must be the same one
      Map<ColumnQualifier, List<ColumnValueRange>> usedColumnInIndexColumns =
          subParseResult.getUsedColumnInIndexColumns();
      columnQualifier =
          (columnQualifier == null) ? usedColumnInIndexColumns.keySet().iterator().next()
              : columnQualifier;
      // A second column under OR cannot be expressed as ranges on one index column, so the whole
      // OR falls back to filtering.
      if (!usedColumnInIndexColumns.containsKey(columnQualifier)) {
        isAvailable = false;
        continue;
      }

      //add the range to indexParseResult all the used columns
      //for the different OR sub condition, the index column is the same one
      indexParseResult.addRange(subParseResult.getUsedColumnInIndexColumns());
      continue;
    }

    //if all sub filter is available, then the OR condition is available when satisfied:
    // 1. all filters is an index column(Or filter in index filter)
    // 2. all the same one
    if (!isAvailable) {
      // Partial ranges from an OR would drop rows matched by other branches, so they are discarded
      // and the full OR is kept as a filter.
      indexParseResult.clearRange();
      if (!isAllCovered) {
        indexParseResult.addQueriedFilter(filterList);
      } else {
        indexParseResult.addCoveredFilter(filterList);
      }

      return new Pair<Boolean, IndexParseResult>(false, indexParseResult);
    }

    //combine all the ranges
    Map<ColumnQualifier, List<ColumnValueRange>> usedColumnInIndexColumns =
        indexParseResult.getUsedColumnInIndexColumns();
    List<ColumnValueRange> rangeList = usedColumnInIndexColumns.get(columnQualifier);
    List<ColumnValueRange> merge = ColumnValueRange.merge(rangeList);
    usedColumnInIndexColumns.put(columnQualifier, merge);
    return new Pair<Boolean, IndexParseResult>(true, indexParseResult);
  }

  private static Pair<Boolean, IndexParseResult> parseSingle(Filter filter,
      HIndexSpecification indexSpecification) {

    byte[] cq = null;
    byte[] cf = null;
    ColumnValueRange valueRange = null;
    IndexParseResult indexParseResult = new IndexParseResult(null);

    // Partition filters are excluded and fall through to the unparsable branch.
    if (filter instanceof SingleColumnValueFilter
        && !(filter instanceof SingleColumnValuePartitionFilter)) {
      SingleColumnValueFilter scvf = (SingleColumnValueFilter) filter;
      cf = scvf.getFamily();
      cq = scvf.getQualifier();

      // NOT_EQUAL and NO_OP cannot be turned into a contiguous value range, so they are left for
      // the data table.
      if (scvf.getCompareOperator() == CompareOperator.NOT_EQUAL
          || scvf.getCompareOperator() == CompareOperator.NO_OP) {
        indexParseResult.addQueriedFilter(filter);
        return new Pair<Boolean, IndexParseResult>(false, indexParseResult);
      }

      valueRange = ColumnValueRange.createValueRange(scvf, valueType(indexSpecification, cf, cq));
    } else if (filter instanceof SingleColumnRangeFilter) {
      SingleColumnRangeFilter scrf = (SingleColumnRangeFilter) filter;
      cf = scrf.getFamily();
      cq = scrf.getQualifier();
      valueRange = ColumnValueRange.createValueRange(scrf, valueType(indexSpecification, cf, cq));
    } else {
      //cannot change to new filter, just record it
      indexParseResult.addQueriedFilter(filter);
      return new Pair<Boolean, IndexParseResult>(false, indexParseResult);
    }

    //the filter can be used on the index table only if its column is an index column,
    //otherwise record it as a covered or second query filter
    ColumnQualifier columnQualifier = containedIndexCol(indexSpecification, cf, cq);
    if (columnQualifier == null) {
      if (!containedCoveredCol(indexSpecification, cf, cq)) {
        indexParseResult.addQueriedFilter(filter);
      } else {
        indexParseResult.addCoveredFilter(filter);
      }
      return new Pair<Boolean, IndexParseResult>(false, indexParseResult);
    }

    Map<ColumnQualifier, List<ColumnValueRange>> columnValueRangeMap = new HashMap<>();
    columnValueRangeMap.put(columnQualifier, Lists.newArrayList(valueRange));
    indexParseResult.addRange(columnValueRangeMap);
    return new Pair<Boolean, IndexParseResult>(true, indexParseResult);
  }

  private static ValueType valueType(HIndexSpecification indexSpecification, byte[] cf, byte[] cq) {
    ColumnQualifier columnQualifier = containedIndexCol(indexSpecification, cf, cq);
    return columnQualifier == null ? ValueType.STRING : columnQualifier.getValueType();
  }

  private static ColumnQualifier containedIndexCol(HIndexSpecification indexSpecification,
      byte[] cf, byte[] cq) {
    Set<ColumnQualifier> indexColumns = indexSpecification.getIndexColumns();
    for (ColumnQualifier columnQualifier : indexColumns) {
      if (Arrays.equals(columnQualifier.getColumnFamily(), cf) &&
          Arrays.equals(columnQualifier.getQualifier(), cq)) {
        return columnQualifier;
      }
    }

    return null;
  }

  private static boolean containedCoveredCol(HIndexSpecification indexSpecification,
      byte[] cf, byte[] cq) {

    // A whole covered family counts as covered even if the qualifier is not listed.
    if (indexSpecification.isCoveredAllColumns() ||
        indexSpecification.getCoveredFamilies().contains(Bytes.toString(cf))) {
      return true;
    }

    Set<ColumnQualifier> coveredColumns = indexSpecification.getCoveredColumns();
    for (ColumnQualifier columnQualifier : coveredColumns) {
      if (Arrays.equals(columnQualifier.getColumnFamily(), cf) &&
          Arrays.equals(columnQualifier.getQualifier(), cq)) {
        return true;
      }
    }

    return false;
  }
}
