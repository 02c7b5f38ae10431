package org.apache.hadoop.hbase.shaded.protobuf.generated;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.apache.hbase.thirdparty.com.google.protobuf.AbstractParser;
import org.apache.hbase.thirdparty.com.google.protobuf.ByteString;
import org.apache.hbase.thirdparty.com.google.protobuf.CodedInputStream;
import org.apache.hbase.thirdparty.com.google.protobuf.CodedOutputStream;
import org.apache.hbase.thirdparty.com.google.protobuf.Descriptors;
import org.apache.hbase.thirdparty.com.google.protobuf.ExtensionRegistry;
import org.apache.hbase.thirdparty.com.google.protobuf.ExtensionRegistryLite;
import org.apache.hbase.thirdparty.com.google.protobuf.GeneratedMessageV3;
import org.apache.hbase.thirdparty.com.google.protobuf.Internal;
import org.apache.hbase.thirdparty.com.google.protobuf.InvalidProtocolBufferException;
import org.apache.hbase.thirdparty.com.google.protobuf.Message;
import org.apache.hbase.thirdparty.com.google.protobuf.MessageOrBuilder;
import org.apache.hbase.thirdparty.com.google.protobuf.Parser;
import org.apache.hbase.thirdparty.com.google.protobuf.ProtocolMessageEnum;
import org.apache.hbase.thirdparty.com.google.protobuf.UninitializedMessageException;
import org.apache.hbase.thirdparty.com.google.protobuf.UnknownFieldSet;

/**
 * Holds the SlowLogPayload message, its builder and the file descriptor both use for reflection.
 * It has no instances.
 */
public final class TooSlowLog {
  private TooSlowLog() {}

  /**
   * This file declares no extensions, so there is nothing to register.
   */
  public static void registerAllExtensions(
          ExtensionRegistryLite registry) {
  }

  public static void registerAllExtensions(
          ExtensionRegistry registry) {
    // The full registry is handed to the lite overload, which has nothing to add.
    registerAllExtensions(
            (ExtensionRegistryLite) registry);
  }

