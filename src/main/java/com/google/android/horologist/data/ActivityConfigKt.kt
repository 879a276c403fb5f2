/*
 * Builds an ActivityConfig message through a receiver block that sets its one string field,
 * classFullName. Each Dsl wraps one ActivityConfig.Builder: _create wraps the builder, the block
 * writes through the property, and _build turns the builder's state into an immutable message.
 */
package com.google.android.horologist.data

object ActivityConfigKt {
  @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
  @com.google.protobuf.kotlin.ProtoDslMarker
  class Dsl private constructor(
    private val _builder: com.google.android.horologist.data.ActivityConfig.Builder
  ) {
    companion object {
      /**
       * PublishedApi lets public inline builder functions call this internal factory, and the
       * private constructor makes it the only way to get a Dsl.
       */
      @kotlin.jvm.JvmSynthetic
      @kotlin.PublishedApi
      internal fun _create(builder: com.google.android.horologist.data.ActivityConfig.Builder): Dsl = Dsl(builder)
    }

    @kotlin.jvm.JvmSynthetic
    @kotlin.PublishedApi
    internal fun _build(): com.google.android.horologist.data.ActivityConfig = _builder.build()

    var classFullName: kotlin.String
      @JvmName("getClassFullName")
      get() = _builder.getClassFullName()
      @JvmName("setClassFullName")
      set(value) {
        _builder.setClassFullName(value)
      }
    fun clearClassFullName() {
      _builder.clearClassFullName()
    }
  }
}
