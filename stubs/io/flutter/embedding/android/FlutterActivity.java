/*
 * Stand-in for the Flutter host (the Flutter engine is not served by any registry here): a plain
 * Activity. The real one hosts the Dart UI; this one only lets the app's start run: it creates the
 * engine in onCreate and hands it to configureFlutterEngine, as the real host does.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {

    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        // The default configureFlutterEngine here registers nothing; Flutter's default registers
        // the app's generated plugins.
        configureFlutterEngine(flutterEngine);
    }

    /**
     * Called once the engine exists; subclasses register their channels here.
     */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    /**
     * The engine created in onCreate, or null before it.
     */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
