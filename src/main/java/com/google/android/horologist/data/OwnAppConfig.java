/*
 * Defines a protobuf lite message with no fields of its own, so its presence, as in
 * LaunchRequest's own_app member, is all it carries. Parsing and building start from the single
 * DEFAULT_INSTANCE. dynamicMethod gives the protobuf runtime new instances, an empty layout and a
 * lazily created parser. With no accessors declared, the builder offers only what
 * GeneratedMessageLite.Builder itself provides.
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
 * Protobuf type {@code OwnAppConfig}
 */
public final class OwnAppConfig extends
        GeneratedMessageLite<OwnAppConfig, OwnAppConfig.Builder> implements
        OwnAppConfigOrBuilder {
    /**
     * Private so that instances come only from the static block and from the runtime through
     * dynamicMethod.
     */
    private OwnAppConfig() {
    }

    /**
     * Each parseFrom overload delegates to the runtime with DEFAULT_INSTANCE as the template;
     * malformed bytes still raise InvalidProtocolBufferException even though the type declares no
     * fields.
     */
    public static OwnAppConfig parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static OwnAppConfig parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static OwnAppConfig parseFrom(ByteString data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static OwnAppConfig parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static OwnAppConfig parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static OwnAppConfig parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static OwnAppConfig parseFrom(InputStream input)
            throws IOException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input);
    }

    public static OwnAppConfig parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }

    /**
     * Reads a varint length and then that many bytes, so several messages can sit back to back in
     * one stream.
     */
    public static OwnAppConfig parseDelimitedFrom(InputStream input)
            throws IOException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static OwnAppConfig parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static OwnAppConfig parseFrom(
            CodedInputStream input)
            throws IOException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input);
    }

    public static OwnAppConfig parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }

    /**
     * Each new builder starts from the empty default.
     */
    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(OwnAppConfig prototype) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    /**
     * Protobuf type {@code OwnAppConfig}
     */
    public static final class Builder extends
            GeneratedMessageLite.Builder<
                    OwnAppConfig, Builder> implements
            OwnAppConfigOrBuilder {
        // Construct using OwnAppConfig.newBuilder()
        private Builder() {
            // With no setters declared here, the builder offers only the inherited build and merge
            // operations on its copy of DEFAULT_INSTANCE.
            super(DEFAULT_INSTANCE);
        }
    }

    /**
     * Answers the runtime's requests for instances, builders, layout, default and parser; any
     * constant not handled falls through to the exception at the end.
     */
    @Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    protected final Object dynamicMethod(
            MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new OwnAppConfig();
            }
            case NEW_BUILDER: {
                return new Builder();
            }
            case BUILD_MESSAGE_INFO: {
                // There are no field names or classes to hand over, so the objects array is null.
                Object[] objects = null;
                String info =
                        "\000\000";
                return newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                // Double-checked locking on the volatile PARSER creates at most one parser, even
                // when threads race.
                com.google.protobuf.Parser<OwnAppConfig> parser = PARSER;
                if (parser == null) {
                    synchronized (OwnAppConfig.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser =
                                    new DefaultInstanceBasedParser<OwnAppConfig>(
                                            DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            }
            case GET_MEMOIZED_IS_INITIALIZED: {
                // Always reports initialized, and the SET case below keeps no state.
                return (byte) 1;
            }
            case SET_MEMOIZED_IS_INITIALIZED: {
                return null;
            }
        }
        throw new UnsupportedOperationException();
    }


    private static final OwnAppConfig DEFAULT_INSTANCE;

    static {
        OwnAppConfig defaultInstance = new OwnAppConfig();
        // New instances are implicitly immutable so no need to make
        // immutable.
        DEFAULT_INSTANCE = defaultInstance;
        // Registration lets the runtime find this default by class, which LaunchRequest's layout
        // refers to through OwnAppConfig.class.
        GeneratedMessageLite.registerDefaultInstance(
                OwnAppConfig.class, defaultInstance);
    }

    public static OwnAppConfig getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<OwnAppConfig> PARSER;

    /**
     * Reaches GET_PARSER through getParserForType, so the first call creates and caches the
     * parser.
     */
    public static com.google.protobuf.Parser<OwnAppConfig> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }
}
