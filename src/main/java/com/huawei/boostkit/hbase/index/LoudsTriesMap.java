/*
 * Builds and queries a compact byte trie that maps keys to block offset and length pairs, all
 * stored in one flat little-endian buffer. serialize strips each key's two-byte length prefix and
 * sorts the keys by unsigned bytes. KeyMatrixObject then counts shared prefixes and node totals
 * and writes the buffer in this order: a 16-byte header, a dense 256-bit level for first bytes,
 * sparse label, child and node-start arrays for deeper bytes, and the offset and length arrays. A
 * reader rebuilds the section boundaries from the header and moves between levels with rank and
 * select over the bit arrays. A lookup returns the value of the stored key equal to the search key
 * or else the largest one below it, which it tracks as a backup while descending.
 */
package com.huawei.boostkit.hbase.index;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.apache.hadoop.hbase.util.SortedList;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fast reference to hbase blocks by key and byte.
 */
@InterfaceAudience.Private
public class LoudsTriesMap {

  private static final Logger LOG = LoggerFactory.getLogger(LoudsTriesMap.class);

  /**
   * Bits 0 to 255 flag which first bytes exist; from this bit, another 256 bits flag which of
   * those first bytes lead to longer keys.
   */
  private static final int DENSE_HASCHILD_BIT_START = 256;
  /**
   * Sparse labels start after both dense bitmaps, at byte 64, one byte per label.
   */
  private static final int SPARSE_LABEL_BIT_START = 512;

  /**
   * Holds everything after the 16-byte header, so every bit and byte index used by the readers
   * counts from its start.
   */
  private final ByteBuffer surfBuffer;
  private final LoudsTriesMapStruct mapStruct;

  private static final Comparator<Item> ITEM_COMPARATOR = itemComparator();

  /**
   * Restore serialized tries map to searchable map and used it to search.
   */
  protected LoudsTriesMap(ByteBuffer buff) {
    // A duplicate keeps the caller's position and byte order unchanged; the header ints are read
    // by absolute index from 0.
    ByteBuffer byteBuffer = buff.duplicate().order(ByteOrder.LITTLE_ENDIAN);
    int sparseCharLen = byteBuffer.getInt(0);
    int itemNum = byteBuffer.getInt(4);
    int denseSubTreeNum = byteBuffer.getInt(8);
    int itemNumberInDense = byteBuffer.getInt(12);
    mapStruct = new LoudsTriesMapStruct(sparseCharLen, itemNum, denseSubTreeNum, itemNumberInDense);
    byteBuffer.position(16);
    // slice() does not inherit byte order, so little-endian is set again to match how the longs
    // and ints were written.
    surfBuffer = byteBuffer.slice().order(ByteOrder.LITTLE_ENDIAN);
  }

  /**
   * Serialize given index into LoudsTries struct.
   */
  public static void serialize(List<byte[]> keys, long[] offsets, int[] lengths,
          DataOutput out) throws IOException {
    // Each key is paired with the offset and length at the same position before sorting, so the
    // three inputs must line up index by index.
    List<Item> itemList = new SortedList<>(ITEM_COMPARATOR);
    for (int i = 0; i < keys.size(); i++) {
      byte[] oriKey = keys.get(i);
      // The first two bytes are a big-endian unsigned length; prefix bytes 0x01 0x02 give a
      // 258-byte body copied from index 2.
      int len = (((0xff & oriKey[0]) << 8) + (0xff & oriKey[1]));
      byte[] newKey = new byte[len];
      System.arraycopy(oriKey, 2, newKey, 0, len);
      itemList.add(new Item(newKey, new ValueInfo(offsets[i], lengths[i])));
    }
    serialize(itemList, out);
  }

  /**
   * Items must already be in unsigned byte order, because prefix counts and the level layout
   * compare each key only with the key before it.
   */
  private static void serialize(List<Item> items, DataOutput out) throws IOException {
    KeyMatrixObject keyMatrixObject = new KeyMatrixObject(items);
    keyMatrixObject.serialize(out, items);
  }

  /**
   * Query the value info of given key from serialized LoudsTries struct.
   */
  public static ValueInfo get(ByteBuffer buff, byte[] key, int offset, int length) {
    // The header is parsed again on every call; null means every stored key is above the search
    // key.
    return new LoudsTriesMap(buff).get(key, offset, length).orElse(null);
  }

