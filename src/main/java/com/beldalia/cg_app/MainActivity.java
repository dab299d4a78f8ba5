package com.beldalia.cg_app;

import android.content.Intent;
import android.content.SharedPreferences;

import com.example.cg_app.print.ui.ConnectActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import print.bluetooth.BluetoothPrintManager;

/**
 * The Flutter host. configureFlutterEngine registers the print channel through which the Dart side
 * opens the connect screen, prints labels and releases the printer.
 */
public final class MainActivity extends FlutterActivity {

    public static final String CHANNEL = "cg_app/print";
    public static final String METHOD_OPEN_CONNECT = "openConnect";
    public static final String METHOD_PRINT_LABELS = "printLabels";
    public static final String METHOD_RELEASE_PRINTER = "releasePrinter";
    /** printLabels argument: a list of maps with name, carModle, registrationDate, carTypeIdVal, code. */
    public static final String ARG_LABELS = "labels";

    public MethodChannel channel;
    public BluetoothPrintManager printManager;

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL);
        channel.setMethodCallHandler(this::onMethodCall);
    }

    private void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (METHOD_OPEN_CONNECT.equals(call.method)) {
            startActivity(new Intent(this, ConnectActivity.class));
            result.success(null);
        } else if (METHOD_PRINT_LABELS.equals(call.method)) {
            List<Map<?, ?>> labels = call.argument(ARG_LABELS);
            printLabels(labels);
            // The outcome reaches the Dart side later as print_success or print_failed.
            result.success(null);
        } else if (METHOD_RELEASE_PRINTER.equals(call.method)) {
            BluetoothPrintManager.releasePrinter();
            result.success(null);
        } else {
            result.notImplemented();
        }
    }

    private void printLabels(List<Map<?, ?>> labels) {
        List<HashMap<String, String>> items = new ArrayList<>();
        for (Map<?, ?> label : labels) {
            HashMap<String, String> item = new HashMap<>();
            for (Map.Entry<?, ?> e : label.entrySet()) {
                if (e.getValue() != null) {
                    item.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                }
            }
            items.add(item);
        }
        printManager = new BluetoothPrintManager(this, items, channel);
        // The profile ConnectActivity saved for the connected model; the mode 1 profile when none is saved.
        SharedPreferences sp = getSharedPreferences("printConfiguration", MODE_PRIVATE);
        printManager.printDensity = sp.getInt("printDensity", 3);
        printManager.printMultiple = sp.getFloat("printMultiple", 8.0f);
        printManager.printMode = sp.getInt("printMode", 1);
        printManager.printLabels();
    }
}
