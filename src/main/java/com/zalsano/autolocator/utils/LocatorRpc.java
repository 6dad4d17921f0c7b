/*
 * Opens one gRPC channel to the given host and port and keeps a blocking stub bound to it. Callers
 * make RPCs through getStub() and call shutdown() once when done.
 */
package com.zalsano.autolocator.utils;

import com.zalsano.locator.rpc.nano.LocatorRpcGrpc;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;

public class LocatorRpc {
    private ManagedChannel channel;

    private LocatorRpcGrpc.LocatorRpcBlockingStub stub;

    public LocatorRpc(String address, int port) {
        channel = ManagedChannelBuilder.forAddress(address, port).build();

        stub = LocatorRpcGrpc.newBlockingStub(channel);
    }

    public void shutdown() {
        if (channel != null) {
            if (!channel.isShutdown()) {
                channel.shutdown();
            }

            channel = null;
        }

        stub = null;
    }

    /**
     * Returns null after shutdown().
     */
    public LocatorRpcGrpc.LocatorRpcBlockingStub getStub() {
        return stub;
    }
}
