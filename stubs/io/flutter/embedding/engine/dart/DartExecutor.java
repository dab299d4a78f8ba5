/*
 * Stand-in for the Flutter engine's DartExecutor (not served by any registry here). No Dart code
 * runs: it is the in-process messenger between the host's method channels and whoever plays the
 * Dart side, which calls a channel method with dispatchFromDart and reads what the host sent with
 * getCallsSentToDart.
 */
package io.flutter.embedding.engine.dart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final Map<String, List<MethodCall>> sentToDart = new HashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public synchronized void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public synchronized void send(String channel, MethodCall call) {
        // The call is only stored for getCallsSentToDart; no Dart side receives or answers it,
        // unlike Flutter.
        List<MethodCall> calls = sentToDart.get(channel);
        if (calls == null) {
            calls = new ArrayList<>();
            sentToDart.put(channel, calls);
        }
        calls.add(call);
    }

    /**
     * The Dart side calls a method on the named channel; the host's handler answers through result.
     * Returns false when no handler is registered for the channel.
     */
    public boolean dispatchFromDart(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler;
        synchronized (this) {
            handler = handlers.get(channel);
        }
        if (handler == null) {
            return false;
        }
        // The handler runs synchronously on the caller's thread; Flutter delivers incoming channel
        // calls on its platform thread.
        handler.onMethodCall(call, result);
        return true;
    }

    /**
     * A copy of the calls the host has sent to the Dart side on the named channel, oldest first.
     */
    public synchronized List<MethodCall> getCallsSentToDart(String channel) {
        List<MethodCall> calls = sentToDart.get(channel);
        return calls == null ? new ArrayList<MethodCall>() : new ArrayList<>(calls);
    }
}