  /**
   * Protobuf type {@code hbase.pb.SlowLogPayload}
   */
  public static final class SlowLogPayload extends
          GeneratedMessageV3 implements
          // @@protoc_insertion_point(message_implements:hbase.pb.SlowLogPayload)
                  SlowLogPayloadOrBuilder {
    private static final long serialVersionUID = 0L;

    // Use SlowLogPayload.newBuilder() to construct.
    private SlowLogPayload(GeneratedMessageV3.Builder<?> builder) {
      super(builder);
    }

    /**
     * Used for the default instance and for newInstance. Strings start as "" and type_ as 0, with
     * no presence bit set.
     */
    private SlowLogPayload() {
      clientAddress_ = "";
      serverClass_ = "";
      methodName_ = "";
      callDetails_ = "";
      param_ = "";
      userName_ = "";
      regionName_ = "";
      type_ = 0;
    }

    @Override
    @SuppressWarnings({"unused"})
    protected Object newInstance(
            UnusedPrivateParameter unused) {
      return new SlowLogPayload();
    }

    @Override
    public final UnknownFieldSet getUnknownFields() {
      return unknownFields;
    }

    public static final Descriptors.Descriptor
    getDescriptor() {
      return TooSlowLog.internal_static_hbase_pb_SlowLogPayload_descriptor;
    }

    @Override
    protected FieldAccessorTable
    internalGetFieldAccessorTable() {
      // Sets up the reflective accessors on first use for both the message and builder classes;
      // later calls return the table already built.
      return TooSlowLog.internal_static_hbase_pb_SlowLogPayload_fieldAccessorTable
              .ensureFieldAccessorsInitialized(
                      SlowLogPayload.class, SlowLogPayload.Builder.class);
    }

    /**
     * Protobuf enum {@code hbase.pb.SlowLogPayload.Type}
     */
    public enum Type
            implements ProtocolMessageEnum {
      /**
       * <code>SLOW_LOG = 0;</code>
       */
      SLOW_LOG(0),
      /**
       * <code>LARGE_LOG = 1;</code>
       */
      LARGE_LOG(1),
      /**
       * <code>ALL = 2;</code>
       */
      ALL(2),
      ;

      /**
       * <code>SLOW_LOG = 0;</code>
       */
      public static final int SLOW_LOG_VALUE = 0;
      /**
       * <code>LARGE_LOG = 1;</code>
       */
      public static final int LARGE_LOG_VALUE = 1;
      /**
       * <code>ALL = 2;</code>
       */
      public static final int ALL_VALUE = 2;


      public final int getNumber() {
        return value;
      }

      /**
       * @param value The numeric wire value of the corresponding enum entry.
       * @return The enum associated with the given numeric wire value.
       * @deprecated Use {@link #forNumber(int)} instead.
       */
      @Deprecated
      public static Type valueOf(int value) {
        return forNumber(value);
      }

      /**
       * @param value The numeric wire value of the corresponding enum entry.
       * @return The enum associated with the given numeric wire value.
       */
      public static Type forNumber(int value) {
        // Any number outside 0 to 2 gives null, not an exception, so callers check the result for
        // null.
        switch (value) {
          case 0: return SLOW_LOG;
          case 1: return LARGE_LOG;
          case 2: return ALL;
          default: return null;
        }
      }

      public static Internal.EnumLiteMap<Type>
      internalGetValueMap() {
        return internalValueMap;
      }
      private static final Internal.EnumLiteMap<
              Type> internalValueMap =
              new Internal.EnumLiteMap<Type>() {
                public Type findValueByNumber(int number) {
                  return Type.forNumber(number);
                }
              };

      public final Descriptors.EnumValueDescriptor
      getValueDescriptor() {
        // Relies on the constants being declared in the same order as the descriptor lists its
        // values. Reordering them would return the wrong descriptor.
        return getDescriptor().getValues().get(ordinal());
      }
      public final Descriptors.EnumDescriptor
      getDescriptorForType() {
        return getDescriptor();
      }
      public static final Descriptors.EnumDescriptor
      getDescriptor() {
        // Type is the only enum nested in SlowLogPayload, hence index 0.
        return SlowLogPayload.getDescriptor().getEnumTypes().get(0);
      }

      /**
       * Kept once because values() returns a new copy of the array on every call.
       */
      private static final Type[] VALUES = values();

      public static Type valueOf(
              Descriptors.EnumValueDescriptor desc) {
        // A value descriptor from any other enum is refused, not looked up by its index.
        if (desc.getType() != getDescriptor()) {
          throw new IllegalArgumentException(
                  "EnumValueDescriptor is not for this type.");
        }
        // Indexes by declaration order, so the same ordering rule as getValueDescriptor applies.
        return VALUES[desc.getIndex()];
      }

      private final int value;

      private Type(int value) {
        this.value = value;
      }

      // @@protoc_insertion_point(enum_scope:hbase.pb.SlowLogPayload.Type)
    }

    /**
     * Presence bits for all 16 fields. Field n sits at bit n - 1, from 0x00000001 for start time
     * up to 0x00008000 for block bytes scanned. The builder uses the same layout, which is why
     * buildPartial0 can copy bits one for one.
     */
    private int bitField0_;
    public static final int START_TIME_FIELD_NUMBER = 1;
    private long startTime_;
    /**
     * <code>required int64 start_time = 1;</code>
     * @return Whether the startTime field is set.
     */
    @Override
    public boolean hasStartTime() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <code>required int64 start_time = 1;</code>
     * @return The startTime.
     */
    @Override
    public long getStartTime() {
      return startTime_;
    }

    public static final int PROCESSING_TIME_FIELD_NUMBER = 2;
    private int processingTime_;
    /**
     * <code>required int32 processing_time = 2;</code>
     * @return Whether the processingTime field is set.
     */
    @Override
    public boolean hasProcessingTime() {
      return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * <code>required int32 processing_time = 2;</code>
     * @return The processingTime.
     */
    @Override
    public int getProcessingTime() {
      return processingTime_;
    }

    public static final int QUEUE_TIME_FIELD_NUMBER = 3;
    private int queueTime_;
    /**
     * <code>required int32 queue_time = 3;</code>
     * @return Whether the queueTime field is set.
     */
    @Override
    public boolean hasQueueTime() {
      return ((bitField0_ & 0x00000004) != 0);
    }
    /**
     * <code>required int32 queue_time = 3;</code>
     * @return The queueTime.
     */
    @Override
    public int getQueueTime() {
      return queueTime_;
    }

    public static final int RESPONSE_SIZE_FIELD_NUMBER = 4;
    private long responseSize_;
    /**
     * <code>required int64 response_size = 4;</code>
     * @return Whether the responseSize field is set.
     */
    @Override
    public boolean hasResponseSize() {
      return ((bitField0_ & 0x00000008) != 0);
    }
    /**
     * <code>required int64 response_size = 4;</code>
     * @return The responseSize.
     */
    @Override
    public long getResponseSize() {
      return responseSize_;
    }

    public static final int CLIENT_ADDRESS_FIELD_NUMBER = 5;
    /**
     * volatile so that a form swap done by a getter on one thread is published whole to other
     * threads. Both forms carry the same content, so a thread that still sees the old form reads a
     * correct value.
     */
    @SuppressWarnings("serial")
    private volatile Object clientAddress_ = "";
    /**
     * <code>required string client_address = 5;</code>
     * @return Whether the clientAddress field is set.
     */
    @Override
    public boolean hasClientAddress() {
      return ((bitField0_ & 0x00000010) != 0);
    }
    /**
     * <code>required string client_address = 5;</code>
     * @return The clientAddress.
     */
    @Override
    public String getClientAddress() {
      // A string field holds either a String or the raw ByteString read from the wire. Reading it
      // as text decodes once and keeps the String for later calls.
      Object ref = clientAddress_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs =
                (ByteString) ref;
        String s = bs.toStringUtf8();
        // The decoded String replaces the bytes only when they are valid UTF-8. Invalid bytes stay
        // in the field unchanged, so getClientAddressBytes(), writeTo and equality of the bytes
        // still see exactly what was received, not the replacement characters that toStringUtf8
        // put into the returned String.
        if (bs.isValidUtf8()) {
          clientAddress_ = s;
        }
        return s;
      }
    }
    /**
     * <code>required string client_address = 5;</code>
     * @return The bytes for clientAddress.
     */
    @Override
    public ByteString
    getClientAddressBytes() {
      // Encoding replaces the String with the ByteString, so writes and size counts reuse it
      // without encoding again. The next getClientAddress() decodes it back, so the field can
      // switch form on each alternate call without changing its content.
      Object ref = clientAddress_;
      if (ref instanceof String) {
        ByteString b =
                ByteString.copyFromUtf8(
                        (String) ref);
        clientAddress_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    public static final int SERVER_CLASS_FIELD_NUMBER = 6;
    @SuppressWarnings("serial")
    private volatile Object serverClass_ = "";
    /**
     * <code>required string server_class = 6;</code>
     * @return Whether the serverClass field is set.
     */
    @Override
    public boolean hasServerClass() {
      return ((bitField0_ & 0x00000020) != 0);
    }
    /**
     * <code>required string server_class = 6;</code>
     * @return The serverClass.
     */
    @Override
    public String getServerClass() {
      Object ref = serverClass_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs =
                (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          serverClass_ = s;
        }
        return s;
      }
    }
    /**
     * <code>required string server_class = 6;</code>
     * @return The bytes for serverClass.
     */
    @Override
    public ByteString
    getServerClassBytes() {
      Object ref = serverClass_;
      if (ref instanceof String) {
        ByteString b =
                ByteString.copyFromUtf8(
                        (String) ref);
        serverClass_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    public static final int METHOD_NAME_FIELD_NUMBER = 7;
    @SuppressWarnings("serial")
    private volatile Object methodName_ = "";
    /**
     * <code>required string method_name = 7;</code>
     * @return Whether the methodName field is set.
     */
    @Override
    public boolean hasMethodName() {
      return ((bitField0_ & 0x00000040) != 0);
    }
    /**
     * <code>required string method_name = 7;</code>
     * @return The methodName.
     */
    @Override
    public String getMethodName() {
      Object ref = methodName_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs =
                (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          methodName_ = s;
        }
        return s;
      }
    }
    /**
     * <code>required string method_name = 7;</code>
     * @return The bytes for methodName.
     */
    @Override
    public ByteString
    getMethodNameBytes() {
      Object ref = methodName_;
      if (ref instanceof String) {
        ByteString b =
                ByteString.copyFromUtf8(
                        (String) ref);
        methodName_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    public static final int CALL_DETAILS_FIELD_NUMBER = 8;
    @SuppressWarnings("serial")
    private volatile Object callDetails_ = "";
    /**
     * <code>required string call_details = 8;</code>
     * @return Whether the callDetails field is set.
     */
    @Override
    public boolean hasCallDetails() {
      return ((bitField0_ & 0x00000080) != 0);
    }
    /**
     * <code>required string call_details = 8;</code>
     * @return The callDetails.
     */
    @Override
    public String getCallDetails() {
      Object ref = callDetails_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs =
                (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          callDetails_ = s;
        }
        return s;
      }
    }
    /**
     * <code>required string call_details = 8;</code>
     * @return The bytes for callDetails.
     */
    @Override
    public ByteString
    getCallDetailsBytes() {
      Object ref = callDetails_;
      if (ref instanceof String) {
        ByteString b =
                ByteString.copyFromUtf8(
                        (String) ref);
        callDetails_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    public static final int PARAM_FIELD_NUMBER = 9;
    @SuppressWarnings("serial")
    private volatile Object param_ = "";
    /**
     * @return Whether the param field is set.
     */
    @Override
    public boolean hasParam() {
      return ((bitField0_ & 0x00000100) != 0);
    }
    /**
     * @return The param.
     */
    @Override
    public String getParam() {
      Object ref = param_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs =
                (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          param_ = s;
        }
        return s;
      }
    }
    /**
     * @return The bytes for param.
     */
    @Override
    public ByteString
    getParamBytes() {
      Object ref = param_;
      if (ref instanceof String) {
        ByteString b =
                ByteString.copyFromUtf8(
                        (String) ref);
        param_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    public static final int USER_NAME_FIELD_NUMBER = 10;
    @SuppressWarnings("serial")
    private volatile Object userName_ = "";
    /**
     * @return Whether the userName field is set.
     */
    @Override
    public boolean hasUserName() {
      return ((bitField0_ & 0x00000200) != 0);
    }
    /**
     * @return The userName.
     */
    @Override
    public String getUserName() {
      Object ref = userName_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs =
                (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          userName_ = s;
        }
        return s;
      }
    }
    /**
     * @return The bytes for userName.
     */
    @Override
    public ByteString
    getUserNameBytes() {
      Object ref = userName_;
      if (ref instanceof String) {
        ByteString b =
                ByteString.copyFromUtf8(
                        (String) ref);
        userName_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    public static final int REGION_NAME_FIELD_NUMBER = 11;
    @SuppressWarnings("serial")
    private volatile Object regionName_ = "";
    /**
     * @return Whether the regionName field is set.
     */
    @Override
    public boolean hasRegionName() {
      return ((bitField0_ & 0x00000400) != 0);
    }
    /**
     * @return The regionName.
     */
    @Override
    public String getRegionName() {
      Object ref = regionName_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs =
                (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          regionName_ = s;
        }
        return s;
      }
    }
    /**
     * @return The bytes for regionName.
     */
    @Override
    public ByteString
    getRegionNameBytes() {
      Object ref = regionName_;
      if (ref instanceof String) {
        ByteString b =
                ByteString.copyFromUtf8(
                        (String) ref);
        regionName_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * getMultiGets() returns 0 both when unset and when set to 0; hasMultiGets() is the only way
     * to tell.
     */
    public static final int MULTI_GETS_FIELD_NUMBER = 12;
    private int multiGets_;
    /**
     * <code>optional int32 multi_gets = 12 [default = 0];</code>
     * @return Whether the multiGets field is set.
     */
    @Override
    public boolean hasMultiGets() {
      return ((bitField0_ & 0x00000800) != 0);
    }
    /**
     * <code>optional int32 multi_gets = 12 [default = 0];</code>
     * @return The multiGets.
     */
    @Override
    public int getMultiGets() {
      return multiGets_;
    }

    public static final int MULTI_MUTATIONS_FIELD_NUMBER = 13;
    private int multiMutations_;
    /**
     * <code>optional int32 multi_mutations = 13 [default = 0];</code>
     * @return Whether the multiMutations field is set.
     */
    @Override
    public boolean hasMultiMutations() {
      return ((bitField0_ & 0x00001000) != 0);
    }
    /**
     * <code>optional int32 multi_mutations = 13 [default = 0];</code>
     * @return The multiMutations.
     */
    @Override
    public int getMultiMutations() {
      return multiMutations_;
    }

    public static final int MULTI_SERVICE_CALLS_FIELD_NUMBER = 14;
    private int multiServiceCalls_;
    /**
     * <code>optional int32 multi_service_calls = 14 [default = 0];</code>
     * @return Whether the multiServiceCalls field is set.
     */
    @Override
    public boolean hasMultiServiceCalls() {
      return ((bitField0_ & 0x00002000) != 0);
    }
    /**
     * <code>optional int32 multi_service_calls = 14 [default = 0];</code>
     * @return The multiServiceCalls.
     */
    @Override
    public int getMultiServiceCalls() {
      return multiServiceCalls_;
    }

    public static final int TYPE_FIELD_NUMBER = 15;
    /**
     * Holds the wire number, not the enum constant; getType() maps it back.
     */
    private int type_;
    /**
     * <code>required .hbase.pb.SlowLogPayload.Type type = 15;</code>
     * @return Whether the type field is set.
     */
    @Override
    public boolean hasType() {
      return ((bitField0_ & 0x00004000) != 0);
    }
    /**
     * <code>required .hbase.pb.SlowLogPayload.Type type = 15;</code>
     * @return The type.
     */
    @Override
    public Type getType() {
      // A stored number that Type does not know reads as SLOW_LOG rather than null. Parsing and
      // setType store only known numbers, so in the paths shown the value is either a set type or
      // the default 0, which is also SLOW_LOG.
      Type result = Type.forNumber(type_);
      return result == null ? Type.SLOW_LOG : result;
    }

    public static final int BLOCK_BYTES_SCANNED_FIELD_NUMBER = 16;
    private long blockBytesScanned_;
    /**
     * <code>optional int64 block_bytes_scanned = 16;</code>
     * @return Whether the blockBytesScanned field is set.
     */
    @Override
    public boolean hasBlockBytesScanned() {
      return ((bitField0_ & 0x00008000) != 0);
    }
    /**
     * <code>optional int64 block_bytes_scanned = 16;</code>
     * @return The blockBytesScanned.
     */
    @Override
    public long getBlockBytesScanned() {
      return blockBytesScanned_;
    }

    /**
     * Cache for isInitialized: -1 not yet computed, 0 a required field is missing, 1 complete.
     * Caching holds because a built message never changes.
     */
    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      // The required set is start time, processing time, queue time, response size, client
      // address, server class, method name, call details, user name and type. Param, region name,
      // the three multi counters and block bytes scanned may all be absent.
      if (!hasStartTime()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasProcessingTime()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasQueueTime()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasResponseSize()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasClientAddress()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasServerClass()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasMethodName()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasCallDetails()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasUserName()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasType()) {
        memoizedIsInitialized = 0;
        return false;
      }
      memoizedIsInitialized = 1;
      return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
            throws IOException {
      // Only fields whose presence bit is set go on the wire, in field-number order. A field set
      // to its default value is still written because its bit is set. Field n uses bit n - 1, e.g.
      // field 16 uses 0x00008000.
      if (((bitField0_ & 0x00000001) != 0)) {
        output.writeInt64(1, startTime_);
      }
      if (((bitField0_ & 0x00000002) != 0)) {
        output.writeInt32(2, processingTime_);
      }
      if (((bitField0_ & 0x00000004) != 0)) {
        output.writeInt32(3, queueTime_);
      }
      if (((bitField0_ & 0x00000008) != 0)) {
        output.writeInt64(4, responseSize_);
      }
      if (((bitField0_ & 0x00000010) != 0)) {
        GeneratedMessageV3.writeString(output, 5, clientAddress_);
      }
      if (((bitField0_ & 0x00000020) != 0)) {
        GeneratedMessageV3.writeString(output, 6, serverClass_);
      }
      if (((bitField0_ & 0x00000040) != 0)) {
        GeneratedMessageV3.writeString(output, 7, methodName_);
      }
      if (((bitField0_ & 0x00000080) != 0)) {
        GeneratedMessageV3.writeString(output, 8, callDetails_);
      }
      if (((bitField0_ & 0x00000100) != 0)) {
        GeneratedMessageV3.writeString(output, 9, param_);
      }
      if (((bitField0_ & 0x00000200) != 0)) {
        GeneratedMessageV3.writeString(output, 10, userName_);
      }
      if (((bitField0_ & 0x00000400) != 0)) {
        GeneratedMessageV3.writeString(output, 11, regionName_);
      }
      if (((bitField0_ & 0x00000800) != 0)) {
        output.writeInt32(12, multiGets_);
      }
      if (((bitField0_ & 0x00001000) != 0)) {
        output.writeInt32(13, multiMutations_);
      }
      if (((bitField0_ & 0x00002000) != 0)) {
        output.writeInt32(14, multiServiceCalls_);
      }
      if (((bitField0_ & 0x00004000) != 0)) {
        output.writeEnum(15, type_);
      }
      if (((bitField0_ & 0x00008000) != 0)) {
        output.writeInt64(16, blockBytesScanned_);
      }
      // Unknown fields go last, after every known field.
      getUnknownFields().writeTo(output);
    }

    @Override
    public int getSerializedSize() {
      // -1 means not yet computed. The message is immutable, so a cached size cannot go stale.
      int size = memoizedSize;
      if (size != -1) return size;

      size = 0;
      if (((bitField0_ & 0x00000001) != 0)) {
        // Fields 1 to 15 have a one-byte tag. A start time of 1000 is a two-byte varint, so this
        // field then costs 3 bytes.
        size += CodedOutputStream
                .computeInt64Size(1, startTime_);
      }
      if (((bitField0_ & 0x00000002) != 0)) {
        // An int32 is sign-extended to 64 bits on the wire. A negative processing time takes 10
        // varint bytes, so -1 here costs 11 bytes with its tag.
        size += CodedOutputStream
                .computeInt32Size(2, processingTime_);
      }
      if (((bitField0_ & 0x00000004) != 0)) {
        size += CodedOutputStream
                .computeInt32Size(3, queueTime_);
      }
      if (((bitField0_ & 0x00000008) != 0)) {
        size += CodedOutputStream
                .computeInt64Size(4, responseSize_);
      }
      if (((bitField0_ & 0x00000010) != 0)) {
        // Tag, length varint, then the UTF-8 bytes: "abc" costs 1 + 1 + 3 = 5 bytes. Works on
        // whichever form the field holds, String or ByteString.
        size += GeneratedMessageV3.computeStringSize(5, clientAddress_);
      }
      if (((bitField0_ & 0x00000020) != 0)) {
        size += GeneratedMessageV3.computeStringSize(6, serverClass_);
      }
      if (((bitField0_ & 0x00000040) != 0)) {
        size += GeneratedMessageV3.computeStringSize(7, methodName_);
      }
      if (((bitField0_ & 0x00000080) != 0)) {
        size += GeneratedMessageV3.computeStringSize(8, callDetails_);
      }
      if (((bitField0_ & 0x00000100) != 0)) {
        size += GeneratedMessageV3.computeStringSize(9, param_);
      }
      if (((bitField0_ & 0x00000200) != 0)) {
        size += GeneratedMessageV3.computeStringSize(10, userName_);
      }
      if (((bitField0_ & 0x00000400) != 0)) {
        size += GeneratedMessageV3.computeStringSize(11, regionName_);
      }
      if (((bitField0_ & 0x00000800) != 0)) {
        size += CodedOutputStream
                .computeInt32Size(12, multiGets_);
      }
      if (((bitField0_ & 0x00001000) != 0)) {
        size += CodedOutputStream
                .computeInt32Size(13, multiMutations_);
      }
      if (((bitField0_ & 0x00002000) != 0)) {
        size += CodedOutputStream
                .computeInt32Size(14, multiServiceCalls_);
      }
      if (((bitField0_ & 0x00004000) != 0)) {
        size += CodedOutputStream
                .computeEnumSize(15, type_);
      }
      if (((bitField0_ & 0x00008000) != 0)) {
        // Field 16 is the first whose tag (16 << 3 = 128) needs a two-byte varint, so this field
        // costs at least 3 bytes even when its value is 0.
        size += CodedOutputStream
                .computeInt64Size(16, blockBytesScanned_);
      }
      // Unknown fields, including an unrecognised type number, count toward the size; they are
      // written after the known fields.
      size += getUnknownFields().getSerializedSize();
      memoizedSize = size;
      return size;
    }

    @Override
    public boolean equals(final Object obj) {
      if (obj == this) {
        return true;
      }
      // Any other kind of object goes to the reflective comparison in the superclass instead of
      // returning false straight away.
      if (!(obj instanceof SlowLogPayload)) {
        return super.equals(obj);
      }
      SlowLogPayload other = (SlowLogPayload) obj;

      // Presence must match before values are compared. A field left unset and one set to its
      // default value (0 or "") are not equal.
      if (hasStartTime() != other.hasStartTime()) return false;
      if (hasStartTime()) {
        if (getStartTime()
                != other.getStartTime()) return false;
      }
      if (hasProcessingTime() != other.hasProcessingTime()) return false;
      if (hasProcessingTime()) {
        if (getProcessingTime()
                != other.getProcessingTime()) return false;
      }
      if (hasQueueTime() != other.hasQueueTime()) return false;
      if (hasQueueTime()) {
        if (getQueueTime()
                != other.getQueueTime()) return false;
      }
      if (hasResponseSize() != other.hasResponseSize()) return false;
      if (hasResponseSize()) {
        if (getResponseSize()
                != other.getResponseSize()) return false;
      }
      if (hasClientAddress() != other.hasClientAddress()) return false;
      if (hasClientAddress()) {
        if (!getClientAddress()
                .equals(other.getClientAddress())) return false;
      }
      if (hasServerClass() != other.hasServerClass()) return false;
      if (hasServerClass()) {
        if (!getServerClass()
                .equals(other.getServerClass())) return false;
      }
      if (hasMethodName() != other.hasMethodName()) return false;
      if (hasMethodName()) {
        if (!getMethodName()
                .equals(other.getMethodName())) return false;
      }
      if (hasCallDetails() != other.hasCallDetails()) return false;
      if (hasCallDetails()) {
        if (!getCallDetails()
                .equals(other.getCallDetails())) return false;
      }
      if (hasParam() != other.hasParam()) return false;
      if (hasParam()) {
        if (!getParam()
                .equals(other.getParam())) return false;
      }
      if (hasUserName() != other.hasUserName()) return false;
      if (hasUserName()) {
        if (!getUserName()
                .equals(other.getUserName())) return false;
      }
      if (hasRegionName() != other.hasRegionName()) return false;
      if (hasRegionName()) {
        if (!getRegionName()
                .equals(other.getRegionName())) return false;
      }
      if (hasMultiGets() != other.hasMultiGets()) return false;
      if (hasMultiGets()) {
        if (getMultiGets()
                != other.getMultiGets()) return false;
      }
      if (hasMultiMutations() != other.hasMultiMutations()) return false;
      if (hasMultiMutations()) {
        if (getMultiMutations()
                != other.getMultiMutations()) return false;
      }
      if (hasMultiServiceCalls() != other.hasMultiServiceCalls()) return false;
      if (hasMultiServiceCalls()) {
        if (getMultiServiceCalls()
                != other.getMultiServiceCalls()) return false;
      }
      if (hasType() != other.hasType()) return false;
      if (hasType()) {
        // Compares the raw stored numbers, not getType(), so the SLOW_LOG fallback in getType()
        // can never make two different numbers compare equal.
        if (type_ != other.type_) return false;
      }
      if (hasBlockBytesScanned() != other.hasBlockBytesScanned()) return false;
      if (hasBlockBytesScanned()) {
        if (getBlockBytesScanned()
                != other.getBlockBytesScanned()) return false;
      }
      // Unknown fields take part, so two messages that differ only in an unrecognised type number
      // are unequal.
      if (!getUnknownFields().equals(other.getUnknownFields())) return false;
      return true;
    }

    @Override
    public int hashCode() {
      // 0 doubles as the "not yet computed" mark, so a message whose hash works out to exactly 0
      // is rehashed on every call.
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      int hash = 41;
      // Mixing in the descriptor keeps a message of another type with the same field values from
      // hashing alike.
      hash = (19 * hash) + getDescriptor().hashCode();
      if (hasStartTime()) {
        // The field number goes in before the value, so the same value held in two different
        // fields gives different hashes.
        hash = (37 * hash) + START_TIME_FIELD_NUMBER;
        hash = (53 * hash) + Internal.hashLong(
                getStartTime());
      }
      if (hasProcessingTime()) {
        hash = (37 * hash) + PROCESSING_TIME_FIELD_NUMBER;
        hash = (53 * hash) + getProcessingTime();
      }
      if (hasQueueTime()) {
        hash = (37 * hash) + QUEUE_TIME_FIELD_NUMBER;
        hash = (53 * hash) + getQueueTime();
      }
      if (hasResponseSize()) {
        hash = (37 * hash) + RESPONSE_SIZE_FIELD_NUMBER;
        hash = (53 * hash) + Internal.hashLong(
                getResponseSize());
      }
      if (hasClientAddress()) {
        hash = (37 * hash) + CLIENT_ADDRESS_FIELD_NUMBER;
        hash = (53 * hash) + getClientAddress().hashCode();
      }
      if (hasServerClass()) {
        hash = (37 * hash) + SERVER_CLASS_FIELD_NUMBER;
        hash = (53 * hash) + getServerClass().hashCode();
      }
      if (hasMethodName()) {
        hash = (37 * hash) + METHOD_NAME_FIELD_NUMBER;
        hash = (53 * hash) + getMethodName().hashCode();
      }
      if (hasCallDetails()) {
        hash = (37 * hash) + CALL_DETAILS_FIELD_NUMBER;
        hash = (53 * hash) + getCallDetails().hashCode();
      }
      if (hasParam()) {
        hash = (37 * hash) + PARAM_FIELD_NUMBER;
        hash = (53 * hash) + getParam().hashCode();
      }
      if (hasUserName()) {
        hash = (37 * hash) + USER_NAME_FIELD_NUMBER;
        hash = (53 * hash) + getUserName().hashCode();
      }
      if (hasRegionName()) {
        hash = (37 * hash) + REGION_NAME_FIELD_NUMBER;
        hash = (53 * hash) + getRegionName().hashCode();
      }
      if (hasMultiGets()) {
        hash = (37 * hash) + MULTI_GETS_FIELD_NUMBER;
        hash = (53 * hash) + getMultiGets();
      }
      if (hasMultiMutations()) {
        hash = (37 * hash) + MULTI_MUTATIONS_FIELD_NUMBER;
        hash = (53 * hash) + getMultiMutations();
      }
      if (hasMultiServiceCalls()) {
        hash = (37 * hash) + MULTI_SERVICE_CALLS_FIELD_NUMBER;
        hash = (53 * hash) + getMultiServiceCalls();
      }
      if (hasType()) {
        hash = (37 * hash) + TYPE_FIELD_NUMBER;
        hash = (53 * hash) + type_;
      }
      if (hasBlockBytesScanned()) {
        hash = (37 * hash) + BLOCK_BYTES_SCANNED_FIELD_NUMBER;
        hash = (53 * hash) + Internal.hashLong(
                getBlockBytesScanned());
      }
      // Unknown fields join the hash because equals compares them too; leaving them out would
      // break the equals/hashCode contract only in speed, not in meaning, but keeps the two in
      // step.
      hash = (29 * hash) + getUnknownFields().hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    public static SlowLogPayload parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
      // Every parseFrom overload rejects data that lacks a required field;
      // parser().parsePartialFrom accepts it.
      return PARSER.parseFrom(data);
    }
    public static SlowLogPayload parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static SlowLogPayload parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static SlowLogPayload parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static SlowLogPayload parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static SlowLogPayload parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    /**
     * Reads to the end of the stream, so the stream must hold exactly one message.
     */
    public static SlowLogPayload parseFrom(InputStream input)
            throws IOException {
      return GeneratedMessageV3
              .parseWithIOException(PARSER, input);
    }
    public static SlowLogPayload parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
      return GeneratedMessageV3
              .parseWithIOException(PARSER, input, extensionRegistry);
    }
    /**
     * Reads a varint length prefix, then exactly that many bytes, so several messages can share
     * one stream. Returns null if the stream is already at its end.
     */
    public static SlowLogPayload parseDelimitedFrom(InputStream input)
            throws IOException {
      return GeneratedMessageV3
              .parseDelimitedWithIOException(PARSER, input);
    }

    public static SlowLogPayload parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
      return GeneratedMessageV3
              .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static SlowLogPayload parseFrom(
            CodedInputStream input)
            throws IOException {
      return GeneratedMessageV3
              .parseWithIOException(PARSER, input);
    }
    public static SlowLogPayload parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
      return GeneratedMessageV3
              .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder() {
      // Starting from DEFAULT_INSTANCE gives a fresh Builder with every field unset.
      return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(SlowLogPayload prototype) {
      // Copies only the fields that are set on prototype.
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public Builder toBuilder() {
      // The default instance has nothing to merge, so a plain Builder skips the copy.
      return this == DEFAULT_INSTANCE
              ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
            BuilderParent parent) {
      // The parent builder is told through onChanged() whenever this builder changes.
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Protobuf type {@code hbase.pb.SlowLogPayload}
     */
    public static final class Builder extends
            GeneratedMessageV3.Builder<Builder> implements
            // @@protoc_insertion_point(builder_implements:hbase.pb.SlowLogPayload)
                    SlowLogPayloadOrBuilder {
      public static final Descriptors.Descriptor
      getDescriptor() {
        return TooSlowLog.internal_static_hbase_pb_SlowLogPayload_descriptor;
      }

      @Override
      protected FieldAccessorTable
      internalGetFieldAccessorTable() {
        return TooSlowLog.internal_static_hbase_pb_SlowLogPayload_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        SlowLogPayload.class, SlowLogPayload.Builder.class);
      }

      // Construct using TooSlowLog.SlowLogPayload.newBuilder()
      private Builder() {

      }

      private Builder(
              BuilderParent parent) {
        super(parent);

      }
      @Override
      public Builder clear() {
        super.clear();
        // All presence bits are cleared in one step, and each value goes back to its default, so a
        // later set starts from a clean state.
        bitField0_ = 0;
        startTime_ = 0L;
        processingTime_ = 0;
        queueTime_ = 0;
        responseSize_ = 0L;
        clientAddress_ = "";
        serverClass_ = "";
        methodName_ = "";
        callDetails_ = "";
        param_ = "";
        userName_ = "";
        regionName_ = "";
        multiGets_ = 0;
        multiMutations_ = 0;
        multiServiceCalls_ = 0;
        type_ = 0;
        blockBytesScanned_ = 0L;
        return this;
      }

      @Override
      public Descriptors.Descriptor
      getDescriptorForType() {
        return TooSlowLog.internal_static_hbase_pb_SlowLogPayload_descriptor;
      }

      @Override
      public SlowLogPayload getDefaultInstanceForType() {
        return SlowLogPayload.getDefaultInstance();
      }

      @Override
      public SlowLogPayload build() {
        SlowLogPayload result = buildPartial();
        // Every required field (see isInitialized) must be set, otherwise this throws instead of
        // returning the message.
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      @Override
      public SlowLogPayload buildPartial() {
        // No required-field check here; callers that need a complete message use build().
        SlowLogPayload result = new SlowLogPayload(this);
        // With no bits set, every field of the new message already holds its declared default, so
        // the copy step is skipped.
        if (bitField0_ != 0) { buildPartial0(result); }
        onBuilt();
        return result;
      }

      private void buildPartial0(
              SlowLogPayload result) {
        // Only set fields are copied, and their bits are OR-ed into the result. A field left unset
        // in the builder keeps both its default value and a clear bit in the message.
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) != 0)) {
          result.startTime_ = startTime_;
          to_bitField0_ |= 0x00000001;
        }
        if (((from_bitField0_ & 0x00000002) != 0)) {
          result.processingTime_ = processingTime_;
          to_bitField0_ |= 0x00000002;
        }
        if (((from_bitField0_ & 0x00000004) != 0)) {
          result.queueTime_ = queueTime_;
          to_bitField0_ |= 0x00000004;
        }
        if (((from_bitField0_ & 0x00000008) != 0)) {
          result.responseSize_ = responseSize_;
          to_bitField0_ |= 0x00000008;
        }
        if (((from_bitField0_ & 0x00000010) != 0)) {
          // The String or ByteString object is shared as is; no decoding or encoding happens when
          // building.
          result.clientAddress_ = clientAddress_;
          to_bitField0_ |= 0x00000010;
        }
        if (((from_bitField0_ & 0x00000020) != 0)) {
          result.serverClass_ = serverClass_;
          to_bitField0_ |= 0x00000020;
        }
        if (((from_bitField0_ & 0x00000040) != 0)) {
          result.methodName_ = methodName_;
          to_bitField0_ |= 0x00000040;
        }
        if (((from_bitField0_ & 0x00000080) != 0)) {
          result.callDetails_ = callDetails_;
          to_bitField0_ |= 0x00000080;
        }
        if (((from_bitField0_ & 0x00000100) != 0)) {
          result.param_ = param_;
          to_bitField0_ |= 0x00000100;
        }
        if (((from_bitField0_ & 0x00000200) != 0)) {
          result.userName_ = userName_;
          to_bitField0_ |= 0x00000200;
        }
        if (((from_bitField0_ & 0x00000400) != 0)) {
          result.regionName_ = regionName_;
          to_bitField0_ |= 0x00000400;
        }
        if (((from_bitField0_ & 0x00000800) != 0)) {
          result.multiGets_ = multiGets_;
          to_bitField0_ |= 0x00000800;
        }
        if (((from_bitField0_ & 0x00001000) != 0)) {
          result.multiMutations_ = multiMutations_;
          to_bitField0_ |= 0x00001000;
        }
        if (((from_bitField0_ & 0x00002000) != 0)) {
          result.multiServiceCalls_ = multiServiceCalls_;
          to_bitField0_ |= 0x00002000;
        }
        if (((from_bitField0_ & 0x00004000) != 0)) {
          result.type_ = type_;
          to_bitField0_ |= 0x00004000;
        }
        if (((from_bitField0_ & 0x00008000) != 0)) {
          result.blockBytesScanned_ = blockBytesScanned_;
          to_bitField0_ |= 0x00008000;
        }
        result.bitField0_ |= to_bitField0_;
      }

      @Override
      public Builder clone() {
        return super.clone();
      }
      @Override
      public Builder setField(
              Descriptors.FieldDescriptor field,
              Object value) {
        return super.setField(field, value);
      }
      @Override
      public Builder clearField(
              Descriptors.FieldDescriptor field) {
        return super.clearField(field);
      }
      @Override
      public Builder clearOneof(
              Descriptors.OneofDescriptor oneof) {
        return super.clearOneof(oneof);
      }
      @Override
      public Builder setRepeatedField(
              Descriptors.FieldDescriptor field,
              int index, Object value) {
        return super.setRepeatedField(field, index, value);
      }
      @Override
      public Builder addRepeatedField(
              Descriptors.FieldDescriptor field,
              Object value) {
        return super.addRepeatedField(field, value);
      }
      @Override
      public Builder mergeFrom(Message other) {
        // A SlowLogPayload takes the typed path. Any other Message is merged field by field
        // through reflection in the superclass.
        if (other instanceof SlowLogPayload) {
          return mergeFrom((SlowLogPayload)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      public Builder mergeFrom(SlowLogPayload other) {
        // Merging the default instance changes nothing, since no field of it is set.
        if (other == SlowLogPayload.getDefaultInstance()) return this;
        // A scalar or the type overwrites this builder's value only when it is set on other;
        // fields unset on other leave the existing values alone.
        if (other.hasStartTime()) {
          setStartTime(other.getStartTime());
        }
        if (other.hasProcessingTime()) {
          setProcessingTime(other.getProcessingTime());
        }
        if (other.hasQueueTime()) {
          setQueueTime(other.getQueueTime());
        }
        if (other.hasResponseSize()) {
          setResponseSize(other.getResponseSize());
        }
        if (other.hasClientAddress()) {
          // The raw field is copied instead of getClientAddress(), so bytes that are not valid
          // UTF-8 keep their exact form.
          clientAddress_ = other.clientAddress_;
          bitField0_ |= 0x00000010;
          onChanged();
        }
        if (other.hasServerClass()) {
          serverClass_ = other.serverClass_;
          bitField0_ |= 0x00000020;
          onChanged();
        }
        if (other.hasMethodName()) {
          methodName_ = other.methodName_;
          bitField0_ |= 0x00000040;
          onChanged();
        }
        if (other.hasCallDetails()) {
          callDetails_ = other.callDetails_;
          bitField0_ |= 0x00000080;
          onChanged();
        }
        if (other.hasParam()) {
          param_ = other.param_;
          bitField0_ |= 0x00000100;
          onChanged();
        }
        if (other.hasUserName()) {
          userName_ = other.userName_;
          bitField0_ |= 0x00000200;
          onChanged();
        }
        if (other.hasRegionName()) {
          regionName_ = other.regionName_;
          bitField0_ |= 0x00000400;
          onChanged();
        }
        if (other.hasMultiGets()) {
          setMultiGets(other.getMultiGets());
        }
        if (other.hasMultiMutations()) {
          setMultiMutations(other.getMultiMutations());
        }
        if (other.hasMultiServiceCalls()) {
          setMultiServiceCalls(other.getMultiServiceCalls());
        }
        if (other.hasType()) {
          setType(other.getType());
        }
        if (other.hasBlockBytesScanned()) {
          setBlockBytesScanned(other.getBlockBytesScanned());
        }
        // Unknown fields from other are added to this builder's own, not put in their place.
        this.mergeUnknownFields(other.getUnknownFields());
        onChanged();
        return this;
      }

      @Override
      public final boolean isInitialized() {
        // Not cached, because the builder can still change. It tests the same required set as the
        // message does.
        if (!hasStartTime()) {
          return false;
        }
        if (!hasProcessingTime()) {
          return false;
        }
        if (!hasQueueTime()) {
          return false;
        }
        if (!hasResponseSize()) {
          return false;
        }
        if (!hasClientAddress()) {
          return false;
        }
        if (!hasServerClass()) {
          return false;
        }
        if (!hasMethodName()) {
          return false;
        }
        if (!hasCallDetails()) {
          return false;
        }
        if (!hasUserName()) {
          return false;
        }
        if (!hasType()) {
          return false;
        }
        return true;
      }

      @Override
      public Builder mergeFrom(
              CodedInputStream input,
              ExtensionRegistryLite extensionRegistry)
              throws IOException {
        // A null registry is refused up front, even though this message declares no extensions.
        if (extensionRegistry == null) {
          throw new NullPointerException();
        }
        try {
          boolean done = false;
          while (!done) {
            int tag = input.readTag();
            switch (tag) {
              // Tag 0 marks the end of the input or of the current length limit and ends the loop
              // normally.
              case 0:
                done = true;
                break;
              // A tag is field number << 3 | wire type: 8 is field 1 as a varint, and 42 is field
              // 5 length-delimited (5 << 3 | 2).
              case 8: {
                // If a field appears more than once on the wire, each read overwrites the last, so
                // the final occurrence wins.
                startTime_ = input.readInt64();
                bitField0_ |= 0x00000001;
                break;
              } // case 8
              case 16: {
                processingTime_ = input.readInt32();
                bitField0_ |= 0x00000002;
                break;
              } // case 16
              case 24: {
                queueTime_ = input.readInt32();
                bitField0_ |= 0x00000004;
                break;
              } // case 24
              case 32: {
                responseSize_ = input.readInt64();
                bitField0_ |= 0x00000008;
                break;
              } // case 32
              case 42: {
                // readBytes keeps the raw bytes with no UTF-8 check; decoding waits until the
                // getter is called.
                clientAddress_ = input.readBytes();
                bitField0_ |= 0x00000010;
                break;
              } // case 42
              case 50: {
                serverClass_ = input.readBytes();
                bitField0_ |= 0x00000020;
                break;
              } // case 50
              case 58: {
                methodName_ = input.readBytes();
                bitField0_ |= 0x00000040;
                break;
              } // case 58
              case 66: {
                callDetails_ = input.readBytes();
                bitField0_ |= 0x00000080;
                break;
              } // case 66
              case 74: {
                param_ = input.readBytes();
                bitField0_ |= 0x00000100;
                break;
              } // case 74
              case 82: {
                userName_ = input.readBytes();
                bitField0_ |= 0x00000200;
                break;
              } // case 82
              case 90: {
                regionName_ = input.readBytes();
                bitField0_ |= 0x00000400;
                break;
              } // case 90
              case 96: {
                multiGets_ = input.readInt32();
                bitField0_ |= 0x00000800;
                break;
              } // case 96
              case 104: {
                multiMutations_ = input.readInt32();
                bitField0_ |= 0x00001000;
                break;
              } // case 104
              case 112: {
                multiServiceCalls_ = input.readInt32();
                bitField0_ |= 0x00002000;
                break;
              } // case 112
              // Tag 120 is field 15 as a varint (15 << 3 | 0). A number that Type.forNumber does
              // not know is not stored. It goes into the unknown fields as a varint for field 15
              // instead, so the type bit stays clear, hasType() is false and build() rejects the
              // message. writeTo still emits the raw number with the unknown fields, so it
              // survives a parse-and-write round trip.
              case 120: {
                int tmpRaw = input.readEnum();
                Type tmpValue =
                        Type.forNumber(tmpRaw);
                if (tmpValue == null) {
                  mergeUnknownVarintField(15, tmpRaw);
                } else {
                  type_ = tmpRaw;
                  bitField0_ |= 0x00004000;
                }
                break;
              } // case 120
              // Tag 128 is field 16 as a varint (16 << 3 | 0), the first tag here that takes two
              // bytes.
              case 128: {
                blockBytesScanned_ = input.readInt64();
                bitField0_ |= 0x00008000;
                break;
              } // case 128
              default: {
                // Any tag not listed above is kept in the unknown fields. A false result means an
                // end-group tag closed this message, so parsing stops there.
                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                  done = true; // was an endgroup tag
                }
                break;
              } // default:
            } // switch (tag)
          } // while (!done)
        } catch (InvalidProtocolBufferException e) {
          // An IOException that was wrapped as a protocol error is rethrown in its own type.
          throw e.unwrapIOException();
        } finally {
          // Runs even when parsing fails, so listeners learn about the fields read before the
          // error.
          onChanged();
        } // finally
        return this;
      }
      private int bitField0_;

      private long startTime_ ;
      /**
       * <code>required int64 start_time = 1;</code>
       * @return Whether the startTime field is set.
       */
      @Override
      public boolean hasStartTime() {
        return ((bitField0_ & 0x00000001) != 0);
      }
      /**
       * <code>required int64 start_time = 1;</code>
       * @return The startTime.
       */
      @Override
      public long getStartTime() {
        return startTime_;
      }
      /**
       * <code>required int64 start_time = 1;</code>
       * @param value The startTime to set.
       * @return This builder for chaining.
       */
      public Builder setStartTime(long value) {

        // Setting 0 still sets the bit, so a start time of 0 is written and passes the
        // required-field check.
        startTime_ = value;
        bitField0_ |= 0x00000001;
        onChanged();
        return this;
      }
      /**
       * <code>required int64 start_time = 1;</code>
       * @return This builder for chaining.
       */
      public Builder clearStartTime() {
        // Clears both the bit and the value, so hasStartTime() is false and getStartTime() returns
        // 0.
        bitField0_ = (bitField0_ & ~0x00000001);
        startTime_ = 0L;
        onChanged();
        return this;
      }

      private int processingTime_ ;
      /**
       * <code>required int32 processing_time = 2;</code>
       * @return Whether the processingTime field is set.
       */
      @Override
      public boolean hasProcessingTime() {
        return ((bitField0_ & 0x00000002) != 0);
      }
      /**
       * <code>required int32 processing_time = 2;</code>
       * @return The processingTime.
       */
      @Override
      public int getProcessingTime() {
        return processingTime_;
      }
      /**
       * <code>required int32 processing_time = 2;</code>
       * @param value The processingTime to set.
       * @return This builder for chaining.
       */
      public Builder setProcessingTime(int value) {

        processingTime_ = value;
        bitField0_ |= 0x00000002;
        onChanged();
        return this;
      }
      /**
       * <code>required int32 processing_time = 2;</code>
       * @return This builder for chaining.
       */
      public Builder clearProcessingTime() {
        bitField0_ = (bitField0_ & ~0x00000002);
        processingTime_ = 0;
        onChanged();
        return this;
      }

      private int queueTime_ ;
      /**
       * <code>required int32 queue_time = 3;</code>
       * @return Whether the queueTime field is set.
       */
      @Override
      public boolean hasQueueTime() {
        return ((bitField0_ & 0x00000004) != 0);
      }
      /**
       * <code>required int32 queue_time = 3;</code>
       * @return The queueTime.
       */
      @Override
      public int getQueueTime() {
        return queueTime_;
      }
      /**
       * <code>required int32 queue_time = 3;</code>
       * @param value The queueTime to set.
       * @return This builder for chaining.
       */
      public Builder setQueueTime(int value) {

        queueTime_ = value;
        bitField0_ |= 0x00000004;
        onChanged();
        return this;
      }
      /**
       * <code>required int32 queue_time = 3;</code>
       * @return This builder for chaining.
       */
      public Builder clearQueueTime() {
        bitField0_ = (bitField0_ & ~0x00000004);
        queueTime_ = 0;
        onChanged();
        return this;
      }

      private long responseSize_ ;
      /**
       * <code>required int64 response_size = 4;</code>
       * @return Whether the responseSize field is set.
       */
      @Override
      public boolean hasResponseSize() {
        return ((bitField0_ & 0x00000008) != 0);
      }
      /**
       * <code>required int64 response_size = 4;</code>
       * @return The responseSize.
       */
      @Override
      public long getResponseSize() {
        return responseSize_;
      }
      /**
       * <code>required int64 response_size = 4;</code>
       * @param value The responseSize to set.
       * @return This builder for chaining.
       */
      public Builder setResponseSize(long value) {

        responseSize_ = value;
        bitField0_ |= 0x00000008;
        onChanged();
        return this;
      }
      /**
       * <code>required int64 response_size = 4;</code>
       * @return This builder for chaining.
       */
      public Builder clearResponseSize() {
        bitField0_ = (bitField0_ & ~0x00000008);
        responseSize_ = 0L;
        onChanged();
        return this;
      }

      private Object clientAddress_ = "";
      /**
       * <code>required string client_address = 5;</code>
       * @return Whether the clientAddress field is set.
       */
      public boolean hasClientAddress() {
        return ((bitField0_ & 0x00000010) != 0);
      }
      /**
       * <code>required string client_address = 5;</code>
       * @return The clientAddress.
       */
      public String getClientAddress() {
        // Same decode-once behaviour as the message's getClientAddress().
        Object ref = clientAddress_;
        if (!(ref instanceof String)) {
          ByteString bs =
                  (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            clientAddress_ = s;
          }
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>required string client_address = 5;</code>
       * @return The bytes for clientAddress.
       */
      public ByteString
      getClientAddressBytes() {
        Object ref = clientAddress_;
        if (ref instanceof String) {
          ByteString b =
                  ByteString.copyFromUtf8(
                          (String) ref);
          clientAddress_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * <code>required string client_address = 5;</code>
       * @param value The clientAddress to set.
       * @return This builder for chaining.
       */
      public Builder setClientAddress(
              String value) {
        // Null is refused. An empty string is accepted and counts as set.
        if (value == null) { throw new NullPointerException(); }
        clientAddress_ = value;
        bitField0_ |= 0x00000010;
        onChanged();
        return this;
      }
      /**
       * <code>required string client_address = 5;</code>
       * @return This builder for chaining.
       */
      public Builder clearClientAddress() {
        // Resets to the default instance's value, "", and clears the bit, so hasClientAddress() is
        // false afterwards.
        clientAddress_ = getDefaultInstance().getClientAddress();
        bitField0_ = (bitField0_ & ~0x00000010);
        onChanged();
        return this;
      }
      /**
       * <code>required string client_address = 5;</code>
       * @param value The bytes for clientAddress to set.
       * @return This builder for chaining.
       */
      public Builder setClientAddressBytes(
              ByteString value) {
        // The bytes are stored without a UTF-8 check. getClientAddress() decodes them when read
        // and leaves them as bytes if they are not valid UTF-8.
        if (value == null) { throw new NullPointerException(); }
        clientAddress_ = value;
        bitField0_ |= 0x00000010;
        onChanged();
        return this;
      }

      private Object serverClass_ = "";
      /**
       * <code>required string server_class = 6;</code>
       * @return Whether the serverClass field is set.
       */
      public boolean hasServerClass() {
        return ((bitField0_ & 0x00000020) != 0);
      }
      /**
       * <code>required string server_class = 6;</code>
       * @return The serverClass.
       */
      public String getServerClass() {
        Object ref = serverClass_;
        if (!(ref instanceof String)) {
          ByteString bs =
                  (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            serverClass_ = s;
          }
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>required string server_class = 6;</code>
       * @return The bytes for serverClass.
       */
      public ByteString
      getServerClassBytes() {
        Object ref = serverClass_;
        if (ref instanceof String) {
          ByteString b =
                  ByteString.copyFromUtf8(
                          (String) ref);
          serverClass_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * <code>required string server_class = 6;</code>
       * @param value The serverClass to set.
       * @return This builder for chaining.
       */
      public Builder setServerClass(
              String value) {
        if (value == null) { throw new NullPointerException(); }
        serverClass_ = value;
        bitField0_ |= 0x00000020;
        onChanged();
        return this;
      }
      /**
       * <code>required string server_class = 6;</code>
       * @return This builder for chaining.
       */
      public Builder clearServerClass() {
        serverClass_ = getDefaultInstance().getServerClass();
        bitField0_ = (bitField0_ & ~0x00000020);
        onChanged();
        return this;
      }
      /**
       * <code>required string server_class = 6;</code>
       * @param value The bytes for serverClass to set.
       * @return This builder for chaining.
       */
      public Builder setServerClassBytes(
              ByteString value) {
        if (value == null) { throw new NullPointerException(); }
        serverClass_ = value;
        bitField0_ |= 0x00000020;
        onChanged();
        return this;
      }

      private Object methodName_ = "";
      /**
       * <code>required string method_name = 7;</code>
       * @return Whether the methodName field is set.
       */
      public boolean hasMethodName() {
        return ((bitField0_ & 0x00000040) != 0);
      }
      /**
       * <code>required string method_name = 7;</code>
       * @return The methodName.
       */
      public String getMethodName() {
        Object ref = methodName_;
        if (!(ref instanceof String)) {
          ByteString bs =
                  (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            methodName_ = s;
          }
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>required string method_name = 7;</code>
       * @return The bytes for methodName.
       */
      public ByteString
      getMethodNameBytes() {
        Object ref = methodName_;
        if (ref instanceof String) {
          ByteString b =
                  ByteString.copyFromUtf8(
                          (String) ref);
          methodName_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * <code>required string method_name = 7;</code>
       * @param value The methodName to set.
       * @return This builder for chaining.
       */
      public Builder setMethodName(
              String value) {
        if (value == null) { throw new NullPointerException(); }
        methodName_ = value;
        bitField0_ |= 0x00000040;
        onChanged();
        return this;
      }
      /**
       * <code>required string method_name = 7;</code>
       * @return This builder for chaining.
       */
      public Builder clearMethodName() {
        methodName_ = getDefaultInstance().getMethodName();
        bitField0_ = (bitField0_ & ~0x00000040);
        onChanged();
        return this;
      }
      /**
       * <code>required string method_name = 7;</code>
       * @param value The bytes for methodName to set.
       * @return This builder for chaining.
       */
      public Builder setMethodNameBytes(
              ByteString value) {
        if (value == null) { throw new NullPointerException(); }
        methodName_ = value;
        bitField0_ |= 0x00000040;
        onChanged();
        return this;
      }

      private Object callDetails_ = "";
      /**
       * <code>required string call_details = 8;</code>
       * @return Whether the callDetails field is set.
       */
      public boolean hasCallDetails() {
        return ((bitField0_ & 0x00000080) != 0);
      }
      /**
       * <code>required string call_details = 8;</code>
       * @return The callDetails.
       */
      public String getCallDetails() {
        Object ref = callDetails_;
        if (!(ref instanceof String)) {
          ByteString bs =
                  (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            callDetails_ = s;
          }
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>required string call_details = 8;</code>
       * @return The bytes for callDetails.
       */
      public ByteString
      getCallDetailsBytes() {
        Object ref = callDetails_;
        if (ref instanceof String) {
          ByteString b =
                  ByteString.copyFromUtf8(
                          (String) ref);
          callDetails_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * <code>required string call_details = 8;</code>
       * @param value The callDetails to set.
       * @return This builder for chaining.
       */
      public Builder setCallDetails(
              String value) {
        if (value == null) { throw new NullPointerException(); }
        callDetails_ = value;
        bitField0_ |= 0x00000080;
        onChanged();
        return this;
      }
      /**
       * <code>required string call_details = 8;</code>
       * @return This builder for chaining.
       */
      public Builder clearCallDetails() {
        callDetails_ = getDefaultInstance().getCallDetails();
        bitField0_ = (bitField0_ & ~0x00000080);
        onChanged();
        return this;
      }
      /**
       * <code>required string call_details = 8;</code>
       * @param value The bytes for callDetails to set.
       * @return This builder for chaining.
       */
      public Builder setCallDetailsBytes(
              ByteString value) {
        if (value == null) { throw new NullPointerException(); }
        callDetails_ = value;
        bitField0_ |= 0x00000080;
        onChanged();
        return this;
      }

      private Object param_ = "";
      /**
       * @return Whether the param field is set.
       */
      public boolean hasParam() {
        return ((bitField0_ & 0x00000100) != 0);
      }
      /**
       * @return The param.
       */
      public String getParam() {
        Object ref = param_;
        if (!(ref instanceof String)) {
          ByteString bs =
                  (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            param_ = s;
          }
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * @return The bytes for param.
       */
      public ByteString
      getParamBytes() {
        Object ref = param_;
        if (ref instanceof String) {
          ByteString b =
                  ByteString.copyFromUtf8(
                          (String) ref);
          param_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * @param value The param to set.
       * @return This builder for chaining.
       */
      public Builder setParam(
              String value) {
        if (value == null) { throw new NullPointerException(); }
        param_ = value;
        bitField0_ |= 0x00000100;
        onChanged();
        return this;
      }
      /**
       * @return This builder for chaining.
       */
      public Builder clearParam() {
        param_ = getDefaultInstance().getParam();
        bitField0_ = (bitField0_ & ~0x00000100);
        onChanged();
        return this;
      }
      /**
       * @param value The bytes for param to set.
       * @return This builder for chaining.
       */
      public Builder setParamBytes(
              ByteString value) {
        if (value == null) { throw new NullPointerException(); }
        param_ = value;
        bitField0_ |= 0x00000100;
        onChanged();
        return this;
      }

      private Object userName_ = "";
      /**
       * @return Whether the userName field is set.
       */
      public boolean hasUserName() {
        return ((bitField0_ & 0x00000200) != 0);
      }
      /**
       * @return The userName.
       */
      public String getUserName() {
        Object ref = userName_;
        if (!(ref instanceof String)) {
          ByteString bs =
                  (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            userName_ = s;
          }
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * @return The bytes for userName.
       */
      public ByteString
      getUserNameBytes() {
        Object ref = userName_;
        if (ref instanceof String) {
          ByteString b =
                  ByteString.copyFromUtf8(
                          (String) ref);
          userName_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * @param value The userName to set.
       * @return This builder for chaining.
       */
      public Builder setUserName(
              String value) {
        if (value == null) { throw new NullPointerException(); }
        userName_ = value;
        bitField0_ |= 0x00000200;
        onChanged();
        return this;
      }
      /**
       * @return This builder for chaining.
       */
      public Builder clearUserName() {
        userName_ = getDefaultInstance().getUserName();
        bitField0_ = (bitField0_ & ~0x00000200);
        onChanged();
        return this;
      }
      /**
       * @param value The bytes for userName to set.
       * @return This builder for chaining.
       */
      public Builder setUserNameBytes(
              ByteString value) {
        if (value == null) { throw new NullPointerException(); }
        userName_ = value;
        bitField0_ |= 0x00000200;
        onChanged();
        return this;
      }

      private Object regionName_ = "";
      /**
       * @return Whether the regionName field is set.
       */
      public boolean hasRegionName() {
        return ((bitField0_ & 0x00000400) != 0);
      }
      /**
       * @return The regionName.
       */
      public String getRegionName() {
        Object ref = regionName_;
        if (!(ref instanceof String)) {
          ByteString bs =
                  (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            regionName_ = s;
          }
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * @return The bytes for regionName.
       */
      public ByteString
      getRegionNameBytes() {
        Object ref = regionName_;
        if (ref instanceof String) {
          ByteString b =
                  ByteString.copyFromUtf8(
                          (String) ref);
          regionName_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * @param value The regionName to set.
       * @return This builder for chaining.
       */
      public Builder setRegionName(
              String value) {
        if (value == null) { throw new NullPointerException(); }
        regionName_ = value;
        bitField0_ |= 0x00000400;
        onChanged();
        return this;
      }
      /**
       * @return This builder for chaining.
       */
      public Builder clearRegionName() {
        regionName_ = getDefaultInstance().getRegionName();
        bitField0_ = (bitField0_ & ~0x00000400);
        onChanged();
        return this;
      }
      /**
       * @param value The bytes for regionName to set.
       * @return This builder for chaining.
       */
      public Builder setRegionNameBytes(
              ByteString value) {
        if (value == null) { throw new NullPointerException(); }
        regionName_ = value;
        bitField0_ |= 0x00000400;
        onChanged();
        return this;
      }

      /**
       * An unset count and one set to 0 both read as 0 through getMultiGets(); only hasMultiGets()
       * tells them apart.
       */
      private int multiGets_ ;
      /**
       * <code>optional int32 multi_gets = 12 [default = 0];</code>
       * @return Whether the multiGets field is set.
       */
      @Override
      public boolean hasMultiGets() {
        return ((bitField0_ & 0x00000800) != 0);
      }
      /**
       * <code>optional int32 multi_gets = 12 [default = 0];</code>
       * @return The multiGets.
       */
      @Override
      public int getMultiGets() {
        return multiGets_;
      }
      /**
       * <code>optional int32 multi_gets = 12 [default = 0];</code>
       * @param value The multiGets to set.
       * @return This builder for chaining.
       */
      public Builder setMultiGets(int value) {

        multiGets_ = value;
        bitField0_ |= 0x00000800;
        onChanged();
        return this;
      }
      /**
       * <code>optional int32 multi_gets = 12 [default = 0];</code>
       * @return This builder for chaining.
       */
      public Builder clearMultiGets() {
        bitField0_ = (bitField0_ & ~0x00000800);
        multiGets_ = 0;
        onChanged();
        return this;
      }

      private int multiMutations_ ;
      /**
       * <code>optional int32 multi_mutations = 13 [default = 0];</code>
       * @return Whether the multiMutations field is set.
       */
      @Override
      public boolean hasMultiMutations() {
        return ((bitField0_ & 0x00001000) != 0);
      }
      /**
       * <code>optional int32 multi_mutations = 13 [default = 0];</code>
       * @return The multiMutations.
       */
      @Override
      public int getMultiMutations() {
        return multiMutations_;
      }
      /**
       * <code>optional int32 multi_mutations = 13 [default = 0];</code>
       * @param value The multiMutations to set.
       * @return This builder for chaining.
       */
      public Builder setMultiMutations(int value) {

        multiMutations_ = value;
        bitField0_ |= 0x00001000;
        onChanged();
        return this;
      }
      /**
       * <code>optional int32 multi_mutations = 13 [default = 0];</code>
       * @return This builder for chaining.
       */
      public Builder clearMultiMutations() {
        bitField0_ = (bitField0_ & ~0x00001000);
        multiMutations_ = 0;
        onChanged();
        return this;
      }

      private int multiServiceCalls_ ;
      /**
       * <code>optional int32 multi_service_calls = 14 [default = 0];</code>
       * @return Whether the multiServiceCalls field is set.
       */
      @Override
      public boolean hasMultiServiceCalls() {
        return ((bitField0_ & 0x00002000) != 0);
      }
      /**
       * <code>optional int32 multi_service_calls = 14 [default = 0];</code>
       * @return The multiServiceCalls.
       */
      @Override
      public int getMultiServiceCalls() {
        return multiServiceCalls_;
      }
      /**
       * <code>optional int32 multi_service_calls = 14 [default = 0];</code>
       * @param value The multiServiceCalls to set.
       * @return This builder for chaining.
       */
      public Builder setMultiServiceCalls(int value) {

        multiServiceCalls_ = value;
        bitField0_ |= 0x00002000;
        onChanged();
        return this;
      }
      /**
       * <code>optional int32 multi_service_calls = 14 [default = 0];</code>
       * @return This builder for chaining.
       */
      public Builder clearMultiServiceCalls() {
        bitField0_ = (bitField0_ & ~0x00002000);
        multiServiceCalls_ = 0;
        onChanged();
        return this;
      }

      private int type_ = 0;
      /**
       * <code>required .hbase.pb.SlowLogPayload.Type type = 15;</code>
       * @return Whether the type field is set.
       */
      @Override public boolean hasType() {
        return ((bitField0_ & 0x00004000) != 0);
      }
      /**
       * <code>required .hbase.pb.SlowLogPayload.Type type = 15;</code>
       * @return The type.
       */
      @Override
      public Type getType() {
        Type result = Type.forNumber(type_);
        return result == null ? Type.SLOW_LOG : result;
      }
      /**
       * <code>required .hbase.pb.SlowLogPayload.Type type = 15;</code>
       * @param value The type to set.
       * @return This builder for chaining.
       */
      public Builder setType(Type value) {
        // Null is refused. Every Type constant has a known number, so the stored value always maps
        // back through forNumber.
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00004000;
        type_ = value.getNumber();
        onChanged();
        return this;
      }
      /**
       * <code>required .hbase.pb.SlowLogPayload.Type type = 15;</code>
       * @return This builder for chaining.
       */
      public Builder clearType() {
        bitField0_ = (bitField0_ & ~0x00004000);
        // A cleared type reads back as SLOW_LOG, but hasType() is false, so build() rejects the
        // message.
        type_ = 0;
        onChanged();
        return this;
      }

      private long blockBytesScanned_ ;
      /**
       * <code>optional int64 block_bytes_scanned = 16;</code>
       * @return Whether the blockBytesScanned field is set.
       */
      @Override
      public boolean hasBlockBytesScanned() {
        return ((bitField0_ & 0x00008000) != 0);
      }
      /**
       * <code>optional int64 block_bytes_scanned = 16;</code>
       * @return The blockBytesScanned.
       */
      @Override
      public long getBlockBytesScanned() {
        return blockBytesScanned_;
      }
      /**
       * <code>optional int64 block_bytes_scanned = 16;</code>
       * @param value The blockBytesScanned to set.
       * @return This builder for chaining.
       */
      public Builder setBlockBytesScanned(long value) {

        blockBytesScanned_ = value;
        bitField0_ |= 0x00008000;
        onChanged();
        return this;
      }
      /**
       * <code>optional int64 block_bytes_scanned = 16;</code>
       * @return This builder for chaining.
       */
      public Builder clearBlockBytesScanned() {
        bitField0_ = (bitField0_ & ~0x00008000);
        blockBytesScanned_ = 0L;
        onChanged();
        return this;
      }
      @Override
      public final Builder setUnknownFields(
              final UnknownFieldSet unknownFields) {
        return super.setUnknownFields(unknownFields);
      }

      @Override
      public final Builder mergeUnknownFields(
              final UnknownFieldSet unknownFields) {
        return super.mergeUnknownFields(unknownFields);
      }


      // @@protoc_insertion_point(builder_scope:hbase.pb.SlowLogPayload)
    }

    // @@protoc_insertion_point(class_scope:hbase.pb.SlowLogPayload)
    private static final SlowLogPayload DEFAULT_INSTANCE;
    static {
      // Every string "" and every number 0, with no bit set. newBuilder, toBuilder and mergeFrom
      // compare against this exact instance by reference.
      DEFAULT_INSTANCE = new SlowLogPayload();
    }

    public static SlowLogPayload getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    /**
     * One shared parser; it holds no state between calls.
     */
    @Deprecated public static final Parser<SlowLogPayload>
            PARSER = new AbstractParser<SlowLogPayload>() {
      @Override
      public SlowLogPayload parsePartialFrom(
              CodedInputStream input,
              ExtensionRegistryLite extensionRegistry)
              throws InvalidProtocolBufferException {
        Builder builder = newBuilder();
        try {
          // This step does not check required fields, so the result may be incomplete. The
          // parseFrom paths of AbstractParser check completeness afterwards; parsePartialFrom does
          // not.
          builder.mergeFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          // Every failure carries the partly built message, so a caller can see what was read
          // before the error.
          throw e.setUnfinishedMessage(builder.buildPartial());
        } catch (UninitializedMessageException e) {
          throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
        } catch (IOException e) {
          // Any other I/O error is wrapped, so this method only ever throws
          // InvalidProtocolBufferException.
          throw new InvalidProtocolBufferException(e)
                  .setUnfinishedMessage(builder.buildPartial());
        }
        return builder.buildPartial();
      }
    };

    public static Parser<SlowLogPayload> parser() {
      return PARSER;
    }

    @Override
    public Parser<SlowLogPayload> getParserForType() {
      return PARSER;
    }

    @Override
    public SlowLogPayload getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

  }

  /**
   * Read-only view shared by the message and its builder, so code can read either without building
   * first.
   */
  public interface SlowLogPayloadOrBuilder extends
          // @@protoc_insertion_point(interface_extends:hbase.pb.SlowLogPayload)
          MessageOrBuilder {

    /**
     * <code>required int64 start_time = 1;</code>
     * @return Whether the startTime field is set.
     */
    boolean hasStartTime();
    /**
     * <code>required int64 start_time = 1;</code>
     * @return The startTime.
     */
    long getStartTime();

    /**
     * <code>required int32 processing_time = 2;</code>
     * @return Whether the processingTime field is set.
     */
    boolean hasProcessingTime();
    /**
     * <code>required int32 processing_time = 2;</code>
     * @return The processingTime.
     */
    int getProcessingTime();

    /**
     * <code>required int32 queue_time = 3;</code>
     * @return Whether the queueTime field is set.
     */
    boolean hasQueueTime();
    /**
     * <code>required int32 queue_time = 3;</code>
     * @return The queueTime.
     */
    int getQueueTime();

    /**
     * <code>required int64 response_size = 4;</code>
     * @return Whether the responseSize field is set.
     */
    boolean hasResponseSize();
    /**
     * <code>required int64 response_size = 4;</code>
     * @return The responseSize.
     */
    long getResponseSize();

    /**
     * <code>required string client_address = 5;</code>
     * @return Whether the clientAddress field is set.
     */
    boolean hasClientAddress();
    /**
     * <code>required string client_address = 5;</code>
     * @return The clientAddress.
     */
    String getClientAddress();
    /**
     * <code>required string client_address = 5;</code>
     * @return The bytes for clientAddress.
     */
    ByteString
    getClientAddressBytes();

    /**
     * <code>required string server_class = 6;</code>
     * @return Whether the serverClass field is set.
     */
    boolean hasServerClass();
    /**
     * <code>required string server_class = 6;</code>
     * @return The serverClass.
     */
    String getServerClass();
    /**
     * <code>required string server_class = 6;</code>
     * @return The bytes for serverClass.
     */
    ByteString
    getServerClassBytes();

    /**
     * <code>required string method_name = 7;</code>
     * @return Whether the methodName field is set.
     */
    boolean hasMethodName();
    /**
     * <code>required string method_name = 7;</code>
     * @return The methodName.
     */
    String getMethodName();
    /**
     * <code>required string method_name = 7;</code>
     * @return The bytes for methodName.
     */
    ByteString
    getMethodNameBytes();

    /**
     * <code>required string call_details = 8;</code>
     * @return Whether the callDetails field is set.
     */
    boolean hasCallDetails();
    /**
     * <code>required string call_details = 8;</code>
     * @return The callDetails.
     */
    String getCallDetails();
    /**
     * <code>required string call_details = 8;</code>
     * @return The bytes for callDetails.
     */
    ByteString
    getCallDetailsBytes();

    /**
     * @return Whether the param field is set.
     */
    boolean hasParam();
    /**
     * @return The param.
     */
    String getParam();
    /**
     * @return The bytes for param.
     */
    ByteString
    getParamBytes();

    /**
     * @return Whether the userName field is set.
     */
    boolean hasUserName();
    /**
     * @return The userName.
     */
    String getUserName();
    /**
     * @return The bytes for userName.
     */
    ByteString
    getUserNameBytes();

    /**
     * @return Whether the regionName field is set.
     */
    boolean hasRegionName();
    /**
     * @return The regionName.
     */
    String getRegionName();
    /**
     * @return The bytes for regionName.
     */
    ByteString
    getRegionNameBytes();

    /**
     * <code>optional int32 multi_gets = 12 [default = 0];</code>
     * @return Whether the multiGets field is set.
     */
    boolean hasMultiGets();
    /**
     * <code>optional int32 multi_gets = 12 [default = 0];</code>
     * @return The multiGets.
     */
    int getMultiGets();

    /**
     * <code>optional int32 multi_mutations = 13 [default = 0];</code>
     * @return Whether the multiMutations field is set.
     */
    boolean hasMultiMutations();
    /**
     * <code>optional int32 multi_mutations = 13 [default = 0];</code>
     * @return The multiMutations.
     */
    int getMultiMutations();

    /**
     * <code>optional int32 multi_service_calls = 14 [default = 0];</code>
     * @return Whether the multiServiceCalls field is set.
     */
    boolean hasMultiServiceCalls();
    /**
     * <code>optional int32 multi_service_calls = 14 [default = 0];</code>
     * @return The multiServiceCalls.
     */
    int getMultiServiceCalls();

    /**
     * <code>required .hbase.pb.SlowLogPayload.Type type = 15;</code>
     * @return Whether the type field is set.
     */
    boolean hasType();
    /**
     * <code>required .hbase.pb.SlowLogPayload.Type type = 15;</code>
     * @return The type.
     */
    SlowLogPayload.Type getType();

    /**
     * <code>optional int64 block_bytes_scanned = 16;</code>
     * @return Whether the blockBytesScanned field is set.
     */
    boolean hasBlockBytesScanned();
    /**
     * <code>optional int64 block_bytes_scanned = 16;</code>
     * @return The blockBytesScanned.
     */
    long getBlockBytesScanned();
  }

  private static final Descriptors.Descriptor
          internal_static_hbase_pb_SlowLogPayload_descriptor;
  private static final
  GeneratedMessageV3.FieldAccessorTable
          internal_static_hbase_pb_SlowLogPayload_fieldAccessorTable;

  public static Descriptors.FileDescriptor
  getDescriptor() {
    return descriptor;
  }
  private static Descriptors.FileDescriptor
          descriptor;
  static {
    // The serialized schema for this file, split across string literals. Field numbers, types and
    // names used throughout this class must agree with it.
    String[] descriptorData = {
            "\n\020TooSlowLog.proto\022\010hbase.pb\"\303\003\n\016SlowLo" +
                    "gPayload\022\022\n\nstart_time\030\001 \002(\003\022\027\n\017processi" +
                    "ng_time\030\002 \002(\005\022\022\n\nqueue_time\030\003 \002(\005\022\025\n\rres" +
                    "ponse_size\030\004 \002(\003\022\026\n\016client_address\030\005 \002(" +
                    "\t\022\024\n\014server_class\030\006 \002(\t\022\023\n\013method_name\030" +
                    "\007 \002(\t\022\024\n\014call_details\030\010 \002(\t\022\r\n\005param\030\t " +
                    "\001(\t\022\021\n\tuser_name\030\n \002(\t\022\023\n\013region_name\030\013 " +
                    "\001(\t\022\025\n\nmulti_gets\030\014 \001(\005:\0010\022\032\n\017multi_muta" +
                    "tions\030\r \001(\005:\0010\022\036\n\023multi_service_calls\030\016 " +
                    "\001(\005:\0010\022+\n\004type\030\017 \002(\0162\035.hbase.pb.SlowLogP" +
                    "ayload.Type\022\033\n\023block_bytes_scanned\030\020 \001(\003" +
                    "\",\n\004Type\022\014\n\010SLOW_LOG\020\000\022\r\n\tLARGE_LOG\020\001\022\007\n",
            "\003ALL\020\002BD\n1org.apache.hadoop.hbase.shaded." +
                    "protobuf.generatedB\nTooSlowLogH\001\240\001\001"
    };
    // Builds the file descriptor; the empty array means this file depends on no other.
    descriptor = Descriptors.FileDescriptor
            .internalBuildGeneratedFileFrom(descriptorData,
                    new Descriptors.FileDescriptor[] {
                    });
    // SlowLogPayload is the first and only message type in the file.
    internal_static_hbase_pb_SlowLogPayload_descriptor =
            getDescriptor().getMessageTypes().get(0);
    // The names must follow field-number order and match the accessor names (hasStartTime,
    // getStartTime and so on) that the reflective table looks up.
    internal_static_hbase_pb_SlowLogPayload_fieldAccessorTable = new
            GeneratedMessageV3.FieldAccessorTable(
            internal_static_hbase_pb_SlowLogPayload_descriptor,
            new String[] { "StartTime", "ProcessingTime", "QueueTime", "ResponseSize", "ClientAddress", "ServerClass", "MethodName", "CallDetails", "Param", "UserName", "RegionName", "MultiGets", "MultiMutations", "MultiServiceCalls", "Type", "BlockBytesScanned", });
  }

  // @@protoc_insertion_point(outer_class_scope)
}
