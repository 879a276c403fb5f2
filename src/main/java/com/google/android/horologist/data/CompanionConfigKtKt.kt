/*
 * companionConfig creates a message from a blank builder. copy starts from toBuilder of an
 * existing message, so fields the block leaves alone keep their values and the receiver is not
 * modified.
 */
@file:JvmName("CompanionConfigKtKt")

package com.google.android.horologist.data

@kotlin.jvm.JvmName("-initializecompanionConfig")
inline fun companionConfig(block: com.google.android.horologist.data.CompanionConfigKt.Dsl.() -> kotlin.Unit): com.google.android.horologist.data.CompanionConfig =
  com.google.android.horologist.data.CompanionConfigKt.Dsl._create(com.google.android.horologist.data.CompanionConfig.newBuilder()).apply { block() }._build()

fun CompanionConfig.copy(block: CompanionConfigKt.Dsl.() -> Unit): CompanionConfig =
  CompanionConfigKt.Dsl._create(this.toBuilder()).apply { block() }._build()
