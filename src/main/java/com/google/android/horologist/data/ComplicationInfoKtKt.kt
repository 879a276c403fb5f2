/*
 * Provides three helpers for ComplicationInfo. complicationInfo builds from an empty builder. copy
 * edits a toBuilder snapshot of an existing message. getTimestampOrNull reads the optional
 * timestamp from any message or builder.
 */
@file:JvmName("ComplicationInfoKtKt")

package com.google.android.horologist.data

@kotlin.jvm.JvmName("-initializecomplicationInfo")
inline fun complicationInfo(block: com.google.android.horologist.data.ComplicationInfoKt.Dsl.() -> kotlin.Unit): com.google.android.horologist.data.ComplicationInfo =
  com.google.android.horologist.data.ComplicationInfoKt.Dsl._create(com.google.android.horologist.data.ComplicationInfo.newBuilder()).apply { block() }._build()

@kotlin.jvm.JvmSynthetic
inline fun com.google.android.horologist.data.ComplicationInfo.copy(block: com.google.android.horologist.data.ComplicationInfoKt.Dsl.() -> kotlin.Unit): com.google.android.horologist.data.ComplicationInfo =
  com.google.android.horologist.data.ComplicationInfoKt.Dsl._create(this.toBuilder()).apply { block() }._build()

/**
 * Returns null only when the field is absent, never for a set value, so callers need no separate
 * hasTimestamp check.
 */
@kotlin.jvm.JvmSynthetic
fun com.google.android.horologist.data.ComplicationInfoOrBuilder.getTimestampOrNull(): com.google.protobuf.Timestamp? {
  return if (hasTimestamp()) getTimestamp() else null
}
