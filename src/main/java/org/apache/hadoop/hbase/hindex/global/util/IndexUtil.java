/*
 * Chooses a global secondary index for a scan and decodes index row keys. findBestIndex parses the
 * scan filter against each index spec and trims each result's used-column map to the leading run
 * of constrained index columns. The other constrained columns become row-key column filters, and
 * the candidates are then ranked, with covering indexes preferred. The decoding methods use next
 * to walk an index row key field by field. A field starts with 0 for a null, two bytes long, or
 * with 1 for a value, followed by the value and one closing byte. The data row key follows the
 * index fields.
 */
package org.apache.hadoop.hbase.hindex.global.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;

import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.hindex.global.cache.IndexMaintainer;
import org.apache.hadoop.hbase.hindex.global.common.ColumnQualifier;
import org.apache.hadoop.hbase.hindex.global.common.Constants;
import org.apache.hadoop.hbase.hindex.global.common.HIndexSpecification;
import org.apache.hadoop.hbase.hindex.global.filter.IndexQueryRowKeyColumnFilter;
import org.apache.hadoop.hbase.hindex.global.filter.SingleColumnRangeFilter;
import org.apache.hadoop.hbase.hindex.global.scan.ColumnValueRange;
import org.apache.hadoop.hbase.hindex.global.scan.IndexParseResult;
import org.apache.hadoop.hbase.hindex.global.scan.IndexParser;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.yetus.audience.InterfaceAudience;

/**
 * util类, 全局二级索引的一些util方法在这里
 */
@InterfaceAudience.Private
public class IndexUtil {

  /**
   * 寻找最佳索引
   */
  public static Pair<Boolean, IndexParseResult> findBestIndex(Scan scan, List<IndexMaintainer> indexMaintainerList) {
    // Candidates whose index columns the filter constrains, and the subset among them that can
    // also serve the scan's requested columns.
    List<IndexParseResult> availableIndex = new ArrayList<>();
    List<IndexParseResult> availableCoveredIndex = new ArrayList<>();

    // 1. 计算出所有可用的索引, 即索引字段与filter相关
    for (IndexMaintainer indexMaintainer : indexMaintainerList) {
      HIndexSpecification spec = indexMaintainer.getSpec();
      // Only the parse result is used here; the Boolean half of the pair is ignored.
      Pair<Boolean, IndexParseResult> parse = IndexParser.parse(scan.getFilter(), spec);
      IndexParseResult parseResult = parse.getSecond();
      parseResult.setIndexMaintainer(indexMaintainer);

      // This map is fetched before extraction, which trims the same map in place, so the emptiness
      // check below sees only the leading-prefix columns.
      Map<ColumnQualifier, List<ColumnValueRange>> usedColumnInIndexColumns = parseResult.getUsedColumnInIndexColumns();
      // 提取出不连续的列, 构建成单独的filter List
      extractDiscontinuousColToFilter(spec, parseResult);

      // 如果这个索引找没有索引字段被使用, 那么也舍弃这个索引
      if (usedColumnInIndexColumns.isEmpty()) {
        continue;
      }
      availableIndex.add(parseResult);
    }
    if (availableIndex.isEmpty()) {
      // Returns null rather than a Pair when no index applies, so callers must check for null.
      return null;
    }

    // 2. 从可用的索引中, 选出所有可被cover的索引. 如果有, 在这些索引中根据一定的规则挑选出最优索引.
    for (IndexParseResult parseResult : availableIndex) {
      // A covered candidate needs no second-query filter and must hold every column the scan asks
      // for. The true in the returned pair marks that the winner came from this set.
      if (parseResult.getSecondQueryFilter() == null && isColumnCovered(scan, parseResult.getIndexMaintainer())) {
        availableCoveredIndex.add(parseResult);
      }
    }
    if (!availableCoveredIndex.isEmpty()) {
      // 说明找到了最佳索引
      return new Pair<>(true, findBestParseResult(availableCoveredIndex));
    }

    // 3. 如果没有可以cover的索引, 就从所有可用的索引中, 选择最佳索引
    return new Pair<>(false, findBestParseResult(availableIndex));
  }

