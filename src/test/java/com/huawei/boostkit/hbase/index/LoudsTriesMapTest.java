/*
 * Serializes a LoudsTriesMap from 3000 random block index keys and checks what get returns for
 * each probe. It must give the block offset and length of the greatest row at or below the probe,
 * or null when every row is higher, with TreeMap.floorEntry over the same rows as the reference.
 */
package com.huawei.boostkit.hbase.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

public class LoudsTriesMapTest {
    @Test
    public void getAnswersLikeFloorEntry() throws Exception {
        Random random = new Random(7);
        TreeMap<byte[], Integer> rows = new TreeMap<>(Bytes.BYTES_COMPARATOR);
        while (rows.size() < 3000) {
            // Short rows over a few letters, plus 0xff, share many prefixes and are often prefixes
            // of one another.
            byte[] row = new byte[1 + random.nextInt(6)];
            for (int i = 0; i < row.length; i++) {
                row[i] = random.nextInt(8) == 0 ? (byte) 0xff : (byte) ('b' + random.nextInt(4));
            }
            rows.put(row, rows.size());
        }
        List<byte[]> keys = new ArrayList<>();
        long[] offsets = new long[rows.size()];
        int[] lengths = new int[rows.size()];
        for (Map.Entry<byte[], Integer> row : rows.entrySet()) {
            // Rows are walked in sorted order, so the value becomes the key's position in keys,
            // which also indexes offsets and lengths.
            row.setValue(keys.size());
            // Block index keys start with the row length, followed by the row and the rest of the key.
            offsets[keys.size()] = 100_000L * keys.size();
            // Each key gets its own figures, e.g. key 2 gets offset 200000 and length 66, so an
            // answer taken from a neighbouring key fails the assertions.
            lengths[keys.size()] = 64 + keys.size();
            keys.add(Bytes.add(Bytes.toBytes((short) row.getKey().length), row.getKey(), new byte[] { 1, 2, 3 }));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        LoudsTriesMap.serialize(keys, offsets, lengths, new DataOutputStream(bytes));
        ByteBuffer buff = ByteBuffer.wrap(bytes.toByteArray());

        List<byte[]> probes = new ArrayList<>(rows.keySet());
        for (int i = 0; i < 3000; i++) {
            // Probe bytes 'a' to 'f' reach one below and one above the stored 'b' to 'e', so many
            // probes land between rows or before the first.
            byte[] probe = new byte[1 + random.nextInt(7)];
            for (int j = 0; j < probe.length; j++) {
                probe[j] = (byte) ('a' + random.nextInt(6));
            }
            probes.add(probe);
        }
        // Every row starts with 'b' or higher, with 0xff compared as unsigned, so floorEntry is
        // null and get must return null.
        probes.add(new byte[] { 'a' });
        // Rows have at most six bytes, so six 0xff bytes followed by a zero sort above all of them
        // and must map to the last row.
        probes.add(new byte[] { (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, 0 });
        for (byte[] probe : probes) {
            // The probe sits inside a larger array to check that offset and length are honoured.
            byte[] padded = Bytes.add(new byte[] { 'z' }, probe, new byte[] { 'z' });
            ValueInfo info = LoudsTriesMap.get(buff, padded, 1, probe.length);
            Map.Entry<byte[], Integer> expected = rows.floorEntry(probe);
            if (expected == null) {
                assertNull(Bytes.toStringBinary(probe), info);
            } else {
                assertEquals(Bytes.toStringBinary(probe), offsets[expected.getValue()], info.blockOffset);
                assertEquals(Bytes.toStringBinary(probe), lengths[expected.getValue()], info.blockLength);
            }
        }
    }
}
