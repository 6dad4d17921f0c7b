/*
 * Defines the gRPC client and server bindings for a service named "LocatorRpc" with two unary
 * calls, ValidIos and ValidAndroid, which take an IosPatcher or AndroidPatcher message and both
 * return an RpcResult, serialized with the protobuf nano marshaller. Two static method descriptors
 * carry the wire name and the marshallers, and every stub and the server binding route calls
 * through them. On the client side, the three stub flavours (async observer, blocking,
 * ListenableFuture) each open a call on a Channel with their current CallOptions. On the server
 * side, a LocatorRpcImplBase subclass is bound through MethodHandlers, which uses an integer id to
 * dispatch each incoming call back to validIos or validAndroid.
 */
package com.zalsano.locator.rpc.nano;

public final class LocatorRpcGrpc {

  private LocatorRpcGrpc() {}

  public static final String SERVICE_NAME = "LocatorRpc";

  /**
   * These four ids are passed to NanoFactory and select which empty message it creates, so each
   * value must match a case in NanoFactory.newInstance; the two output ids are distinct even
   * though both produce RpcResult.
   */
  private static final int ARG_IN_METHOD_VALID_IOS = 0;
  private static final int ARG_OUT_METHOD_VALID_IOS = 1;
  private static final int ARG_IN_METHOD_VALID_ANDROID = 2;
  private static final int ARG_OUT_METHOD_VALID_ANDROID = 3;

