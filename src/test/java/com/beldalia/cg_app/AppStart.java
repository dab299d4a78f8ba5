/*
 * Starts the app in Robolectric and plays the Dart side of its method channel. It builds
 * MainActivity, asks it to open the connect screen, and registers a Bluetooth device wired to a
 * StandInPrinter as bonded. It then asks the app to print the labels read from a JSON file.
 * Discovery is triggered by hand, and the test waits until the app sends calls back to Dart.
 * Finally it prints those calls and the printer's page, copy and job counters.
 */
package com.beldalia.cg_app;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import standin.SdkTestBase;
import standin.StandInBluetooth;
import standin.StandInPrinter;

/**
 * The program's start (README): there is no device here, so Robolectric plays Android. It creates
 * the manifest's Application and launcher activity, then plays the Dart side on the app's method
 * channel: it opens the connect screen and prints the labels of a JSON file (-Dlabels=path, default
 * src/test/resources/labels.json) on the printer stand-in, which discovery finds as a bonded B21.
 * It prints what comes back. Run with: mvn -B -q test -Dtest=AppStart [-Dlabels=path]
 */
public class AppStart extends SdkTestBase {

    @Test
    public void start() throws Exception {
        // app comes from SdkTestBase; its class shows which Application the manifest declared.
        System.out.println("application: " + app.getClass().getName() + " (" + app.getString(R.string.app_name) + ")");
        // setup runs the activity through create, start and resume, so the channel handler is
        // registered before the first call.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("launcher: " + activity.getClass().getName() + " resumed, channel " + MainActivity.CHANNEL);

        // Dart: open the connect screen.
        System.out.println("dart -> openConnect: " + call(activity, MainActivity.METHOD_OPEN_CONNECT, null));
        // The activity started by openConnect is recorded rather than launched, and this reads it
        // back.
        Intent screen = shadowOf(activity).getNextStartedActivity();
        System.out.println("screen opened: " + screen.getComponent().getClassName());

        // A bonded printer in range.
        StandInPrinter printer = new StandInPrinter(4864, 2);
        // The device is attached to the printer object here, so data the app sends to this address
        // reaches that printer.
        BluetoothDevice device = StandInBluetooth.attach("AA:BB:CC:DD:EE:01", "B21-C2001234", printer);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The bonded list is set after openConnect, so it is in place before printLabels looks for
        // the printer.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));

        // Dart: print the labels of the file.
        String file = System.getProperty("labels", "src/test/resources/labels.json");
        List<Map<String, Object>> labels = readLabels(file);
        // The labels travel as a map under ARG_LABELS, the shape the app's handler reads.
        System.out.println("dart -> printLabels (" + labels.size() + " labels from " + file + "): "
                + call(activity, MainActivity.METHOD_PRINT_LABELS, Collections.singletonMap(MainActivity.ARG_LABELS, labels)));
        // Android's discovery, which Robolectric does not run: the search finds the printer.
        if (adapter.isDiscovering()) {
            // The broadcast is sent only if the app started a discovery; otherwise the bonded list
            // alone has to lead to the printer.
            System.out.println("discovery finds: " + device.getName() + " " + device.getAddress());
            activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        // Waits up to 60000 ms for the app's first call to Dart, since printing finishes on
        // background threads after printLabels returns.
        waitFor(() -> !activity.getFlutterEngine().getDartExecutor().getCallsSentToDart(MainActivity.CHANNEL).isEmpty(), 60000);
        for (MethodCall call : activity.getFlutterEngine().getDartExecutor().getCallsSentToDart(MainActivity.CHANNEL)) {
            System.out.println("app -> dart: " + call.method + "(" + call.arguments + ")");
        }
        // The counters are read after the wait, so they show what the printer had received by the
        // time the app called back.
        System.out.println("printer received: " + printer.getPagesReceived() + " pages, "
                + printer.getCopiesPrinted() + " copies, " + printer.getJobsEnded() + " jobs ended");
    }

    /** The Dart side calls a channel method and gets the host's answer. */
    private static String call(MainActivity activity, String method, Object arguments) {
        // An array so the anonymous Result can write the answer. The answer is only filled in when
        // the handler replies before dispatchFromDart returns; otherwise "no answer" comes back.
        final String[] answer = {"no answer"};
        activity.getFlutterEngine().getDartExecutor().dispatchFromDart(MainActivity.CHANNEL,
                new MethodCall(method, arguments), new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        answer[0] = "success(" + result + ")";
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        answer[0] = "error(" + errorCode + ", " + errorMessage + ")";
                    }

                    @Override
                    public void notImplemented() {
                        answer[0] = "not implemented";
                    }
                });
        // A later asynchronous reply does not reach this return value.
        return answer[0];
    }

    /** A JSON array of label objects, as the Dart side's codec hands them over: a list of maps. */
    private static List<Map<String, Object>> readLabels(String file) throws Exception {
        // The whole file is read as UTF-8 and must hold a JSON array; a missing file or bad JSON
        // makes the test throw.
        JSONArray array = new JSONArray(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        List<Map<String, Object>> labels = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            Map<String, Object> label = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Values go in exactly as org.json returns them, so nested objects or arrays stay
                // org.json types and are not converted to maps or lists.
                label.put(key, object.get(key));
            }
            labels.add(label);
        }
        return labels;
    }
}