  /**
   * Covered when the spec covers all columns. Otherwise every family the scan names must either be
   * a covered family or list qualifiers that all appear among the index or covered columns.
   * Example: a scan of f:a and f:b with index column f:a and covered column f:b passes, while
   * adding f:c fails.
   */
  public static boolean isColumnCovered(Scan scan, IndexMaintainer indexMaintainer) {
    HIndexSpecification spec = indexMaintainer.getSpec();
    if (spec.isCoveredAllColumns()) {
      return true;
    }

    // 这种未指定要查询的列, 并且所有的列都要求拿到的情况下, 无法用索引覆盖之
    // 目前还不能处理
    if (scan.getFamilyMap().isEmpty()) {
      return false;
    }

    Set<ColumnQualifier> allColumnsInIndex = new HashSet<>();
    Set<ColumnQualifier> coveredColumns = indexMaintainer.getSpec().getCoveredColumns();
    Set<ColumnQualifier> indexColumns = indexMaintainer.getSpec().getIndexColumns();
    allColumnsInIndex.addAll(coveredColumns);
    allColumnsInIndex.addAll(indexColumns);

    Set<String> coveredFamilies = spec.getCoveredFamilies();
    for (Map.Entry<byte[], NavigableSet<byte[]>> entry : scan.getFamilyMap().entrySet()) {
      byte[] family = entry.getKey();
      // Families are matched by their string form against the spec's covered family names.
      if (coveredFamilies.contains(Bytes.toString(family))) {
        continue;
      }
      // 如果是全部的列族, 那么是没法恢复回来的
      if (entry.getValue() == null || entry.getValue().isEmpty()) {
        return false;
      }
      for (byte[] qf : entry.getValue()) {
        if (!allColumnsInIndex.contains(new ColumnQualifier(family, qf))) {
          return false;
        }
      }
    }
    return true;
  }


  /**
   * 挑选出最优索引<br><br>
   *
   * 筛选规则:
   * 1. 第一优先: 谁命中的索引列越多谁越优秀
   * 2. 如果上一条规则为同分, 看谁的cover column能产生更多的过滤效果 (这里面情况比较复杂. 我取的是一种粗糙的逻辑)
   * 3. 如果前两条都无法区分优劣, 则选择索引字段最少的那个索引
   */
  private static IndexParseResult findBestParseResult(List<IndexParseResult> candidates) {
    // Sorts the caller's list in place, largest used-column count first, then highest cover-filter
    // score, then fewest index columns. Each comparison rescores with a fresh set. Example: two
    // candidates using 2 columns each, with cover scores 1 and 0, leave the one scoring 1 first.
    candidates
            .sort(Comparator.comparingInt((IndexParseResult o) -> -o.getUsedColumnInIndexColumns().size())
                    .thenComparingDouble(o -> -computeCoverFilterScore(o.getCoveredColumnFilter(), new HashSet<>()))
                    .thenComparingInt(o -> o.getIndexMaintainer().getSpec().getIndexColumns().size()));
    // Never empty here, since findBestIndex passes only non-empty lists.
    return candidates.get(0);
  }

  /**
   * 计算cover filter的分数. 公式为
   * 1. and条件时只计算叶子节点, 给予每个叶子节点的权重均为 1
   * 2. or条件中如果包含多个叶子节点, 则所有子节点必须全满足, 才能更有效的过滤, 所以这些子节点为and关系. 即子节点权重为1/子节点数量
   * 3. 对于重复列的条件, 这里作个简化处理. 如果不在意这些误差, 可以把每个条件加入一个set, 最后计算set元素个数
   */
  private static double computeCoverFilterScore(Filter coveredFilter, Set<ColumnQualifier> filterColumns) {
    // filter中也无法保证没有重复的condition, 所以这里也需要检查一下
    double score = 0.0;
    // An AND list sums its children with one shared set, so a column repeated under it counts
    // once. An OR list scores 1 / its own leaf count with a fresh set, e.g. 1/3 for an OR of three
    // distinct columns, and 0 with no scored leaf. Null and other filter types score 0.
    if (coveredFilter instanceof FilterList) {
      FilterList filterList = (FilterList) coveredFilter;
      if (filterList.getOperator() == FilterList.Operator.MUST_PASS_ONE) {
        // 只需要简单解析子节点的个数, 对这个filterList的计算结果影响不大
        double leaves = computeCoverFilterScoreInOrCondition(filterList, new HashSet<>());
        // The leaf count can be fractional when an AND sits inside the OR. Example: OR(x, AND(y,
        // z)) counts 1 + 0.5 = 1.5, so it scores 1/1.5 ≈ 0.67.
        return leaves == 0 ? 0 : 1 / leaves;
      } else {
        for (Filter filter : filterList.getFilters()) {
          score += computeCoverFilterScore(filter, filterColumns);
        }
      }
    } else if (coveredFilter instanceof SingleColumnValueFilter) {
      SingleColumnValueFilter scvf = (SingleColumnValueFilter) coveredFilter;
      ColumnQualifier cq = new ColumnQualifier(scvf.getFamily(), scvf.getQualifier());
      // A column already counted under the same AND contributes nothing.
      if (filterColumns.contains(cq)) {
        return 0;
      }
      filterColumns.add(cq);
      return 1;
    } else if (coveredFilter instanceof SingleColumnRangeFilter) {
      SingleColumnRangeFilter scrf = (SingleColumnRangeFilter) coveredFilter;
      ColumnQualifier cq = new ColumnQualifier(scrf.getFamily(), scrf.getQualifier());
      if (filterColumns.contains(cq)) {
        return 0;
      }
      filterColumns.add(cq);
      return 1;
    }
    return score;
  }