  /**
   * True only when o1 is strictly longer than o2 and begins with all of o2's bytes; equal arrays
   * give false.
   */
  private static boolean startsWith(byte[] o1, byte[] o2) {
    if (o1.length <= o2.length) {
      return false;
    }
    for (int i = 0; i < o2.length; i++) {
      if (o1[i] != o2[i]) {
        return false;
      }
    }
    return true;
  }

  /**
   * Compare given two keys by byte unsigned value.
   */
  private static Comparator<Item> itemComparator() {
    return (item1, item2) -> {
      byte[] o1 = item1.key;
      byte[] o2 = item2.key;

      // Bytes compare as unsigned values, so 0x80 sorts after 0x7f; when one key is a prefix of
      // the other, the shorter sorts first.
      int minLen = Math.min(o1.length, o2.length);

      for (int i = 0; i < minLen; i++) {
        int ret = Integer.compare(o1[i] & 0xff, o2[i] & 0xff);
        if (ret != 0) {
          return ret;
        }
      }
      return Integer.compare(o1.length, o2.length);
    };
  }

  private static void putSparseLabel(ByteBuffer buffer, int sparseCharIndex, byte data) {
    // Label 3 lands at byte 64 + 3 = 67.
    int putByteIdx = SPARSE_LABEL_BIT_START / 8 + sparseCharIndex;
    buffer.put(putByteIdx, data);
  }

  /**
   * Bits are numbered from the least significant end of each byte, which matches the little-endian
   * longs read by getLong; bit 10 is bit 2 of byte 1.
   */
  private static void activeBit(ByteBuffer buffer, int bitLocation) {
    int editIdx = bitLocation >>> 3;
    int mask = 1 << (bitLocation & 7);
    int newValue = buffer.get(editIdx) | mask;
    buffer.put(editIdx, (byte)newValue);
  }

  /**
   * Returns the zero-based position of the rank-th set bit, or -1 when val has fewer set bits; for
   * 0b10110 and rank 2 it returns 2.
   */
  private static int select(long val, int rank) {
    if (rank <= 0) {
      throw new AssertionError("Rand should be larger than 0.");
    }
    int currRank = 0;
    for (int i = 0; i < 64; i++) {
      if (((val >>> i) & 1) != 0L) {
        currRank++;
        if (currRank == rank) {
          return i;
        }
      }
    }
    // default, not possible.
    return -1;
  }

  /**
   * Offsets and lengths are read at the same index because serialization wrote both with one
   * shared counter.
   */
  protected Optional<ValueInfo> get(byte[] key, int offset, int length) {
    int itemIndex = getItemIndex(key, offset, length);
    return itemIndex == -1
            ? Optional.empty()
            : Optional.of(new ValueInfo(
                getBlockOffsetByIndex(itemIndex),
                getBlockLengthByIndex(itemIndex)));
  }

  /**
   * Finds the largest existing first byte below cur by selecting the set bit whose rank equals the
   * count in 0..cur-1; with bits 3 and 9 set and cur 12, the rank is 2 and the result is 9.
   */
  private int getPrevNodeIndexInDense(int cur) {
    int current = cur;
    if (current == 0) {
      return -1;
    } else {
      int rank = bitRank(0, current - 1);
      if (rank == 0) {
        return -1;
      }
      current = bitIndexUntilRank(0, current, rank);
      if (current == -1) {
        throw new AssertionError();
      }
    }
    return current;
  }

