package com.google.android.horologist.data;

import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Read-only view shared by the message and its builder. getCodeValue keeps numbers this enum does
 * not know, while getCode reports them as UNRECOGNIZED.
 */
public interface AppHelperResultOrBuilder
    extends
    // @@protoc_insertion_point(interface_extends:horologist.AppHelperResult)
    MessageLiteOrBuilder {

  /**
   * <code>.horologist.AppHelperResultCode code = 1;</code>
   * @return The enum numeric value on the wire for code.
   */
  int getCodeValue();
  /**
   * <code>.horologist.AppHelperResultCode code = 1;</code>
   * @return The code.
   */
  AppHelperResultCode getCode();
}
