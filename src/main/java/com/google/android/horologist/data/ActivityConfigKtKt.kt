/*
 * activityConfig starts from an empty builder. copy seeds the builder from an existing message
 * through toBuilder, so fields the block leaves alone keep their old values and the source message
 * is not changed.
 */
@file:JvmName("ActivityConfigKtKt")

package com.google.android.horologist.data

@kotlin.jvm.JvmName("-initializeactivityConfig")
inline fun activityConfig(block: com.google.android.horologist.data.ActivityConfigKt.Dsl.() -> kotlin.Unit): com.google.android.horologist.data.ActivityConfig =
  com.google.android.horologist.data.ActivityConfigKt.Dsl._create(com.google.android.horologist.data.ActivityConfig.newBuilder()).apply { block() }._build()

fun ActivityConfig.copy(block: ActivityConfigKt.Dsl.() -> Unit): ActivityConfig =
  ActivityConfigKt.Dsl._create(this.toBuilder()).apply { block() }._build()
