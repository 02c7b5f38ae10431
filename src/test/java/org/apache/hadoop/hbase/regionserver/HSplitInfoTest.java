/*
 * Round-trips HSplitInfo in both its forms through its protobuf bytes, a length-delimited list and
 * the older Writable encoding. A normal split holds opaque daughters bytes; a multi-split holds
 * split keys and a common region id. The test then builds the child regions a multi-split
 * describes.
 */
package org.apache.hadoop.hbase.regionserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.apache.hadoop.hbase.SplitType;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.RegionInfo;
import org.apache.hadoop.hbase.client.RegionInfoBuilder;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.DataOutputBuffer;
import org.junit.Test;

public class HSplitInfoTest {
  /**
   * Three keys, all inside the parent range s to sz used below.
   */
  private static final byte[][] KEYS = { Bytes.toBytes("sa"), Bytes.toBytes("sb"),
    Bytes.toBytes("sc") };

  @Test
  public void bothKindsRoundTripAndDescribeTheChildren() throws Exception {
    HSplitInfo normal = new HSplitInfo(Bytes.toBytes("daughters"));
    HSplitInfo multi = new HSplitInfo(KEYS, 42L);

    HSplitInfo normalBack = HSplitInfo.parseFrom(normal.toByteArray());
    assertEquals(SplitType.NORMAL_SPLIT, normalBack.getType());
    assertArrayEquals(Bytes.toBytes("daughters"), normalBack.getDaughters());
    HSplitInfo multiBack = HSplitInfo.parseFrom(multi.toByteArray());
    assertEquals(SplitType.MULTI_SPLIT, multiBack.getType());
    assertEquals(42L, multiBack.getCommonRegionId());
    assertArrayEquals(KEYS, multiBack.getSplits());

    // Two records packed into one array must parse back as two, in the order written.
    byte[] both = HSplitInfo.toDelimitedByteArray(normal, multi);
    List<HSplitInfo> parsed = HSplitInfo.parseDelimitedFrom(both, 0, both.length);
    assertEquals(2, parsed.size());
    assertArrayEquals(Bytes.toBytes("daughters"), parsed.get(0).getDaughters());
    assertArrayEquals(KEYS, parsed.get(1).getSplits());

    // the older Writable form still reads back
    DataOutputBuffer writable = new DataOutputBuffer();
    multi.write(writable);
    // DataOutputBuffer.getData returns the whole backing array, which can be longer than what was
    // written, so the offset and length bound the parse.
    assertArrayEquals(KEYS, HSplitInfo.parseFrom(writable.getData(), 0, writable.getLength())
        .getSplits());

    RegionInfo parent = RegionInfoBuilder.newBuilder(TableName.valueOf("t"))
        .setStartKey(Bytes.toBytes("s")).setEndKey(Bytes.toBytes("sz")).build();
    // Three keys cut the parent into four children: [s, sa), [sa, sb), [sb, sc) and [sc, sz), the
    // last one carrying region id 42.
    List<RegionInfo> children = HSplitInfo.createHRegionInfoForChildren(parent, multiBack);
    assertEquals(4, children.size());
    assertArrayEquals(Bytes.toBytes("s"), children.get(0).getStartKey());
    assertArrayEquals(KEYS[0], children.get(0).getEndKey());
    assertArrayEquals(KEYS[2], children.get(3).getStartKey());
    assertArrayEquals(Bytes.toBytes("sz"), children.get(3).getEndKey());
    assertEquals(42L, children.get(3).getRegionId());
  }
}
