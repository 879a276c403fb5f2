/*
 * Builds an AppHelperResult message through a receiver block that sets its one enum field. The
 * typed code property and the raw codeValue number read and write the same builder slot, and
 * clearCode resets it for both.
 */
package com.google.android.horologist.data

object AppHelperResultKt {
  @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
  @com.google.protobuf.kotlin.ProtoDslMarker
  class Dsl private constructor(
    private val _builder: com.google.android.horologist.data.AppHelperResult.Builder
  ) {
    companion object {
      @kotlin.jvm.JvmSynthetic
      @kotlin.PublishedApi
      internal fun _create(builder: com.google.android.horologist.data.AppHelperResult.Builder): Dsl = Dsl(builder)
    }

    @kotlin.jvm.JvmSynthetic
    @kotlin.PublishedApi
    internal fun _build(): com.google.android.horologist.data.AppHelperResult = _builder.build()

    var code: com.google.android.horologist.data.AppHelperResultCode
      @JvmName("getCode")
      get() = _builder.getCode()
      @JvmName("setCode")
      set(value) {
        _builder.setCode(value)
      }
    /**
     * Use this for numbers the enum does not name. For such numbers, code reports UNRECOGNIZED.
     */
    var codeValue: kotlin.Int
      @JvmName("getCodeValue")
      get() = _builder.getCodeValue()
      @JvmName("setCodeValue")
      set(value) {
        _builder.setCodeValue(value)
      }
    fun clearCode() {
      _builder.clearCode()
    }
  }
}
