/*
 * Builds a byte array by copying chunks into a backing array at a write position that each put
 * advances by the chunk length. Without growth enabled, writing past capacity throws
 * ArrayIndexOutOfBoundsException. With growth enabled, the backing array is replaced by one of
 * exactly the needed size, and the bytes written so far are carried over.
 */
package org.apache.hadoop.hbase.hindex.global.util;

import org.apache.yetus.audience.InterfaceAudience;

/**
 * 这是一个byte数组构造器. 通过put方法放入不同的byte数组, 最后调用array方法输出成一个byte数组.<br><br>
 * 初始容量是确定的, 并且适合放入一些长度确定的val. 如果新的val过大, 则会抛出ArrayIndexOutOfBoundsException.
 * 如果不能很好的确定val加入数据后的长度, 可以设置isGrowJustIfNeeded为true, 这样可以支持动态加长
 */
@InterfaceAudience.Private
public class ByteArrayBuilder {

  /**
   * Next write offset, kept as a short and widened to int when compared with lengths.
   */
  private short pos;
  private byte[] store;
  private boolean isGrowJustIfNeeded = false;

  public ByteArrayBuilder(int size) {
    this(size, false);
  }

  public ByteArrayBuilder(int size, boolean isGrowJustIfNeeded) {
    store = new byte[size];
    pos = 0;
    this.isGrowJustIfNeeded = isGrowJustIfNeeded;
  }

  public void put(byte[] src, int offset, int length) {
    // Example: capacity 8, pos 6 and length 4 need 10 bytes, so this either throws or, when
    // growing, reallocates to exactly 10 bytes.
    if (pos + length > store.length) {
      if (!isGrowJustIfNeeded) {
        throw new ArrayIndexOutOfBoundsException();
      }
      byte[] storeTemp = new byte[pos + length];
      System.arraycopy(store, 0, storeTemp, 0, pos);
      System.arraycopy(src, offset, storeTemp, pos, length);
      store = storeTemp;
      pos = (short) storeTemp.length;
    } else {
      System.arraycopy(src, offset, store, pos, length);
      pos += length;
    }
  }

  public void put(byte[] src) {
    put(src, 0, src.length);
  }

  public static ByteArrayBuilder allocate(int size) {
    return allocate(size, false);
  }

  public static ByteArrayBuilder allocate(int size, boolean isGrowJustIfNeeded) {
    return new ByteArrayBuilder(size, isGrowJustIfNeeded);
  }

  public short position() {
    return pos;
  }

  public void position(int newPosition) {
    if (newPosition > store.length) {
      if (!isGrowJustIfNeeded) {
        throw new ArrayIndexOutOfBoundsException();
      }
      byte[] storeTemp = new byte[newPosition];
      System.arraycopy(store, 0, storeTemp, 0, pos);
      store = storeTemp;
      pos = (short) storeTemp.length;
    } else {
      pos = (short) newPosition;
    }
  }

  /**
   * Returns the backing array itself at its full length, not cut down to position().
   */
  public byte[] array() {
    return store;
  }

  /**
   * Copies length bytes starting at offset into a new array, independent of position().
   */
  public byte[] array(int offset, int length) {
    byte[] subArray = new byte[length];
    System.arraycopy(store, offset, subArray, 0, length);
    return subArray;
  }

}
