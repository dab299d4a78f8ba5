/*
 * Stand-in for the Flutter host (the Flutter engine is not served by any registry here): a plain
 * Activity. The real one hosts the Dart UI; this one only lets the app's start run.
 */
package io.flutter.embedding.android;

import android.app.Activity;

public class FlutterActivity extends Activity {
}
