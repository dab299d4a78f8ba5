/*
 * Runs a Bluetooth label print run for a list of label items and reports the outcome to Flutter
 * through the MethodChannel as "print_success" or "print_failed". registerDiscovery registers
 * discoveryReceiver and starts classic discovery. When a printer is found it is either connected
 * directly or bonded on connectExecutor, and a later BOND_BONDED broadcast leads to
 * connectToDevice. connectToDevice unregisters the receiver, connects through PrintUtil and calls
 * printLabels. printLabels prints the item at currentIndex, and its onProgress callback advances
 * the index and calls printLabels again until every item is printed. The fields device, adapter,
 * currentIndex and receiverRegistered are shared between the receiver, the executor thread and the
 * print callbacks.
 */
package print.bluetooth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.widget.Toast;

import com.example.cg_app.MyApplication;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import model.PrinterDevice;
import printutil.BondUtil;
import printutil.PrintUtil;
import io.flutter.plugin.common.MethodChannel;

public class BluetoothPrintManager {
    public Activity activity;
    public ExecutorService connectExecutor;
    public List<HashMap<String, String>> labelItems;

    /**
     * Index into labelItems of the label being printed. Only onProgress increments it, after a
     * successful endPrintJob. initState does not reset it, so a reused manager continues from
     * where it stopped.
     */
    public int currentIndex;
    public BluetoothAdapter adapter;

    public MethodChannel channel;

    /**
     * copies times printQuantity gives the total passed to setTotalPrintQuantity. printLabels sets
     * both to 1, so each job prints 1 * 1 = 1 label.
     */
    public int copies;
    public int printQuantity;

    public boolean cancelled;
    /**
     * While true, onBufferFree returns without committing data. printLabels and initState set it
     * back to false.
     */
    public boolean paused;
    public boolean receiverRegistered;

