package com.google.android.horologist.data;

import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Read-only view shared by LaunchRequest and its Builder, so callers can inspect either one alike.
 */
public interface LaunchRequestOrBuilder extends
        MessageLiteOrBuilder {

    /**
     * <code>OwnAppConfig own_app = 1;</code>
     */
    boolean hasOwnApp();

    /**
     * <code>OwnAppConfig own_app = 1;</code>
     */
    OwnAppConfig getOwnApp();

    /**
     * <code>CompanionConfig companion = 2;</code>
     */
    boolean hasCompanion();

    /**
     * <code>CompanionConfig companion = 2;</code>
     */
    CompanionConfig getCompanion();

    /**
     * <code>ActivityConfig activity = 3;</code>
     */
    boolean hasActivity();

    /**
     * <code>ActivityConfig activity = 3;</code>
     */
    ActivityConfig getActivity();

    /**
     * Reports which single member of the oneof is currently set.
     */
    public LaunchRequest.LaunchConfigCase getLaunchConfigCase();
}
