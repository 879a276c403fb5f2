/*
 * Static holder that cannot be instantiated; its extension-registration hook leaves the given
 * registry unchanged.
 */
package com.google.android.horologist.data;

import com.google.protobuf.ExtensionRegistryLite;

/**
 * Protobuf type {@code horologist.AppHelperPb}
 */
public  final class AppHelperPb {
  /**
   * Private constructor, so only the static method can be used.
   */
  private AppHelperPb() {
  }
  public static void registerAllExtensions(
      ExtensionRegistryLite registry) {
  }

  // @@protoc_insertion_point(class_scope:horologist.AppHelperPb)
}
