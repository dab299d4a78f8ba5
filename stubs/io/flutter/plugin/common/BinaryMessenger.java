/*
 * Stand-in for Flutter's BinaryMessenger (not served by any registry here). It carries method calls
 * as objects instead of encoded bytes: only what the stand-in MethodChannel uses.
 */
package io.flutter.plugin.common;

/**
 * Flutter's interface instead has setMessageHandler and send with ByteBuffer messages.
 */
public interface BinaryMessenger {

    /**
     * Registers the handler for calls from the Dart side on the named channel; null removes it.
     */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /**
     * Sends a call from the host to the Dart side of the named channel.
     */
    void send(String channel, MethodCall call);
}
