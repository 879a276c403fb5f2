/*
 * appHelperResult builds from an empty builder. copy rebuilds an existing result through
 * toBuilder, so only the fields the block touches change. This copy is neither inline nor hidden
 * from Java.
 */
@file:JvmName("AppHelperResultKtKt")

package com.google.android.horologist.data

@kotlin.jvm.JvmName("-initializeappHelperResult")
inline fun appHelperResult(block: com.google.android.horologist.data.AppHelperResultKt.Dsl.() -> kotlin.Unit): com.google.android.horologist.data.AppHelperResult =
  com.google.android.horologist.data.AppHelperResultKt.Dsl._create(com.google.android.horologist.data.AppHelperResult.newBuilder()).apply { block() }._build()

fun AppHelperResult.copy(block: AppHelperResultKt.Dsl.() -> Unit): AppHelperResult =
  AppHelperResultKt.Dsl._create(this.toBuilder()).apply { block() }._build()