  /**
   * Walks the key one byte per level from the dense level down, carrying the nearest smaller entry
   * seen so far as a subtree backup or a leaf backupItemIndex. It returns an item on a hit, or
   * itemIndex -1 and the backup for the caller to resolve.
   */
  private ItemSearchResult searchExact(
      ItemSearchStruct currBackup, int currBackupItemIndex, byte[] key, int offset, int length) {
    SearchExactLoopVariable loopVar = new SearchExactLoopVariable();

    loopVar.backupItemIndex = currBackupItemIndex;
    loopVar.backup = currBackup;
    loopVar.thisChar = key[offset] & 0xff;
    // No stored key has this first byte, so the floor is the backup from a smaller first byte.
    if (!getDenseExist(loopVar.thisChar)) {
      return new ItemSearchResult(loopVar.backup, -1, loopVar.backupItemIndex);
    }

    // A first byte without children is a one-byte key, which is equal to or a prefix of the search
    // key.
    if (!getDenseHasChild(loopVar.thisChar)) {
      int index = findNoChildIndexInDense(loopVar.thisChar);
      if (index == -1) {
        throw new AssertionError();
      }
      return new ItemSearchResult(null, index, -1);
    } else {
      // The child's position among level-one nodes is the number of child-bearing first bytes up
      // to this one, minus one; that level has denseSubTreeNum nodes and starts at label 0.
      loopVar.curr = new ItemSearchStruct(mapStruct.denseSubTreeNum,
              bitRank(DENSE_HASCHILD_BIT_START,
                      DENSE_HASCHILD_BIT_START + loopVar.thisChar) - 1, 0);
    }

    for (int i = 1; i <= length; i++) {
      // Past the last byte the search uses -1, which can only equal an end marker read by
      // getFitCharIndex, so a stored key equal to the search key is found one level deeper.
      loopVar.thisChar = i == length ? -1 : (key[i + offset] & 0xff);
      ItemSearchResult ret = searchSingleChar(loopVar).orElse(null);
      if (ret != null) {
        return ret;
      }
    }
    throw new AssertionError("data error!");
  }

  private Optional<ItemSearchResult> searchSingleChar(SearchExactLoopVariable loopVar) {
    // Finds the node for curr: the level's last label first, then the node's first and last labels
    // from the node-start bits.
    int levelEndCharIndexInclude = getLevelEndCharIndexInclude(loopVar.curr);
    int searchStartCharIndexInclude = getSearchStartCharIndexInclude(
            loopVar.curr, levelEndCharIndexInclude);
    int searchEndCharIndexInclude = getSearchEndCharIndexInclude(
            searchStartCharIndexInclude, levelEndCharIndexInclude);
    FitCharItem item = getFitCharIndex(
            searchStartCharIndexInclude, searchEndCharIndexInclude, loopVar.thisChar);
    // Every label here is above the byte, so nothing under this node qualifies and the backup is
    // the floor.
    if (item == null) {
      return Optional.of(new ItemSearchResult(loopVar.backup, -1, loopVar.backupItemIndex));
    }

    // A childless label ends a stored key that is not above the search key, whether it matched or
    // is the largest smaller label; sparse leaves are numbered after all dense leaves, in label
    // order.
    if (!charIndexHasChild(item.selectedIndex)) {
      return Optional
          .of(new ItemSearchResult(
                  null, mapStruct.itemNumberInDense + getNonChildIndex(item.selectedIndex), -1));
    }

    // Kept because the previous sibling's child index must be counted from this level after curr
    // moves down.
    int oldLevelStartCharIndex = loopVar.curr.levelStartCharIndex;
    // The next level holds as many nodes as this level has child bits, and it starts right after
    // this level's last label.
    loopVar.curr = new ItemSearchStruct(
        getSubTreeNumFromChild(loopVar.curr.levelStartCharIndex, levelEndCharIndexInclude),
            getSubTreeIndexInChild(loopVar.curr.levelStartCharIndex, item.selectedIndex),
                levelEndCharIndexInclude + 1);

    // Every key under the largest smaller label is below the search key, so the caller takes the
    // largest key in that subtree.
    if (!item.isExact) {
      return Optional.of(new ItemSearchResult(loopVar.curr, -1, -1));
    }

    // With no smaller sibling, the earlier backup stays in place.
    if (item.selectedIndex == searchStartCharIndexInclude) {
      return Optional.empty();
    }

    // The sibling just before the match replaces the backup because it is nearer to the key; it is
    // a subtree when it has children and a leaf item otherwise.
    if (charIndexHasChild(item.selectedIndex - 1)) {
      loopVar.backupItemIndex = -1;
      loopVar.backup = new ItemSearchStruct(loopVar.curr.subTreeNumInLastLevel,
          getSubTreeIndexInChild(oldLevelStartCharIndex, item.selectedIndex - 1),
              loopVar.curr.levelStartCharIndex);
    } else {
      loopVar.backupItemIndex = mapStruct.itemNumberInDense
          + getNonChildIndex(item.selectedIndex - 1);
    }
    return Optional.empty();
  }

