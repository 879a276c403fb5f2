/*
 * Holds a launch request as a protobuf lite message whose payload is exactly one of three nested
 * configurations, or none. That choice lives in the pair launchConfig_ and launchConfigCase_. The
 * message's own setters are private and change it in place. Callers change a request only through
 * Builder, which calls copyOnWrite() and then the matching private method on its wrapped instance.
 * Getters on the message and on the builder run the same case check, so reading a member that is
 * not set returns that type's default instance rather than null. Parsing, builders and the parser
 * all start from the single DEFAULT_INSTANCE, which dynamicMethod hands to the protobuf runtime
 * together with the field layout.
 */
package com.google.android.horologist.data;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Protobuf type {@code LaunchRequest}
 */
public final class LaunchRequest extends
        GeneratedMessageLite<LaunchRequest, LaunchRequest.Builder> implements
        LaunchRequestOrBuilder {
    /**
     * Private so that instances come only from the static block or from the runtime through
     * dynamicMethod; a new one has launchConfigCase_ 0, meaning no member is set.
     */
    private LaunchRequest() {
    }

    /**
     * Which field of the {@code launchConfig} oneof is set.
     */
    public enum LaunchConfigCase {
        /**
         * Each constant's number equals the field number of the member it names (see
         * OWN_APP_FIELD_NUMBER and the others), and 0 stands for nothing set.
         */
        OWN_APP(1),
        COMPANION(2),
        ACTIVITY(3),
        LAUNCHCONFIG_NOT_SET(0);
        private final int value;

        private LaunchConfigCase(int value) {
            this.value = value;
        }

        /**
         * @param value The number of the enum to look for.
         * @return The enum associated with the given number.
         * @deprecated Use {@link #forNumber(int)} instead.
         */
        @Deprecated
        public static LaunchConfigCase valueOf(int value) {
            return forNumber(value);
        }

        /**
         * Maps a stored case number back to its constant; any number outside 0 to 3, such as 4 or
         * -1, returns null instead of throwing.
         */
        public static LaunchConfigCase forNumber(int value) {
            switch (value) {
                case 1:
                    return OWN_APP;
                case 2:
                    return COMPANION;
                case 3:
                    return ACTIVITY;
                case 0:
                    return LAUNCHCONFIG_NOT_SET;
                default:
                    return null;
            }
        }

        public int getNumber() {
            return this.value;
        }
    };

    @Override
    public LaunchConfigCase getLaunchConfigCase() {
        // Derives the case from the stored int on every call; with nothing set the int is 0, which
        // gives LAUNCHCONFIG_NOT_SET.
        return LaunchConfigCase.forNumber(
                launchConfigCase_);
    }

    /**
     * Clears whichever member is set, unlike clearOwnApp and its siblings, which act only when
     * their own case is current.
     */
    private void clearLaunchConfig() {
        launchConfigCase_ = 0;
        launchConfig_ = null;
    }

    public static final int OWN_APP_FIELD_NUMBER = 1;

    /**
     * <code>OwnAppConfig own_app = 1;</code>
     */
    @Override
    public boolean hasOwnApp() {
        return launchConfigCase_ == 1;
    }

    /**
     * <code>OwnAppConfig own_app = 1;</code>
     */
    @Override
    public OwnAppConfig getOwnApp() {
        // The case check guards the cast, because launchConfig_ may hold a CompanionConfig or an
        // ActivityConfig, and casting either to OwnAppConfig would throw ClassCastException.
        if (launchConfigCase_ == 1) {
            return (OwnAppConfig) launchConfig_;
        }
        // Returns the shared empty instance, never null, when another member or none is set, so
        // only hasOwnApp tells an unset member from an empty one.
        return OwnAppConfig.getDefaultInstance();
    }

    /**
     * <code>OwnAppConfig own_app = 1;</code>
     */
    private void setOwnApp(OwnAppConfig value) {
        // Dereferences value so that a null argument throws NullPointerException before either
        // field changes.
        value.getClass();
        launchConfig_ = value;
        // Setting this member replaces any other one: if companion was set (case 2), it is dropped
        // and the case becomes 1.
        launchConfigCase_ = 1;
    }

    /**
     * <code>OwnAppConfig own_app = 1;</code>
     */
    private void mergeOwnApp(OwnAppConfig value) {
        value.getClass();
        // Merges only into an existing OwnAppConfig that is not the shared default; the identity
        // comparison means a stored default is simply replaced.
        if (launchConfigCase_ == 1
                && launchConfig_ != OwnAppConfig.getDefaultInstance()) {
            // Copies the current value into a builder, applies value's fields over it and keeps
            // the partial result, so fields set in value win and the rest keep their old content.
            launchConfig_ = OwnAppConfig.newBuilder((OwnAppConfig) launchConfig_)
                    .mergeFrom(value).buildPartial();
        } else {
            // When another member or nothing was set, merge acts like set and stores value as
            // given.
            launchConfig_ = value;
        }
        launchConfigCase_ = 1;
    }

    /**
     * <code>OwnAppConfig own_app = 1;</code>
     */
    private void clearOwnApp() {
        // Acts only when own_app is the current member; calling it while companion is set leaves
        // companion untouched.
        if (launchConfigCase_ == 1) {
            launchConfigCase_ = 0;
            launchConfig_ = null;
        }
    }

    public static final int COMPANION_FIELD_NUMBER = 2;

    /**
     * <code>CompanionConfig companion = 2;</code>
     */
    @Override
    public boolean hasCompanion() {
        return launchConfigCase_ == 2;
    }

    /**
     * <code>CompanionConfig companion = 2;</code>
     */
    @Override
    public CompanionConfig getCompanion() {
        // Same case-guarded cast as getOwnApp, keyed on case 2.
        if (launchConfigCase_ == 2) {
            return (CompanionConfig) launchConfig_;
        }
        return CompanionConfig.getDefaultInstance();
    }

    /**
     * <code>CompanionConfig companion = 2;</code>
     */
    private void setCompanion(CompanionConfig value) {
        // Same null check and replace-any-member rule as setOwnApp, tagging the oneof with case 2.
        value.getClass();
        launchConfig_ = value;
        launchConfigCase_ = 2;
    }

    /**
     * <code>CompanionConfig companion = 2;</code>
     */
    private void mergeCompanion(CompanionConfig value) {
        value.getClass();
        // If activity (case 3) is set, it is discarded and value is stored, because merging
        // happens only into a companion that is already set.
        if (launchConfigCase_ == 2
                && launchConfig_ != CompanionConfig.getDefaultInstance()) {
            launchConfig_ = CompanionConfig.newBuilder((CompanionConfig) launchConfig_)
                    .mergeFrom(value).buildPartial();
        } else {
            launchConfig_ = value;
        }
        launchConfigCase_ = 2;
    }

    /**
     * <code>CompanionConfig companion = 2;</code>
     */
    private void clearCompanion() {
        // A no-op unless case 2 is current.
        if (launchConfigCase_ == 2) {
            launchConfigCase_ = 0;
            launchConfig_ = null;
        }
    }

    public static final int ACTIVITY_FIELD_NUMBER = 3;

    /**
     * <code>ActivityConfig activity = 3;</code>
     */
    @Override
    public boolean hasActivity() {
        return launchConfigCase_ == 3;
    }

    /**
     * <code>ActivityConfig activity = 3;</code>
     */
    @Override
    public ActivityConfig getActivity() {
        if (launchConfigCase_ == 3) {
            return (ActivityConfig) launchConfig_;
        }
        return ActivityConfig.getDefaultInstance();
    }

    /**
     * <code>ActivityConfig activity = 3;</code>
     */
    private void setActivity(ActivityConfig value) {
        // Any own_app or companion held before is dropped once case 3 is stored.
        value.getClass();
        launchConfig_ = value;
        launchConfigCase_ = 3;
    }

    /**
     * <code>ActivityConfig activity = 3;</code>
     */
    private void mergeActivity(ActivityConfig value) {
        value.getClass();
        // Merges into a stored ActivityConfig only when case 3 is current and the stored value is
        // not the default instance; otherwise value replaces it.
        if (launchConfigCase_ == 3
                && launchConfig_ != ActivityConfig.getDefaultInstance()) {
            launchConfig_ = ActivityConfig.newBuilder((ActivityConfig) launchConfig_)
                    .mergeFrom(value).buildPartial();
        } else {
            launchConfig_ = value;
        }
        launchConfigCase_ = 3;
    }

    /**
     * <code>ActivityConfig activity = 3;</code>
     */
    private void clearActivity() {
        // Leaves other members alone, like the other member-specific clears.
        if (launchConfigCase_ == 3) {
            launchConfigCase_ = 0;
            launchConfig_ = null;
        }
    }

    /**
     * Every parseFrom overload hands DEFAULT_INSTANCE to the runtime as the template for the
     * result, and malformed bytes raise InvalidProtocolBufferException.
     */
    public static LaunchRequest parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static LaunchRequest parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static LaunchRequest parseFrom(ByteString data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static LaunchRequest parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static LaunchRequest parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static LaunchRequest parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }

    /**
     * Reads the stream to its end as one message, and I/O failures surface as IOException.
     */
    public static LaunchRequest parseFrom(InputStream input)
            throws IOException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input);
    }

    public static LaunchRequest parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }

    /**
     * Expects a varint length ahead of the message, so several requests can be read one after
     * another from one stream, unlike with parseFrom(InputStream).
     */
    public static LaunchRequest parseDelimitedFrom(InputStream input)
            throws IOException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static LaunchRequest parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static LaunchRequest parseFrom(
            CodedInputStream input)
            throws IOException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input);
    }

    public static LaunchRequest parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }

    /**
     * Starts from the empty default, so getLaunchConfigCase on the new builder gives
     * LAUNCHCONFIG_NOT_SET until a setter runs.
     */
    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    /**
     * Seeds the new builder with the prototype's member and case.
     */
    public static Builder newBuilder(LaunchRequest prototype) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    /**
     * Protobuf type {@code LaunchRequest}
     */
    public static final class Builder extends
            GeneratedMessageLite.Builder<
                    LaunchRequest, Builder> implements
            LaunchRequestOrBuilder {
        // Construct using LaunchRequest.newBuilder()
        private Builder() {
            // The builder wraps a working instance taken from DEFAULT_INSTANCE; every getter below
            // reads that instance and every mutator edits it.
            super(DEFAULT_INSTANCE);
        }


        @Override
        public LaunchConfigCase getLaunchConfigCase() {
            return instance.getLaunchConfigCase();
        }

        public Builder clearLaunchConfig() {
            // copyOnWrite runs before each change, so a message already returned by build() does
            // not see later edits made through this builder.
            copyOnWrite();
            instance.clearLaunchConfig();
            return this;
        }


        /**
         * <code>OwnAppConfig own_app = 1;</code>
         */
        @Override
        public boolean hasOwnApp() {
            return instance.hasOwnApp();
        }

        /**
         * <code>OwnAppConfig own_app = 1;</code>
         */
        @Override
        public OwnAppConfig getOwnApp() {
            return instance.getOwnApp();
        }

        /**
         * <code>OwnAppConfig own_app = 1;</code>
         */
        public Builder setOwnApp(OwnAppConfig value) {
            copyOnWrite();
            instance.setOwnApp(value);
            return this;
        }

        /**
         * <code>OwnAppConfig own_app = 1;</code>
         */
        public Builder setOwnApp(OwnAppConfig.Builder builderForValue) {
            copyOnWrite();
            // Stores the message built from builderForValue at this moment rather than the builder
            // itself, so later edits to builderForValue do not reach this request.
            instance.setOwnApp(builderForValue.build());
            return this;
        }

        /**
         * <code>OwnAppConfig own_app = 1;</code>
         */
        public Builder mergeOwnApp(OwnAppConfig value) {
            // Follows the instance's merge rule: merges into an own_app that is already set, and
            // otherwise replaces whatever member was set.
            copyOnWrite();
            instance.mergeOwnApp(value);
            return this;
        }

        /**
         * <code>OwnAppConfig own_app = 1;</code>
         */
        public Builder clearOwnApp() {
            copyOnWrite();
            instance.clearOwnApp();
            return this;
        }

        /**
         * <code>CompanionConfig companion = 2;</code>
         */
        @Override
        public boolean hasCompanion() {
            return instance.hasCompanion();
        }

        /**
         * <code>CompanionConfig companion = 2;</code>
         */
        @Override
        public CompanionConfig getCompanion() {
            return instance.getCompanion();
        }

        /**
         * <code>CompanionConfig companion = 2;</code>
         */
        public Builder setCompanion(CompanionConfig value) {
            copyOnWrite();
            instance.setCompanion(value);
            return this;
        }

        /**
         * <code>CompanionConfig companion = 2;</code>
         */
        public Builder setCompanion(CompanionConfig.Builder builderForValue) {
            copyOnWrite();
            // Like the OwnAppConfig.Builder overload, this stores the result of build() taken now.
            instance.setCompanion(builderForValue.build());
            return this;
        }

        /**
         * <code>CompanionConfig companion = 2;</code>
         */
        public Builder mergeCompanion(CompanionConfig value) {
            copyOnWrite();
            instance.mergeCompanion(value);
            return this;
        }

        /**
         * <code>CompanionConfig companion = 2;</code>
         */
        public Builder clearCompanion() {
            copyOnWrite();
            instance.clearCompanion();
            return this;
        }

        /**
         * <code>ActivityConfig activity = 3;</code>
         */
        @Override
        public boolean hasActivity() {
            return instance.hasActivity();
        }

        /**
         * <code>ActivityConfig activity = 3;</code>
         */
        @Override
        public ActivityConfig getActivity() {
            return instance.getActivity();
        }

        /**
         * <code>ActivityConfig activity = 3;</code>
         */
        public Builder setActivity(ActivityConfig value) {
            copyOnWrite();
            instance.setActivity(value);
            return this;
        }

        /**
         * <code>ActivityConfig activity = 3;</code>
         */
        public Builder setActivity(ActivityConfig.Builder builderForValue) {
            copyOnWrite();
            instance.setActivity(builderForValue.build());
            return this;
        }

        /**
         * <code>ActivityConfig activity = 3;</code>
         */
        public Builder mergeActivity(ActivityConfig value) {
            copyOnWrite();
            // Replaces own_app or companion if either was set, as the instance's mergeActivity
            // does.
            instance.mergeActivity(value);
            return this;
        }

        /**
         * <code>ActivityConfig activity = 3;</code>
         */
        public Builder clearActivity() {
            copyOnWrite();
            instance.clearActivity();
            return this;
        }
    }

    /**
     * Single entry point the protobuf lite runtime calls to create instances and builders,
     * describe the layout and get the default or the parser; each case returns the object that its
     * method constant asks for.
     */
    @Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    protected final Object dynamicMethod(
            MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new LaunchRequest();
            }
            case NEW_BUILDER: {
                return new Builder();
            }
            case BUILD_MESSAGE_INFO: {
                // The strings must match the private fields launchConfig_ and launchConfigCase_ at
                // the end of the class, since the runtime finds those fields by name, and the
                // classes are listed in field-number order 1, 2, 3; renaming a field or reordering
                // the classes breaks parsing.
                Object[] objects = new Object[] {
                        "launchConfig_",
                        "launchConfigCase_",
                        OwnAppConfig.class,
                        CompanionConfig.class,
                        ActivityConfig.class
                };
                // Encoded layout that the runtime reads together with objects, so it has to stay
                // in step with that array.
                String info =
                        "\0\003\001\0\001\003\003\000\000\000\001<\000\002<\000\003<\000";
                return newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                // Double-checked locking on the volatile PARSER creates one parser lazily, and
                // threads that race here still share the same instance.
                com.google.protobuf.Parser<LaunchRequest> parser = PARSER;
                if (parser == null) {
                    synchronized (LaunchRequest.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser =
                                    new DefaultInstanceBasedParser<LaunchRequest>(
                                            DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            }
            case GET_MEMOIZED_IS_INITIALIZED: {
                // Reports the message as initialized in every case, and the SET case below stores
                // nothing because the answer is fixed.
                return (byte) 1;
            }
            case SET_MEMOIZED_IS_INITIALIZED: {
                return null;
            }
        }
        // Reached only for method constants that none of the cases above handles.
        throw new UnsupportedOperationException();
    }


    private static final LaunchRequest DEFAULT_INSTANCE;

    static {
        LaunchRequest defaultInstance = new LaunchRequest();
        // New instances are implicitly immutable so no need to make
        // immutable.
        DEFAULT_INSTANCE = defaultInstance;
        // Registration lets the runtime look up this type's default by class.
        GeneratedMessageLite.registerDefaultInstance(
                LaunchRequest.class, defaultInstance);
    }

    public static LaunchRequest getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Filled lazily by the GET_PARSER case; volatile so that threads skipping the lock see a fully
     * built parser.
     */
    private static volatile com.google.protobuf.Parser<LaunchRequest> PARSER;

    public static com.google.protobuf.Parser<LaunchRequest> parser() {
        // Goes through dynamicMethod's GET_PARSER case, so the first call creates the cached
        // parser.
        return DEFAULT_INSTANCE.getParserForType();
    }

    /**
     * 0 means no member is set; each set, merge and clear method above changes both fields
     * together, keeping the case matched to the object held.
     */
    private int launchConfigCase_ = 0;
    /**
     * Holds an OwnAppConfig, CompanionConfig or ActivityConfig according to launchConfigCase_, or
     * null when nothing is set.
     */
    private Object launchConfig_;
}
