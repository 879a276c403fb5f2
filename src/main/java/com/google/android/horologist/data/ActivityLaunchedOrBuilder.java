package com.google.android.horologist.data;

import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Timestamp;

/**
 * Read-only view shared by the message and its builder; an unset timestamp still returns a default
 * instance, so check hasTimestamp first.
 */
public interface ActivityLaunchedOrBuilder
    extends
    // @@protoc_insertion_point(interface_extends:horologist.ActivityLaunched)
    MessageLiteOrBuilder {

  /**
   * <pre>
   *  Time when activitylaunched was sent
   * </pre>
   *
   * <code>.google.protobuf.Timestamp timestamp = 2;</code>
   * @return Whether the timestamp field is set.
   */
  boolean hasTimestamp();
  /**
   * <pre>
   *  Time when activitylaunched was sent
   * </pre>
   *
   * <code>.google.protobuf.Timestamp timestamp = 2;</code>
   * @return The timestamp.
   */
  Timestamp getTimestamp();

  /**
   * <pre>
   *  Signal for first time activity launched
   * </pre>
   *
   * <code>bool activity_launched_once = 3;</code>
   * @return The activityLaunchedOnce.
   */
  boolean getActivityLaunchedOnce();
}
