/*
 * Drives MainActivity's print flow from start to finish: call dispatches a channel method as the
 * Dart side would, broadcast delivers Bluetooth intents and drains the main looper, and the
 * outcome is read from the methods the activity sends back on MainActivity.CHANNEL. startActivity
 * attaches a StandInPrinter to one Bluetooth device, so after the activity's printManager has
 * searched, bonded, connected and printed, the printer's counters show pages, jobs and density.
 * Print work runs off the main thread, so results are polled with waitFor rather than read right
 * after a broadcast.
 */
package com.beldalia.cg_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.example.cg_app.print.ui.ConnectActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import printutil.PrintUtil;
import standin.SdkTestBase;
import standin.StandInBluetooth;
import standin.StandInPrinter;

/**
 * The app's print jobs, each started from MainActivity's method channel with the test playing the
 * Dart side and Android's Bluetooth broadcasts, against the printer stand-in.
 */
public class PrintChannelTest extends SdkTestBase {

    private static final String ADDRESS = "AA:BB:CC:DD:EE:10";

    private MainActivity activity;
    private StandInPrinter printer;
    private BluetoothDevice device;

    @Before
    public void startActivity() {
        // setup() runs the activity through its lifecycle to resumed, so its Flutter engine is
        // ready for dispatchFromDart before any test calls the channel.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The same type id and protocol version pair that BluetoothPrintTest uses for the
        // demand-driven print loop.
        printer = new StandInPrinter(4864, 2);
        // The device name is one the print search accepts; searchWithoutAMatchingPrinterFails
        // shows that the name alone is not enough when the device type is LE.
        device = StandInBluetooth.attach(ADDRESS, "B21-C2001234", printer);
        // Classic type is needed because the search does not use a printer name seen only over
        // Bluetooth LE.
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
    }