  /**
   * Seeds the backup from the nearest smaller first byte and runs searchExact. When no item is
   * found, a leaf backup is returned as it is; a subtree backup is followed down its last label at
   * each level until a childless label gives its largest key.
   */
  private int getItemIndex(byte[] key, int offset, int length) {
    int thisChar = key[offset] & 0xff;
    int backupItemIndex = -1;
    ItemSearchStruct backup = null;

    int backupChar = getPrevNodeIndexInDense(thisChar);
    if (backupChar != -1) {
      if (getDenseHasChild(backupChar)) {
        backup = new ItemSearchStruct(mapStruct.denseSubTreeNum,
                bitRank(DENSE_HASCHILD_BIT_START, DENSE_HASCHILD_BIT_START + backupChar) - 1, 0);
      } else {
        backupItemIndex = findNoChildIndexInDense(backupChar);
      }
    }
    ItemSearchResult isr = searchExact(backup, backupItemIndex, key, offset, length);
    if (isr.itemIndex >= 0) {
      return isr.itemIndex;
    }
    backupItemIndex = isr.backupItemIndex;
    backup = isr.backup;
    if (backupItemIndex != -1) {
      return backupItemIndex;
    }
    if (backup == null) {
      return -1;
    }

    // Each pass descends one level and stops at the first childless last label.
    while (true) {
      int levelEndCharIndexInclude = getLevelEndCharIndexInclude(backup);
      int searchStartCharIndexInclude = getSearchStartCharIndexInclude(
              backup, levelEndCharIndexInclude);
      int searchEndCharIndexInclude = getSearchEndCharIndexInclude(
              searchStartCharIndexInclude, levelEndCharIndexInclude);
      if (!charIndexHasChild(searchEndCharIndexInclude)) {
        return mapStruct.itemNumberInDense
            + getNonChildIndex(searchEndCharIndexInclude);
      } else {
        backup = new ItemSearchStruct(
            getSubTreeNumFromChild(backup.levelStartCharIndex, levelEndCharIndexInclude),
            getSubTreeIndexInChild(backup.levelStartCharIndex, searchEndCharIndexInclude),
                levelEndCharIndexInclude + 1);
      }
    }
  }

  /**
   * Counts set bits between the two inclusive bounds, one long at a time. Shifting left and then
   * right by endShift clears the bits above the end, and shifting right by bitStartBias drops the
   * bits below the start. For bits 3 to 5 of long 0, endShift is 58.
   */
  private int bitRank(int bitStartIndexInclude, int bitEndIndexInclude) {
    int ret = 0;
    int longStartIndex = bitStartIndexInclude >>> 6;
    int longEndIndexInclude = bitEndIndexInclude >>> 6;

    int bitStartBias = bitStartIndexInclude & 0x3f;

    for (int i = longStartIndex; i <= longEndIndexInclude; i++) {
      int bitEndBias = i == longEndIndexInclude ? (bitEndIndexInclude & 0x3f) : 63;
      int endShift = 63 - bitEndBias;
      ret += Long.bitCount((getLong(i) << endShift >>> endShift) >>> bitStartBias);
      // Only the first long is cut at the start.
      bitStartBias = 0;
    }
    return ret;
  }

  private boolean getDenseExist(int bit) {
    return getActiveBit(bit);
  }

  private boolean getDenseHasChild(int bit) {
    return getActiveBit(DENSE_HASCHILD_BIT_START + bit);
  }

  private boolean getActiveBit(int bitLocation) {
    int editIdx = bitLocation >>> 3;
    int mask = 1 << (bitLocation & 7);
    return (surfBuffer.get(editIdx) & mask) != 0;
  }

  private long getLong(int longIdx) {
    // Word 9 begins at byte 72.
    return surfBuffer.getLong(longIdx << 3);
  }

  private int getInt(int intIdx) {
    return surfBuffer.getInt(intIdx << 2);
  }

  /**
   * Child nodes follow the order of their parent labels, so a label's child index is the count of
   * child bits from the level start through that label, minus one.
   */
  private int getSubTreeIndexInChild(int levelStartCharIndex, int selectedCharIndex) {
    int activeNum = bitRank(mapStruct.sparseChildBitStart + levelStartCharIndex,
            selectedCharIndex + mapStruct.sparseChildBitStart);
    if (activeNum == 0) {
      throw new AssertionError();
    }
    return activeNum - 1;
  }

  /**
   * Labels 0..selected number selected+1, and activeBit of them have children; for leaf label 5
   * with two child labels before it, this gives leaf 3.
   */
  private int getNonChildIndex(int selectedCharIndex) {
    int activeBit = bitRank(mapStruct.sparseChildBitStart,
            selectedCharIndex + mapStruct.sparseChildBitStart);
    int ret = selectedCharIndex - activeBit;
    if (ret < 0) {
      throw new AssertionError();
    }
    return ret;
  }