  // Static method descriptors that strictly reflect the proto.
  public static final io.grpc.MethodDescriptor<com.zalsano.locator.nano.Locator.IosPatcher,
      com.zalsano.locator.nano.Locator.RpcResult> METHOD_VALID_IOS =
      io.grpc.MethodDescriptor.<com.zalsano.locator.nano.Locator.IosPatcher, com.zalsano.locator.nano.Locator.RpcResult>create(
          io.grpc.MethodDescriptor.MethodType.UNARY,
          io.grpc.MethodDescriptor.generateFullMethodName(
              "LocatorRpc", "ValidIos"),
          io.grpc.protobuf.nano.NanoUtils.<com.zalsano.locator.nano.Locator.IosPatcher>marshaller(
              new NanoFactory<com.zalsano.locator.nano.Locator.IosPatcher>(ARG_IN_METHOD_VALID_IOS)),
          io.grpc.protobuf.nano.NanoUtils.<com.zalsano.locator.nano.Locator.RpcResult>marshaller(
              new NanoFactory<com.zalsano.locator.nano.Locator.RpcResult>(ARG_OUT_METHOD_VALID_IOS)));
  /**
   * generateFullMethodName joins the service and method with a slash, giving
   * "LocatorRpc/ValidAndroid" as the name the server must register.
   */
  public static final io.grpc.MethodDescriptor<com.zalsano.locator.nano.Locator.AndroidPatcher,
      com.zalsano.locator.nano.Locator.RpcResult> METHOD_VALID_ANDROID =
      io.grpc.MethodDescriptor.<com.zalsano.locator.nano.Locator.AndroidPatcher, com.zalsano.locator.nano.Locator.RpcResult>create(
          io.grpc.MethodDescriptor.MethodType.UNARY,
          io.grpc.MethodDescriptor.generateFullMethodName(
              "LocatorRpc", "ValidAndroid"),
          io.grpc.protobuf.nano.NanoUtils.<com.zalsano.locator.nano.Locator.AndroidPatcher>marshaller(
              new NanoFactory<com.zalsano.locator.nano.Locator.AndroidPatcher>(ARG_IN_METHOD_VALID_ANDROID)),
          io.grpc.protobuf.nano.NanoUtils.<com.zalsano.locator.nano.Locator.RpcResult>marshaller(
              new NanoFactory<com.zalsano.locator.nano.Locator.RpcResult>(ARG_OUT_METHOD_VALID_ANDROID)));

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static LocatorRpcStub newStub(io.grpc.Channel channel) {
    // The returned stub starts with default CallOptions; deadlines or other options are added
    // through the AbstractStub with* methods, which return a new stub rather than changing this
    // one.
    return new LocatorRpcStub(channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static LocatorRpcBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    return new LocatorRpcBlockingStub(channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary and streaming output calls on the service
   */
  public static LocatorRpcFutureStub newFutureStub(
      io.grpc.Channel channel) {
    return new LocatorRpcFutureStub(channel);
  }

  /**
   * Subclasses override validIos and validAndroid to serve requests; a method left unoverridden
   * still answers, but with an UNIMPLEMENTED status instead of a result.
   */
  public static abstract class LocatorRpcImplBase implements io.grpc.BindableService {

    public void validIos(com.zalsano.locator.nano.Locator.IosPatcher request,
        io.grpc.stub.StreamObserver<com.zalsano.locator.nano.Locator.RpcResult> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(METHOD_VALID_IOS, responseObserver);
    }

    public void validAndroid(com.zalsano.locator.nano.Locator.AndroidPatcher request,
        io.grpc.stub.StreamObserver<com.zalsano.locator.nano.Locator.RpcResult> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(METHOD_VALID_ANDROID, responseObserver);
    }

    @java.lang.Override public final io.grpc.ServerServiceDefinition bindService() {
      // Declared final so that routing always goes through MethodHandlers; the descriptor passed
      // to the builder must list exactly the methods added below, or building fails.
      return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
              .addMethod(
                METHOD_VALID_IOS,
                io.grpc.stub.ServerCalls.asyncUnaryCall(
                  new MethodHandlers<
                    com.zalsano.locator.nano.Locator.IosPatcher,
                    com.zalsano.locator.nano.Locator.RpcResult>(
                      this, METHODID_VALID_IOS)))
              .addMethod(
                METHOD_VALID_ANDROID,
                io.grpc.stub.ServerCalls.asyncUnaryCall(
                  new MethodHandlers<
                    com.zalsano.locator.nano.Locator.AndroidPatcher,
                    com.zalsano.locator.nano.Locator.RpcResult>(
                      this, METHODID_VALID_ANDROID)))
              .build();
    }
  }

  /**
   * Results arrive through a StreamObserver passed to each call instead of being returned, so the
   * calling thread does not wait.
   */
  public static final class LocatorRpcStub extends io.grpc.stub.AbstractStub<LocatorRpcStub> {
    private LocatorRpcStub(io.grpc.Channel channel) {
      super(channel);
    }

    private LocatorRpcStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * AbstractStub calls this whenever call options change, so every derived stub keeps the same
     * channel but carries the new options.
     */
    @java.lang.Override
    protected LocatorRpcStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new LocatorRpcStub(channel, callOptions);
    }

    public void validIos(com.zalsano.locator.nano.Locator.IosPatcher request,
        io.grpc.stub.StreamObserver<com.zalsano.locator.nano.Locator.RpcResult> responseObserver) {
      // A fresh ClientCall is created per request with this stub's options; the single response,
      // or an error, is delivered to responseObserver.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(METHOD_VALID_IOS, getCallOptions()), request, responseObserver);
    }

    public void validAndroid(com.zalsano.locator.nano.Locator.AndroidPatcher request,
        io.grpc.stub.StreamObserver<com.zalsano.locator.nano.Locator.RpcResult> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(METHOD_VALID_ANDROID, getCallOptions()), request, responseObserver);
    }
  }

  /**
   * Each call holds the calling thread until the server replies; a failed call surfaces as a
   * StatusRuntimeException rather than a return value.
   */
  public static final class LocatorRpcBlockingStub extends io.grpc.stub.AbstractStub<LocatorRpcBlockingStub> {
    private LocatorRpcBlockingStub(io.grpc.Channel channel) {
      super(channel);
    }

    private LocatorRpcBlockingStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected LocatorRpcBlockingStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new LocatorRpcBlockingStub(channel, callOptions);
    }

    public com.zalsano.locator.nano.Locator.RpcResult validIos(com.zalsano.locator.nano.Locator.IosPatcher request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), METHOD_VALID_IOS, getCallOptions(), request);
    }

    public com.zalsano.locator.nano.Locator.RpcResult validAndroid(com.zalsano.locator.nano.Locator.AndroidPatcher request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), METHOD_VALID_ANDROID, getCallOptions(), request);
    }
  }

  /**
   * Calls return at once with a ListenableFuture that completes with the RpcResult or fails with
   * the call's status.
   */
  public static final class LocatorRpcFutureStub extends io.grpc.stub.AbstractStub<LocatorRpcFutureStub> {
    private LocatorRpcFutureStub(io.grpc.Channel channel) {
      super(channel);
    }

    private LocatorRpcFutureStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected LocatorRpcFutureStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new LocatorRpcFutureStub(channel, callOptions);
    }

    public com.google.common.util.concurrent.ListenableFuture<com.zalsano.locator.nano.Locator.RpcResult> validIos(
        com.zalsano.locator.nano.Locator.IosPatcher request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(METHOD_VALID_IOS, getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<com.zalsano.locator.nano.Locator.RpcResult> validAndroid(
        com.zalsano.locator.nano.Locator.AndroidPatcher request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(METHOD_VALID_ANDROID, getCallOptions()), request);
    }
  }

  /**
   * These ids are independent of the ARG_* ids above; they only need to match the cases in
   * MethodHandlers.invoke.
   */
  private static final int METHODID_VALID_IOS = 0;
  private static final int METHODID_VALID_ANDROID = 1;

  /**
   * One instance is created per bound method, and it implements all four handler shapes, but only
   * the unary invoke is reached because both methods are registered as unary.
   */
  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    private final LocatorRpcImplBase serviceImpl;
    private final int methodId;

    MethodHandlers(LocatorRpcImplBase serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // For example, the ValidIos binding was built with methodId 0, so its requests take the
      // first case and are cast to IosPatcher, which is the type its marshaller produced.
      switch (methodId) {
        case METHODID_VALID_IOS:
          serviceImpl.validIos((com.zalsano.locator.nano.Locator.IosPatcher) request,
              (io.grpc.stub.StreamObserver<com.zalsano.locator.nano.Locator.RpcResult>) responseObserver);
          break;
        case METHODID_VALID_ANDROID:
          serviceImpl.validAndroid((com.zalsano.locator.nano.Locator.AndroidPatcher) request,
              (io.grpc.stub.StreamObserver<com.zalsano.locator.nano.Locator.RpcResult>) responseObserver);
          break;
        default:
          // Reached only if a MethodHandlers is built with an id that has no case here.
          throw new AssertionError();
      }
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // No streaming methods exist in this service, so this switch has no cases and any call to it
      // throws.
      int methodId = this.methodId;
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * Built lazily on first use; volatile so a descriptor published by one thread is seen fully
   * built by others.
   */
  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    // Reading the field once into a local avoids a second volatile read on the fast path where the
    // descriptor already exists.
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (LocatorRpcGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          // Double-checked under the class lock so that concurrent first callers still build a
          // single descriptor.
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .addMethod(METHOD_VALID_IOS)
              .addMethod(METHOD_VALID_ANDROID)
              .build();
        }
      }
    }
    return result;
  }

  /**
   * The nano marshaller asks this factory for an empty message to parse incoming bytes into, and
   * the id chosen at construction decides which message type that is.
   */
  private static final class NanoFactory<T extends com.google.protobuf.nano.MessageNano>
      implements io.grpc.protobuf.nano.MessageNanoFactory<T> {
    private final int id;

    NanoFactory(int id) {
      this.id = id;
    }

    @java.lang.SuppressWarnings("unchecked")
    @java.lang.Override
    public T newInstance() {
      Object o = null;
      switch (id) {
        case ARG_IN_METHOD_VALID_IOS:
          o = new com.zalsano.locator.nano.Locator.IosPatcher();
          break;
        case ARG_OUT_METHOD_VALID_IOS:
          o = new com.zalsano.locator.nano.Locator.RpcResult();
          break;
        case ARG_IN_METHOD_VALID_ANDROID:
          o = new com.zalsano.locator.nano.Locator.AndroidPatcher();
          break;
        case ARG_OUT_METHOD_VALID_ANDROID:
          o = new com.zalsano.locator.nano.Locator.RpcResult();
          break;
        default:
          throw new AssertionError();
      }
      // The cast is unchecked; it holds only because each factory above is created with an id
      // whose message matches its T.
      return (T) o;
    }
  }
}
