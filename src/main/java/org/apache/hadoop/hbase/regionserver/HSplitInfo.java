package org.apache.hadoop.hbase.regionserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.SplitType;
import org.apache.hadoop.hbase.client.RegionInfo;
import org.apache.hadoop.hbase.client.RegionInfoBuilder;
import org.apache.hadoop.hbase.exceptions.DeserializationException;
import org.apache.hadoop.hbase.protobuf.ProtobufMagic;
import org.apache.hadoop.hbase.protobuf.ProtobufUtil;
import org.apache.hadoop.hbase.shaded.com.google.protobuf.InvalidProtocolBufferException;
import org.apache.hadoop.hbase.shaded.com.google.protobuf.MessageLite;
import org.apache.hadoop.hbase.shaded.com.google.protobuf.UninitializedMessageException;
import org.apache.hadoop.hbase.util.ByteStringer;
import org.apache.hadoop.io.DataInputBuffer;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableUtils;
import org.apache.yetus.audience.InterfaceAudience;

/**
 * A Writable holder of split information: the split type together with either the daughter
 * regions or the split keys and the common region id.
 */
@InterfaceAudience.Private
public class HSplitInfo implements Writable{

  private SplitType type;
  private byte[] daughters;
  private byte[][] splits;
  private long commonRegionId;

  public HSplitInfo() {
    // for Writable
  }

  public HSplitInfo(byte[] daughterRegions) {
    this.type = SplitType.NORMAL_SPLIT;
    this.daughters = daughterRegions;
  }

  public HSplitInfo(byte[][] splitKeys, long rid) {
    this.type = SplitType.MULTI_SPLIT;
    this.splits = splitKeys;
    this.commonRegionId = rid;
  }

  public SplitType getType() {
    return type;
  }

  public void setType(SplitType type) {
    this.type = type;
  }

  public byte[] getDaughters() {
    return daughters;
  }

  public void setDaughters(byte[] daughters) {
    this.daughters = daughters;
  }

  public byte[][] getSplits() {
    return splits;
  }

  public long getCommonRegionId() {
    return commonRegionId;
  }

  @Override
  @Deprecated
  public void readFields(DataInput in) throws IOException {
    // The first varint is the SplitType ordinal; an out-of-range value throws
    // ArrayIndexOutOfBoundsException.
    this.type = SplitType.values()[WritableUtils.readVInt(in)];
    if (type.equals(SplitType.NORMAL_SPLIT)) {
      daughters = WritableUtils.readCompressedByteArray(in);
      return;
    }
    // Field order must match write: split count, then common region id, then each compressed split
    // key.
    int size = WritableUtils.readVInt(in);
    splits = new byte[size][];
    commonRegionId = WritableUtils.readVLong(in);
    for (int i=0; i<size; i++) {
      splits[i] = WritableUtils.readCompressedByteArray(in);
    }
  }

  @Deprecated
  private void readFields(byte[] bytes, int offset, int len) throws IOException {
    // Rejects null or empty input before decoding, since an empty buffer cannot hold even the
    // type.
    if (bytes == null || len <= 0) {
      throw new IllegalArgumentException("Can't build a writable with empty " + "bytes array");
    }
    DataInputBuffer in = new DataInputBuffer();
    try {
      in.reset(bytes, offset, len);
      this.readFields(in);
    } finally {
      in.close();
    }
  }

  @Override
  @Deprecated
  /*Writable*/
  public void write(DataOutput out) throws IOException {
    // Writes the type ordinal first; readFields relies on it to choose between the daughters
    // layout and the splits layout.
    WritableUtils.writeVInt(out, this.type.ordinal());
    if (this.type.equals(SplitType.NORMAL_SPLIT)) {
      WritableUtils.writeCompressedByteArray(out, daughters);
      return;
    }
    // A null splits array is written as count 0, so it reads back as an empty array, not null.
    WritableUtils.writeVInt(out, this.splits == null ? 0 : this.splits.length);
    WritableUtils.writeVLong(out, this.commonRegionId);
    if (splits != null) {
      for (byte[] split : splits) {
        WritableUtils.writeCompressedByteArray(out, split);
      }
    }
  }

  /**
   * Returns a protobuf message (SplitInfo) with the contents of the current instance
   * @return the pb message
   */
  SplitInfo convert() {
    return convert(this);
  }

