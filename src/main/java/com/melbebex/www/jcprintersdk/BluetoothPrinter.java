/*
 * Connects to a label printer over a Bluetooth socket, builds a command session on that socket and
 * reports connection changes through the Callback. connect opens the socket and derives the
 * command set, the query object and the print task from it, then registers a receiver for
 * disconnect events. getPrintMethod and setPrintMode use the query object and socket stored by a
 * successful connect.
 */
package com.melbebex.www.jcprintersdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;
import com.snbc.sdk.barcode.enumeration.InstructionType;
import com.snbc.sdk.barcode.enumeration.PrintMethod;

import java.io.IOException;

public class BluetoothPrinter extends BasePrinter {
    public BluetoothConnection connection = null;
    public SnbcPrintTask taskRunner;
    /**
     * Static and shared by every BluetoothPrinter, so a connect on any instance replaces the
     * session all instances see; initPrinterTask hands it to the print task.
     */
    public static PrinterCommandSet session;
    public PrinterCommandSet.CommandSetBinder sessionBuilder = null;
    public PrinterQuery printerInfo;
    public Callback callback;
    public Context context;

    public BluetoothPrinter(Context context, Callback callback) {
        this.callback = callback;
        this.context = context;
    }

    /**
     * Unregisters itself before calling onDisConnect, so only the first ACL drop or adapter-off
     * event is reported per registration; other filtered actions, such as discovery started, match
     * neither branch and have no effect.
     */
    public BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;

            if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                context.unregisterReceiver(disconnectReceiver);
                callback.onDisConnect();
            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (state == BluetoothAdapter.STATE_OFF) {
                    context.unregisterReceiver(disconnectReceiver);
                    callback.onDisConnect();
                }
            }
        }
    };

    @Override
    public PrinterInfoSetter createInfoSetter() {
        return null;
    }

    @Override
    public PrinterInfoGetter createInfoGetter() {
        return null;
    }

    /**
     * Null until initPrinterTask has run.
     */
    @Override
    public PrintTask createPrintTask() {
        return taskRunner;
    }

    /**
     * @desc 关闭打印机
     */
    public void close() {
        // Errors from closing are printed and swallowed; the field keeps its reference until
        // connect replaces it.
        if (connection != null) try {
            connection.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @desc 连接打印机
     */
    public boolean connect(String address) {
        // getRemoteDevice throws IllegalArgumentException on a malformed address, which is not
        // caught here, and this happens before the old connection is closed.
        boolean result = false;
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);

        close();
        connection = new BluetoothConnection(BluetoothAdapter.getDefaultAdapter(), address);
        connection.setCharset("UTF-8");

        try {
            // The socket is opened before the binder receives it, and the session, query object
            // and print task are all built on this connection.
            connection.connect();
            sessionBuilder = new PrinterCommandSet.CommandSetBinder();
            sessionBuilder.setCallback(connection);

            sessionBuilder.setInstructionType(InstructionType.BPLZ);
            session = sessionBuilder.getCommandSet();
            session.getLabelConfig();
            session.getLabelEdit();
            printerInfo = session.getQuery();
            session.getLabelControl();
            connection.setTimeout(2000);
            // True is returned only when a callback was supplied; with a null callback the socket
            // stays open, no task or receiver is set up, and false comes back.
            if (callback != null) {
                initPrinterTask();
                registerReceiver();
                callback.onConnectSuccess(device.getAddress(), 0);
                result = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
            close();
            if (callback != null) callback.onDisConnect();
            result = false;
        }
        return result;
    }

    /**
     * @desc 初始化打印机任务
     */
    public final void initPrinterTask() {
        // Prepares a Looper only if the calling thread has none; the task is built in finally, so
        // a failure there still leaves a task on the current session and connection.
        try {
            if (Looper.myLooper() == null) Looper.prepare();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            taskRunner = new SnbcPrintTask(session, connection);
        }
    }

    /**
     * @desc 注册广播接收器
     */
    public final void registerReceiver() {
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(disconnectReceiver, filter);
    }

    /**
     * @desc 获取当前打印机打印模式：0 热敏，1 其他，-1 获取失败
     */
    public int getPrintMethod() {
        // Before connect printerInfo is null, so the exception path gives -1; any method other
        // than direct thermal maps to 1.
        int result;
        try {
            result = (printerInfo.getPrintMethod() == PrintMethod.DirectThermal ? 0 : 1);
        } catch (Exception e) {
            e.printStackTrace();
            result = -1;
        }
        return result;
    }

    /**
     * @desc 设置打印模式：1 热敏，2 热转印
     */
    public boolean setPrintMode(int mode) {
        // Mode 2 sends "T" unless the printer already reports 1; every other mode sends "D", and
        // the already-set shortcut applies only to mode 1 with a report of 0. For example, mode 2
        // with getPrintMethod returning -1 still writes ^XA^MTT^XZ.
        String command;
        boolean result = false;
        if(mode == 2) {
            if(getPrintMethod()==1){//已是热转印模式
                return true;
            }
            command = "T";
        } else {
            if (mode == 1 && getPrintMethod()==0){//已是热敏模式
                return true;
            }
            command = "D";
        }
        try {
            connection.write(String.format("^XA^MT%s^XZ\r\n",command));
            // Waits 200 ms after the write before reporting success; an IOException or
            // InterruptedException leaves result false.
            Thread.sleep(200);
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return result;
    }
}
