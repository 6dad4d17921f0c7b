/*
 * Declares three nano protobuf message types whose mergeFrom passes the whole input to skipAll and
 * returns the same message. As a result, parsing any of them consumes the bytes and stores
 * nothing.
 */
package com.zalsano.locator.nano;

/**
 * Messages of the LocatorRpc service. No caller reads a field, so each message keeps none and
 * skips every field it is given.
 */
public interface Locator {

  final class IosPatcher extends com.google.protobuf.nano.MessageNano {
    @java.lang.Override
    public IosPatcher mergeFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
        throws java.io.IOException {
      skipAll(input);
      return this;
    }
  }

  final class AndroidPatcher extends com.google.protobuf.nano.MessageNano {
    @java.lang.Override
    public AndroidPatcher mergeFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
        throws java.io.IOException {
      skipAll(input);
      return this;
    }
  }

  final class RpcResult extends com.google.protobuf.nano.MessageNano {
    @java.lang.Override
    public RpcResult mergeFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
        throws java.io.IOException {
      skipAll(input);
      return this;
    }
  }

  static void skipAll(com.google.protobuf.nano.CodedInputByteBufferNano input)
      throws java.io.IOException {
    while (true) {
      int tag = input.readTag();
      // readTag returns 0 at the end of the input, and parseUnknownField returns false on an
      // end-group tag. Either one ends the loop, so a group-encoded message stops at its own end.
      if (tag == 0 || !com.google.protobuf.nano.WireFormatNano.parseUnknownField(input, tag)) {
        return;
      }
    }
  }
}