  /**
   * Counts this level's child bits, which is the number of nodes on the next level.
   */
  private int getSubTreeNumFromChild(int levelStartCharIndex, int levelEndCharIndexInclude) {
    return bitRank(mapStruct.sparseChildBitStart + levelStartCharIndex,
        levelEndCharIndexInclude + mapStruct.sparseChildBitStart);
  }

  private boolean charIndexHasChild(int selectedCharIndex) {
    return getActiveBit(mapStruct.sparseChildBitStart + selectedCharIndex);
  }

  private FitCharItem getFitCharIndex(
          int searchStartCharIndexInclude, int searchEndCharIndexInclude, int selectedChar) {
    // Ranges of at most four labels are scanned in a line; larger ones use a binary search. Both
    // return the exact label, or else the largest label below the target with isExact false.
    if (searchEndCharIndexInclude - searchStartCharIndexInclude < 3) {
      return getFitCharIndexLinear(
              searchStartCharIndexInclude, searchEndCharIndexInclude, selectedChar).orElse(null);
    }
    return getFitCharIndexBinary(
            searchStartCharIndexInclude, searchEndCharIndexInclude, selectedChar).orElse(null);
  }

  /**
   * Labels in a node ascend, so the search narrows while lastIndex keeps the last label below the
   * target.
   */
  private Optional<FitCharItem> getFitCharIndexBinary(
          int searchStartCharIndexInclude, int searchEndCharIndexInclude, int selectedChar) {
    int lastIndex = -1;
    int left = searchStartCharIndexInclude;
    int right = searchEndCharIndexInclude;
    while (left <= right) {
      int mid = left + ((right - left) >>> 1);
      int bitStart = SPARSE_LABEL_BIT_START + (mid << 3);
      int byteStart = bitStart >>> 3;
      int selectedValue = surfBuffer.get(byteStart) & 0xff;

      // A 0xff label at the start of a node that has more labels is read as -1, the end marker
      // added to a key that prefixes the next key, so it ranks below every byte.
      if (selectedValue == 255
              && mid == searchStartCharIndexInclude && mid != searchEndCharIndexInclude) {
        selectedValue = -1;
      }

      if (selectedChar == selectedValue) {
        return Optional.of(new FitCharItem(mid, true));
      }
      if (selectedValue < selectedChar) {
        lastIndex = mid;
        left = mid + 1;
      } else {
        right = mid - 1;
      }
    }
    return lastIndex == -1 ? Optional.empty() : Optional.of(new FitCharItem(lastIndex, false));
  }

  private Optional<FitCharItem> getFitCharIndexLinear(
          int searchStartCharIndexInclude, int searchEndCharIndexInclude, int selectedChar) {
    int lastIndex = -1;
    for (int i = searchStartCharIndexInclude; i <= searchEndCharIndexInclude; i++) {
      int bitStart = SPARSE_LABEL_BIT_START + (i << 3);
      int byteStart = bitStart >>> 3;
      int selectedValue = surfBuffer.get(byteStart) & 0xff;

      if (selectedValue == 255
              && i == searchStartCharIndexInclude && i != searchEndCharIndexInclude) {
        selectedValue = -1;
      }

      if (selectedChar == selectedValue) {
        return Optional.of(new FitCharItem(i, true));
      }
      // Labels ascend, so the first label above the target ends the scan.
      if (selectedValue < selectedChar) {
        lastIndex = i;
      } else {
        break;
      }
    }
    return lastIndex == -1 ? Optional.empty() : Optional.of(new FitCharItem(lastIndex, false));
  }

  /**
   * A node ends one label before the next node-start bit after its first label, or at the level's
   * end when it is the last node.
   */
  private int getSearchEndCharIndexInclude(int searchStartCharIndexInclude,
                                            int levelEndCharIndexInclude) {
    int selectedBit = bitIndexUntilRank(searchStartCharIndexInclude
            + mapStruct.sparseLoudsBitStart + 1,
        levelEndCharIndexInclude + mapStruct.sparseLoudsBitStart, 1);
    if (selectedBit == -1) {
      selectedBit = levelEndCharIndexInclude + mapStruct.sparseLoudsBitStart;
    } else {
      selectedBit--;
    }
    return selectedBit - mapStruct.sparseLoudsBitStart;
  }