  /**
   * Returns a protobuf message (SplitInfo) build from param info
   * @param info the HSplitInfo to build the pb object from
   * @return the pb object
   */
  public static SplitInfo convert(HSplitInfo info) {
    if (info == null) {
      return null;
    }

    SplitInfo.Builder builder = SplitInfo.newBuilder();
    // The type is stored by ordinal, so reordering SplitType constants would change the meaning of
    // stored data.
    builder.setType(info.getType().ordinal());
    if (info.getType() == SplitType.NORMAL_SPLIT) {
      if (info.getDaughters() != null) {
        builder.setDaughters(ByteStringer.wrap(info.getDaughters()));
      }
    } else {
      // The common region id is set only for non-normal splits; for NORMAL_SPLIT it is dropped and
      // reads back as 0.
      builder.setCommonRegionId(info.getCommonRegionId());
      if (info.getSplits() != null) {
        for (byte[] split : info.getSplits()) {
          builder.addSplits(ByteStringer.wrap(split));
        }
      }
    }
    return builder.build();
  }

  /**
   * Build an HSplitInfo instance from the param information
   * @param proto the pb instance
   * @return An HSplitInfo instance
   */
  public static HSplitInfo convert(SplitInfo proto) {
    if (proto == null) {
      return null;
    }

    SplitType splitType = SplitType.values()[proto.getType()];
    byte[] daughters = null;
    // Sized up front from the splits count; left unused on the NORMAL_SPLIT path.
    byte[][] splits = new byte[proto.getSplitsCount()][];

    HSplitInfo si;
    if (splitType == SplitType.NORMAL_SPLIT) {
      if (proto.hasDaughters()) {
        daughters = proto.getDaughters().toByteArray();
      }
      si = new HSplitInfo(daughters);
    } else {
      long commonRegionId = proto.getCommonRegionId();
      for (int i=0; i<proto.getSplitsCount(); i++) {
        splits[i] = proto.getSplits(i).toByteArray();
      }
      si = new HSplitInfo(splits, commonRegionId);
    }
    return si;
  }

  /**
   * @return This instance serialized as protobuf bytes prefixed with the pb magic
   */
  public byte [] toByteArray() {
    byte [] bytes = this.convert().toByteArray();
    return ProtobufUtil.prependPBMagic(bytes);
  }

  public static HSplitInfo parseFromOrNull(final byte [] bytes) {
    if (bytes == null) return null;
    try {
      return HSplitInfo.parseFromOrNull(bytes, 0, bytes.length);
    } catch (UninitializedMessageException e) {
      return null;
    }
  }

  public static HSplitInfo parseFromOrNull(final byte [] bytes, int offset, int len) {
    if (bytes == null || len <= 0) return null;
    try {
      return HSplitInfo.parseFrom(bytes, offset, len);
    } catch (DeserializationException e) {
      return null;
    }
  }

  public static HSplitInfo parseFrom(final byte [] bytes)
    throws DeserializationException {
    if (bytes == null) return null;
    return parseFrom(bytes, 0, bytes.length);
  }

  public static HSplitInfo parseFrom(final byte[] bytes, int offset, int len)
    throws DeserializationException {
    // Bytes starting with the pb magic are parsed as protobuf; anything else falls back to the
    // older Writable layout.
    if (ProtobufUtil.isPBMagicPrefix(bytes, offset, len)) {
      int pblen = ProtobufUtil.lengthOfPBMagic();
      SplitInfo si;
      try {
        // Skips the magic prefix: parses len minus the magic length bytes starting right after it.
        si = SplitInfo.newBuilder().mergeFrom(
          bytes, pblen + offset, len - pblen).build();
        return HSplitInfo.convert(si);
      } catch (InvalidProtocolBufferException e) {
        throw new DeserializationException(e);
      }
    } else {
      try {
        HSplitInfo si = new HSplitInfo();
        si.readFields(bytes, offset, len);
        return si;
      } catch (IOException e) {
        throw new DeserializationException(e);
      }
    }
  }

  public byte[] toDelimitedByteArray() throws IOException {
    return HSplitInfo.toDelimitedByteArray(this.convert());
  }

  public static HSplitInfo parseFrom(final DataInputStream in) throws IOException {
    // I need to be able to move back in the stream if this is not a pb
    // serialization so I can do the Writable decoding instead.
    int pblen = ProtobufUtil.lengthOfPBMagic();
    byte[] pbuf = new byte[pblen];
    // Marks the stream before reading the magic so a non-protobuf payload can be rewound and
    // reread as a Writable.
    if (in.markSupported()) { //read it with mark()
      in.mark(pbuf.length);
    }

    int read = in.read(pbuf);
    // A short read here means the stream is too short to hold even the magic prefix.
    if (read != pbuf.length) {
      throw new IOException("read=" + read + ", wanted=" + pbuf.length);
    }
    if (ProtobufUtil.isPBMagicPrefix(pbuf)) {
      // The protobuf message itself is length-delimited after the magic, matching
      // toDelimitedByteArray.
      return HSplitInfo.convert(SplitInfo.parseDelimitedFrom(in));
    } else {
      if (in.markSupported()) {
        in.reset();
        HSplitInfo si = new HSplitInfo();
        si.readFields(in);
        return si;
      } else {
        // Put the already consumed prefix back in front of the rest of the stream
        ByteArrayInputStream bais = new ByteArrayInputStream(pbuf);
        // Without mark support the consumed magic-length bytes are put back by prepending them to
        // the remaining stream.
        SequenceInputStream sis = new SequenceInputStream(bais, in); // Concatenate input streams
        HSplitInfo si = new HSplitInfo();
        si.readFields(new DataInputStream(sis));
        return si;
      }
    }
  }

