package com.google.android.horologist.data;

import com.google.protobuf.Internal;

/**
 * Result codes carried in AppHelperResult; numbers are the wire values, so existing ones must
 * never be renumbered or reused.
 */
public enum AppHelperResultCode implements Internal.EnumLite {
  /**
   * <pre>
   * Unspecified/default result
   * </pre>
   *
   * <code>APP_HELPER_RESULT_UNSPECIFIED = 0;</code>
   */
  APP_HELPER_RESULT_UNSPECIFIED(0),
  /**
   * <pre>
   * Request processed successfully and the puts and/or starts requested were executed
   * </pre>
   *
   * <code>APP_HELPER_RESULT_SUCCESS = 1;</code>
   */
  APP_HELPER_RESULT_SUCCESS(1),
  /**
   * <pre>
   * Service received a request it could not interpret, e.g. the paths in PathStarts is empty
   * </pre>
   *
   * <code>APP_HELPER_RESULT_UNKNOWN_REQUEST = 2;</code>
   */
  APP_HELPER_RESULT_UNKNOWN_REQUEST(2),
  /**
   * <pre>
   * In response to a path start, records that all the {@code ComponentNames} had an
   * uninstalled activity.
   * </pre>
   *
   * <code>APP_HELPER_RESULT_ACTIVITY_NOT_FOUND = 3;</code>
   */
  APP_HELPER_RESULT_ACTIVITY_NOT_FOUND(3),
  /**
   * <pre>
   * Not returned by the NearbyAppHelper service but used in other classes to signal that
   * a {@code ComponentName} is not valid
   * </pre>
   *
   * <code>APP_HELPER_RESULT_INVALID_COMPONENT = 4;</code>
   */
  APP_HELPER_RESULT_INVALID_COMPONENT(4),
  /**
   * <pre>
   * A {@code CompanionActivityAppHelper} was used but none of the provided
   * {@code ComponentNames} had a companion
   * </pre>
   *
   * <code>APP_HELPER_RESULT_NO_COMPANION_FOUND = 5;</code>
   */
  APP_HELPER_RESULT_NO_COMPANION_FOUND(5),
  /**
   * <pre>
   * The NearbyAppHelper service didn't send a reply after receiving a request
   * </pre>
   *
   * <code>APP_HELPER_RESULT_TIMEOUT = 6;</code>
   */
  APP_HELPER_RESULT_TIMEOUT(6),
  /**
   * <pre>
   * General catch-all return code when an error occurs while trying to start an
   * {@code Activity}.
   * </pre>
   *
   * <code>APP_HELPER_RESULT_ERROR_STARTING_ACTIVITY = 7;</code>
   */
  APP_HELPER_RESULT_ERROR_STARTING_ACTIVITY(7),
  /**
   * <pre>
   * Unknown device type
   * </pre>
   *
   * <code>APP_HELPER_RESULT_CANNOT_DETERMINE_DEVICE_TYPE = 8;</code>
   */
  APP_HELPER_RESULT_CANNOT_DETERMINE_DEVICE_TYPE(8),
  /**
   * <pre>
   * The receiving device does not support the provided paths/companion configuration
   * </pre>
   *
   * <code>APP_HELPER_RESULT_UNAVAILABLE = 9;</code>
   */
  APP_HELPER_RESULT_UNAVAILABLE(9),
  /**
   * <pre>
   * The receiving device required configurations are not available but may be available
   * in the future
   * </pre>
   *
   * <code>APP_HELPER_RESULT_TEMPORARILY_UNAVAILABLE = 10;</code>
   */
  APP_HELPER_RESULT_TEMPORARILY_UNAVAILABLE(10),
  /**
   * <pre>
   * The receiving device has a corresponding app installed but the wear and handheld
   * companion packages do not match.
   * </pre>
   *
   * <code>APP_HELPER_RESULT_INVALID_COMPANION = 11;</code>
   */
  APP_HELPER_RESULT_INVALID_COMPANION(11),
  /**
   * Stands for any wire number this enum does not list; it has no number of its own.
   */
  UNRECOGNIZED(-1),
  ;

