/*
 * Builds an ActivityLaunched message through a receiver block that can set a boolean flag and an
 * optional Timestamp message field. All state lives in the wrapped builder: every property read or
 * write goes straight to it, so a read inside the block sees earlier writes. _build runs last and
 * captures whatever the block left behind.
 */
package com.google.android.horologist.data

object ActivityLaunchedKt {
  @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
  @com.google.protobuf.kotlin.ProtoDslMarker
  class Dsl private constructor(
    private val _builder: com.google.android.horologist.data.ActivityLaunched.Builder
  ) {
    companion object {
      @kotlin.jvm.JvmSynthetic
      @kotlin.PublishedApi
      internal fun _create(builder: com.google.android.horologist.data.ActivityLaunched.Builder): Dsl = Dsl(builder)
    }

    @kotlin.jvm.JvmSynthetic
    @kotlin.PublishedApi
    internal fun _build(): com.google.android.horologist.data.ActivityLaunched = _builder.build()

    var activityLaunchedOnce: kotlin.Boolean
      @JvmName("getActivityLaunchedOnce")
      get() = _builder.getActivityLaunchedOnce()
      @JvmName("setActivityLaunchedOnce")
      set(value) {
        _builder.setActivityLaunchedOnce(value)
      }
    fun clearActivityLaunchedOnce() {
      _builder.clearActivityLaunchedOnce()
    }

    /**
     * When unset, this returns the default Timestamp instance rather than null. Use hasTimestamp
     * or timestampOrNull to tell a missing timestamp from a default one.
     */
    var timestamp: com.google.protobuf.Timestamp
      @JvmName("getTimestamp")
      get() = _builder.getTimestamp()
      @JvmName("setTimestamp")
      set(value) {
        _builder.setTimestamp(value)
      }
    fun clearTimestamp() {
      _builder.clearTimestamp()
    }
    /**
     * @return Whether the timestamp field is set.
     */
    fun hasTimestamp(): kotlin.Boolean {
      return _builder.hasTimestamp()
    }
    /**
     * This is declared as an extension on Dsl inside Dsl, so it resolves only within a builder
     * block. It works because the Builder is also an ActivityLaunchedOrBuilder, which lets it use
     * the top-level getTimestampOrNull.
     */
    val ActivityLaunchedKt.Dsl.timestampOrNull: com.google.protobuf.Timestamp?
      get() = _builder.getTimestampOrNull()
  }
}
