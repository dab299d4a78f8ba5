/*
 * Exercises ConnectActivity, the screen that scans for printers, lists them by the chosen model,
 * bonds, connects and disconnects. Helpers chain as open, scan, broadcast or found, then tap, with
 * rows laying out the RecyclerView so the shown rows can be read. Each broadcast and click is
 * followed by idling the main looper, while connect work finishes on other threads and is awaited
 * with waitFor. The print profile in the printConfiguration preferences is checked with
 * assertProfile after connect and disconnect, and the activity's own preferences hold the last
 * connected device for the next open.
 */
package com.example.cg_app.print.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.beldalia.cg_app.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dialog.MessageDialog;
import standin.SdkTestBase;
import standin.StandInBluetooth;
import standin.StandInPrinter;

/**
 * The connect screen's jobs under Robolectric: the shadow Bluetooth adapter's broadcasts, and the
 * printer stand-in answering the SDK's connect.
 */
public class ConnectActivityTest extends SdkTestBase {

    private static final int CLASSIC = BluetoothDevice.DEVICE_TYPE_CLASSIC;

    @Before
    public void enableLocation() {
        // Location on with GPS enabled is the default for every test;
        // scanIsRefusedWithTheCodesMessages turns GPS off to see the refusal.
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @Test
    public void scanListsDevicesByTheChosenModel() {
        ConnectActivity activity = open().get();
        // The screen opens with the all-models choice checked.
        assertEquals(R.id.rb_all, activity.binding.rgModel.getCheckedRadioButtonId());
        // Six results that cover each filter rule at once: a duplicate name, a dual-mode device,
        // an LE-only device and a nameless one.
        BluetoothDevice[] found = {
                device("00:00:00:00:00:01", "B3S-01", CLASSIC),
                device("00:00:00:00:00:02", "B21-01", CLASSIC),
                // Same name at another address: listed once.
                device("00:00:00:00:00:03", "B21-01", CLASSIC),
                device("00:00:00:00:00:04", "Z401-01", BluetoothDevice.DEVICE_TYPE_DUAL),
                device("00:00:00:00:00:05", "B21-LE", BluetoothDevice.DEVICE_TYPE_LE),
                device("00:00:00:00:00:06", null, CLASSIC)};
        // Each model choice with the rows expected after one full scan; the custom text is set for
        // every choice but only rb_input uses it.
        Object[][] choices = {
                {R.id.rb_b3s, Arrays.asList("B3S-01")},
                {R.id.rb_b21, Arrays.asList("B21-01")},
                {R.id.rb_Z401, Arrays.asList("Z401-01")},
                {R.id.rb_all, Arrays.asList("B3S-01", "B21-01", "Z401-01")},
                {R.id.rb_input, Arrays.asList("Z401-01")}};
        for (Object[] choice : choices) {
            activity.binding.rgModel.check((Integer) choice[0]);
            // The padded text still picks out one device under rb_input, so surrounding spaces do
            // not stop the match.
            activity.binding.etCustomName.setText(" Z4 ");
            scan(activity);
            // Each scan starts discovery and shows the progress bar; the rows from the previous
            // choice do not carry over, since each list holds only its own matches.
            assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
            assertEquals(View.VISIBLE, activity.binding.progressBar.getVisibility());
            for (BluetoothDevice device : found) {
                broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
            }
            // DISCOVERY_FINISHED hides the progress bar.
            broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            assertEquals(View.GONE, activity.binding.progressBar.getVisibility());
            // Under rb_all the duplicate name, the LE-only device and the nameless one are left
            // out, while the dual-mode device is kept.
            assertEquals(choice[1], rows(activity, R.id.tv_device_name));
        }
        // rb_input was checked last, and the custom-name field is visible.
        assertEquals(View.VISIBLE, activity.binding.etCustomName.getVisibility());
        // A DISCOVERY_STARTED broadcast on its own also shows the progress bar.
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        assertEquals(View.VISIBLE, activity.binding.progressBar.getVisibility());
    }

    @Test
    public void tapOnAnUnpairedDeviceRequestsABond() throws Exception {
        BluetoothDevice device = device("00:00:00:00:00:11", "B21-01", CLASSIC);
        // Not bonded and createBond will succeed, so a tap takes the bond path rather than
        // connect.
        shadowOf(device).setBondState(BluetoothDevice.BOND_NONE);
        shadowOf(device).setCreatedBond(true);
        ConnectActivity activity = listed(device);
        // The state column shows the unpaired text for the one row.
        assertEquals(Arrays.asList("未配对"), rows(activity, R.id.tv_device_state));

        tap(activity, 0);
        // The tap's bond request and the pairing dialog finish off the main thread, so both are
        // awaited.
        assertTrue(waitFor(() -> device.getBondState() == BluetoothDevice.BOND_BONDED, 10000));
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("pairing") != null, 10000));
        assertEquals("配对中", message(activity.loadingDialog));
        // A PAIRING_REQUEST for the device dismisses the pairing dialog.
        broadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("pairing"));
        // The bond broadcast updates that device's row to the paired text.
        broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        assertEquals(Arrays.asList("已配对"), rows(activity, R.id.tv_device_state));
    }

    @Test
    public void tapOnAPairedDeviceConnectsAndDisconnectResetsTheProfile() throws Exception {
        // printer returns a bonded device, so the tap connects rather than bonds.
        ConnectActivity activity = listed(printer("00:00:00:00:00:21", "Z401-01", StandInPrinter.ConnectAnswer.NORMAL));
        tap(activity, 0);
        assertTrue(waitFor(() -> activity.binding.layoutConnected.getVisibility() == View.VISIBLE, 30000));
        assertEquals("连接中", message(activity.loadingDialog));
        // The CONNECT dialog is gone once the connect ends, whether it succeeded or not, as
        // refusedConnectShowsTheFailure also checks.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("CONNECT"));
        assertEquals("连接成功", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.binding.connectedHeader.getVisibility());
        assertEquals("Z401-01", activity.binding.tvConnectedName.getText().toString());
        assertEquals("00:00:00:00:00:21", activity.binding.tvConnectedAddress.getText().toString());
        // The connected device leaves the scan list and is shown in the connected header.
        assertEquals(new ArrayList<String>(), rows(activity, R.id.tv_device_name));
        assertEquals(0, api.isConnection());
        // Connecting to this name writes mode 2, density 8 and multiple 11.81; the name in the
        // cancel test gets 1, 3 and 8.0.
        assertProfile(2, 8, 11.81f);
        // The connected row is gone from the list: a bond event has no row to update.
        broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));

        // Disconnect is handled on the main looper, so it is idled before checking.
        activity.binding.btnDisconnect.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotEquals(0, api.isConnection());
        // Disconnecting writes back mode 1, density 3 and multiple 8.0, the same values a connect
        // writes in the cancel test.
        assertProfile(1, 3, 8.0f);
        assertEquals(View.GONE, activity.binding.layoutConnected.getVisibility());
        assertEquals(View.GONE, activity.binding.connectedHeader.getVisibility());
        // The disconnected device returns to the list as a paired row.
        assertEquals(Arrays.asList("Z401-01"), rows(activity, R.id.tv_device_name));
        assertEquals(Arrays.asList("已配对"), rows(activity, R.id.tv_device_state));
    }

    @Test
    public void refusedConnectShowsTheFailure() throws Exception {
        // UNSUPPORTED makes the SDK's connect return -1, as BluetoothPrintTest shows.
        ConnectActivity activity = listed(printer("00:00:00:00:00:31", "B21-01", StandInPrinter.ConnectAnswer.UNSUPPORTED));
        tap(activity, 0);
        // The failure toast comes from connect work off the main thread, so it is polled.
        assertTrue(waitFor(() -> "连接失败".equals(ShadowToast.getTextOfLatestToast()), 30000));
        assertEquals("连接中", message(activity.loadingDialog));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("CONNECT"));
        assertEquals(View.GONE, activity.binding.layoutConnected.getVisibility());
        // The device stays listed because it never moved to the connected header.
        assertEquals(Arrays.asList("B21-01"), rows(activity, R.id.tv_device_name));
    }

    @Test
    public void cancelWhileConnectedSavesTheConnectionAndReopeningRestoresIt() throws Exception {
        // Mode 2 is saved first, so the later assertProfile shows the connect overwrote it with
        // this name's values.
        app.getSharedPreferences("printConfiguration", Context.MODE_PRIVATE).edit().putInt("printMode", 2).commit();
        ActivityController<ConnectActivity> controller = open();
        ConnectActivity activity = controller.get();
        scan(activity);
        found(activity, printer("00:00:00:00:00:41", "B21-01", StandInPrinter.ConnectAnswer.NORMAL));
        tap(activity, 0);
        assertTrue(waitFor(() -> activity.binding.layoutConnected.getVisibility() == View.VISIBLE, 30000));
        assertProfile(1, 3, 8.0f);

        activity.binding.btnCancel.performClick();
        // Cancel while connected finishes the activity.
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        // getPreferences is the activity's own file, separate from printConfiguration, and the
        // next instance restores the connected device from it.
        SharedPreferences saved = activity.getPreferences(Context.MODE_PRIVATE);
        // The saved values are polled after destroy rather than read at once.
        assertTrue(waitFor(() -> "B21-01".equals(saved.getString("deviceName", "")), 10000));
        assertEquals("00:00:00:00:00:41", saved.getString("deviceHardwareAddress", ""));

        // A fresh instance shows the saved device as connected without any scan or tap.
        ConnectActivity again = open().get();
        assertTrue(waitFor(() -> again.binding.layoutConnected.getVisibility() == View.VISIBLE, 10000));
        assertEquals("B21-01", again.binding.tvConnectedName.getText().toString());
        assertEquals("00:00:00:00:00:41", again.binding.tvConnectedAddress.getText().toString());
    }

    @Test
    public void scanIsRefusedWithTheCodesMessages() throws Exception {
        ConnectActivity activity = open().get();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        // Bluetooth off refuses the scan with a toast.
        shadowOf(adapter).setEnabled(false);
        scan(activity);
        assertEquals("蓝牙未开启", ShadowToast.getTextOfLatestToast());
        shadowOf(adapter).setEnabled(true);

        // With the scan and connect permissions denied, the scan requests them; the test then
        // answers that request as denied.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        scan(activity);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // One denied result per requested permission, so both arrays have the same length.
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The refusal toast starts with a fixed text and a bracket; the assert message shows the
        // full toast on failure.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("权限打开失败["));
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);

        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With GPS off but permissions granted, the scan shows the dialog tagged GPS.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        scan(activity);
        Fragment gps = activity.getSupportFragmentManager().findFragmentByTag("GPS");
        assertTrue(gps instanceof MessageDialog);
        assertEquals("请开启GPS，未开启可能导致无法正常进行蓝牙搜索",
                ((TextView) gps.requireView().findViewById(R.id.tv_dialog_message)).getText().toString());
        // The GPS refusal leaves discovery off.
        assertFalse(adapter.isDiscovering());
    }

    // ---- helpers ----

    /** Opens the screen from the manifest with its layout. */
    private static ActivityController<ConnectActivity> open() {
        return Robolectric.buildActivity(ConnectActivity.class).setup();
    }

    /** The message of the last loading dialog the screen made. */
    private static String message(Fragment dialog) {
        // The dialog's text is kept in its arguments under message, so the test can read it even
        // after the dialog is dismissed.
        return dialog.requireArguments().getString("message");
    }

    /** A bonded classic device served by a printer stand-in that gives this connect answer. */
    private BluetoothDevice printer(String address, String name, StandInPrinter.ConnectAnswer answer) {
        // The same type id and protocol pair that BluetoothPrintTest uses for the polling loop.
        StandInPrinter printer = new StandInPrinter(256, 1);
        printer.setConnectAnswer(answer);
        BluetoothDevice device = StandInBluetooth.attach(address, name, printer);
        shadowOf(device).setType(CLASSIC);
        // Bonded, so a tap on its row connects.
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        return device;
    }

    private static BluetoothDevice device(String address, String name, int type) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(type);
        return device;
    }

    /** Opens the screen, scans with "all" and lists this one device. */
    private ConnectActivity listed(BluetoothDevice device) {
        ConnectActivity activity = open().get();
        scan(activity);
        found(activity, device);
        return activity;
    }

    private void found(ConnectActivity activity, BluetoothDevice device) {
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // The one device is the only row, so a later tap at position 0 hits it.
        assertEquals(Arrays.asList(device.getName()), rows(activity, R.id.tv_device_name));
    }

    private static void scan(ConnectActivity activity) {
        activity.binding.btnScan.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void tap(ConnectActivity activity, int position) {
        // rows is called for its layout pass; without it findViewHolderForAdapterPosition has no
        // holder to return and the click would fail.
        rows(activity, R.id.tv_device_name);
        RecyclerView.ViewHolder holder = activity.binding.rvDevices.findViewHolderForAdapterPosition(position);
        holder.itemView.performClick();
    }

    /** Lays the list out and returns the text of this view in each row shown. */
    private static List<String> rows(ConnectActivity activity, int viewId) {
        RecyclerView list = activity.binding.rvDevices;
        // An exact 480 by 800 pass gives the list room to bind its rows; only rows that fit are
        // read, which is enough for the three names listed at most here.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(viewId)).getText().toString());
        }
        return texts;
    }

    private void assertProfile(int mode, int density, float multiple) {
        // Missing keys read as 0, so a profile that was never written fails every check.
        SharedPreferences profile = app.getSharedPreferences("printConfiguration", Context.MODE_PRIVATE);
        assertEquals(mode, profile.getInt("printMode", 0));
        assertEquals(density, profile.getInt("printDensity", 0));
        // The float is compared with a tolerance of 0.001.
        assertEquals(multiple, profile.getFloat("printMultiple", 0f), 0.001f);
    }
}