  /**
   * Node k starts at the (k + 1)-th node-start bit in the level.
   */
  private int getSearchStartCharIndexInclude(
          ItemSearchStruct struct, int levelEndCharIndexInclude) {
    int selectedBit = bitIndexUntilRank(struct.levelStartCharIndex + mapStruct.sparseLoudsBitStart,
        levelEndCharIndexInclude + mapStruct.sparseLoudsBitStart,
        struct.subTreeIndexInLastLevel + 1);
    if (selectedBit == -1) {
      throw new AssertionError("data error!");
    }
    return selectedBit - mapStruct.sparseLoudsBitStart;
  }

  /**
   * The level's first label has a node-start bit, so counting from the label after it, the
   * subTreeNumInLastLevel-th such bit is the next level's first label. The deepest level has no
   * such bit and ends at the last sparse label.
   */
  private int getLevelEndCharIndexInclude(ItemSearchStruct struct) {
    if (struct.subTreeNumInLastLevel <= 0) {
      throw new AssertionError();
    }
    int selectedBit = bitIndexUntilRank(struct.levelStartCharIndex
            + mapStruct.sparseLoudsBitStart + 1,
        mapStruct.endBitExclude - 1, struct.subTreeNumInLastLevel);
    if (selectedBit == -1) {
      selectedBit = mapStruct.endBitExclude - 1;
    } else {
      selectedBit--;
    }
    return selectedBit - mapStruct.sparseLoudsBitStart;
  }

  private int getBlockLengthByIndex(int index) {
    return getInt(mapStruct.blockLenIntStart + index);
  }

  /**
   * Item indexes count dense leaves first and then sparse leaves in label order.
   */
  private long getBlockOffsetByIndex(int index) {
    return getLong(mapStruct.blockOffsetLongStart + index);
  }

  /**
   * Dense leaves take item indexes in byte order, so a one-byte key's index is the number of
   * existing childless first bytes below it.
   */
  private int findNoChildIndexInDense(int current) {
    int index = 0;
    for (int loop = 0; loop < current; loop++) {
      if (getDenseExist(loop) && !getDenseHasChild(loop)) {
        index++;
      }
    }
    return index;
  }


  /**
   * Returns the absolute index of the maxRankNum-th set bit in the inclusive range, or -1. retBit
   * is the absolute index of bit 0 of the masked word, so a first word entered at bias 10 moves it
   * by 54 to the next word.
   */
  private int bitIndexUntilRank(int bitStart, int bitEndInclude, int maxRankNum) {
    if (maxRankNum == 0) {
      throw new AssertionError();
    }

    int currActiveNum = 0;

    int longStartIndex = bitStart >>> 6;
    int longEndIndexInclude = bitEndInclude >>> 6;

    int bitStartBias = bitStart & 0x3f;

    int retBit = bitStart;
    for (int i = longStartIndex; i <= longEndIndexInclude; i++) {
      int bitEndBias = i == longEndIndexInclude ? (bitEndInclude & 0x3f) : 63;
      int endShift = 63 - bitEndBias;
      long tmp = (getLong(i) << endShift >>> endShift) >>> bitStartBias;
      int bitCount = Long.bitCount(tmp);
      if (bitCount + currActiveNum >= maxRankNum) {
        int selectVal = select(tmp, maxRankNum - currActiveNum);
        if (selectVal == -1) {
          throw new AssertionError();
        }
        return retBit + selectVal;
      }
      currActiveNum += bitCount;
      retBit += 64 - bitStartBias;
      bitStartBias = 0;
    }
    return -1;
  }

  /**
   * Section boundaries rebuilt from the header: bit indexes into the body, except the two array
   * starts.
   */
  private static final class LoudsTriesMapStruct {

    private final int endBitExclude;
    private final int sparseChildBitStart;
    private final int sparseLoudsBitStart;

    private final int blockOffsetLongStart;
    private final int blockLenIntStart;

    private final int denseSubTreeNum;
    private final int itemNumberInDense;

