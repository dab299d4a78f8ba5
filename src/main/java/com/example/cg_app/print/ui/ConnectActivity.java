/*
 * Lets the user find nearby Bluetooth printers, pair or connect one, and keep its details for
 * later screens. A scan starts only after the Bluetooth, permission and GPS checks pass. The
 * broadcast receiver then fills the shared devices list shown by deviceAdapter, filtered by the
 * model picked in the radio group. Tapping a row pairs an unbonded device or connects a bonded
 * one. Pairing, connecting, restoring, saving and delayed rescans run one at a time on a single
 * worker thread, which posts results back to the main thread. A connected printer leaves the list
 * and is held in connectedDevice, its print settings go to app-wide preferences, and while the
 * printer reports a connection its name and address are saved on destroy and shown again on
 * create.
 */
package com.example.cg_app.print.ui;

import adapter.DeviceAdapter;
import databinding.ActivityConnectBinding;
import dialog.LoadingDialog;
import dialog.MessageDialog;
import model.PrinterDevice;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.beldalia.cg_app.R;
import com.example.cg_app.MyApplication;

import com.permissionx.guolindev.PermissionX;

import printutil.BondUtil;
import printutil.PrintUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ConnectActivity extends AppCompatActivity {
    private static final String TAG = "ConnectActivity";

    public ActivityConnectBinding binding;
    public BluetoothAdapter bluetoothAdapter;
    public ExecutorService executor;
    public List<PrinterDevice> devices;
    public DeviceAdapter deviceAdapter;
    public Set<String> foundNames;
    public String nameFilter = "";
    public int selectedIndex;
    public DeviceAdapter.OnItemClickListener itemClickListener;
    public PrinterDevice connectedDevice;
    public LoadingDialog loadingDialog;
    public Context context;

    // 蓝牙广播接收器
    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        @SuppressLint("MissingPermission")
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread, so each branch can touch the binding and adapter directly.
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                Log.v(TAG, "测试:搜索中");
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) {
                    String name = device.getName();
                    String deviceAddress = device.getAddress();
                    int bondState = device.getBondState();
                    int type = device.getType();
                    // Accepts only classic and dual-mode devices, so LE-only devices never reach
                    // the list.
                    boolean isClassic = type == BluetoothDevice.DEVICE_TYPE_CLASSIC || type == BluetoothDevice.DEVICE_TYPE_DUAL;
                    Log.d(TAG, "测试:打印机名称- " + name + "，设备地址:" + deviceAddress + "，设备类型:" + device.getType());

                    // The custom-name marker is swapped for the text box's trimmed contents when
                    // the next device is found after the custom option is picked. Later edits to
                    // the box are not read until another option is chosen and then the custom one
                    // again.
                    if ("自定义".equals(nameFilter)) {
                        nameFilter = binding.etCustomName.getText().toString().trim();
                    }
                    // An empty filter accepts any device with a name; otherwise the name must
                    // start with the filter, so filter B21 accepts B21-1234 but not XB21. Devices
                    // without a name are never listed.
                    boolean nameMatches = nameFilter.isEmpty() ? name != null : name != null && name.startsWith(nameFilter);
                    // foundNames.add returns false for a name already listed, so a repeat
                    // broadcast, or a second device with the same name, adds no row. The new row
                    // is appended, so its index is size minus one.
                    if (isClassic && nameMatches && foundNames.add(name)) {
                        devices.add(new PrinterDevice(name, deviceAddress, bondState));
                        deviceAdapter.notifyItemInserted(devices.size() - 1);
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                Log.v(TAG, "测试:开始搜索");
                binding.progressBar.setVisibility(View.VISIBLE);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Log.v(TAG, "测试:搜索结束");
                binding.progressBar.setVisibility(View.GONE);
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // The new state goes to the row the user last tapped; the device carried by the
                // broadcast is not checked. selectedIndex is -1 after a scan starts or a connect
                // succeeds, which skips the update.
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                Log.d(TAG, "测试:配对状态改变: " + bondState);

                if (selectedIndex != -1) {
                    devices.get(selectedIndex).setBondState(bondState);
                    deviceAdapter.notifyItemChanged(selectedIndex);
                }
            } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                // The system pairing prompt follows this broadcast, so the pairing dialog from
                // showPairingDialog is closed; the null check covers a request that comes before
                // any dialog was made.
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            }
        }
    };

    // 显示GPS设置对话框
    private void showGpsDialog() {
        MessageDialog dialog = new MessageDialog("请开启GPS，未开启可能导致无法正常进行蓝牙搜索", MessageDialog.TYPE_LOCATION);
        dialog.show(getSupportFragmentManager(), "GPS");
    }

    /**
     * Thread factory for the executor built in init, whose pool never holds more than one worker.
     */
    public static Thread newThread(Runnable r) {
        Thread t = new Thread(r);
        t.setName("connect_activity_pool_%d");
        return t;
    }

    // 显示蓝牙关闭错误
    private void showBluetoothDisabled() {
        Toast.makeText(this, "蓝牙未开启", Toast.LENGTH_SHORT).show();
    }

    // 处理扫描按钮点击
    private void onScanClicked(View view) {
        // Called on the main thread, so runOnUiThread shows the toast at once. With Bluetooth on,
        // control goes through requestPermissions, onPermissionResult and checkLocationAndScan to
        // startDiscovery.
        if (!bluetoothAdapter.isEnabled()) {
            runOnUiThread(this::showBluetoothDisabled);
            return;
        }
        requestPermissions();
    }

    // 处理机型选择变化
    private void onModelChanged(RadioGroup group, int checkedId) {
        // Stops any scan so results for the old filter stop arriving. Rows already listed stay;
        // the new filter applies only to devices found later.
        bluetoothAdapter.cancelDiscovery();
        binding.progressBar.setVisibility(View.GONE);
        binding.etCustomName.setVisibility(View.GONE);
        if (R.id.rb_b3s == checkedId) {
            nameFilter = "B3S";
        } else if (R.id.rb_b21 == checkedId) {
            nameFilter = "B21";
        } else if (R.id.rb_Z401 == checkedId) {
            nameFilter = "Z401";
        } else if (R.id.rb_all == checkedId) {
            nameFilter = "";
        } else if (R.id.rb_input == checkedId) {
            binding.etCustomName.setVisibility(View.VISIBLE);
            // Marker value that the receiver replaces with the text box contents when it next
            // finds a device.
            nameFilter = "自定义";
        }

    }

    // 处理设备列表项点击
    private void onDeviceClicked(int position) {
        // Remembered so that bond-state broadcasts update this row.
        selectedIndex = position;
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }

        int bondState = devices.get(position).getBondState();
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(devices.get(position).getAddress());
        // Only unbonded and bonded rows act on a tap: BOND_BONDING, and the state 13 that
        // onConnectResult sets, match neither case. The work is queued on the single worker, so a
        // tap during another pair or connect waits for it to finish.
        switch (bondState) {
            case BluetoothDevice.BOND_NONE:
                executor.submit(() -> pairDevice(device));
                break;
            case BluetoothDevice.BOND_BONDED:
                executor.submit(() -> connectDevice(position));
                break;
        }
    }

    // 清除选中状态
    private void clearSelection() {
        // Refreshes the last row, where onDisconnectClicked has just appended the former connected
        // device.
        binding.layoutConnected.setVisibility(View.GONE);
        binding.connectedHeader.setVisibility(View.GONE);
        deviceAdapter.notifyItemChanged(devices.size() - 1);
    }

    // 配对设备
    private void pairDevice(BluetoothDevice device) {
        // Posted before the dismiss below, and the main thread runs posts in order, so
        // loadingDialog already holds the pairing dialog when that dismiss runs.
        runOnUiThread(this::showPairingDialog);

        Log.d(TAG, "配对: 开始");

        boolean result = false;
        try {
            // A false return and a thrown exception both leave result false.
            result = BondUtil.createBond(device);
        } catch (Exception ex) {
            Log.d(TAG, "闪退日志" + ex.getMessage());
        }


        Log.d(TAG, "配对: 进行中:" + result);
        // No pairing request follows a bond that did not start, so the dialog is closed here.
        if (!result) {
            runOnUiThread(() -> loadingDialog.dismiss());
        }

    }

    private void showPairingDialog() {
        binding.progressBar.setVisibility(View.GONE);
        loadingDialog = new LoadingDialog("配对中");
        loadingDialog.show(getSupportFragmentManager(), "pairing");
    }

    private void connectDevice(int position) {
        // Posted before onConnectResult, so the dismiss there closes this connecting dialog. The
        // connect call below runs on the worker thread, and its result is posted back to the main
        // thread.
        runOnUiThread(this::showConnectingDialog);
        PrinterDevice device = devices.get(position);
        int result = PrintUtil.connectBluetoothPrinter(device.getAddress());
        runOnUiThread(() -> onConnectResult(position, result, device));
    }

    private void onConnectResult(int position, int result, PrinterDevice device) {
        Log.d(TAG, "initEvent: " + position);

        String msg = "";
        // Codes 0, -1 and -2 are handled; any other code leaves msg empty, so the toast shows no
        // text.
        switch (result) {
            case 0:
                //连接成功
                connectedDevice = devices.get(position);
                connectedDevice.setBondState(13);


                // The device moves out of the list into connectedDevice; onDisconnectClicked puts
                // it back.
                devices.remove(position);
                deviceAdapter.notifyItemRemoved(position);
                // The removed row is no longer selected, so a later bond event has no row to update.
                selectedIndex = -1;
                // context is the Application, so these settings go to an app-wide file, not to the
                // activity preferences that saveConnection uses.
                SharedPreferences sp = context.getSharedPreferences("printConfiguration", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = sp.edit();
                // Chooses print settings by name prefix: Z401-01 matches and gets mode 2, density
                // 8 and multiple 11.81, while B21-01 does not and gets mode 1, density 3 and
                // multiple 8.0. List names are never null because the receiver rejects unnamed
                // devices.
                if (device.getName().matches("^(B32|Z401|B50|T6|T7|T8).*")) {
                    edit.putInt("printMode", 2);
                    edit.putInt("printDensity", 8);
                    edit.putFloat("printMultiple", 11.81f);
                } else {
                    edit.putInt("printMode", 1);
                    edit.putInt("printDensity", 3);
                    edit.putFloat("printMultiple", 8.0f);
                }
                edit.apply();
                msg = "连接成功";
                break;
            case -1:
                msg = "连接失败";
                break;
            case -2:
                msg = "不支持的机型";
                break;
        }

        // Closes the connecting dialog for every result code.
        loadingDialog.dismiss();

        // connectedDevice can also come from an earlier connection or from restoreConnection, so
        // the panel may show even after this attempt failed.
        if (connectedDevice != null) {
            binding.layoutConnected.setVisibility(View.VISIBLE);
            binding.tvConnectedName.setText(connectedDevice.getName());
            binding.tvConnectedAddress.setText(connectedDevice.getAddress());
            binding.btnDisconnect.setText("断开");
            binding.connectedHeader.setVisibility(View.VISIBLE);
        }

        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    private void showConnectingDialog() {
        binding.progressBar.setVisibility(View.GONE);
        loadingDialog = new LoadingDialog("连接中");
        loadingDialog.show(getSupportFragmentManager(), "CONNECT");
    }

    // 处理断开连接
    private void onDisconnectClicked(View view) {
        // Closes the printer link and resets the app-wide print settings to the same values used
        // for names outside the prefix list.
        PrintUtil.close();
        SharedPreferences sp = context.getSharedPreferences("printConfiguration", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt("printMode", 1);
        edit.putInt("printDensity", 3);
        edit.putFloat("printMultiple", 8.0f);
        edit.apply();

        if (connectedDevice != null) {
            // Bonded, so tapping the device again connects instead of pairing.
            connectedDevice.setBondState(BluetoothDevice.BOND_BONDED);
            // Appended at the end of the list, which is the row clearSelection refreshes.
            devices.add(connectedDevice);
        }

        // Already on the main thread, so clearSelection runs at once.
        runOnUiThread(this::clearSelection);
        connectedDevice = null;
    }

    // 处理取消按钮
    private void onCancelClicked(View view) {
        finish();
    }

    // onCreate 方法
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityConnectBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        init();
    }

    // onDestroy 方法
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in init.
        unregisterReceiver(receiver);
        // Queued behind any pair or connect still pending on the single worker, so it saves the
        // state those tasks leave behind.
        executor.submit(this::saveConnection);
        // The queued save still runs; then the worker thread ends.
        executor.shutdown();
    }

    // 初始化Activity
    public final void init() {
        // The Application context is used for the app-wide printConfiguration preferences.
        context = MyApplication.getInstance();

        binding.progressBar.setVisibility(View.GONE);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The receiver and the adapter both use these collections, so they are created before
        // either.
        foundNames = new HashSet<>();
        devices = new ArrayList<>();

        // 注册广播接收器
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        registerReceiver(receiver, filter);

        // 初始化RecyclerView
        deviceAdapter = new DeviceAdapter(devices);
        binding.rvDevices.setAdapter(deviceAdapter);
        binding.rvDevices.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

        // One worker and a queue of 1024 tasks, so queued tasks run one at a time in submission
        // order. AbortPolicy makes submit throw RejectedExecutionException when the queue is full
        // or after shutdown.
        executor = new ThreadPoolExecutor(1, 1, 0L,
                TimeUnit.MILLISECONDS, new LinkedBlockingDeque<Runnable>(1024),
                ConnectActivity::newThread, new ThreadPoolExecutor.AbortPolicy());

        // Must come after the executor is created, since initListeners submits restoreConnection
        // to it.
        initListeners();
    }

    // 初始化监听器
    @SuppressLint({"NotifyDataSetChanged", "MissingPermission"})
    public final void initListeners() {
        binding.rgModel.setOnCheckedChangeListener(this::onModelChanged);
        binding.btnCancel.setOnClickListener(this::onCancelClicked);
        // Runs on the worker; showConnected is then posted back to the main thread.
        executor.submit(this::restoreConnection);
        itemClickListener = this::onDeviceClicked;
        binding.btnDisconnect.setOnClickListener(this::onDisconnectClicked);
        deviceAdapter.setOnItemClickListener(itemClickListener);
        binding.btnScan.setOnClickListener(this::onScanClicked);
    }

    // 恢复连接状态
    private void restoreConnection() {
        Log.d(TAG, "打印机连接状态: " + PrintUtil.isConnection());
        // getPreferences opens this activity's own preferences file, the one saveConnection
        // writes.
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        String deviceName = sharedPreferences.getString("deviceName", "");
        String mac = sharedPreferences.getString("deviceHardwareAddress", "");
        // These defaults apply when nothing was saved; the empty name then stops showConnected
        // from showing anything.
        int connectState = sharedPreferences.getInt("connectState", BluetoothDevice.BOND_BONDED);

        // The panel comes back only when PrintUtil reports 0, the same check saveConnection makes
        // before writing.
        if (PrintUtil.isConnection() == 0) {
            runOnUiThread(() -> showConnected(deviceName, mac, connectState));
        }
    }

    private void showConnected(String deviceName, String mac, int connectState) {
        if (!deviceName.isEmpty()) {
            // The restored device is held only in connectedDevice and is not added to the list;
            // onDisconnectClicked adds it later.
            connectedDevice = new PrinterDevice(deviceName, mac, connectState);
            binding.layoutConnected.setVisibility(View.VISIBLE);
            binding.tvConnectedName.setText(connectedDevice.getName());
            binding.tvConnectedAddress.setText(connectedDevice.getAddress());
            binding.btnDisconnect.setText("断开");
            binding.connectedHeader.setVisibility(View.VISIBLE);
        }
    }

    // 保存连接状态
    private void saveConnection() {
        // Reads connectedDevice when the task runs on the worker, not when it was submitted.
        if (PrintUtil.isConnection() == 0) {
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("deviceName", connectedDevice.getName());
            editor.putString("deviceHardwareAddress", connectedDevice.getAddress());
            editor.putInt("connectState", connectedDevice.getBondState());
            editor.apply();
        }
    }

    // 请求权限
    public final void requestPermissions() {
        String[] permissions;
        // Android 12 and later need BLUETOOTH_SCAN and BLUETOOTH_CONNECT for discovery and
        // connection; earlier versions need the location permissions for discovery results.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions = new String[]{android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT};
        } else {
            permissions = new String[]{
                    android.Manifest.permission.ACCESS_COARSE_LOCATION,
                    android.Manifest.permission.ACCESS_FINE_LOCATION};
        }
        // PermissionX passes the outcome to onPermissionResult; only a full grant leads on to the
        // GPS check.
        PermissionX.init(this)
                .permissions(permissions)
                .request(this::onPermissionResult);

    }

    // 处理权限请求结果
    public final void onPermissionResult(boolean allGranted, List<String> grantedList, List<String> deniedList) {
        if (allGranted) {
            checkLocationAndScan();
        } else {
            runOnUiThread(() -> showPermissionError(deniedList));
        }
    }

    // 显示权限错误
    private void showPermissionError(List<String> deniedList) {
        Toast.makeText(this, "权限打开失败" + deniedList, Toast.LENGTH_SHORT).show();
    }

    // 检查位置并开始扫描
    public final void checkLocationAndScan() {
        // With the GPS provider off, no scan starts and the dialog is shown instead.
        if (!isGpsEnabled()) {
            runOnUiThread(this::showGpsDialog);
        } else {
            startDiscovery();
        }
    }

    // 检查GPS是否开启
    public boolean isGpsEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    // 开始设备扫描
    @SuppressLint({"MissingPermission", "NotifyDataSetChanged"})
    public final void startDiscovery() {
        // Resets so earlier rows and names do not block re-adding devices, and so no stale row
        // takes bond updates. The connected device is held in connectedDevice, so clearing the
        // list keeps it.
        selectedIndex = -1;
        foundNames.clear();
        devices.clear();
        // notifyDataSetChanged in showScanningState tells the adapter that the list was emptied.
        runOnUiThread(this::showScanningState);
        if (bluetoothAdapter.isDiscovering()) {
            // The restart happens only if the cancel was accepted, after a one-second pause. An
            // interrupt during the pause skips the restart.
            // The pause runs on the worker thread, not on the main thread that asked for the scan.
            if (bluetoothAdapter.cancelDiscovery()) {
                executor.submit(() -> {
                    try {
                        Thread.sleep(1000);
                        bluetoothAdapter.startDiscovery();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                });
            }
        } else {
            // Found devices then arrive as ACTION_FOUND broadcasts in the receiver.
            bluetoothAdapter.startDiscovery();
        }
    }

    // 显示扫描状态
    private void showScanningState() {
        deviceAdapter.notifyDataSetChanged();
        binding.progressBar.setVisibility(View.VISIBLE);
    }

}
