/*
 * Provides three helpers for ActivityLaunched. The initializer builds from an empty builder. copy
 * edits a toBuilder snapshot and leaves the original message untouched. The last helper reads the
 * timestamp as null when absent, on both messages and builders.
 */
@file:JvmName("ActivityLaunchedKtKt")

package com.google.android.horologist.data

@kotlin.jvm.JvmName("-initializeactivityLaunched")
inline fun activityLaunched(block: com.google.android.horologist.data.ActivityLaunchedKt.Dsl.() -> kotlin.Unit): com.google.android.horologist.data.ActivityLaunched =
  com.google.android.horologist.data.ActivityLaunchedKt.Dsl._create(com.google.android.horologist.data.ActivityLaunched.newBuilder()).apply { block() }._build()

@kotlin.jvm.JvmSynthetic
inline fun com.google.android.horologist.data.ActivityLaunched.copy(block: com.google.android.horologist.data.ActivityLaunchedKt.Dsl.() -> kotlin.Unit): com.google.android.horologist.data.ActivityLaunched =
  com.google.android.horologist.data.ActivityLaunchedKt.Dsl._create(this.toBuilder()).apply { block() }._build()

@kotlin.jvm.JvmSynthetic
fun com.google.android.horologist.data.ActivityLaunchedOrBuilder.getTimestampOrNull(): com.google.protobuf.Timestamp? {
  // hasTimestamp checks presence, not content, so a timestamp explicitly set to the default
  // instance still comes back non-null.
  return if (hasTimestamp()) getTimestamp() else null
}