    LoudsTriesMapStruct(int sparseCharLen, int itemNum,
                         int denseSubTreeNum, int itemNumberInDense) {
      // Labels take eight bits each; child and node-start bits take one bit per label.
      sparseChildBitStart = SPARSE_LABEL_BIT_START + (sparseCharLen << 3);
      // Overflow throws ArithmeticException instead of wrapping.
      sparseLoudsBitStart = Math.addExact(sparseChildBitStart, sparseCharLen);
      endBitExclude = Math.addExact(sparseLoudsBitStart, sparseCharLen);

      // Offsets start at the first whole long after the bit arrays; with 2 labels endBitExclude is
      // 532, bit 531 lies in long 8, and offsets begin at long 9.
      blockOffsetLongStart = (((endBitExclude - 1) >>> 6) + 1);
      // Lengths follow the itemNum offsets, and doubling turns a long index into an int index: (9
      // + 2) * 2 = 22.
      blockLenIntStart = (blockOffsetLongStart + itemNum) << 1;

      this.denseSubTreeNum = denseSubTreeNum;
      this.itemNumberInDense = itemNumberInDense;
    }
  }

  private static class KeyMatrixObject {
    final byte[][] keyMatrix;
    final int[] sharedPrefixLen;
    /**
     * Starts at -1 so that, with one decrement for each later key, each key's first byte leaves
     * the total.
     */
    int sparseCharLen = -1;
    int itemNumFromDense = 0;
    int denseSubTreeNum = 0;

    KeyMatrixObject(List<Item> items) {
      keyMatrix = new byte[items.size()][];
      sharedPrefixLen = new int[keyMatrix.length];
      init(items);
    }

    /**
     * For keys ab and ac: 4 bytes, minus 1, minus 1 for the second key, gives 2 labels, b and c,
     * and sharedPrefixLen[1] is 1.
     */
    void init(List<Item> items) {
      int index = 0;
      for (Item item : items) {
        keyMatrix[index++] = item.key;
        sparseCharLen += item.key.length;
      }
      for (index = 1; index < keyMatrix.length; index++) {
        sparseCharLen--;
        int minLen = Math.min(keyMatrix[index - 1].length, keyMatrix[index].length);
        for (int j = 0; j < minLen; j++) {
          if (keyMatrix[index - 1][j] != keyMatrix[index][j]) {
            break;
          }
          // Counts the leading bytes this key shares with the key before it.
          sharedPrefixLen[index]++;
          // The first shared byte was already removed by the per-key decrement.
          if (j > 0) {
            sparseCharLen--;
          }
        }
        // When a key extends the one before it, the earlier key gets a trailing 0xff end marker
        // and one more label, so a and ab store a followed by 0xff.
        if (startsWith(keyMatrix[index], keyMatrix[index - 1])) {
          byte[] tmp = new byte[keyMatrix[index - 1].length + 1];
          System.arraycopy(keyMatrix[index - 1], 0, tmp, 0, tmp.length - 1);
          tmp[tmp.length - 1] = -1;
          keyMatrix[index - 1] = tmp;
          sparseCharLen++;
        }
        // Each key is classified one step late, after any end marker is added: length 1 is a dense
        // leaf, and otherwise a new first byte opens a level-one node.
        if (keyMatrix[index - 1].length == 1) {
          itemNumFromDense++;
        } else if (sharedPrefixLen[index - 1] == 0) {
          denseSubTreeNum++;
        }
      }
      if (keyMatrix[keyMatrix.length - 1].length == 1) {
        itemNumFromDense++;
      } else if (sharedPrefixLen[sharedPrefixLen.length - 1] == 0) {
        denseSubTreeNum++;
      } else {
        LOG.debug("init keyMatrix");
      }
    }

    void serialize(DataOutput out, List<Item> items) throws IOException {
      int itemNum = items.size();
      LoudsTriesMapStruct struct = new LoudsTriesMapStruct(
              sparseCharLen, itemNum, denseSubTreeNum, itemNumFromDense);

      // The last length's int index halved gives its long; one is added to count that long, and
      // two more longs cover the header. For 22 and 2 items this gives (23 >>> 1) + 3 = 14 longs.
      int longSize = (struct.blockLenIntStart + itemNum - 1 >>> 1) + 3;
      ByteBuffer tmp = ByteBuffer.allocate(longSize << 3).order(ByteOrder.LITTLE_ENDIAN);
      tmp.putInt(sparseCharLen);
      tmp.putInt(itemNum);
      tmp.putInt(denseSubTreeNum);
      tmp.putInt(itemNumFromDense);
      // The body slice begins after the header, so the bit indexes written here match the reader's
      // slice.
      ByteBuffer sliceBuffer = tmp.slice().order(ByteOrder.LITTLE_ENDIAN);
      serializeToBuffer(sliceBuffer, struct, items);
      // The writes used absolute puts and a slice, so the backing array holds the full header and
      // body.
      out.write(tmp.array());
    }

