/*
 * Builds a CompanionConfig message through a receiver block that sets its single sourceNode
 * string. All state lives in the wrapped builder: the property and clearSourceNode act on it
 * directly, and _build turns the final state into an immutable CompanionConfig.
 */
package com.google.android.horologist.data

object CompanionConfigKt {
  @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
  @com.google.protobuf.kotlin.ProtoDslMarker
  class Dsl private constructor(
    private val _builder: com.google.android.horologist.data.CompanionConfig.Builder
  ) {
    companion object {
      @kotlin.jvm.JvmSynthetic
      @kotlin.PublishedApi
      internal fun _create(builder: com.google.android.horologist.data.CompanionConfig.Builder): Dsl = Dsl(builder)
    }

    @kotlin.jvm.JvmSynthetic
    @kotlin.PublishedApi
    internal fun _build(): com.google.android.horologist.data.CompanionConfig = _builder.build()

    var sourceNode: kotlin.String
      @JvmName("getSourceNode")
      get() = _builder.getSourceNode()
      @JvmName("setSourceNode")
      set(value) {
        _builder.setSourceNode(value)
      }
    fun clearSourceNode() {
      _builder.clearSourceNode()
    }
  }
}
