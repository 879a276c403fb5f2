package com.google.android.horologist.data;

import com.google.protobuf.GeneratedMessageLite;

/**
 * Protobuf type {@code horologist.CompanionConfig}
 */
public final class CompanionConfig extends
    GeneratedMessageLite<
        CompanionConfig, CompanionConfig.Builder> implements
    // @@protoc_insertion_point(message_implements:horologist.CompanionConfig)
    CompanionConfigOrBuilder {
  private CompanionConfig() {
    sourceNode_ = "";
  }
  public static final int SOURCENODE_FIELD_NUMBER = 1;
  private String sourceNode_;
  /**
   * <pre>
   *  Node Id of the complications provider
   * </pre>
   *
   * <code>string sourceNode = 1;</code>
   * @return The sourceNode.
   */
  @Override
  public String getSourceNode() {
    return sourceNode_;
  }
  /**
   * <pre>
   *  Node Id of the complications provider
   * </pre>
   *
   * <code>string sourceNode = 1;</code>
   * @return The bytes for sourceNode.
   */
  @Override
  public com.google.protobuf.ByteString
      getSourceNodeBytes() {
    return com.google.protobuf.ByteString.copyFromUtf8(sourceNode_);
  }
  /**
   * <pre>
   *  Node Id of the complications provider
   * </pre>
   *
   * <code>string sourceNode = 1;</code>
   * @param value The sourceNode to set.
   */
  private void setSourceNode(
      String value) {
    value.getClass();
  
    sourceNode_ = value;
  }
  /**
   * <pre>
   *  Node Id of the complications provider
   * </pre>
   *
   * <code>string sourceNode = 1;</code>
   */
  private void clearSourceNode() {
    
    sourceNode_ = getDefaultInstance().getSourceNode();
  }
  /**
   * <pre>
   *  Node Id of the complications provider
   * </pre>
   *
   * <code>string sourceNode = 1;</code>
   * @param value The bytes for sourceNode to set.
   */
  private void setSourceNodeBytes(
      com.google.protobuf.ByteString value) {
    checkByteStringIsUtf8(value);
    sourceNode_ = value.toStringUtf8();
    
  }

  public static CompanionConfig parseFrom(
      java.nio.ByteBuffer data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return parseFrom(DEFAULT_INSTANCE, data);
  }
  public static CompanionConfig parseFrom(
      java.nio.ByteBuffer data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static CompanionConfig parseFrom(
      com.google.protobuf.ByteString data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return parseFrom(DEFAULT_INSTANCE, data);
  }
  public static CompanionConfig parseFrom(
      com.google.protobuf.ByteString data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static CompanionConfig parseFrom(byte[] data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return parseFrom(DEFAULT_INSTANCE, data);
  }
  public static CompanionConfig parseFrom(
      byte[] data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static CompanionConfig parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    return parseFrom(DEFAULT_INSTANCE, input);
  }
  public static CompanionConfig parseFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static CompanionConfig parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input);
  }
  public static CompanionConfig parseDelimitedFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static CompanionConfig parseFrom(
      com.google.protobuf.CodedInputStream input)
      throws java.io.IOException {
    return parseFrom(DEFAULT_INSTANCE, input);
  }
  public static CompanionConfig parseFrom(
      com.google.protobuf.CodedInputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
  }

  public static Builder newBuilder() {
    return (Builder) DEFAULT_INSTANCE.createBuilder();
  }
  public static Builder newBuilder(CompanionConfig prototype) {
    return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
  }

  /**
   * Protobuf type {@code horologist.CompanionConfig}
   */
  public static final class Builder extends
      GeneratedMessageLite.Builder<
          CompanionConfig, Builder> implements
      // @@protoc_insertion_point(builder_implements:horologist.CompanionConfig)
      CompanionConfigOrBuilder {
    // Construct using horologist.CompanionConfig.newBuilder()
    private Builder() {
      super(DEFAULT_INSTANCE);
    }


    /**
     * <pre>
     *  Node Id of the complications provider
     * </pre>
     *
     * <code>string sourceNode = 1;</code>
     * @return The sourceNode.
     */
    @Override
    public String getSourceNode() {
      return instance.getSourceNode();
    }
    /**
     * <pre>
     *  Node Id of the complications provider
     * </pre>
     *
     * <code>string sourceNode = 1;</code>
     * @return The bytes for sourceNode.
     */
    @Override
    public com.google.protobuf.ByteString
        getSourceNodeBytes() {
      return instance.getSourceNodeBytes();
    }
    /**
     * <pre>
     *  Node Id of the complications provider
     * </pre>
     *
     * <code>string sourceNode = 1;</code>
     * @param value The sourceNode to set.
     * @return This builder for chaining.
     */
    public Builder setSourceNode(
        String value) {
      copyOnWrite();
      instance.setSourceNode(value);
      return this;
    }
    /**
     * <pre>
     *  Node Id of the complications provider
     * </pre>
     *
     * <code>string sourceNode = 1;</code>
     * @return This builder for chaining.
     */
    public Builder clearSourceNode() {
      copyOnWrite();
      instance.clearSourceNode();
      return this;
    }
    /**
     * <pre>
     *  Node Id of the complications provider
     * </pre>
     *
     * <code>string sourceNode = 1;</code>
     * @param value The bytes for sourceNode to set.
     * @return This builder for chaining.
     */
    public Builder setSourceNodeBytes(
        com.google.protobuf.ByteString value) {
      copyOnWrite();
      instance.setSourceNodeBytes(value);
      return this;
    }

    // @@protoc_insertion_point(builder_scope:horologist.CompanionConfig)
  }
  @Override
  @SuppressWarnings({"unchecked", "fallthrough"})
  protected final Object dynamicMethod(
      MethodToInvoke method,
      Object arg0, Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE: {
        return new CompanionConfig();
      }
      case NEW_BUILDER: {
        return new Builder();
      }
      case BUILD_MESSAGE_INFO: {
          Object[] objects = new Object[] {
            "sourceNode_",
          };
          String info =
              "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0000\u0000\u0001\u0208";
          return newMessageInfo(DEFAULT_INSTANCE, info, objects);
      }
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        com.google.protobuf.Parser<CompanionConfig> parser = PARSER;
        if (parser == null) {
          synchronized (CompanionConfig.class) {
            parser = PARSER;
            if (parser == null) {
              parser =
                  new DefaultInstanceBasedParser<CompanionConfig>(
                      DEFAULT_INSTANCE);
              PARSER = parser;
            }
          }
        }
        return parser;
    }
    case GET_MEMOIZED_IS_INITIALIZED: {
      return (byte) 1;
    }
    case SET_MEMOIZED_IS_INITIALIZED: {
      return null;
    }
    }
    throw new UnsupportedOperationException();
  }


  // @@protoc_insertion_point(class_scope:horologist.CompanionConfig)
  private static final CompanionConfig DEFAULT_INSTANCE;
  static {
    // New instances are implicitly immutable so no need to make
    // immutable.
    DEFAULT_INSTANCE = new CompanionConfig();
    GeneratedMessageLite.registerDefaultInstance(
      CompanionConfig.class, DEFAULT_INSTANCE);
  }

  public static CompanionConfig getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static volatile com.google.protobuf.Parser<CompanionConfig> PARSER;

  public static com.google.protobuf.Parser<CompanionConfig> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }
}