    private void serializeToBuffer(ByteBuffer buffer,
                                    LoudsTriesMapStruct struct, List<Item> items) {
      int itemIndex = 0;
      boolean isToBottomLayer = true;
      // dense
      int index;
      for (index = 0; index < keyMatrix.length; index++) {
        if (keyMatrix[index].length > 0) {
          isToBottomLayer = false;
          // Keys sharing a first byte set the same bits; only one-byte keys store a value at this
          // level.
          activeBit(buffer, keyMatrix[index][0] & 0xff);
          if (keyMatrix[index].length > 1) {
            activeBit(buffer, DENSE_HASCHILD_BIT_START + (keyMatrix[index][0] & 0xff));
          } else {
            ValueInfo info = items.get(index).info;
            // + binds tighter than <<, so the byte offset is (start + itemIndex) * 8.
            buffer.putLong(struct.blockOffsetLongStart + itemIndex << 3, info.blockOffset);
            buffer.putInt(struct.blockLenIntStart + itemIndex << 2, info.blockLength);
            itemIndex++;
          }
        }
      }

      // sparse
      int layers = 1;
      int charIdx = 0;
      // Level by level, each key adds its byte at this depth unless the previous key already
      // supplied that label, which keeps the labels of one level in key order.
      do {
        isToBottomLayer = true;
        for (index = 0; index < keyMatrix.length; index++) {
          if (keyMatrix[index].length > layers && sharedPrefixLen[index] <= layers) {
            isToBottomLayer = false;
            putSparseLabel(buffer, charIdx, keyMatrix[index][layers]);
            // A byte before the key's last one leads to a child node; the last byte is a leaf and
            // takes the next item index.
            if (layers < keyMatrix[index].length - 1) {
              activeBit(buffer, charIdx + struct.sparseChildBitStart);
            } else {
              ValueInfo info = items.get(index).info;
              buffer.putLong(struct.blockOffsetLongStart + itemIndex << 3, info.blockOffset);
              buffer.putInt(struct.blockLenIntStart + itemIndex << 2, info.blockLength);
              itemIndex++;
            }
            // A shared prefix shorter than the depth means the parent differs, so this label opens
            // a new node.
            if (sharedPrefixLen[index] < layers) {
              activeBit(buffer, charIdx + struct.sparseLoudsBitStart);
            }
            charIdx++;
          }
        }
        // The loop stops after a level to which no key added a label.
        layers++;
      } while (!isToBottomLayer);
    }
  }

  /**
   * Names one node: the node count of its level, its position in that level, and the level's first
   * label.
   */
  private static class ItemSearchStruct {
    private final int subTreeNumInLastLevel;
    private final int subTreeIndexInLastLevel;
    private final int levelStartCharIndex;

    ItemSearchStruct(int subTreeNumInLastLevel,
                      int subTreeIndexInLastLevel, int levelStartCharIndex) {
      this.subTreeNumInLastLevel = subTreeNumInLastLevel;
      this.subTreeIndexInLastLevel = subTreeIndexInLastLevel;
      this.levelStartCharIndex = levelStartCharIndex;
    }
  }

  /**
   * itemIndex is -1 unless an item was found; the backup fields then hold the nearest smaller
   * entry, or neither is set when none exists.
   */
  private static class ItemSearchResult {
    final ItemSearchStruct backup;
    final int itemIndex;
    final int backupItemIndex;

    ItemSearchResult(ItemSearchStruct backup, int itemIndex, int backupItemIndex) {
      this.backup = backup;
      this.itemIndex = itemIndex;
      this.backupItemIndex = backupItemIndex;
    }
  }

  /**
   * State that searchExact and searchSingleChar share from byte to byte; curr is the node in which
   * the next byte is looked up.
   */
  private static class SearchExactLoopVariable {
    int backupItemIndex;
    ItemSearchStruct backup;
    ItemSearchStruct curr;
    int thisChar;
  }

  /**
   * isExact false means selectedIndex is the largest label below the target.
   */
  private static class FitCharItem {
    int selectedIndex;
    boolean isExact;

    FitCharItem(int selectedIndex, boolean isExact) {
      this.selectedIndex = selectedIndex;
      this.isExact = isExact;
    }
  }
}