  /**
   * <pre>
   * Unspecified/default result
   * </pre>
   *
   * <code>APP_HELPER_RESULT_UNSPECIFIED = 0;</code>
   */
  public static final int APP_HELPER_RESULT_UNSPECIFIED_VALUE = 0;
  /**
   * <pre>
   * Request processed successfully and the puts and/or starts requested were executed
   * </pre>
   *
   * <code>APP_HELPER_RESULT_SUCCESS = 1;</code>
   */
  public static final int APP_HELPER_RESULT_SUCCESS_VALUE = 1;
  /**
   * <pre>
   * Service received a request it could not interpret, e.g. the paths in PathStarts is empty
   * </pre>
   *
   * <code>APP_HELPER_RESULT_UNKNOWN_REQUEST = 2;</code>
   */
  public static final int APP_HELPER_RESULT_UNKNOWN_REQUEST_VALUE = 2;
  /**
   * <pre>
   * In response to a path start, records that all the {@code ComponentNames} had an
   * uninstalled activity.
   * </pre>
   *
   * <code>APP_HELPER_RESULT_ACTIVITY_NOT_FOUND = 3;</code>
   */
  public static final int APP_HELPER_RESULT_ACTIVITY_NOT_FOUND_VALUE = 3;
  /**
   * <pre>
   * Not returned by the NearbyAppHelper service but used in other classes to signal that
   * a {@code ComponentName} is not valid
   * </pre>
   *
   * <code>APP_HELPER_RESULT_INVALID_COMPONENT = 4;</code>
   */
  public static final int APP_HELPER_RESULT_INVALID_COMPONENT_VALUE = 4;
  /**
   * <pre>
   * A {@code CompanionActivityAppHelper} was used but none of the provided
   * {@code ComponentNames} had a companion
   * </pre>
   *
   * <code>APP_HELPER_RESULT_NO_COMPANION_FOUND = 5;</code>
   */
  public static final int APP_HELPER_RESULT_NO_COMPANION_FOUND_VALUE = 5;
  /**
   * <pre>
   * The NearbyAppHelper service didn't send a reply after receiving a request
   * </pre>
   *
   * <code>APP_HELPER_RESULT_TIMEOUT = 6;</code>
   */
  public static final int APP_HELPER_RESULT_TIMEOUT_VALUE = 6;
  /**
   * <pre>
   * General catch-all return code when an error occurs while trying to start an
   * {@code Activity}.
   * </pre>
   *
   * <code>APP_HELPER_RESULT_ERROR_STARTING_ACTIVITY = 7;</code>
   */
  public static final int APP_HELPER_RESULT_ERROR_STARTING_ACTIVITY_VALUE = 7;
  /**
   * <pre>
   * Unknown device type
   * </pre>
   *
   * <code>APP_HELPER_RESULT_CANNOT_DETERMINE_DEVICE_TYPE = 8;</code>
   */
  public static final int APP_HELPER_RESULT_CANNOT_DETERMINE_DEVICE_TYPE_VALUE = 8;
  /**
   * <pre>
   * The receiving device does not support the provided paths/companion configuration
   * </pre>
   *
   * <code>APP_HELPER_RESULT_UNAVAILABLE = 9;</code>
   */
  public static final int APP_HELPER_RESULT_UNAVAILABLE_VALUE = 9;
  /**
   * <pre>
   * The receiving device required configurations are not available but may be available
   * in the future
   * </pre>
   *
   * <code>APP_HELPER_RESULT_TEMPORARILY_UNAVAILABLE = 10;</code>
   */
  public static final int APP_HELPER_RESULT_TEMPORARILY_UNAVAILABLE_VALUE = 10;
  /**
   * <pre>
   * The receiving device has a corresponding app installed but the wear and handheld
   * companion packages do not match.
   * </pre>
   *
   * <code>APP_HELPER_RESULT_INVALID_COMPANION = 11;</code>
   */
  public static final int APP_HELPER_RESULT_INVALID_COMPANION_VALUE = 11;


  @Override
  public final int getNumber() {
    // UNRECOGNIZED has no wire number, so asking for one fails rather than returning the -1
    // placeholder.
    if (this == UNRECOGNIZED) {
      throw new IllegalArgumentException(
          "Can't get the number of an unknown enum value.");
    }
    // Returns the declared wire number, for example 6 for APP_HELPER_RESULT_TIMEOUT.
    return value;
  }

  /**
   * @deprecated Use {@link #forNumber(int)} instead.
   */
  @Deprecated
  public static AppHelperResultCode valueOf(int value) {
    // Same lookup as forNumber, including null for unlisted numbers.
    return forNumber(value);
  }

  /**
   * Maps a wire number to its constant; returns null, not UNRECOGNIZED, for anything outside 0 to
   * 11, including -1.
   */
  public static AppHelperResultCode forNumber(int value) {
    switch (value) {
      case 0: return APP_HELPER_RESULT_UNSPECIFIED;
      case 1: return APP_HELPER_RESULT_SUCCESS;
      case 2: return APP_HELPER_RESULT_UNKNOWN_REQUEST;
      case 3: return APP_HELPER_RESULT_ACTIVITY_NOT_FOUND;
      case 4: return APP_HELPER_RESULT_INVALID_COMPONENT;
      case 5: return APP_HELPER_RESULT_NO_COMPANION_FOUND;
      case 6: return APP_HELPER_RESULT_TIMEOUT;
      case 7: return APP_HELPER_RESULT_ERROR_STARTING_ACTIVITY;
      case 8: return APP_HELPER_RESULT_CANNOT_DETERMINE_DEVICE_TYPE;
      case 9: return APP_HELPER_RESULT_UNAVAILABLE;
      case 10: return APP_HELPER_RESULT_TEMPORARILY_UNAVAILABLE;
      case 11: return APP_HELPER_RESULT_INVALID_COMPANION;
      // Callers must handle null here, for example a number 12 sent by a newer peer.
      default: return null;
    }
  }

  /**
   * Lets the protobuf runtime resolve numbers while parsing without reflection.
   */
  public static Internal.EnumLiteMap<AppHelperResultCode>
      internalGetValueMap() {
    return internalValueMap;
  }
  private static final Internal.EnumLiteMap<
      AppHelperResultCode> internalValueMap =
        new Internal.EnumLiteMap<AppHelperResultCode>() {
          @Override
          public AppHelperResultCode findValueByNumber(int number) {
            // Delegates so the runtime and callers share one mapping; a new case in forNumber is
            // picked up here automatically.
            return AppHelperResultCode.forNumber(number);
          }
        };

  /**
   * Used by the runtime to decide whether a parsed number is a known value.
   */
  public static Internal.EnumVerifier 
      internalGetVerifier() {
    return AppHelperResultCodeVerifier.INSTANCE;
  }

  private static final class AppHelperResultCodeVerifier implements 
       Internal.EnumVerifier { 
          static final Internal.EnumVerifier           INSTANCE = new AppHelperResultCodeVerifier();
          @Override
          public boolean isInRange(int number) {
            // True exactly for 0 to 11, because only those numbers map to a non-null constant.
            return AppHelperResultCode.forNumber(number) != null;
          }
        };

  /**
   * Wire number given at declaration; -1 only for UNRECOGNIZED.
   */
  private final int value;

  private AppHelperResultCode(int value) {
    this.value = value;
  }

  // @@protoc_insertion_point(enum_scope:horologist.AppHelperResultCode)
}
