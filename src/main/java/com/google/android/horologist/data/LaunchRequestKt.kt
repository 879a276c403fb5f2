/*
 * Builds a LaunchRequest message through a receiver block that can set three message properties,
 * ownApp, companion and activity, each with its own presence check. launchConfigCase and
 * clearLaunchConfig expose a protobuf one-of choice named launchConfig. Setting one member of such
 * a choice clears the others, so only the last one written survives into _build's result.
 */
package com.google.android.horologist.data

object LaunchRequestKt {
  @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
  @com.google.protobuf.kotlin.ProtoDslMarker
  class Dsl private constructor(
    private val _builder: com.google.android.horologist.data.LaunchRequest.Builder
  ) {
    companion object {
      @kotlin.jvm.JvmSynthetic
      @kotlin.PublishedApi
      internal fun _create(builder: com.google.android.horologist.data.LaunchRequest.Builder): Dsl = Dsl(builder)
    }

    @kotlin.jvm.JvmSynthetic
    @kotlin.PublishedApi
    internal fun _build(): com.google.android.horologist.data.LaunchRequest = _builder.build()

    /**
     * Reading an unset message property returns its default instance, never null. Call hasOwnApp
     * first to tell a missing config from an empty one.
     */
    var ownApp: com.google.android.horologist.data.OwnAppConfig
      @JvmName("getOwnApp")
      get() = _builder.getOwnApp()
      @JvmName("setOwnApp")
      set(value) {
        _builder.setOwnApp(value)
      }
    fun clearOwnApp() {
      _builder.clearOwnApp()
    }
    /**
     * @return Whether the ownApp field is set.
     */
    fun hasOwnApp(): kotlin.Boolean {
      return _builder.hasOwnApp()
    }

    var companion: com.google.android.horologist.data.CompanionConfig
      @JvmName("getCompanion")
      get() = _builder.getCompanion()
      @JvmName("setCompanion")
      set(value) {
        _builder.setCompanion(value)
      }
    fun clearCompanion() {
      _builder.clearCompanion()
    }
    /**
     * @return Whether the companion field is set.
     */
    fun hasCompanion(): kotlin.Boolean {
      return _builder.hasCompanion()
    }

    var activity: com.google.android.horologist.data.ActivityConfig
      @JvmName("getActivity")
      get() = _builder.getActivity()
      @JvmName("setActivity")
      set(value) {
        _builder.setActivity(value)
      }
    fun clearActivity() {
      _builder.clearActivity()
    }
    /**
     * @return Whether the activity field is set.
     */
    fun hasActivity(): kotlin.Boolean {
      return _builder.hasActivity()
    }

    /**
     * This value changes whenever a member of the choice is set or cleared. With nothing set, it
     * reports the not-set case rather than null.
     */
    val launchConfigCase: com.google.android.horologist.data.LaunchRequest.LaunchConfigCase
      @JvmName("getLaunchConfigCase")
      get() = _builder.getLaunchConfigCase()

    /**
     * Unlike the per-field clears, this removes whichever member is set, without the caller
     * needing to know which one.
     */
    fun clearLaunchConfig() {
      _builder.clearLaunchConfig()
    }
  }
}