  public static byte [] toDelimitedByteArray(HSplitInfo...infos)
    throws IOException {
    // Serializes each info first to know the total length, then copies them back to back into one
    // array.
    byte[][] bytes = new byte[infos.length][];
    int size = 0;
    for (int i = 0; i < infos.length; i++) {
      bytes[i] = infos[i].toDelimitedByteArray();
      size += bytes[i].length;
    }
    byte [] result = new byte[size];
    int offset = 0;
    for (byte [] b: bytes) {
      System.arraycopy(b, 0, result, offset, b.length);
      offset += b.length;
    }
    return result;
  }

  public static byte [] toDelimitedByteArray(MessageLite m) throws IOException {
    // Allocate arbitrary big size so we avoid resizing.
    ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
    // Each delimited record is the pb magic followed by a varint length and the message, so
    // parseFrom(DataInputStream) can split concatenated records.
    baos.write(ProtobufMagic.PB_MAGIC);
    m.writeDelimitedTo(baos);
    return baos.toByteArray();
  }

  /**
   * Parses an HSplitInfo from a buffer containing the information
   *
   * @param bytes The buffer to parse
   * @param offset The offset within the buffer which should be parsed
   * @param length The length of the buffer to parse
   * @return A list of parsed HSplitInfo objects
   * @throws IOException If the buffer cannot be parsed
   */
  public static List<HSplitInfo> parseDelimitedFrom(byte[] bytes, int offset, int length)
      throws IOException {
    if (bytes == null) {
      throw new IllegalArgumentException("Can't build an object with empty bytes array");
    }

    DataInputBuffer in = new DataInputBuffer();
    List<HSplitInfo> sis = new ArrayList<>();
    try {
      in.reset(bytes, offset, length);
      // Reads records until the buffer is exhausted; a truncated final record raises IOException.
      while (in.available() > 0) {
        HSplitInfo si = parseFrom(in);
        sis.add(si);
      }
    } finally {
      in.close();
    }
    return sis;
  }

  /**
   * Builds a list of HRegionInfo objects based on this current SplitInfo instance.<br><br>
   *
   * The resulting list is built from the start/end keys contained in the SplitInfo's splits array.
   * For ex:
   *
   *  Given a parent with start-key "ss" and end-key "sz",
   *  and multi-split with split keys ["sa", "sb", "sc", "sd", "se"],
   *  the method will generate six children with the following start-end keys:
   *  ["ss" - "sa"], ["sa" - "sb"], ["sb" - "sc"], ["sc" - "sd"], ["sd" - "se"], ["se" - "sz"]
   *
   * @param si the HSplitInfo
   * @return a list of region infos representing the new children regions
   */
  public static List<RegionInfo> createHRegionInfoForChildren(RegionInfo parent, HSplitInfo si) {
    // Only multi-splits with at least one key produce children; other cases return null, not an
    // empty list.
    if (si == null || si.getType() != SplitType.MULTI_SPLIT)
      return null;
    byte[][] splitKeys = si.getSplits();
    int keys;
    if (splitKeys == null || (keys=splitKeys.length) == 0)
      return null;
    long rid = si.getCommonRegionId();
    byte[] startKey = parent.getStartKey();
    byte[] endKey = parent.getEndKey();
    List<RegionInfo> children = new ArrayList<>(keys);
    // Loops keys+1 times: n split keys yield n+1 children, e.g. 5 keys give 6 regions, the first
    // starting at the parent start key and the last ending at the parent end key.
    for (int i=0; i<=keys; i++) {
      RegionInfoBuilder rBuilder = RegionInfoBuilder.newBuilder(parent.getTable());
      children.add(rBuilder
          .setStartKey((i == 0) ? startKey : splitKeys[i-1])
          .setEndKey((i == keys) ? endKey : splitKeys[i])
          .setSplit(false).setRegionId(rid).build());
    }
    return children;
  }
}
