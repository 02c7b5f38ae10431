/*
 * Stand-in for the filter of the same name that the modified HBase the global index was written
 * for adds to org.apache.hadoop.hbase.filter; HBase 2.4.13 has none. The global index only checks
 * for it (IndexParser leaves it to the data table); here it filters as a SingleColumnValueFilter.
 */
package org.apache.hadoop.hbase.filter;

import org.apache.hadoop.hbase.CompareOperator;
import org.apache.yetus.audience.InterfaceAudience;

@InterfaceAudience.Private
public class SingleColumnValuePartitionFilter extends SingleColumnValueFilter {

  public SingleColumnValuePartitionFilter(byte[] family, byte[] qualifier, CompareOperator op,
      byte[] value) {
    super(family, qualifier, op, value);
  }
}
