package com.google.android.horologist.data;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Read-only view shared by the message and its builder; an unset sourceNode reads as an empty
 * string, never null, and the bytes form is its UTF-8 encoding.
 */
public interface CompanionConfigOrBuilder
    extends
    // @@protoc_insertion_point(interface_extends:horologist.CompanionConfig)
    MessageLiteOrBuilder {

  /**
   * <pre>
   *  Node Id of the complications provider
   * </pre>
   *
   * <code>string sourceNode = 1;</code>
   * @return The sourceNode.
   */
  String getSourceNode();
  /**
   * <pre>
   *  Node Id of the complications provider
   * </pre>
   *
   * <code>string sourceNode = 1;</code>
   * @return The bytes for sourceNode.
   */
  ByteString
      getSourceNodeBytes();
}