  /**
   * 计算or条件下的叶子节点个数
   */
  private static double computeCoverFilterScoreInOrCondition(FilterList filterList, Set<ColumnQualifier> filterColumns) {
    // Nested ORs share one column set, so a repeated column adds nothing. Each AND child adds 1
    // divided by its own filter count, whatever that AND holds. Filter types other than these
    // three add nothing.
    double score = 0.0;
    for (Filter filter : filterList.getFilters()) {
      if (filter instanceof FilterList) {
        FilterList subFilterList = (FilterList) filter;
        FilterList.Operator operator = subFilterList.getOperator();
        if (operator == FilterList.Operator.MUST_PASS_ONE) {
          // 子节点中还有or, 继续递归
          score += computeCoverFilterScoreInOrCondition(subFilterList, filterColumns);
        } else {
          // 普通and, 分值为1/子节点数量
          score += (1.0 / subFilterList.size());
        }
      } else if (filter instanceof SingleColumnValueFilter) {
        // 普通条件, 权重为1
        SingleColumnValueFilter scvf = (SingleColumnValueFilter) filter;
        ColumnQualifier cq = new ColumnQualifier(scvf.getFamily(), scvf.getQualifier());
        if (filterColumns.contains(cq)) {
          continue;
        }
        filterColumns.add(cq);
        score += 1.0;
      } else if (filter instanceof SingleColumnRangeFilter) {
        SingleColumnRangeFilter scrf = (SingleColumnRangeFilter) filter;
        ColumnQualifier cq = new ColumnQualifier(scrf.getFamily(), scrf.getQualifier());
        if (filterColumns.contains(cq)) {
          continue;
        }
        filterColumns.add(cq);
        score += 1.0;
      }
    }
    return score;
  }


