package com.google.mediapipe.tasks.genai.llminference.jni.proto;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.google.protobuf.MessageLiteOrBuilder;

import java.io.InputStream;
import java.nio.ByteBuffer;

public final class LlmResponseContextProto {
  private LlmResponseContextProto() {}

  public static void registerAllExtensions(ExtensionRegistryLite registry) {}

  public interface LlmResponseContextOrBuilder extends
      MessageLiteOrBuilder {

    @java.lang.Override
    MessageLite getDefaultInstanceForType();

    /**
     * <code>repeated string responses = 1;</code>
     * @return A list containing the responses.
     */
    java.util.List<java.lang.String>
        getResponsesList();
    /**
     * <code>repeated string responses = 1;</code>
     * @return The count of responses.
     */
    int getResponsesCount();
    /**
     * <code>repeated string responses = 1;</code>
     * @param i The index of the element to return.
     * @return The responses at the given index.
     */
    java.lang.String getResponses(int i);
    /**
     * <code>repeated string responses = 1;</code>
     * @param i The index of the value to return.
     * @return The bytes of the responses at the given index.
     */
    com.google.protobuf.ByteString
        getResponsesBytes(int i);

    /**
     * <code>bool done = 2;</code>
     * @return The done.
     */
    boolean getDone();

    boolean isInitialized();
  }
  public static final class LlmResponseContext extends
      GeneratedMessageLite<
          LlmResponseContext, LlmResponseContext.Builder> implements
      LlmResponseContextOrBuilder {
    private LlmResponseContext() {
      responses_ = emptyProtobufList();
    }
    public static final int RESPONSES_FIELD_NUMBER = 1;
    private Internal.ProtobufList<java.lang.String> responses_;
    /**
     * <code>repeated string responses = 1;</code>
     * @return A list containing the responses.
     */
    @java.lang.Override
    public java.util.List<java.lang.String>
        getResponsesList() {
      return responses_;
    }
    /**
     * <code>repeated string responses = 1;</code>
     * @return The count of responses.
     */
    @java.lang.Override
    public int getResponsesCount() {
      return responses_.size();
    }
    /**
     * <code>repeated string responses = 1;</code>
     * @param i The index of the element to return.
     * @return The responses at the given index.
     */
    @java.lang.Override
    public java.lang.String getResponses(int i) {
      return (String) responses_.get(i);
    }
    /**
     * <code>repeated string responses = 1;</code>
     * @param i The index of the value to return.
     * @return The bytes of the responses at the given index.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString
        getResponsesBytes(int i) {
      return com.google.protobuf.ByteString.copyFromUtf8(
          (String) responses_.get(i));
    }
    private void ensureResponsesIsMutable() {
      Internal.ProtobufList<java.lang.String> tmp = responses_;
      if (!tmp.isModifiable()) {
        responses_ =
            GeneratedMessageLite.mutableCopy(tmp);
       }
     }
    /**
     * <code>repeated string responses = 1;</code>
     * @param index The index to set the value at.
     * @param value The responses to set.
     */
    private void setResponses(
        int index, java.lang.String value) {
      value.getClass();
  ensureResponsesIsMutable();
      responses_.set(index, value);
    }
    /**
     * <code>repeated string responses = 1;</code>
     * @param value The responses to add.
     */
    private void addResponses(
        java.lang.String value) {
      value.getClass();
  ensureResponsesIsMutable();
      responses_.add(value);
    }
    /**
     * <code>repeated string responses = 1;</code>
     * @param values The responses to add.
     */
    private void addAllResponses(
        java.lang.Iterable<java.lang.String> values) {
      ensureResponsesIsMutable();
      AbstractMessageLite.addAll(
          values, responses_);
    }
    /**
     * <code>repeated string responses = 1;</code>
     */
    private void clearResponses() {
      responses_ = emptyProtobufList();
    }
    /**
     * <code>repeated string responses = 1;</code>
     * @param value The bytes of the responses to add.
     */
    private void addResponsesBytes(
        com.google.protobuf.ByteString value) {
      AbstractMessageLite.checkByteStringIsUtf8(value);
      ensureResponsesIsMutable();
      responses_.add(value.toStringUtf8());
    }

    public static final int DONE_FIELD_NUMBER = 2;
    private boolean done_;
    /**
     * <code>bool done = 2;</code>
     * @return The done.
     */
    @java.lang.Override
    public boolean getDone() {
      return done_;
    }
    /**
     * <code>bool done = 2;</code>
     * @param value The done to set.
     */
    private void setDone(boolean value) {
      
      done_ = value;
    }
    /**
     * <code>bool done = 2;</code>
     */
    private void clearDone() {
      
      done_ = false;
    }

    public static LlmResponseContext parseFrom(
        com.google.protobuf.ByteString data)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }
    public static LlmResponseContext parseFrom(
        com.google.protobuf.ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static LlmResponseContext parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }
    public static LlmResponseContext parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static LlmResponseContext parseFrom(java.io.InputStream input)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }
    public static LlmResponseContext parseFrom(
        java.io.InputStream input, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static LlmResponseContext parseDelimitedFrom(InputStream input)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static LlmResponseContext parseDelimitedFrom(
        InputStream input, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseDelimitedFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static LlmResponseContext parseFrom(
        CodedInputStream input)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }
    public static LlmResponseContext parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static LlmResponseContext parseFrom(ByteBuffer data)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }
    public static LlmResponseContext parseFrom(
        ByteBuffer data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static Builder newBuilder() {
      return (Builder) DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(LlmResponseContext prototype) {
      return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class Builder extends
        GeneratedMessageLite.Builder<
          LlmResponseContext, Builder> implements
        LlmResponseContextOrBuilder {
      // Construct using com.google.mediapipe.tasks.genai.llminference.jni.proto.LlmResponseContextProto.LlmResponseContext.newBuilder()
      private Builder() {
        super(DEFAULT_INSTANCE);
      }


      /**
       * <code>repeated string responses = 1;</code>
       * @return A list containing the responses.
       */
      @java.lang.Override
      public java.util.List<java.lang.String>
          getResponsesList() {
        return java.util.Collections.unmodifiableList(
            instance.getResponsesList());
      }
      /**
       * <code>repeated string responses = 1;</code>
       * @return The count of responses.
       */
      @java.lang.Override
      public int getResponsesCount() {
        return instance.getResponsesCount();
      }/**
       * <code>repeated string responses = 1;</code>
       * @param i The index of the element to return.
       * @return The responses at the given index.
       */
      @java.lang.Override
      public java.lang.String getResponses(int i) {
        return instance.getResponses(i);
      }
      /**
       * <code>repeated string responses = 1;</code>
       * @param i The index of the value to return.
       * @return The bytes of the responses at the given index.
       */
      @java.lang.Override
      public com.google.protobuf.ByteString
          getResponsesBytes(int i) {
        return instance.getResponsesBytes(i);
      }
      /**
       * <code>repeated string responses = 1;</code>
       * @param index The index to set the value at.
       * @param value The responses to set.
       * @return This builder for chaining.
       */
      public Builder setResponses(
          int index, java.lang.String value) {
        copyOnWrite();
        instance.setResponses(index, value);
        return this;
      }
      /**
       * <code>repeated string responses = 1;</code>
       * @param value The responses to add.
       * @return This builder for chaining.
       */
      public Builder addResponses(
          java.lang.String value) {
        copyOnWrite();
        instance.addResponses(value);
        return this;
      }
      /**
       * <code>repeated string responses = 1;</code>
       * @param values The responses to add.
       * @return This builder for chaining.
       */
      public Builder addAllResponses(
          java.lang.Iterable<java.lang.String> values) {
        copyOnWrite();
        instance.addAllResponses(values);
        return this;
      }
      /**
       * <code>repeated string responses = 1;</code>
       * @return This builder for chaining.
       */
      public Builder clearResponses() {
        copyOnWrite();
        instance.clearResponses();
        return this;
      }
      /**
       * <code>repeated string responses = 1;</code>
       * @param value The bytes of the responses to add.
       * @return This builder for chaining.
       */
      public Builder addResponsesBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.addResponsesBytes(value);
        return this;
      }

      /**
       * <code>bool done = 2;</code>
       * @return The done.
       */
      @java.lang.Override
      public boolean getDone() {
        return instance.getDone();
      }
      /**
       * <code>bool done = 2;</code>
       * @param value The done to set.
       * @return This builder for chaining.
       */
      public Builder setDone(boolean value) {
        copyOnWrite();
        instance.setDone(value);
        return this;
      }
      /**
       * <code>bool done = 2;</code>
       * @return This builder for chaining.
       */
      public Builder clearDone() {
        copyOnWrite();
        instance.clearDone();
        return this;
      }
    }
    @java.lang.Override
    @java.lang.SuppressWarnings({"unchecked"})
    public final java.lang.Object dynamicMethod(
        GeneratedMessageLite.MethodToInvoke method,
        java.lang.Object arg0, java.lang.Object arg1) {
      switch (method) {
        case BUILD_MESSAGE_INFO: {
            java.lang.Object[] objects = new java.lang.Object[] {
              "responses_",
              "done_",
            };
            java.lang.String info =
                "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0001\u0000\u0001\u021a\u0002\u0007";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case NEW_MUTABLE_INSTANCE: {
          return new LlmResponseContext();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          com.google.protobuf.Parser<LlmResponseContext> parser = PARSER;
          if (parser == null) {
            synchronized (LlmResponseContext.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new GeneratedMessageLite.DefaultInstanceBasedParser<LlmResponseContext>(DEFAULT_INSTANCE);
                PARSER = parser;
              }
            }
          }
          return parser;
        }
        case GET_MEMOIZED_IS_INITIALIZED: {
          return (byte) 1;
        }
        case SET_MEMOIZED_IS_INITIALIZED: {
          return null;
        }
      }
      throw new UnsupportedOperationException();
    }


    private static final LlmResponseContext DEFAULT_INSTANCE;
    static {
      DEFAULT_INSTANCE = new LlmResponseContext();
      GeneratedMessageLite.registerDefaultInstance(
          LlmResponseContext.class, DEFAULT_INSTANCE);
    }

    public static LlmResponseContext getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<LlmResponseContext> PARSER;

    public static com.google.protobuf.Parser<LlmResponseContext> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }
}
