/*
 * Builds a ComplicationInfo message through a receiver block that can fill in a name, an integer
 * instance id, a type string and an optional Timestamp. Each property reads and writes the wrapped
 * builder directly, so a read inside the block sees earlier writes. _build then produces the
 * immutable message from that builder state.
 */
package com.google.android.horologist.data

object ComplicationInfoKt {
  @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
  @com.google.protobuf.kotlin.ProtoDslMarker
  class Dsl private constructor(
    private val _builder: com.google.android.horologist.data.ComplicationInfo.Builder
  ) {
    companion object {
      @kotlin.jvm.JvmSynthetic
      @kotlin.PublishedApi
      internal fun _create(builder: com.google.android.horologist.data.ComplicationInfo.Builder): Dsl = Dsl(builder)
    }

    @kotlin.jvm.JvmSynthetic
    @kotlin.PublishedApi
    internal fun _build(): com.google.android.horologist.data.ComplicationInfo = _builder.build()

    var name: kotlin.String
      @JvmName("getName")
      get() = _builder.getName()
      @JvmName("setName")
      set(value) {
        _builder.setName(value)
      }
    fun clearName() {
      _builder.clearName()
    }

    /**
     * Clearing this resets it to zero. This Dsl offers no presence check for it, so an unset id
     * looks the same as an explicit 0.
     */
    var instanceId: kotlin.Int
      @JvmName("getInstanceId")
      get() = _builder.getInstanceId()
      @JvmName("setInstanceId")
      set(value) {
        _builder.setInstanceId(value)
      }
    fun clearInstanceId() {
      _builder.clearInstanceId()
    }

    var type: kotlin.String
      @JvmName("getType")
      get() = _builder.getType()
      @JvmName("setType")
      set(value) {
        _builder.setType(value)
      }
    fun clearType() {
      _builder.clearType()
    }

    /**
     * An unset read gives the default Timestamp instead of null. hasTimestamp and timestampOrNull
     * are the ways to detect that the field is absent.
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
     * This is a member extension, so it is in scope only inside a builder block.
     */
    val ComplicationInfoKt.Dsl.timestampOrNull: com.google.protobuf.Timestamp?
      get() = _builder.getTimestampOrNull()
  }
}