  /**
   * 把过滤某条件中最后的不连续或者为range的部分提取出来成为单独的filter
   */
  private static void extractDiscontinuousColToFilter(HIndexSpecification indexSpecification, IndexParseResult parseResult) {
    // The iteration order of this set is the field order in the index row key; indexOf below
    // relies on the same order.
    Set<ColumnQualifier> indexColumns = indexSpecification.getIndexColumns();
    Iterator<ColumnQualifier> iterator = indexColumns.iterator();
    Map<ColumnQualifier, List<ColumnValueRange>> usedColumnInIndexColumns = parseResult.getUsedColumnInIndexColumns();
    Map<ColumnQualifier, List<ColumnValueRange>> continuousColsMap = new LinkedHashMap<>();
    // 摘取出左前缀匹配的列, 放到continuousColsMap中
    while (iterator.hasNext()) {
      ColumnQualifier next = iterator.next();
      // The prefix stops at the first index column the filter leaves unconstrained. Example: with
      // index (a, b, c) and conditions on a and c, only a joins the prefix and c stays behind.
      if (!usedColumnInIndexColumns.containsKey(next)) {
        break;
      }
      // Removing the column here leaves the original map holding only the columns outside the
      // prefix.
      List<ColumnValueRange> rangeList = usedColumnInIndexColumns.remove(next);
      continuousColsMap.put(next, rangeList);
    }

    // The prefix may be cut back further when one of its columns is not a single value.
    adjustAccordingRuleOnlyColumnSupportRange(usedColumnInIndexColumns, continuousColsMap);
    // 如果只剩一个列且为全范围, 说明根本没用上这个索引
    if (continuousColsMap.size() == 1) {
      List<ColumnValueRange> next = continuousColsMap.values().iterator().next();
      // Identity comparison with the WHOLE_RANGE constant. Clearing the map makes findBestIndex
      // drop this index, and the leftover columns get no filters.
      if (next.size() == 1 && next.get(0) == ColumnValueRange.WHOLE_RANGE) {
        usedColumnInIndexColumns.clear();
        return;
      }
    }

    // 构造过滤某条件中最后的不连续或者为range的部分的filterList
    List<ColumnQualifier> indexColumnsList = new ArrayList<>(indexColumns);
    for (Map.Entry<ColumnQualifier, List<ColumnValueRange>> entry : usedColumnInIndexColumns.entrySet()) {
      ColumnQualifier key = entry.getKey();
      List<ColumnValueRange> value = entry.getValue();
      // The column's position in the spec's order tells the filter which row-key field to check.
      IndexQueryRowKeyColumnFilter indexQueryRowKeyColumnFilter = new IndexQueryRowKeyColumnFilter(indexColumnsList.indexOf(key), indexSpecification, value);
      parseResult.addCoveredFilter(indexQueryRowKeyColumnFilter);
    }
    // The map ends up holding exactly the usable prefix, in index-column order.
    usedColumnInIndexColumns.clear();
    usedColumnInIndexColumns.putAll(continuousColsMap);
  }

  /**
   * 注意不能只用了范围查询, 这种情况根本不能解析到二级索引字段的！所以需要重新调整
   */
  private static void adjustAccordingRuleOnlyColumnSupportRange(Map<ColumnQualifier, List<ColumnValueRange>> usedColumnInIndexColumns, Map<ColumnQualifier, List<ColumnValueRange>> continuousColsMap) {
    int size = continuousColsMap.size();
    Iterator<Map.Entry<ColumnQualifier, List<ColumnValueRange>>> continuousMapIterator = continuousColsMap.entrySet().iterator();
    boolean needAdjusted = false;
    // 这里只判断了前size-1个col的取值, 忽略了最后一个col的取值
    for (int i = 0; i < size - 1 && !needAdjusted; i++) {
      Map.Entry<ColumnQualifier, List<ColumnValueRange>> next = continuousMapIterator.next();
      List<ColumnValueRange> columnValueRanges = next.getValue();
      for (ColumnValueRange valueRange : columnValueRanges) {
        // Several single values for one column are allowed; any range among them triggers the
        // adjustment.
        if (!valueRange.isSingleValue()) {
          needAdjusted = true;
          break;
        }
      }
    }
    // The for loop stops after the first range column, so every continuous column after it moves
    // back. Example: with prefix a, b, c and a a range, b and c move to the leftover map while a
    // stays.
    while (needAdjusted && continuousMapIterator.hasNext()) {
      Map.Entry<ColumnQualifier, List<ColumnValueRange>> next = continuousMapIterator.next();
      usedColumnInIndexColumns.put(next.getKey(), next.getValue());
      continuousMapIterator.remove();
    }
  }

  /**
   * 遍历二级索引行键, 解析出对应的列 (as encoded in the key, the order that ranges compare in)
   */
  public static byte[] getColumnFromIndexRowKey(byte[] row, int position, HIndexSpecification spec) throws IOException {
    // The pointer starts empty at offset 0, so position + 1 calls to next land on the requested
    // field. The raw key bytes are returned without type restoration: null for a null field, and
    // EMPTY_VALUE for an empty one.
    ImmutableBytesWritable ptr = new ImmutableBytesWritable();
    ptr.set(row, 0, 0);
    int maxOffset = row.length;
    for (int i = 0; i <= position; i++) {
      next(ptr, i, maxOffset, spec);
    }
    return getColumnValueFromPtr(ptr);
  }

