package com.beldalia.cg_app;

import io.flutter.embedding.android.FlutterActivity;

/**
 * With no overrides, FlutterActivity's default engine hosting applies unchanged.
 */
public final class MainActivity extends FlutterActivity {}
