/*
 * Hand-written protobuf message recording how a region split: a SplitType ordinal, daughter bytes,
 * a shared region id and a list of split keys. writeTo, getSerializedSize and Builder.mergeFrom
 * each encode the field numbers and wire types themselves, so any change to the fields must be
 * made in all three at once. Messages are built only through Builder, whose build refuses a
 * message without a type.
 */
package org.apache.hadoop.hbase.regionserver;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.shaded.com.google.protobuf.AbstractMessageLite;
import org.apache.hadoop.hbase.shaded.com.google.protobuf.ByteString;
import org.apache.hadoop.hbase.shaded.com.google.protobuf.CodedInputStream;
import org.apache.hadoop.hbase.shaded.com.google.protobuf.CodedOutputStream;
import org.apache.hadoop.hbase.shaded.com.google.protobuf.ExtensionRegistryLite;
import org.apache.hadoop.hbase.shaded.com.google.protobuf.Parser;
import org.apache.yetus.audience.InterfaceAudience;

/**
 * The protobuf message of HSplitInfo, on the protobuf 2.5 runtime that HBase relocates:
 * <pre>
 * message SplitInfo {
 *   required int32 type = 1;              // SplitType ordinal
 *   optional bytes daughters = 2;
 *   optional int64 common_region_id = 3;
 *   repeated bytes splits = 4;
 * }
 * </pre>
 * No protoc 2.5 exists for every machine this builds on, so the wire format is written here.
 */
@InterfaceAudience.Private
public final class SplitInfo extends AbstractMessageLite {
  /**
   * Built partially, so its type is unset and isInitialized is false.
   */
  private static final SplitInfo DEFAULT = new Builder().buildPartial();

  private final Integer type;
  private final ByteString daughters;
  private final long commonRegionId;
  private final List<ByteString> splits;

  private SplitInfo(Builder builder) {
    this.type = builder.type;
    this.daughters = builder.daughters;
    this.commonRegionId = builder.commonRegionId;
    // Copies the builder's list, so splits added to the builder after build leave this message
    // unchanged.
    this.splits = new ArrayList<>(builder.splits);
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public static SplitInfo parseDelimitedFrom(InputStream in) throws IOException {
    Builder builder = newBuilder();
    // Returns null when mergeDelimitedFrom reports no message left in the stream, and throws from
    // build when a message was read without a type.
    return builder.mergeDelimitedFrom(in) ? builder.build() : null;
  }

  public int getType() {
    // An unset type reads as 0, the ordinal of NORMAL_SPLIT.
    return type == null ? 0 : type;
  }

  public boolean hasDaughters() {
    return daughters != null;
  }

  public ByteString getDaughters() {
    return hasDaughters() ? daughters : ByteString.EMPTY;
  }

  public long getCommonRegionId() {
    return commonRegionId;
  }

  public int getSplitsCount() {
    return splits.size();
  }

  public ByteString getSplits(int index) {
    return splits.get(index);
  }

  @Override
  public void writeTo(CodedOutputStream out) throws IOException {
    out.writeInt32(1, getType());
    if (hasDaughters()) {
      out.writeBytes(2, daughters);
    }
    // Field 3 is written even when it is zero, and getSerializedSize always counts it too, so the
    // two sizes stay equal.
    out.writeInt64(3, commonRegionId);
    for (ByteString split : splits) {
      out.writeBytes(4, split);
    }
  }

  @Override
  public int getSerializedSize() {
    int size = CodedOutputStream.computeInt32Size(1, getType())
      + CodedOutputStream.computeInt64Size(3, commonRegionId);
    if (hasDaughters()) {
      size += CodedOutputStream.computeBytesSize(2, daughters);
    }
    for (ByteString split : splits) {
      size += CodedOutputStream.computeBytesSize(4, split);
    }
    return size;
  }

  @Override
  public Parser<SplitInfo> getParserForType() {
    // No parser object exists; parsing goes through the builder's mergeFrom.
    throw new UnsupportedOperationException("Use SplitInfo.newBuilder().mergeFrom(..)");
  }

  @Override
  public Builder newBuilderForType() {
    return newBuilder();
  }

  @Override
  public Builder toBuilder() {
    Builder builder = newBuilder();
    builder.type = type;
    builder.daughters = daughters;
    builder.commonRegionId = commonRegionId;
    builder.splits.addAll(splits);
    return builder;
  }

  @Override
  public SplitInfo getDefaultInstanceForType() {
    return DEFAULT;
  }

  @Override
  public boolean isInitialized() {
    return type != null;
  }

  public static final class Builder extends AbstractMessageLite.Builder<Builder> {
    private Integer type;
    private ByteString daughters;
    private long commonRegionId;
    private final List<ByteString> splits = new ArrayList<>();

    public Builder setType(int type) {
      this.type = type;
      return this;
    }

    public Builder setDaughters(ByteString daughters) {
      this.daughters = daughters;
      return this;
    }

    public Builder setCommonRegionId(long commonRegionId) {
      this.commonRegionId = commonRegionId;
      return this;
    }

    public Builder addSplits(ByteString split) {
      splits.add(split);
      return this;
    }

    @Override
    public Builder mergeFrom(CodedInputStream in, ExtensionRegistryLite registry)
        throws IOException {
      while (true) {
        // Each tag is the field number shifted left by three plus the wire type: 8 is field 1 as a
        // varint, 18 is field 2 length-delimited (2*8+2), 24 is field 3 as a varint and 34 is
        // field 4 length-delimited.
        int tag = in.readTag();
        switch (tag) {
          case 0:
            // A tag of 0 marks the end of the input.
            return this;
          case 8:
            type = in.readInt32();
            break;
          case 18:
            // If field 2 or field 3 appears more than once, the last value read is kept, while
            // each field 4 appends to the list.
            daughters = in.readBytes();
            break;
          case 24:
            commonRegionId = in.readInt64();
            break;
          case 34:
            splits.add(in.readBytes());
            break;
          default:
            // Unknown fields are skipped; skipField returns false on an end-group tag, which ends
            // this message.
            if (!in.skipField(tag)) {
              return this;
            }
        }
      }
    }

    @Override
    public SplitInfo build() {
      SplitInfo info = buildPartial();
      if (!info.isInitialized()) {
        throw newUninitializedMessageException(info);
      }
      return info;
    }

    @Override
    public SplitInfo buildPartial() {
      return new SplitInfo(this);
    }

    @Override
    public Builder clear() {
      type = null;
      daughters = null;
      commonRegionId = 0;
      splits.clear();
      return this;
    }

    @Override
    public Builder clone() {
      // Goes through a built copy, so the clone gets its own splits list.
      return buildPartial().toBuilder();
    }

    @Override
    public SplitInfo getDefaultInstanceForType() {
      return DEFAULT;
    }

    @Override
    public boolean isInitialized() {
      return type != null;
    }
  }
}