  /**
   * 遍历二级索引行键, 解析出对应的列
   */
  public static Map<ColumnQualifier, byte[]> getColumnsFromIndexRowKey(byte[] row, HIndexSpecification spec) throws IOException {
    ImmutableBytesWritable ptr = new ImmutableBytesWritable();
    ptr.set(row, 0, 0);
    int maxOffset = row.length;
    Map<ColumnQualifier, byte[]> columnValueMap = new HashMap<>();
    // Null and empty values are stored as they are; only non-empty values are converted back by
    // the column's value type.
    for (int i = 0; i < spec.getIndexColumns().size(); i++) {
      next(ptr, i, maxOffset, spec);
      byte[] columnValueFromPtr = getColumnValueFromPtr(ptr);
      ColumnQualifier cq = spec.getColumnInIndexByPosition(i);
      if (columnValueFromPtr == null || columnValueFromPtr.length == 0) {
        columnValueMap.put(cq, columnValueFromPtr);
      } else {
        columnValueFromPtr = IndexMaintainer.restoreValueAccToDataType(columnValueFromPtr, cq.getValueType());
        columnValueMap.put(cq, columnValueFromPtr);
      }
    }
    return columnValueMap;
  }

  /**
   * 从二级索引行键中获取原始数据的行键
   */
  public static byte[] getDataTableRowKey(byte[] indexRowKey, HIndexSpecification spec) {
    // The index columns are stepped over field by field, so a 0, 1 pair inside the data row key is
    // kept. The data row key runs from after its 1 marker up to, but not including, the final
    // byte. Example: 1, a, 0, 1, r, k, 0 with one index column gives rk.
    ImmutableBytesWritable ptr = new ImmutableBytesWritable();
    ptr.set(indexRowKey, 0, 0);
    for (int i = 0; i < spec.getIndexColumns().size(); i++) {
      next(ptr, i, indexRowKey.length, spec);
    }
    int index = ptr.getOffset() + ptr.getLength() + 1;
    int length = indexRowKey.length - index - 1;
    return Bytes.copy(indexRowKey, index, length);
  }

  private static byte[] getColumnValueFromPtr(ImmutableBytesWritable ptr) {
    byte[] bytes = ptr.get();
    int offset = ptr.getOffset();
    int length = ptr.getLength();
    // A leading 0 marks a null field.
    if (bytes[offset] == 0) {
      return null;
    }
    // A two-byte value field is just the 1 marker and its closing byte, so the value is empty.
    if (length == 2) {
      return Constants.EMPTY_VALUE;
    }
    // Strips the marker and the closing byte. Example: 1, a, b, 0 gives ab.
    return Bytes.copy(bytes, offset + 1, length - 2);
  }

  /**
   * 拿到下一个索引列
   */
  private static void next(ImmutableBytesWritable ptr, final int indexColumnPosition, int maxOffset, HIndexSpecification spec) {
    // Past the key's end or past the last index column, the pointer is left empty at maxOffset.
    if (ptr.getOffset() + ptr.getLength() >= maxOffset || indexColumnPosition >= spec.getIndexColumns().size()) {
      ptr.set(ptr.get(), maxOffset, 0);
      return;
    }
    // Moves to the byte right after the previous field.
    ptr.set(ptr.get(), ptr.getOffset() + ptr.getLength(), 0);
    final byte[] buf = ptr.get();
    final int offset = ptr.getOffset();
    if (buf[offset] == 0) {
      ptr.set(buf, offset, 2);
      return;
    }
    ColumnQualifier column = spec.getColumnInIndexByPosition(indexColumnPosition);
    if (buf[offset] == 1 && column.isFixedWidth()) {
      // A fixed-width field spans its marker, the column's maximum value length and one closing
      // byte.
      ptr.set(buf, offset, column.getMaxValueLength() + 2);
      return;
    }
    // 查找值结尾的分隔符: 0 后面跟着 1 或 0
    int i;
    // Scans for a 0 followed by 1 or 0, which is the terminator before the next field's marker,
    // stopping before the last byte. Example: 1, a, b, 0, 1, c gives i = 3.
    for (i = offset + 1; i < maxOffset - 1 && (buf[i] != 0 || buf[i + 1] != 1 && buf[i + 1] != 0); i++) {
    }
    // The length includes the terminator, which is 4 in the example above.
    ptr.set(buf, offset, i - offset + 1);
  }

  private IndexUtil() {}

}
