/*
 * Read-only view shared by OwnAppConfig and its Builder, adding nothing to MessageLiteOrBuilder.
 */
package com.google.android.horologist.data;

import com.google.protobuf.MessageLiteOrBuilder;

public interface OwnAppConfigOrBuilder extends
        MessageLiteOrBuilder {
}