    @Test
    public void printsTwoLabelsOnABondedPrinter() throws Exception {
        // Bonded up front, so the search goes straight to connect without a bond request.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        // "ok" only means the call was accepted; the print result arrives later as a method sent
        // back to Dart.
        assertEquals("ok", call("printLabels", label("张三", "2019-05", "轿车", "1001"), label("李四", "2020-01", "货车", "1002")));
        // The ACTION_FOUND broadcast is what lets the pending search pick the printer; before it
        // nothing is connected.
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));

        // The message shows what Dart got if the wait times out; the long limit leaves room for
        // connect plus two pages.
        assertTrue(sentToDart().toString(), waitFor(() -> !sentToDart().isEmpty(), 60000));
        assertEquals(Collections.singletonList("print_success"), sentToDart());
        // Two labels in the list give two pages on the printer.
        assertEquals(2, printer.getPagesReceived());
        // The search's receiver was registered once and is gone with the search.
        assertFalse(shadowOf(app).getReceiversForIntent(new Intent(BluetoothDevice.ACTION_FOUND))
                .contains(activity.printManager.discoveryReceiver));

        // releasePrinter closes the link; isConnection then gives -1, the same value the SDK gives
        // after a refused connect in BluetoothPrintTest.
        assertEquals("ok", call("releasePrinter"));
        assertEquals(-1, PrintUtil.isConnection());
    }

    @Test
    public void searchWithoutAMatchingPrinterFails() throws Exception {
        // A second device with a classic type but a name the search does not treat as a printer.
        BluetoothDevice phone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:11");
        shadowOf(phone).setName("Phone");
        shadowOf(phone).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        call("printLabels", label("张三", "2019-05", "轿车", "1001"));
        // Another device's bond change before any printer is found is not this search's.
        broadcast(bondChanged(phone));
        // A phone, and a printer name seen only over Bluetooth LE: neither is used.
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, phone));
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // DISCOVERY_FINISHED with nothing usable found ends the search with print_failed, and no
        // job is started.
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

        // Failure needs no connect, so a shorter wait is enough.
        assertTrue(waitFor(() -> !sentToDart().isEmpty(), 10000));
        assertEquals(Collections.singletonList("print_failed"), sentToDart());
        assertEquals(0, printer.getJobsStarted());
    }

    @Test
    public void unbondedPrinterIsBondedThenPrinted() throws Exception {
        // A saved print profile: its density reaches the printer.
        activity.getSharedPreferences("printConfiguration", Context.MODE_PRIVATE).edit()
                .putInt("printMode", 1).putInt("printDensity", 5).commit();
        // createBond will succeed, but the bond state stays unbonded until the test sets it, so
        // the search must wait for a bond broadcast before connecting.
        shadowOf(device).setCreatedBond(true);
        call("printLabels", label("张三", "2019-05", "轿车", "1001"));
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // The bond request runs on printManager.connectExecutor; the cast to ThreadPoolExecutor
        // lets the test wait for that one task to complete before sending bond events.
        ThreadPoolExecutor bonding = (ThreadPoolExecutor) activity.printManager.connectExecutor;
        assertTrue(waitFor(() -> bonding.getCompletedTaskCount() == 1, 10000));
        // Another device bonded meanwhile: no connect.
        broadcast(bondChanged(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:11")));
        // A nonzero isConnection means no link yet.
        assertNotEquals(0, PrintUtil.isConnection());
        assertEquals(0, printer.getJobsStarted());

        // Android reports the bond.
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        // Only a BOND_BONDED broadcast for the found printer itself moves the search on to connect
        // and print.
        broadcast(bondChanged(device));

        assertTrue(waitFor(() -> !sentToDart().isEmpty(), 60000));
        assertEquals(Collections.singletonList("print_success"), sentToDart());
        assertEquals(1, printer.getPagesReceived());
        // The saved printDensity of 5 is the density the printer recorded for the job.
        assertEquals(5, printer.getDensity());
    }

    @Test
    public void refusedDensityIsShownAndTheLabelStillPrints() throws Exception {
        // This printer's driver refuses density 8: the SDK reports error 30 from its job thread.
        activity.getSharedPreferences("printConfiguration", Context.MODE_PRIVATE).edit()
                .putInt("printMode", 1).putInt("printDensity", 8).commit();
        // Bonded up front; only the saved density differs from printsTwoLabelsOnABondedPrinter.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        call("printLabels", label("张三", "2019-05", "轿车", "1001"));
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));

        assertTrue(waitFor(() -> !sentToDart().isEmpty(), 60000));
        // The job still succeeds: error 30 is shown as a toast and does not turn the result into
        // print_failed.
        assertEquals(Collections.singletonList("print_success"), sentToDart());
        // The toast text ends with the SDK's error code.
        assertEquals("出错了30", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedBondOrConnectFailsThePrint() throws Exception {
        // Bonding does not start.
        shadowOf(device).setCreatedBond(false);
        call("printLabels", label("张三", "2019-05", "轿车", "1001"));
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // sentToDart only grows across the test, so each round waits for a count rather than for a
        // non-empty list.
        assertTrue(waitFor(() -> sentToDart().size() == 1, 10000));

        // Bonded, but the printer answers the connect busy.
        printer.setConnectAnswer(StandInPrinter.ConnectAnswer.BUSY);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        call("printLabels", label("张三", "2019-05", "轿车", "1001"));
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        assertTrue(waitFor(() -> sentToDart().size() == 2, 30000));
        assertEquals(Arrays.asList("print_failed", "print_failed"), sentToDart());
        // Neither refusal got far enough to start a job.
        assertEquals(0, printer.getJobsStarted());
    }

    @Test
    public void printerErrorFailsThePrint() throws Exception {
        // The link drops at the first page, and the SDK ends the job with an error.
        printer.dropLinkAfterPages(0);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        call("printLabels", label("张三", "2019-05", "轿车", "1001"));
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));

        assertTrue(waitFor(() -> !sentToDart().isEmpty(), 30000));
        assertEquals(Collections.singletonList("print_failed"), sentToDart());
        // The failure is reported with no copy printed.
        assertEquals(0, printer.getCopiesPrinted());
    }

    @Test
    public void labelTextFollowsTheCodesRules() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        call("printLabels", label("张三", "2019-05", "轿车", "1001"));
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // The first print also connects, so the long wait covers the search and connect.
        assertTrue(waitFor(() -> sentToDart().size() == 1, 60000));
        // The drawn elements in order: the name, an empty element, the registration date with a
        // fixed suffix then two spaces and the vehicle type, and the code.
        assertEquals(Arrays.asList("张三", "", "2019-05注册  轿车", "1001"), texts());

        // Connected now: the next list prints at once. Absent and empty fields are empty text.
        Map<String, Object> empty = new HashMap<>();
        empty.put("carModle", "");
        empty.put("registrationDate", "");
        empty.put("carTypeIdVal", "轿车");
        empty.put("code", "1002");
        call("printLabels", empty);
        assertTrue(waitFor(() -> sentToDart().size() == 2, 60000));
        assertEquals(Arrays.asList("print_success", "print_success"), sentToDart());
        // With an empty date the suffix is dropped too, leaving only the two spaces before the
        // vehicle type.
        assertEquals(Arrays.asList("", "", "  轿车", "1002"), texts());
        // One page per print call, two in all on the one link.
        assertEquals(2, printer.getPagesReceived());
    }

    @Test
    public void opensTheConnectScreen() {
        // openConnect starts ConnectActivity through an intent and answers success; a method the
        // channel does not know, such as scan, answers not implemented.
        assertEquals("ok", call("openConnect"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConnectActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("not implemented", call("scan"));
    }

    /**
     * Builds one label map keyed as the channel arguments; carModle is always empty here.
     */
    private static Map<String, Object> label(String name, String date, String type, String code) {
        Map<String, Object> label = new HashMap<>();
        label.put("name", name);
        label.put("carModle", "");
        label.put("registrationDate", date);
        label.put("carTypeIdVal", type);
        label.put("code", code);
        return label;
    }

    /** The Dart side calls a channel method; returns "ok", the error code or "not implemented". */
    @SafeVarargs
    private final String call(String method, Map<String, Object>... labels) {
        // With no labels the call carries null arguments, as openConnect and releasePrinter take;
        // otherwise the labels go as a mutable list under MainActivity.ARG_LABELS.
        Object args = labels.length == 0 ? null
                : Collections.singletonMap(MainActivity.ARG_LABELS, new ArrayList<>(Arrays.asList(labels)));
        // A one-slot array so the anonymous Result can set the answer; it is read straight after
        // dispatch, so only a reply given during dispatchFromDart is seen, otherwise null is
        // returned.
        final String[] answer = {null};
        activity.getFlutterEngine().getDartExecutor().dispatchFromDart(MainActivity.CHANNEL,
                new MethodCall(method, args), new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        answer[0] = "ok";
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        answer[0] = errorCode;
                    }

                    @Override
                    public void notImplemented() {
                        answer[0] = "not implemented";
                    }
                });
        return answer[0];
    }

    private List<String> sentToDart() {
        List<String> methods = new ArrayList<>();
        // Keeps only the method names of the calls the activity has sent on the channel so far.
        for (MethodCall call : activity.getFlutterEngine().getDartExecutor().getCallsSentToDart(MainActivity.CHANNEL)) {
            methods.add(call.method);
        }
        return methods;
    }

    /**
     * The bond broadcast always carries BOND_BONDED for whichever device is passed; the device's
     * own bond state is set separately where a test needs it.
     */
    private static Intent bondChanged(BluetoothDevice bonded) {
        return new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, bonded)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED);
    }

    /** Android's broadcast, delivered on the main looper. */
    private void broadcast(Intent intent) {
        activity.sendBroadcast(intent);
        // Idling the main looper runs the registered receivers before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text and bar code values of the label the manager drew last. */
    private List<String> texts() throws Exception {
        // labelData holds JSON strings; entry 0 is parsed and each element's value field is
        // collected in order.
        JSONArray elements = new JSONObject(activity.printManager.labelData.get(0)).getJSONArray("elements");
        List<String> values = new ArrayList<>();
        for (int i = 0; i < elements.length(); i++) {
            values.add(elements.getJSONObject(i).getString("value"));
        }
        return values;
    }
}
