/*
 * Stand-in for Flutter's MethodChannel (not served by any registry here): a named channel over the
 * stand-in BinaryMessenger, with the members the app calls.
 */
package io.flutter.plugin.common;

public class MethodChannel {

    /**
     * Answers one call from the Dart side.
     */
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    /**
     * Handles calls from the Dart side.
     */
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMethodCallHandler(name, handler);
    }

    /**
     * Sends a call to the Dart side; no answer is awaited.
     */
    public void invokeMethod(String method, Object arguments) {
        // Passes the call unencoded; Flutter's channel first encodes it with its codec, which
        // rejects unsupported values.
        messenger.send(name, new MethodCall(method, arguments));
    }
}