    /**
     * Handles discovery and bonding broadcasts while registered. The printer it picks is stored in
     * device, which the bond-state branch and connectToDevice then rely on.
     */
    public final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @SuppressLint("MissingPermission")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("CGPrint", "action:" + action);
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                //发现经典蓝牙
                Log.v("CGPrint", "测试:搜索中");
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) {
                    String deviceName = device.getName();
                    String deviceHardwareAddress = device.getAddress();
                    int deviceBondState = device.getBondState();
                    //仅连接经典蓝牙
                    boolean isClassicBluetooth = device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC || device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL;
                    // Devices without a name are skipped before name matching, so startsWith is
                    // never called on null.
                    if (deviceName == null) return;
                    Log.d("CGPrint", "测试:打印机名称- " + deviceName + "，设备地址:" + deviceHardwareAddress + "，设备类型:" + device.getType());
                    // Matching is by case-sensitive prefix: a name such as "B21-x" matches, while
                    // "b21-x" does not.
                    boolean deviceMatch = deviceName.startsWith("B3S") || deviceName.startsWith("B21") || deviceName.startsWith("Z401");
                    if (isClassicBluetooth && deviceMatch) {
                        // The printer is stored before bonding starts, so the later
                        // ACTION_BOND_STATE_CHANGED broadcast can be matched against its address.
                        BluetoothPrintManager.this.device = new PrinterDevice(deviceName, deviceHardwareAddress, deviceBondState);
                        Log.d("CGPrint", "bingo");
                        BluetoothDevice printer = adapter.getRemoteDevice(deviceHardwareAddress);
                        // Discovery is stopped before bonding or connecting. The
                        // DISCOVERY_FINISHED broadcast this causes finds device non-null and
                        // reports no failure.
                        if (adapter.isDiscovering()) {
                            adapter.cancelDiscovery();
                        }
                        // Check if already paired
                        Set<BluetoothDevice> bond = adapter.getBondedDevices();
                        if (bond != null && bond.contains(printer)) {
                            Log.d("CGPrint", "already bonded");
                            // Connects and starts printing synchronously inside onReceive, on the
                            // thread that delivers the broadcast.
                            connectToDevice();
                        } else {
                            Log.d("CGPrint", "try bond");
                            // Submit bondDevice to connectExecutor
                            connectExecutor.submit(() -> bondDevice(printer));
                        }
                    }
                }

            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                //蓝牙搜索开始
                Log.v("CGPrint", "测试:开始搜索");
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                //蓝牙搜索结束
                Log.v("CGPrint", "测试:搜索结束");

                // device is nulled by restartDiscovery, so a null here means this search ended
                // without a matching printer.
                if (device == null) {
                    Log.v("CGPrint", "没有找到打印机");
                    unregisterDiscovery();
                    channel.invokeMethod("print_failed",0);
                }

            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                //配对状态
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                Log.d("CGPrint", "测试:配对状态改变: " + state);
                // Only the printer this search found counts, and only BOND_BONDED goes on to connect.
                // BOND_BONDING and BOND_NONE just update the stored state, and the bond result from
                // bondDevice arrives here.
                BluetoothDevice bonded = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device == null || bonded == null || !device.getAddress().equals(bonded.getAddress())) {
                    return;
                }
                device.setBondState(state);
                if (state == BluetoothDevice.BOND_BONDED) {
                    connectToDevice();
                }
            } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                //配对请求

            }
        }

    };

    public PrinterDevice device;

    /**
     * printDensity and printMode are passed to startPrintJob as the density and mode arguments.
     */
    public int printMode = 1;
    public int printDensity = 3;
    public ArrayList<String> labelData;
    public ArrayList<String> jobConfigs;
    /**
     * Inserted into the job config JSON as it stands. It is never assigned in this class, so it
     * must be set from outside before printLabels.
     */
    public Float printMultiple;
    public int rotation = 0;

    /**
     * Starts nothing. A caller must then invoke registerDiscovery or printLabels to begin a run.
     */
    public BluetoothPrintManager(Activity activity, List<HashMap<String, String>> labelItems, MethodChannel channel) {
        this.activity = activity;
        this.labelItems = labelItems;
        this.channel = channel;
        this.currentIndex = 0;
        // Initialize the ExecutorService once
        // A single worker runs bond attempts one at a time, in order. More than 1024 queued tasks
        // are rejected with RejectedExecutionException.
        this.connectExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingDeque<>(1024), BluetoothPrintManager::createPoolThread, new ThreadPoolExecutor.AbortPolicy());
        // Initialize state
        initState();
    }

    public static Thread createPoolThread(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setName("connect_activity_pool_%d");
        return thread;
    }

    /**
     * Call this before anything that uses adapter. The receiver and restartDiscovery both
     * dereference it, and this method is where it is assigned.
     */
    public void registerDiscovery() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        // Registered once; unregisterDiscovery ends it when the search has done its work.
        if (!receiverRegistered) {
            activity.registerReceiver(discoveryReceiver, filter);
            receiverRegistered = true;
            Log.d("CGPrint", "register receiver");
        }

        adapter = BluetoothAdapter.getDefaultAdapter();
        // Clears device and starts a new search, even if the receiver was already registered.
        restartDiscovery();
    }


    public void unregisterDiscovery() {
        if (receiverRegistered) {
            activity.unregisterReceiver(discoveryReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * Requires device to be set, so it is only reached from the receiver after a match. It
     * unregisters first so no more discovery or bond broadcasts arrive while printing.
     */
    public final void connectToDevice() {
        unregisterDiscovery();
        int result = PrintUtil.connectBluetoothPrinter(device.getAddress());
        Log.d("CGPrint","connect result" + result);
        // Only 0 continues to printing. Any other result fails the print.
        if (result == 0) {
            printLabels();
        } else {
            channel.invokeMethod("print_failed",0);
        }
    }

    public final void initState() {
        resetLists();
        copies = 0;
        printQuantity = 1; // 初始化打印份数
        paused = false;
        cancelled = false;
    }

    public final void resetLists() {
        labelData = new ArrayList<>();
        jobConfigs = new ArrayList<>();
    }
    // 打印当前索引对应的标签
    public void printLabels() {
        // Any nonzero connection state starts a search. The resulting chain (found, bonded,
        // connectToDevice) calls printLabels again for the same currentIndex.
        if (PrintUtil.isConnection() != 0) {
            Toast.makeText(MyApplication.getInstance(), "尝试连接打印机", Toast.LENGTH_SHORT).show();
            registerDiscovery();
            return;
        }
        Toast.makeText(MyApplication.getInstance(), "已连接打印机", Toast.LENGTH_SHORT).show();

        // Missing keys become empty strings so the draw calls never receive null. The key
        // "carModle" is read exactly as written.
        String name = labelItems.get(currentIndex).get("name");
        if (name == null) {
            name = "";
        }
        String carModel = labelItems.get(currentIndex).get("carModle");
        if (carModel == null) {
            carModel = "";
        }
        String registrationDate = labelItems.get(currentIndex).get("registrationDate");
        if (registrationDate == null) {
            registrationDate = "";
        }
        String carTypeIdVal = labelItems.get(currentIndex).get("carTypeIdVal");
        if (carTypeIdVal == null) {
            carTypeIdVal = "";
        }
        // The suffix is added only when a date is present: date "A" with type "B" gives "A注册  B",
        // while an empty date with type "B" gives "  B".
        String dateCarTypeStr = registrationDate.equals("") ?  registrationDate : registrationDate + "注册";
        dateCarTypeStr = dateCarTypeStr + "  " + carTypeIdVal;
        String code = labelItems.get(currentIndex).get("code");
        if (code == null) {
            code = "";
        }
        paused = false;
        cancelled = false;
        // Fresh lists mean the commit in onBufferFree carries only this label and its config, not
        // labels from earlier jobs.
        resetLists(); // Call resetLists to clear and reinitialize the lists
        float width = 60;
        float height = 40;
        copies = 1;
        printQuantity = 1;
        // Float concatenation writes the size as 60.0 by 40.0, matching the canvas drawn below,
        // and printQuantity is 1 here.
        String config = "{" +
                "  \"printerImageProcessingInfo\": {" +
                "    \"orientation\":0," +
                "   \"margin\": [" +
                "      0," +
                "      0," +
                "      0," +
                "      0" +
                "    ]," +
                "    \"printQuantity\": " + printQuantity +
                "," +
                "    \"horizontalOffset\": 0," +
                "    \"verticalOffset\": 0," +
                "    \"width\":" + width + "," +
                "   \"height\":" + height + "," +
                "\"printMultiple\":" + printMultiple + "," +
                "  \"epc\": \"\"" +
                "  }" +
                "}";
        jobConfigs.add(config);
        PrintUtil.getInstance().drawEmptyLabel(width, height, 0, "");
        // 文字等写在下面
        PrintUtil.getInstance().drawLabelText(6, 0, 48, 11, name, "宋体", 4f, 0, 1, 1, 6, 0, 1, new boolean[]{true, false, false, false});
        PrintUtil.getInstance().drawLabelText(6, 5, 48, 11, carModel, "宋体", 2.5f, 0, 0, 1, 6, 0, 1, new boolean[]{false, false, false, false});
        PrintUtil.getInstance().drawLabelText(6, 9, 60, 11, dateCarTypeStr, "宋体", 2.5f, 0, 0, 1, 6, 0, 1, new boolean[]{false, false, false, false});
        PrintUtil.getInstance().drawLabelBarCode(6, 17, 48, 18, 20, code, 4.5f, 0, 4.5f, 0);
        // generateLabelJson returns bytes that are turned into a String with the platform default
        // charset before being queued for commitData.
        byte[] labelByte = PrintUtil.getInstance().generateLabelJson();
        // 解码字节数组为字符串
        labelData.add(new String(labelByte));

        // 计算总打印数量
        int totalPrintQuantity = copies * printQuantity;
        PrintUtil.getInstance().setTotalPrintQuantity(totalPrintQuantity);
        // 调用 startPrintJob 方法并设置回调函数
        PrintUtil.getInstance().startPrintJob(printDensity, 1, printMode, new PrintCallback() {
            @Override
            public void onBufferFree(int maxCount, int bufferFreeCount) {
                if (paused) {
                    return;
                }
                // With copies set to 1, data is committed only when maxCount is 0 or 1, and it is
                // committed again on each such buffer-free call.
                if (maxCount > copies) {
                    return;
                }
                PrintUtil.getInstance().commitData(labelData, jobConfigs);
            }

            @Override
            public void onProgress(int index, int total, HashMap<String, Object> map) {
                Log.d("CGPrint","打印进度:已打印到第: " + index);
                // The job is ended on the first progress report. Only a successful end advances
                // currentIndex and moves on to the next label or to the final success.
                if (PrintUtil.getInstance().endPrintJob()) {
                    Log.d("CGPrint","结束打印成功");
                    currentIndex++;
                    if (currentIndex >= labelItems.size()) {
                        channel.invokeMethod("print_success",0);
                        Log.d("CGPrint","打印全部完成");
                    } else {
                        //打印成功的回调
                        Log.d("CGPrint","打印" + currentIndex + "完成");
                        // Each further label starts a new job from inside this callback, so the
                        // whole run is a chain of one-label jobs.
                        printLabels();
                    }

                } else {
                    channel.invokeMethod("print_failed",0);
                    Log.d("CGPrint", "结束打印失败");
                }
            }
            @Override
            public void onCancelJob(boolean isCancel) {
                cancelled = true;
            }

            @Override
            public void onError(int errorCode) {

            }

            @Override
            public void onError(int errorCode, int data) {
                Log.d("CGPrint","测试:onError");
                // The SDK reports some setting errors on its job thread, where a Toast cannot show.
                activity.runOnUiThread(() -> Toast.makeText(activity, "出错了"+errorCode, Toast.LENGTH_SHORT).show());
                // State 3: the SDK ended the job on this error. Setting errors come with the
                // running job's state and the label still prints.
                if (data == 3) {
                    channel.invokeMethod("print_failed",0);
                }
            }
        });
    }



    @SuppressLint({"MissingPermission", "NotifyDataSetChanged"})
    public final void restartDiscovery() {
        // Cleared so that DISCOVERY_FINISHED can tell whether this search found a printer.
        device = null;
        if (adapter.isDiscovering()) {
            if (adapter.cancelDiscovery()) {
                try {
                    // Waits one second on the calling thread before restarting a cancelled search.
                    // If cancelDiscovery returns false, no new search is started.
                    Thread.sleep(1000);
                    adapter.startDiscovery();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } else {
            adapter.startDiscovery();
        }
    }


    // 执行配对
    private void bondDevice(final BluetoothDevice device) {
        // A false result, or a thrown exception, fails the print.
        boolean bondResult;
        try {
            bondResult = BondUtil.createBond(device);
        } catch (Exception e) {
            Log.d("CGPrint","闪退日志" + e.getMessage());
            bondResult = false;
        }

        Log.d("CGPrint","bond result:" + bondResult);
        if (!bondResult) {
            // Failure handling is moved to the UI thread, because Flutter's MethodChannel has to
            // be invoked on the platform thread and the receiver is unregistered from there.
            activity.runOnUiThread(() -> {
                unregisterDiscovery();
                channel.invokeMethod("print_failed",0);
            });
        }
    }
    /**
     * Static, so it acts on PrintUtil's shared connection and not on any one manager's state.
     */
    public static void releasePrinter() {
        PrintUtil.close();
    }
}
