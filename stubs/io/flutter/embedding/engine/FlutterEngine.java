/*
 * Stand-in for the Flutter engine (not served by any registry here): it runs no Dart code and only
 * holds the DartExecutor whose messenger carries the app's method channels.
 */
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {

    private final DartExecutor dartExecutor = new DartExecutor();

    /**
     * Ignores the context; Flutter's engine uses it to load its native runtime.
     */
    public FlutterEngine(Context context) {
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
