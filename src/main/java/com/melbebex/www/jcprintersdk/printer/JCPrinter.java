/*
 * Manages one printer session for a host app. It connects over Bluetooth or Wi-Fi, picks a driver
 * from the model ID the printer reports, runs query and setting commands, and feeds print pages to
 * the driver on a background executor. connectByAddress and connectWifi both route generic
 * printers through checkPrinterConnect, which does the handshake, reads the model ID and status
 * block, builds a BasePrinter through createDriver or ProtocolV2Printer, and starts a heartbeat
 * thread. The model IDs 99, 52993 and 53249 use their own driver objects instead of the shared
 * PrinterConnection, so most methods branch on the static printerType first. A job must be started
 * with startJob before commitData or commitBitmapData accept pages, which then flow through
 * PrintJobManager's queue until cancelPrint or endPrint stops the executor.
 */
package com.melbebex.www.jcprintersdk.printer;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.syrovia.lpapi.LPAPI;
import com.syrovia.printer.IDzPrinter;
import com.melbebex.www.jcprintersdk.BasePrinter;
import com.melbebex.www.jcprintersdk.BluetoothPrinter;
import com.melbebex.www.jcprintersdk.PrinterConstants;
import com.melbebex.www.jcprintersdk.ZpBluetoothPrinterAdapter;
import com.melbebex.www.jcprintersdk.PrinterConnection;
import com.melbebex.www.jcprintersdk.bean.ConfigBean;
import com.melbebex.www.jcprintersdk.bean.HeartStatus;
import com.melbebex.www.jcprintersdk.bean.PrinterInfo;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.NeedDataCallBack;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.PrinterTaskFactory;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.VersionedPrinter;
import com.melbebex.www.jcprintersdk.BluetoothSocketConnection;
import com.melbebex.www.jcprintersdk.ModelPrinterFactory;
import com.melbebex.www.jcprintersdk.WifiSocketConnection;
import com.melbebex.www.jcprintersdk.PrinterSwitch;
import com.melbebex.www.jcprintersdk.PrinterVariant;
import com.melbebex.www.jcprintersdk.HeartbeatThread;
import com.melbebex.www.jcprintersdk.SnbcPrintTask;
import com.melbebex.www.jcprintersdk.PrinterDevice2;
import com.melbebex.www.jcprintersdk.BitmapPrintJob;
import com.melbebex.www.jcprintersdk.ModelAdapterA;
import com.melbebex.www.jcprintersdk.ModelAdapterB;
import com.melbebex.www.jcprintersdk.SdkLog;
import com.melbebex.www.jcprintersdk.DetongPrintTask;
import com.melbebex.www.jcprintersdk.ProtocolDriver4608;
import com.melbebex.www.jcprintersdk.PrinterFactoryImpl;
import com.melbebex.www.jcprintersdk.ProtocolDriver256;
import com.melbebex.www.jcprintersdk.BasePrintTask;
import com.melbebex.www.jcprintersdk.ProtocolDriver260;
import com.melbebex.www.jcprintersdk.PrinterAdapter;
import com.melbebex.www.jcprintersdk.PrintPage;
import com.melbebex.www.jcprintersdk.ProtocolV2Printer;
import com.melbebex.www.jcprintersdk.PrinterVersionSelectorV2;
import com.melbebex.www.jcprintersdk.ProtocolV3PrintTask;
import com.melbebex.www.jcprintersdk.PrinterVersionSelectorB;
import com.melbebex.www.jcprintersdk.ColorPrintTask;
import com.melbebex.www.jcprintersdk.PrinterTaskFactory2;
import com.melbebex.www.jcprintersdk.ProtocolV4PrinterTask;
import com.melbebex.www.jcprintersdk.DetongBluetoothDriver;
import com.melbebex.www.jcprintersdk.ProtocolDriver513;
import com.melbebex.www.jcprintersdk.ProtocolDriver3840;
import com.melbebex.www.jcprintersdk.ProtocolDriver4352;
import com.melbebex.www.jcprintersdk.ProtocolDriver4864;
import com.melbebex.www.jcprintersdk.PrinterModelOne;
import com.melbebex.www.jcprintersdk.PrinterModelTwo;
import com.melbebex.www.jcprintersdk.util.ByteResolveUtil;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.DataResolveUtil;
import com.melbebex.www.jcprintersdk.util.FileUtil;
import com.melbebex.www.jcprintersdk.util.RfidDataUtil;
import com.melbebex.www.jcprintersdk.util.ThreadUtil;
import com.melbebex.www.jcprintersdk.util.WifiSupport;
import com.jingchen.jcimagesdk.JcImageSdkApi;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 打印机连接与打印任务管理
 */
public class JCPrinter {

    //打印机驱动接口
    public volatile BasePrinter printerDriver;


    //打印机连接方式
    public static int connectMode = 0;

    //打印机连接接口
    public volatile PrinterConnection connection;

    //内部获取打印机相关信息
    public volatile int colorSupport = 0;

    //非外部回调接口
    public Callback callback;

    /**
     * Bluetooth address or Wi-Fi IP of the current target. resetFields and every close path set it
     * to an empty string, and connectByAddress compares it with the new address to decide whether
     * an open socket may be reused.
     */
    public String deviceAddress = "";

    //打印机型号ID
    public static volatile int printerType = -1;

    //心跳线程
    public static HeartbeatThread heartBeatThread;

    //打印机信息
    public static PrinterInfo printerInfo = new PrinterInfo();

    //打印机名称
    public volatile String printerName = "";

    // 状态:0: 非打印任务状态, 1: 正在打印任务,  2:暂停打印,  3:取消打印, 4:打印错误
    public volatile int printState = 0;

    /**
     * Posts to the UI thread; in this class it is used only by removeDetongLifecycle to run its
     * work one second later.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Wall-clock milliseconds of the last generic Bluetooth connect whose handshake returned 0. A
     * reconnect to the same address less than 3000 ms after this may keep the open socket instead
     * of reconnecting.
     */
    public long lastConnectTime = 0L;

    /**
     * Executor running the page loop of the current job. waitDataCommit and waitDataCommitNew
     * replace it with a fresh single-thread executor, cancelPrint and endPrint shut it down and
     * clear it, and a failing loop clears it through setExecutor(null).
     */
    public ExecutorService printExecutor = null;

    public final PrintJobManager printJobManager = new PrintJobManager();


    //字库路径
    public String fontPath = "";

    /**
     * Caller callback of the job most recently started by startJob. PrintJobManager's taskCallback
     * forwards buffer, progress, cancel and error events to it, so it must be set before the page
     * loop or the driver raises any event.
     */
    public PrintCallback printCallback;

    /**
     * Main-looper handler; handleErrorCode and taskCallback.onError post their user-facing onError
     * calls through it, so the caller receives errors on the UI thread.
     */
    public final Handler callbackHandler;

    /**
     * Last gap or label type given to setLabelType or startJob. commitData passes it to
     * generatePageData for every TSPL page, so it must be set before pages are built.
     */
    public int labelType;

    /**
     * Printer configuration parsed during the handshake when the protocol version is 4 or higher;
     * it stays null for older printers and is cleared by resetFields. isRfidSupported reads its
     * rfidSupport flags for ProtocolV2Printer drivers.
     */
    public ConfigBean configBean;

    /**
     * Only the connection callback is taken here. initFonts must be called separately to set
     * application; until then connectWifi fails, generic Bluetooth connects skip receiver
     * registration, and isConnectionReady judges liveness from the heartbeat or the adapter
     * instead.
     */
    public JCPrinter(Callback callback) {
        this.callback = callback;
        callbackHandler = new Handler(Looper.getMainLooper());
    }


    /**
     * 关闭正连接的蓝牙打印机
     * 无论是否连接成功都默认参数正确.
     */
    public final void disconnectByType() {
        // Tears down whichever driver family the static printerType names. Unlike close, this
        // method fires no onDisConnect itself, which lets the connect paths clear a previous
        // session quietly. Each closer ends in resetFields, so printerType is -1 afterwards.
        this.deviceAddress = "";
        if (printerType == 99) {
            closeDetongPrinter();
        } else if (printerType == 52993) {
            closeClassicBluetooth();
        } else if (printerType == 53249) {
            closeNorthPrinter();
        } else {
            closeDefaultPrinter();
        }
    }

    /**
     * 判断打印机是否处于可用状态
     * 判断条件如下：
     * 1、可以获取到有效的 PrinterState。
     * 2、PrinterState不为：未连接，连接中
     *
     * @return 可以返回 true，否则返回 false
     */
    public final boolean isPrinterReady() {
        // Used for printerType 99: the driver is treated as a DetongBluetoothDriver and its LPAPI
        // is asked for the printer state. Disconnected and Connecting count as not ready, and any
        // other non-null state counts as ready.
        if (printerDriver == null) {
            return false;
        }
        IDzPrinter.PrinterState printerState = ((DetongBluetoothDriver) printerDriver).getApi().getPrinterState();
        if (printerState == null) {
            return false;
        } else
            return !printerState.equals(IDzPrinter.PrinterState.Disconnected) && !printerState.equals(IDzPrinter.PrinterState.Connecting);
    }

    /**
     * Delegates to PrintJobManager.endPrint, which sends the end-of-job command, sets printState
     * to 3 and stops the page executor. The finally block then forces printState to 0, so a new
     * startJob is allowed right after.
     */
    public boolean endPrint() {
        try {
            //结束打印任务
            return printJobManager == null ? false : printJobManager.endPrint();
        } finally {
            printState = 0;
        }
    }

    /**
     * 获取wifi配置信息
     */
    public synchronized String getWifiConfig() {
        // Returns the printer's Wi-Fi configuration from the info getter, or "-1" if anything
        // throws, including a null driver or connection. The synchronized modifier serialises it
        // with setBluetoothNetwork on this instance, and the finally block re-enables
        // PrinterSwitch on every path.
        try {
            PrinterSwitch.getInstance().setEnabled(false);
            return printerDriver.createInfoGetter().getWifiConfig(connection.getOutputStream(), connection.getInputStream(), null);
        } catch (Exception e) {
            return "-1";
        } finally {
            PrinterSwitch.getInstance().setEnabled(true);
        }
    }

    /**
     * 获取InputStream,bluetoothInput或wifiInput
     *
     * @return BluetoothInput or wifiInput
     */
    public final InputStream getInputStream() {
        // Null when no generic connection exists, for example before the first connect or after
        // closeDefaultPrinter cleared a live connection.
        if (connection == null) {
            return null;
        } else {
            return connection.getInputStream();
        }
    }

    /**
     * 获取打印任务的打印宽度
     */
    public float getPrintWidth() {
        // Returns the driver's dots per millimetre. For type 99 it comes from DetongPrintTask;
        // generic drivers use their BasePrintTask. Types 53249 and 52993, a null driver, and a
        // task that is not a BasePrintTask all fall back to 8.0.
        if (printerType == 99) {
            if (printerDriver instanceof DetongBluetoothDriver) {
                return ((DetongPrintTask) printerDriver.createPrintTask()).getDotsPerMm();
            }
        } else if (printerType == 53249 || printerType == 52993) {
            // 这两类打印机使用默认值
        } else if (printerDriver != null) {
            if (printerDriver.createPrintTask() instanceof BasePrintTask) {
                return ((BasePrintTask) printerDriver.createPrintTask()).getDotsPerMm();
            }
        }
        return 8.0f;
    }

    /**
     * 获取OutputStream
     *
     * @return the output stream of the Bluetooth or Wi-Fi connection
     */
    public final OutputStream getOutputStream() {
        // Null when no generic connection exists; otherwise it is the stream every query, setter
        // and print task in this class writes to.
        if (connection == null) {
            return null;
        } else {
            return connection.getOutputStream();
        }
    }

    /**
     * 获取打印机硬件版本
     */
    public String getHardwareVersion() {
        // The version is cached in the static printerInfo. The printer is asked only while the
        // cache holds "-1" or "-2", so after one good read later calls return without I/O. Type
        // 52993 returns "-3" without touching the cache.
        if (printerType == 52993) {
            return "-3";
        } else {
            if (printerInfo.getPrinterHardwareVersion().equals("-1") || printerInfo.getPrinterHardwareVersion().equals("-2")) {
                if (printerType == 99) {
                    // For type 99 the version comes from the LPAPI printer info. A connection
                    // status other than 0, or an empty version string, stores "-1".
                    if (getConnectStatus() != 0) {
                        printerInfo.setPrinterHardwareVersion("-1");
                    } else {
                        if (printerDriver == null) {
                            return "-1";
                        }
                        String hardWareVersion = ((DetongBluetoothDriver) printerDriver).getApi().getPrinterInfo().deviceVersion;
                        if (TextUtils.isEmpty(hardWareVersion)) {
                            printerInfo.setPrinterHardwareVersion("-1");
                        } else {
                            printerInfo.setPrinterHardwareVersion(hardWareVersion);
                        }
                    }
                } else if (printerDriver != null && isConnectionReady()) {
                    // Generic path: the full info query is tried first. When its support flag is
                    // -3, a separate hardware-version command is sent instead. Otherwise setData
                    // copies every field, including the hardware version, into the cache.
                    // PrinterSwitch is disabled only around this I/O.
                    PrinterSwitch.getInstance().setEnabled(false);
                    PrinterInfo info = queryPrinterInfo();
                    if (info.getIsSupportGetPrinterInfo() == -3) {
                        printerInfo.setPrinterHardwareVersion(printerDriver.createInfoGetter().getPrinterHardWareVersion(connection.getOutputStream(), connection.getInputStream(), callback));
                    } else {
                        printerInfo.setData(info);
                    }
                    PrinterSwitch.getInstance().setEnabled(true);
                } else {
                    printerInfo.setPrinterHardwareVersion("-1");
                }
            }
            return printerInfo.getPrinterHardwareVersion();
        }
    }

    /**
     * Sends the info request on the shared connection and returns the parsed PrinterInfo. It
     * dereferences both printerDriver and connection, so callers check for a ready connection
     * before calling it.
     */
    public final PrinterInfo queryPrinterInfo() {
        return printerDriver.createInfoGetter().getPrinterInformation(connection.getOutputStream(), connection.getInputStream(), callback);
    }

    /**
     * 获取rfid参数
     */
    public HashMap getRfidParam() {
        // The three special models get default parameters built with false. A missing driver or a
        // connection that is not ready gets defaults built with true. Otherwise the hardware
        // version is read first because the RFID query takes it as input, and the query runs under
        // DataSend.sendDataLock so it does not overlap other senders that take the same lock.
        PrinterSwitch.getInstance().setEnabled(false);
        HashMap param = new HashMap(7);
        if (isSpecialModel()) {
            param.putAll(RfidDataUtil.getDefaultRfidParam(false));
        } else {
            PrinterSwitch.getInstance().setEnabled(false);
            if (printerDriver != null && isConnectionReady()) {
                getHardwareVersion();
                HashMap<String, Object> rfidParam;
                synchronized (DataSend.sendDataLock) {
                    rfidParam = printerDriver.createInfoGetter().getPrinterRfidParameter(connection.getOutputStream(), connection.getInputStream(), callback, printerInfo.getPrinterHardwareVersion());
                }
                PrinterSwitch.getInstance().setEnabled(true);
                return rfidParam;
            } else {
                param.putAll(RfidDataUtil.getDefaultRfidParam(true));
            }
        }
        PrinterSwitch.getInstance().setEnabled(true);
        return param;
    }

    /**
     * 获取打印机软件版本
     */
    public String getSoftwareVersion() {
        // Mirrors getHardwareVersion for the software version. The value is cached in printerInfo
        // and re-queried only while the cache holds "-1" or "-2", type 52993 yields "-3", and type
        // 99 reads the LPAPI printer info.
        if (printerType == 52993) {
            return "-3";
        } else {
            if (printerInfo.getPrinterSoftwareVersion().equals("-1") || printerInfo.getPrinterSoftwareVersion().equals("-2")) {
                if (printerType == 99) {
                    if (getConnectStatus() != 0) {
                        printerInfo.setPrinterSoftwareVersion("-1");
                    } else {
                        String softwareVersion = ((DetongBluetoothDriver) printerDriver).getApi().getPrinterInfo().softwareVersion;
                        if (TextUtils.isEmpty(softwareVersion)) {
                            printerInfo.setPrinterSoftwareVersion("-1");
                        } else {
                            printerInfo.setPrinterSoftwareVersion(softwareVersion);
                        }
                    }
                } else if (printerDriver != null && isConnectionReady()) {
                    PrinterSwitch.getInstance().setEnabled(false);
                    PrinterInfo info = queryPrinterInfo();
                    if (info.getIsSupportGetPrinterInfo() == -3) {
                        printerInfo.setPrinterSoftwareVersion(printerDriver.createInfoGetter().getPrinterSoftWareVersion(connection.getOutputStream(), connection.getInputStream(), callback));
                    } else {
                        printerInfo.setData(info);
                    }
                    PrinterSwitch.getInstance().setEnabled(true);
                } else {
                    printerInfo.setPrinterSoftwareVersion("-1");
                }
            }
            return printerInfo.getPrinterSoftwareVersion();
        }
    }

    /**
     * 获取打印机连接状态
     */
    public int getConnectStatus() {
        // Returns 0 when connected and -1 otherwise for types 99 and 52993. For every other type,
        // including 53249, it sends a live connect instruction and returns the printer's answer,
        // so each call does I/O. A connection that is null or not ready gives -1.
        if (printerType == 99) {
            if (isPrinterReady()) {
                return 0;
            } else {
                return -1;
            }
        } else if (printerType == 52993) {
            if (isPrinterStatusOk()) {
                return 0;
            } else {
                return -1;
            }
        } else {
            if (isConnectionReady()) {
                return DataSend.printerConnectInstructionSend(connection.getOutputStream(), connection.getInputStream(), callback, false);
            } else {
                return -1;
            }
        }
    }

    public final boolean isConnectionReady() {
        // A connected socket with both streams present is required. How liveness is then judged
        // depends on setup: with an Application set, the connection checks availability itself;
        // without one, a running heartbeat thread is enough; with neither, only whether the
        // default Bluetooth adapter is enabled is checked.
        if (null == connection) {
            return false;
        } else if (connection.isConnected() && connection.getOutputStream() != null && connection.getInputStream() != null) {
            if (application != null) {
                return connection.isAvailable(application);
            } else if (JCPrinter.heartBeatThread != null) {
                return heartBeatThread.isRunning();
            } else {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                return bluetoothAdapter.isEnabled();
            }
        } else {
            SdkLog.info(JCPrinter.class.getSimpleName(), "isInitForConnectSuccess", "socket连接状态为未连接");
            return false;
        }
    }

    /**
     * 1、是否具有可写RFID功能设备
     */
    public boolean isRfidWritable() {
        // Asks the driver's info getter directly. A null driver or a connection that is not ready
        // gives false, and any exception is printed and turned into false rather than propagated.
        try {
            if (printerDriver != null && isConnectionReady()) {
                return printerDriver.createInfoGetter().isPrinterSupportrWriteRfid();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 2、是否具有RFID设备
     */
    public boolean isRfidSupported() {
        //新协议 以configBean为主
        if (printerDriver != null && printerDriver instanceof ProtocolV2Printer) {
            // For ProtocolV2Printer drivers only configBean.rfidSupport is consulted: the result
            // is true when either of its first two characters is '1', for example "10" or "01",
            // and false for "00". An absent config or an empty flag string means false.
            if (configBean == null || TextUtils.isEmpty(configBean.rfidSupport)) {
                return false;
            } else {
                return configBean.rfidSupport.charAt(0) == '1' || configBean.rfidSupport.charAt(1) == '1';
            }
        } else if (printerType == 512 || printerType == 514 || printerType == 513) {
            // These three types need hardware version 3.0 or newer. getHardwareVersion is called
            // first so the cached number is filled before the comparison.
            getHardwareVersion();
            return printerInfo.getPrinterHardwareVersionNumber() >= 3.0;
        } else if (isSeries3() || printerType == 2816 || printerType == 4608 || printerType == 4096) {
            // isSeries3 covers IDs 768 to 1023. When getIsSupportGetPrinterInfo() is 0 the cached
            // isSupportRfid answer is returned; for any other value the printer is assumed to
            // support RFID.
            if (printerInfo.getIsSupportGetPrinterInfo() == 0) {
                return printerInfo.isSupportRfid();
            } else {
                return true;
            }
        } else if (printerType == 1024 || printerType == 1792
                || printerType == 3840 || printerType == 4352
                || printerType == 3584 || printerType == 5120
                || printerType == 1025 || printerType == 2049
                || printerType == 2050 || printerType == 2051
                || printerType == 2052 || printerType == 2304
                || printerType == 2560 || printerType == 4864
                || printerType == 4865) {
            // Same rule as above, except that a non-zero flag triggers a fresh info query whose
            // result is copied into printerInfo. If the flag is still non-zero afterwards, support
            // is forced to true; a driver without a ready connection returns false instead of
            // querying.
            if (printerInfo.getIsSupportGetPrinterInfo() == 0) {
                return printerInfo.isSupportRfid();
            } else {
                if (printerDriver != null && !isConnectionReady()) {
                    return false;
                }
                PrinterInfo info = queryPrinterInfo();
                printerInfo.setData(info);

                if (printerInfo.getIsSupportGetPrinterInfo() != 0) {
                    printerInfo.setSupportRfid(true);
                }
                return printerInfo.isSupportRfid();
            }
        }
        return false;
    }

    /**
     * 获取打印机连接模式
     */
    public static int getConnectMode() {
        return connectMode;
    }

    /**
     * 获取打印机ID
     */
    public final int queryPrinterType(int mode) {
        // Sends the model-ID request on the shared connection and keeps the part of the reply that
        // starts with the command header. The ID is decoded from that part, and a reply without
        // the header gives -1.
        OutputStream outputStream = connection.getOutputStream();
        InputStream inputStream = connection.getInputStream();
        int ret = -1;
        byte[] reply = DataSend.printerTypeGetterInstructionSend(outputStream, inputStream, PrinterConstants.PRINTER_TYPE_COMMAND, 8, callback,false);
        byte[] finalData = DataCheck.parseContainHeadData(reply, PrinterConstants.PRINTER_TYPE_COMMAND);
        if (finalData == null) {
            ret = -1;
        } else {
            ret = DataCheck.checkPrinterType(finalData);
        }
        return ret;
    }

    /**
     * 重置变量
     */
    public final void resetFields() {
        // Clears the per-session identity: name, address, cached printerInfo, model ID (set to
        // -1), colour support and configBean. printerDriver, connection and the heartbeat are left
        // alone, so callers that need them gone close them before calling this.
        printerName = "";
        deviceAddress = "";
        printerInfo.refreshData();
        printerType = -1;
        colorSupport = 0;
        configBean = null;
    }

    /**
     * 断开连接
     */
    public void close() {
        // Public disconnect. The heartbeat is stopped first, then the session is closed by
        // printerType. Unlike disconnectByType, it fires callback.onDisConnect for type 52993 and
        // for the generic path, even when no connection exists; types 99 and 53249 finish with
        // resetFields and no callback.
        SdkLog.info("JCPrinter", "close", "外部调用");
        this.deviceAddress = "";
        if (heartBeatThread != null) {
            heartBeatThread.setRunning(false);
            heartBeatThread = null;
        }
        if (printerType == 99) {
            if (printerDriver == null) {
                resetFields();
                return;
            }
            SdkLog.info("JCPrinter", "close", "关闭德通打印机");
            // The LPAPI printer is closed only if it reports itself open; resetFields runs either
            // way.
            if (((DetongBluetoothDriver) printerDriver).getApi().isPrinterOpened()) {
                ((DetongBluetoothDriver) printerDriver).getApi().closePrinter();
            }
            resetFields();
        } else if (printerType == 52993) {
            try {
                ((ZpBluetoothPrinterAdapter) printerDriver).close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            resetFields();
            callback.onDisConnect();
        } else if (printerType == 53249) {
            if (printerDriver == null) {
                resetFields();
                return;
            }
            SdkLog.info("JCPrinter", "close", "关闭新北洋打印机");
            if (((BluetoothPrinter) printerDriver).connection != null) {
                try {
                    ((BluetoothPrinter) printerDriver).connection.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            resetFields();
        } else {
            if (connection == null) {
                resetFields();
                callback.onDisConnect();
                return;
            }
            // Generic path: the connection is disconnected if still connected, but the object
            // itself stays in the field; only printerDriver is dropped before the fields are reset
            // and the caller is told.
            if (connection.isConnected()) {
                connection.disconnect();
            }
            if (printerDriver != null) {
                printerDriver = null;
            }
            resetFields();
            callback.onDisConnect();
        }
    }

    /**
     * 关闭德通打印机并释放资源
     */
    public final void closeDetongPrinter() {
        // The driver's callback is cleared before the LPAPI printer is closed, so that close
        // raises no events through it. Exceptions from the LPAPI calls are printed and swallowed,
        // so resetFields still runs.
        DetongBluetoothDriver bluetoothDriver = (DetongBluetoothDriver) printerDriver;
        try {
            LPAPI lpapi = bluetoothDriver.getApi();
            if (lpapi.isPrinterOpened()) {
                bluetoothDriver.setCallback(null);
                lpapi.closePrinter();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        resetFields();
    }

    /**
     * 重置默认协议打印机
     * 1、停止心跳线程
     * 2、断开并释放连接
     */
    public final void closeDefaultPrinter() {
        // Stopping the heartbeat first keeps it from probing a socket that is about to close.
        if (heartBeatThread != null) {
            heartBeatThread.setRunning(false);
            heartBeatThread = null;
        }

        if (connection != null) {
            // connection is set to null only when it was still connected; a connection object that
            // has already dropped stays in the field until the next connect replaces it.
            if (connection.isConnected()) {
                connection.disconnect();
                connection = null;
            }
        }
        if (printerDriver != null) {
            printerDriver = null;
        }
        resetFields();
    }

    /**
     * 关闭新北洋打印机
     */
    public final void closeNorthPrinter() {
        // Any failure, including a driver of another type, is printed and ignored, so resetFields
        // still runs.
        try {
            ((BluetoothPrinter) printerDriver).close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        resetFields();
    }

    /**
     * 关闭 B3 系列蓝牙打印机
     */
    public final void closeClassicBluetooth() {
        // Same pattern as closeNorthPrinter: a failure while closing the ZpBluetoothPrinterAdapter
        // is printed and ignored before resetFields.
        try {
            ((ZpBluetoothPrinterAdapter) printerDriver).close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        resetFields();
    }

    public final void onConnectionLost() {
        // Acts only while the connection still reports connected. It then disconnects, clears the
        // cached printerInfo and fires onDisConnect, while printerType and printerDriver are left
        // for the caller to handle. connection must be non-null here.
        if (!connection.isConnected()) {
            return;
        }
        connection.disconnect();
        printerInfo.refreshData();
        callback.onDisConnect();
    }

    private ExecutorService setExecutor(ExecutorService executorService) {
        // Assigns and returns printExecutor. PrintJobManager passes null to mark that no page loop
        // is active.
        return printExecutor = executorService;
    }

    /**
     * 设置打印机蓝牙配网
     */
    public synchronized int setBluetoothNetwork(String ssid, String password) {
        try {
            // Sends Wi-Fi credentials to a printer linked over Bluetooth. In Wi-Fi mode
            // (connectMode 1) it returns -3 without I/O, and any exception returns -1. The finally
            // block re-enables PrinterSwitch on every path, including the early -3 return.
            if (JCPrinter.connectMode == 1) {
                return -3;
            }
            PrinterSwitch.getInstance().setEnabled(false);
            return printerDriver.createInfoSetter().setBluetoothDistributionNetwork(ssid, password, connection.getOutputStream(), connection.getInputStream(), null);
        } catch (Exception e) {
            return -1;
        } finally {
            PrinterSwitch.getInstance().setEnabled(true);
        }
    }

    /**
     * 终止打印任务
     */
    public boolean cancelPrint() {
        // As in endPrint, the outer finally forces printState to 0 after the manager's cancel, so
        // the next startJob is accepted.
        try {
            return printJobManager == null ? false : printJobManager.cancelPrint();
        } finally {
            printState = 0;
        }
    }

    /**
     * 设置标签类型
     */
    public final int setLabelType(int labelType) {
        // labelType is stored first, so page generation uses the new value even when the printer
        // rejects it. Types 99 and 52993 apply it on their own print task. Generic printers fill
        // the cached versions first because the software version is passed to the setter, then
        // send under sendDataLock. The result is -1 when there is no driver or no ready
        // connection.
        this.labelType = labelType;
        if (printerType == 99) {
            return ((DetongPrintTask) printerDriver.createPrintTask()).setGapType(labelType);
        } else if (printerType == 52993) {
            return ((BitmapPrintJob) printerDriver.createPrintTask()).setLabelType(labelType);
        } else if (printerDriver != null && isConnectionReady()) {
            PrinterSwitch.getInstance().setEnabled(false);
            getHardwareVersion();
            getSoftwareVersion();
            int ret;
            synchronized (DataSend.sendDataLock) {
                ret = printerDriver.createInfoSetter().setLabelType(labelType, printerInfo.getPrinterSoftwareVersion(), connection.getOutputStream(), connection.getInputStream(), callback);
            }
            PrinterSwitch.getInstance().setEnabled(true);
            return ret;
        } else {
            PrinterSwitch.getInstance().setEnabled(true);
            return -1;
        }
    }

    /**
     * 设置打印模式
     */
    public int setPrintMode(int mode) {
        // Returns -3 for the three special models, -1 when there is no driver or ready connection,
        // and otherwise the info setter's result. PrinterSwitch is disabled only around that
        // single call.
        int ret = -1;
        if (isSpecialModel()) {
            return -3;
        } else if (printerDriver == null || !isConnectionReady()){
            return ret;
        } else {
            PrinterSwitch.getInstance().setEnabled(false);
            ret = printerDriver.createInfoSetter().setPrintMode(mode, connection.getOutputStream(), connection.getInputStream(), callback);
            PrinterSwitch.getInstance().setEnabled(true);
        }
        return ret;
    }


    /**
     * 连接蓝牙打印机，连接结果通过JCPrinter.Callback对象返回
     *
     * @param aDeviceAddress 蓝牙连接地址
     */
    public synchronized int connectByAddress(String aDeviceAddress) {
        // Bluetooth connect; connectMode is set to 0 before anything else. Any discovery in
        // progress is cancelled before connecting. An empty device name fails with onDisConnect
        // and -1, because the name alone selects the driver family below.
        connectMode = 0;

        boolean withinReuseWindow = true;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(aDeviceAddress);
        if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
        String name = device.getName();
        if (TextUtils.isEmpty(name)) {
            callback.onDisConnect();
            return -1;
        }

        // Case-insensitive name patterns for the DetongBluetoothDriver family. For example
        // "B11-12345678", "B50A-123456789012", "U21-12345678", "S1-12345678" and "JC-M90-12345678"
        // each match one of them; the digit run after the last dash must be 8 to 12 digits long.
        boolean isDetongPrinterName = Pattern.compile("^B[1]{2}[a-zA-Z]?-\\d{8,12}$", Pattern.CASE_INSENSITIVE).matcher(name).matches();
        boolean isDetongPrinterName2 = Pattern.compile("^B[5][0][a-zA-Z]?-\\d{8,12}$", Pattern.CASE_INSENSITIVE).matcher(name).matches();
        boolean isDetongPrinterName3 = Pattern.compile("^U\\d{2}[a-zA-Z]?-\\d{8,12}$", Pattern.CASE_INSENSITIVE).matcher(name).matches();
        boolean isDetongPrinterName4 = Pattern.compile("^[ST]\\d-\\d{8,12}$", Pattern.CASE_INSENSITIVE).matcher(name).matches();
        boolean isDetongPrinterName5 = Pattern.compile("^JC-M[9][0]-\\d{8,12}$", Pattern.CASE_INSENSITIVE).matcher(name).matches();

        boolean isDetongPrinter = isDetongPrinterName || isDetongPrinterName2 || isDetongPrinterName3 || isDetongPrinterName4 || isDetongPrinterName5;
        // Names like "B3_1234", with 4 to 6 digits after the underscore, select
        // ZpBluetoothPrinterAdapter. The "RF-BHS" pattern is used with matches(), so only a name
        // equal to that text, in any case, is rejected with -1.
        boolean isZpPrinter = Pattern.compile("^B[3]_\\d{4,6}$", Pattern.CASE_INSENSITIVE).matcher(name).matches();
        boolean isRFID = Pattern.compile("^RF-BHS",Pattern.CASE_INSENSITIVE).matcher(name).matches();

        // Names starting with "T2" or "BTP" go to BluetoothPrinter as type 53249. This check runs
        // before the pattern branches, so such a name never reaches them.
        boolean isSnbcPrinter = name.startsWith("T2") || name.startsWith("BTP") || name.startsWith("T2S");

        if (isSnbcPrinter) {
            this.deviceAddress = aDeviceAddress;
            // The previous type is captured before disconnectByType resets it to -1. When the old
            // session was also type 53249, the code waits one second before opening a new
            // BluetoothPrinter on the same address.
            int previousType = printerType;
            disconnectByType();
            if (previousType == 53249) {
                SystemClock.sleep(1000);
            }
            printerDriver = new BluetoothPrinter(application, callback);
            this.deviceAddress = aDeviceAddress;
            // On success the type becomes 53249 and 0 is returned. This method fires no
            // onConnectSuccess on this path, unlike the 52993 path below.
            boolean connected = ((BluetoothPrinter) printerDriver).connect(this.deviceAddress);
            if (!connected) {
                disconnectByType();
                return -1;
            } else {
                printerType = 53249;
                this.deviceAddress = aDeviceAddress;
                printerName = name;
                return 0;
            }
        } else {
            if (isDetongPrinter) {
                boolean valid;
                disconnectByType();
                // The driver is built with the connection callback and opened by SPP address.
                // removeDetongLifecycle is scheduled whether or not the open succeeded.
                // printerType is set to 99 before the result check, which makes disconnectByType
                // take the type-99 close path on failure.
                printerDriver = new DetongBluetoothDriver(callback);
                this.deviceAddress = aDeviceAddress;
                LPAPI api = ((DetongBluetoothDriver) printerDriver).getApi();
                IDzPrinter.PrinterAddress printerAddress = new IDzPrinter.PrinterAddress(this.deviceAddress, IDzPrinter.AddressType.SPP);
                valid = api.openPrinterByAddress(printerAddress);
                removeDetongLifecycle();
                printerType = 99;
                if (!valid) {
                    printerDriver = null;
                    disconnectByType();
                    return -1;
                } else {
                    printerType = 99;
                    this.deviceAddress = aDeviceAddress;
                    printerName = name;
                    return 0;
                }
            } else if (isZpPrinter) {
                boolean opened;
                // If a printer already answers with status 0, judged against whatever type is
                // current, that session is closed first; otherwise the new adapter is opened
                // directly. On success the type is 52993 and onConnectSuccess fires from here with
                // the address and connectMode 0.
                if (getConnectStatus() == 0) {
                    disconnectByType();
                    printerDriver = new ZpBluetoothPrinterAdapter(application);
                    opened = ((ZpBluetoothPrinterAdapter) printerDriver).openPrinter(aDeviceAddress);
                } else {
                    printerDriver = new ZpBluetoothPrinterAdapter(application);
                    opened = ((ZpBluetoothPrinterAdapter) printerDriver).openPrinter(aDeviceAddress);
                    printerType = 52993;
                }

                if (opened) {
                    this.deviceAddress = aDeviceAddress;
                    printerType = 52993;
                    printerName = name;
                    callback.onConnectSuccess(this.deviceAddress, connectMode);
                    return 0;
                } else {
                    printerDriver = null;
                    disconnectByType();
                    return -1;
                }
            } else if (isRFID){
                return -1;
            } else {
                // Generic path. withinReuseWindow is true when the last successful generic connect
                // was under 3000 ms ago. For example, lastConnectTime 10000 and a current time of
                // 12500 give 2500 < 3000, so reuse is considered.
                withinReuseWindow = System.currentTimeMillis() - lastConnectTime < 3000;
                // Reuse needs the same address, a still-connected socket and a heartbeat thread.
                // After a 2-second sleep, if the heartbeat is still running and PrinterSwitch is
                // enabled, the session is kept and 0 is returned with no new handshake. Every
                // other case tears the session down and reconnects.
                if (deviceAddress != null && deviceAddress.equals(aDeviceAddress) && connection != null) {
                    if (connection.isConnected() && withinReuseWindow) {
                        if (heartBeatThread != null) {
                            try {
                                Thread.sleep(2000);
                                if (heartBeatThread.isRunning() && PrinterSwitch.getInstance().isEnabled()) {
                                    SdkLog.info("JCPrinter", "openPrinterByAddress", "return 0");
                                    return 0;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                colorSupport = 0;
                disconnectByType();
                this.deviceAddress = aDeviceAddress;

                // printerType is provisionally 256 until checkPrinterConnect reads the real model
                // ID. After the socket opens, the code waits one second before the handshake, and
                // only a 0 result records lastConnectTime. The state receiver is registered after
                // each opened socket when an Application is known, whatever the handshake
                // returned.
                connection = new BluetoothSocketConnection(aDeviceAddress);
                printerType = 256;
                printerName = name;
                if (connection.connect()) {
                    SystemClock.sleep(1000);
                    int connectResult = checkPrinterConnect(0);
                    if (connectResult == 0) {
                        lastConnectTime = System.currentTimeMillis();
                    }

                    if (application != null) {
                        registerBluetoothReceiver(application);
                    }
                    return connectResult;
                } else {
                    // A socket that fails to open clears the session fields and reports
                    // onDisConnect with -1.
                    resetFields();
                    callback.onDisConnect();
                    return -1;
                }
            }
        }
    }

    public final void registerBluetoothReceiver(Application application) {
        // Listens for discovery start, ACL disconnects and adapter state changes;
        // bluetoothStateReceiver acts only on the adapter turning off.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        application.registerReceiver(bluetoothStateReceiver, filter);
    }

    /**
     * 多张打印的时候设置数量
     */
    public void setPrintQuantity(int quantity) {
        // Sets the total copy count on the driver's print task; with no driver the call does
        // nothing.
        if (printerDriver != null) {
            printerDriver.createPrintTask().setTotalQuantityOfPrints(quantity);
        }
    }

    /**
     * 初始化图像处理
     */
    public int initImageProcessing(String fontFamilyName, String fontFamilyPath) {
        // With no font path given, it falls back to the fontPath prepared by initFonts, passed
        // under the name "fontFamilyPath". fontPath stays empty until initFonts has run.
        if (TextUtils.isEmpty(fontFamilyPath)) {
            return JcImageSdkApi.initImageProcessingDefault("fontFamilyPath", fontPath);
        } else {
            return JcImageSdkApi.initImageProcessingDefault(fontFamilyName, fontFamilyPath);
        }
    }

    /**
     * 设置自动关机时间
     */
    public int setAutoShutdownTime(int time) {
        // Same pattern as setPrintMode: -3 for the special models, -1 with no driver or ready
        // connection, and otherwise the setter's result, with PrinterSwitch disabled only around
        // the call.
        int ret = -1;
        if (isSpecialModel()) {
            return -3;
        } else if (printerDriver == null || !isConnectionReady()) {
            return ret;
        } else {
            PrinterSwitch.getInstance().setEnabled(false);
            ret = printerDriver.createInfoSetter().setPrinterAutoShutDownTime(time, connection.getOutputStream(), connection.getInputStream(), callback);
            PrinterSwitch.getInstance().setEnabled(true);
        }
        return ret;
    }

    /**
     * 通过 wifi 连接打印机
     */
    public int connectWifi(String ipAddress, int port) {
        // Wi-Fi connect. Any earlier session is closed quietly, connectMode becomes 1 and the
        // address is stored before it is validated. An empty IP, a missing Application, Wi-Fi
        // being off, or a socket that fails to connect each report onDisConnect and return -1;
        // otherwise the result of checkPrinterConnect(1) is returned.
        disconnectByType();
        int result = -1;
        connectMode = 1;
        deviceAddress = ipAddress;
        if (TextUtils.isEmpty(ipAddress)) {
            callback.onDisConnect();
            return result;
        }
        if (application != null) {
            WifiSocketConnection wifiConnection = new WifiSocketConnection(ipAddress, port);
            connection = wifiConnection;
            if (!WifiSupport.isOpenWifi(application)) {
                callback.onDisConnect();
                return result;
            }
            // getSocket returns the socket shared by all Wi-Fi connections, so one an earlier
            // connection left connected is dropped before connecting.
            if (wifiConnection.getSocket() != null) {
                if (wifiConnection.getSocket().isConnected()) {
                    wifiConnection.disconnect();
                }
            }
            if (!wifiConnection.connect()) {
                callback.onDisConnect();
                return result;
            }
            result = checkPrinterConnect(1);
        } else {
            callback.onDisConnect();
        }
        return result;
    }

    public final int checkPrinterConnect(int mode) {

        // Handshake run after a socket opens; it returns 0, -1 or -3. The connection callback
        // learns of success through onConnectSuccess, followed by onFirmErrors when the printer
        // gave the firmware-error response.
        int connectResult;
        int protocolVersion = 0;
        int index = -1;
        try {
            if (!isConnectionReady()) {
                callback.onDisConnect();
                printerType = -1;
                return -1;
            }
            // The connect reply sets the base protocol version: each of the three known responses
            // maps to 0, 1 or 2. The firmware-error response continues at version 0 and is
            // reported at the end, a reply starting with the busy header stops with -3, and
            // anything else gives -1.
            byte[] connectData = DataSend.getConnectData(connection.getOutputStream(), connection.getInputStream());
            if (DataCheck.isContainData(connectData, PrinterConstants.CONNECT_RESPONSE_V0)) {
                protocolVersion = 0;
                connectResult = 0;
            } else if (DataCheck.isContainData(connectData, PrinterConstants.CONNECT_RESPONSE_V1)) {
                protocolVersion = 1;
                connectResult = 0;
            } else if (DataCheck.isContainData(connectData, PrinterConstants.CONNECT_RESPONSE_V2)) {
                protocolVersion = 2;
                connectResult = 0;
            } else if (DataCheck.isContainData(connectData, PrinterConstants.CONNECT_RESPONSE_FIRMWARE_ERROR)) {
                connectResult = -4;
                protocolVersion = 0;
            } else if (DataCheck.isContainDataHead(connectData, PrinterConstants.CONNECT_RESPONSE_BUSY, 8)) {
                connectResult = -3;
                protocolVersion = 0;
            } else {
                connectResult = -1;
            }
            // Both -1 and -3 go through onConnectionLost, which disconnects, clears printerInfo
            // and fires onDisConnect before the return.
            if (connectResult == 0 || connectResult == -4) {
                // 连接正常或固件异常时继续连接流程
            } else if (-1 == connectResult) {
                onConnectionLost();
                return -1;
            } else {
                SdkLog.info(JCPrinter.class.getSimpleName(), "checkPrinterConnect", "打印机忙碌-退出连接");
                onConnectionLost();
                return -3;
            }

            // The model ID is stored in the static printerType; createDriver may later replace it
            // with a family default.
            printerType = queryPrinterType(mode);
            if (printerType == -1) {
                onConnectionLost();
                return -1;
            }

            // For protocol 2 and above, a status block is read and the header {0x55, 0x55, -75} is
            // located. The byte three past the header must be at least 13 before colour support
            // and a newer protocol version are read from it; a version of 0 or less keeps the
            // handshake value.
            byte[] statusData = new byte[80];
            if (protocolVersion >= 2) {
                statusData = DataSend.getPrinterStatusData(getOutputStream(), getInputStream());
                index = DataResolveUtil.getByteIndexOf(statusData, new byte[]{0x55, 0x55,-75});
                if (index != -1 && statusData[index + 3] >= 13) {
                    colorSupport = ByteResolveUtil.resolveSupportColor(statusData, index);
                    int dataVersion = ByteResolveUtil.resolveProtocolVersion(statusData, index);
                    if (dataVersion > 0) {
                        protocolVersion = dataVersion;
                    }
                }
            }


            // Protocol 4 and above always uses ProtocolV2Printer, whatever the model ID. Lower
            // versions pick a model-specific driver, and a model with no match ends the connect
            // with a quiet close, onDisConnect and -1.
            if (protocolVersion >= 4) {
                printerDriver = new ProtocolV2Printer(protocolVersion);
            } else {
                printerDriver = createDriver(mode, protocolVersion, callback);
            }

            if (printerDriver == null) {
                disconnectByType();
                callback.onDisConnect();
                return -1;
            }

            // Packet tuning taken from the same status block. An exception anywhere in this block,
            // such as a task that is not a ProtocolV3PrintTask, is logged, and the connect then
            // continues to success.
            if (protocolVersion >= 2) {
                try {
                    // Type 775 drivers are given the software version, which getSoftwareVersion
                    // queries from the printer if the cache is still empty.
                    if (printerType == 775 && printerDriver instanceof VersionedPrinter) {
                        String version = getSoftwareVersion();
                        ((VersionedPrinter) printerDriver).setFirmwareVersion(version);
                    }
                    ProtocolV3PrintTask task = (ProtocolV3PrintTask) printerDriver.createPrintTask();
                    byte status = statusData[index + 3];
                    if (index != -1) {
                        task.setPacketSize(ByteResolveUtil.resolveSingleColorMaxCacheSize(statusData, index),
                                ByteResolveUtil.resolvePacketSize(statusData, index));
                        task.onStatusCode(colorSupport);
                        // The status byte gates extra fields: a value of at least 10 sets the send
                        // length and interval. With colour support, the two-colour buffer size is
                        // passed on when the task is a ColorPrintTask.
                        if (statusData[index + 3] >= 10) {
                            task.setSendParams(ByteResolveUtil.resolveSendPacketLength(statusData, index), ByteResolveUtil.resolvePacketInterval(statusData, index));
                        }
                        if (colorSupport > 0) {
                            int twoColorBufferSize = ByteResolveUtil.resolveDoubleColorMaxCacheSize(statusData, index);
                            if (printerDriver.createPrintTask() instanceof ColorPrintTask) {
                                ((ColorPrintTask) printerDriver.createPrintTask()).setTwoColorMaxPacket(twoColorBufferSize);
                            }
                        }
                    }
                    // Only over Wi-Fi (mode 1) with a found header and a status byte above 15.
                    // These values replace the send parameters set from the same status block
                    // above.
                    if (index != -1 && mode == 1 && status > 15) {
                        // Each of the two bytes read first gives a count of bytes to skip. For
                        // example, with index 0, factoryByte 3 read at position 20 and
                        // autoShutDownByte 2 read at position 24, offset is 0+19+3+1+2 = 25, so
                        // the packet length is bytes 27 and 28 (high byte first) and the interval
                        // is byte 29.
                        int factoryByte = ByteUtil.byte2int(statusData[index + 20]);
                        int autoShutDownByte = ByteUtil.byte2int(statusData[index + 20 + factoryByte + 1]);
                        int offset = index + 19 + factoryByte + 1 + autoShutDownByte;
                        task.setSendParams((ByteUtil.byte2int(statusData[offset + 2]) << 8) + ByteUtil.byte2int(statusData[offset + 3]),
                                ByteUtil.byte2int(statusData[offset + 4]));
                    }

                    // Protocol 4 and above also needs the config block. A missing header or a
                    // config that cannot be parsed aborts the connect with -1; a parsed config is
                    // kept in configBean and applied to the ProtocolV2Printer.
                    if (protocolVersion >= 4) {
                        byte[] configData = DataSend.getPrinterConfigData(getOutputStream(), getInputStream());
                        int configIndex = DataResolveUtil.getByteIndexOf(configData, PrinterConstants.CONFIG_DATA_HEAD);
                        if (configIndex != -1) {
                            if (printerDriver instanceof ProtocolV2Printer) {
                                configBean = ByteResolveUtil.resolvePrinterConfig(configData, configIndex);
                                if (configBean == null) {
                                    disconnectByType();
                                    callback.onDisConnect();
                                    return -1;
                                }
                                ((ProtocolV2Printer) printerDriver).applyConfig(configBean);
                            }
                        } else {
                            disconnectByType();
                            callback.onDisConnect();
                            return -1;
                        }
                    }
                } catch (Exception e) {
                    SdkLog.info("JCPrinter", "checkPrinterConnect", "set packet param error");
                }
            }

            // On success the cached info is cleared and the caller is told. The heartbeat then
            // starts, using the v3 heartbeat command for protocol 3 and above and the per-type
            // legacy rule otherwise.
            printerInfo.refreshData();
            callback.onConnectSuccess(deviceAddress, connectMode);

            if (protocolVersion >= 3) {
                startHeartBeatThread(connection, callback, PrinterConstants.HEARTBEAT_COMMAND_V3, printerType, mode, protocolVersion);
            } else {
                startHeartBeatFor(mode, callback);
            }

            if (connectResult == -4) {
                callback.onFirmErrors();
            }
            return 0;

        } catch (PrinterException e) {
            callback.onDisConnect();
            return -1;
        }
    }

    /**
     * 根据打印机型号创建对应的驱动
     */
    public final BasePrinter createDriver(int mode, int protocolVersion, Callback callback) {
        // Maps the exact model ID to a driver class; the IDs grouped in one case share a class.
        // IDs not listed reach the default branch, which decides by family.
        BasePrinter printer;
        int familyType;
        switch (printerType) {
            case 775:
                printer = new VersionedPrinter(protocolVersion);
                break;
            case 771:
            case 772:
            case 776:
                printer = new PrinterTaskFactory(protocolVersion);
                break;
            case 4864:
                printer = new ProtocolDriver4864(protocolVersion);
                break;
            case 4865:
                printer = new PrinterModelOne(protocolVersion);
                break;
            case 256:
            case 257:
            case 258:
                printer = new ProtocolDriver256(protocolVersion);
                break;
            case 260:
            case 262:
                printer = new ProtocolDriver260(protocolVersion);
                break;
            case 1025:
                printer = new PrinterModelTwo(protocolVersion);
                break;
            case 512:
            case 514:
            case 1536:
                printer = new PrinterTaskFactory2(protocolVersion);
                break;
            case 513:
                printer = new ProtocolDriver513(protocolVersion);
                break;
            case 768:
            case 769:
            case 770:
                printer = new ModelPrinterFactory(protocolVersion);
                break;
            case 1792:
                printer = new PrinterVariant(protocolVersion);
                break;
            case 2049:
            case 2050:
            case 2051:
            case 2052:
                printer = new PrinterFactoryImpl(protocolVersion);
                break;
            case 2304:
                printer = new PrinterVersionSelectorB(protocolVersion);
                break;
            case 2560:
                printer = new PrinterVersionSelectorV2(protocolVersion);
                break;
            case 2816:
                printer = new ModelAdapterB(protocolVersion);
                break;
            case 3584:
                printer = new PrinterDevice2(protocolVersion);
                break;
            case 3840:
                printer = new ProtocolDriver3840(protocolVersion);
                break;
            case 4096:
                printer = new ModelAdapterA(protocolVersion);
                break;
            case 4352:
                printer = new ProtocolDriver4352(protocolVersion);
                break;
            case 4608:
                printer = new ProtocolDriver4608(protocolVersion);
                break;
            case 5120:
                printer = new PrinterAdapter(protocolVersion);
                break;
            default:
                SdkLog.debug(PrintJobManager.class.getSimpleName(), "conn", "走默认配置");
                // familyType clears the low byte; for example 1029 (0x405) becomes 1024, which is
                // rewritten to 1025 and given PrinterModelTwo. Each listed family also overwrites
                // printerType with a representative ID, so later checks that compare exact IDs see
                // a known value. A family that is not listed returns null.
                familyType = (printerType >> 8) << 8;
                //此处逻辑为应对一些型号暂不支持，那么需要根据一级器件型号进行判断。
                if (familyType == 768) {
                    // Within family 768 the protocol version chooses between 775 and 771; family
                    // 256 likewise chooses 260 or 256.
                    if (protocolVersion >= 2) {
                        printerType = 775;
                        printer = new VersionedPrinter(protocolVersion);
                    } else {
                        printerType = 771;
                        printer = new PrinterTaskFactory(protocolVersion);
                    }
                } else if (familyType == 256) {
                    if (protocolVersion >= 2) {
                        printerType = 260;
                        printer = new ProtocolDriver260(protocolVersion);
                    } else {
                        printerType = 256;
                        printer = new ProtocolDriver256(protocolVersion);
                    }
                } else if (familyType == 512 || familyType == 1536) {
                    printerType = 512;
                    printer = new PrinterTaskFactory2(protocolVersion);
                } else if (familyType == 1024) {
                    printerType = 1025;
                    printer = new PrinterModelTwo(protocolVersion);
                } else if (familyType == 1792) {
                    printerType = 1792;
                    printer = new PrinterVariant(protocolVersion);
                } else if (familyType == 2048) {
                    printerType = 2049;
                    printer = new PrinterFactoryImpl(protocolVersion);
                } else if (familyType == 2304) {
                    printerType = 2304;
                    printer = new PrinterVersionSelectorB(protocolVersion);
                } else if (familyType == 2560) {
                    printerType = 2560;
                    printer = new PrinterVersionSelectorV2(protocolVersion);
                } else if (familyType == 4096) {
                    // Family 4096 gets VersionedPrinter here, while the exact ID 4096 matched
                    // above gets ModelAdapterA.
                    printerType = 4096;
                    printer = new VersionedPrinter(protocolVersion);
                } else if (familyType == 2816) {
                    printerType = 2816;
                    printer = new ModelAdapterB(protocolVersion);
                } else if (familyType == 4608) {
                    printerType = 4608;
                    printer = new ProtocolDriver4608(protocolVersion);
                } else if (familyType == 3584) {
                    printerType = 3584;
                    printer = new PrinterDevice2(protocolVersion);
                } else if (familyType == 5120) {
                    printerType = 5120;
                    printer = new PrinterAdapter(protocolVersion);
                } else if (familyType == 3840) {
                    printerType = 3840;
                    printer = new ProtocolDriver3840(protocolVersion);
                } else if (familyType == 4352) {
                    printerType = 4352;
                    printer = new ProtocolDriver4352(protocolVersion);
                } else if (familyType == 4864) {
                    printerType = 4864;
                    // Family 4864 picks its driver by link type: PrinterModelOne over Wi-Fi
                    // (connectMode 1) and ProtocolDriver4864 otherwise. The exact IDs 4864 and
                    // 4865 above do not look at connectMode.
                    if (connectMode == 1) {
                        printer = new PrinterModelOne(protocolVersion);
                    } else {
                        printer = new ProtocolDriver4864(protocolVersion);
                    }
                } else {
                    printer = null;
                }
        }
        return printer;
    }


    public final void startHeartBeatFor(int connectMode, Callback callback) {
        // Starts the legacy heartbeat, with protocol version 0, only for the IDs listed. Any other
        // ID, such as 4864 or 4865, gets no heartbeat from this method.
        switch (printerType) {
            case 256:
            case 257:
            case 258:
            case 260:
            case 262:
            case 512:
            case 513:
            case 514:
            case 768:
            case 769:
            case 770:
            case 771:
            case 772:
            case 775:
            case 776:
            case 1025:
            case 1536:
            case 1792:
            case 2049:
            case 2050:
            case 2051:
            case 2052:
            case 2304:
            case 2560:
            case 2816:
            case 3584:
            case 3840:
            case 4096:
            case 4352:
            case 4608:
            case 5120:
                startHeartBeatThread(connection, callback, PrinterConstants.HEARTBEAT_COMMAND, printerType, connectMode, 0);
                break;
            default:
                break;
        }
    }

    /**
     * 启动心跳线程，侦测打印机状态
     */
    public final void startHeartBeatThread(PrinterConnection connection, Callback callback, byte[] heartData, int printerType, int connectMode, int protocolVersion) {
        // Installs a fresh shared PrinterConstants.heartStatus and marks the new thread running
        // before it is submitted to ThreadUtil's single-thread pool. PrinterSwitch is enabled
        // here, so a connect leaves it on.
        if (heartBeatThread != null) {
            heartBeatThread = null;
        }
        PrinterConstants.heartStatus = new HeartStatus();
        heartBeatThread = new HeartbeatThread(connection, callback, heartData, printerType, connectMode, protocolVersion);
        heartBeatThread.setRunning(true);
        PrinterSwitch.getInstance().setEnabled(true);
        ThreadUtil.getSingleThreadPool().execute(heartBeatThread);
    }

    /**
     * 启动打印任务，原理是通过 JCPrinter 打印线程异步通知打印机执行打印命令操作。状态通知通过 PrintCallback 接口
     */
    public void startJob(int density, int gapType, int printMode, boolean drkMode, int colorMode, PrintCallback aCallback) {
        // Configures the printer for a job and starts the page loop. Every failure goes through
        // handleErrorCode, which resets printState to 0 and posts onError(code >> 8, 3); for
        // example 5888 becomes 23 and 2304 becomes 9.
        if (printerDriver == null) {
            handleErrorCode(5888, aCallback);
            return;
        } else {
            SdkLog.info(JCPrinter.class.getSimpleName(), "startJob", "SDK测试-进入方法");
            // PrinterSwitch is disabled for the job setup. setLabelType and setPrintMode re-enable
            // it after their own calls, and it is disabled again before the density step.
            PrinterSwitch.getInstance().setEnabled(false);
            SdkLog.info(JCPrinter.class.getSimpleName(), "startJob", "SDK测试-判断打印状态:" + printState);
            // 判断当前打印状态（不能在打印状态中触发）
            if (printState != 0) {
                SdkLog.info(JCPrinter.class.getSimpleName(), "startJob", "failed to start job cause of wrong state:" +
                        printState);
                handleErrorCode(2304, aCallback);
                return;
            }
            // 设置打印状态为正在打印
            printState = 1;
            printCallback = aCallback;

            int typeRet;
            //设置间隙模式
            if (printerType == 99) {
                labelType = gapType;
                typeRet = ((DetongPrintTask) printerDriver.createPrintTask()).setGapType(gapType);
            } else if (printerType == 52993) {
                labelType = gapType;
                typeRet = ((BitmapPrintJob) printerDriver.createPrintTask()).setLabelType(gapType);
            } else if (printerType == 53249) {
                typeRet = ((SnbcPrintTask) printerDriver.createPrintTask()).setPaperMode(gapType);
            } else {
                try {
                    typeRet = setLabelType(gapType);
                } catch (Exception e) {
                    SdkLog.info(JCPrinter.class.getSimpleName(), "startJob", "SDK测试-判断打印状态:" + e.getMessage());
                    handleErrorCode(5888, aCallback);
                    return;
                }

                // When setLabelType returns -1, a probe command is written and the connection is
                // re-checked. A write failure or a dead link gives error 23; otherwise the -1
                // still maps to error 9 below.
                if (typeRet == -1) {
                    try {
                        getOutputStream().write(PrinterConstants.PROBE_COMMAND);
                    } catch (Exception e) {
                        handleErrorCode(5888, aCallback);
                        return;
                    }
                    if (!isConnectionReady()) {
                        handleErrorCode(5888, aCallback);
                        return;
                    }
                }
            }
            // Label results map to errors: -4 gives 17 (4352), -3 gives 16 (4096), and -2 or -1
            // give 9.
            if (typeRet == -4) {
                handleErrorCode(4352, aCallback);
                return;
            } else if (typeRet == -3) {
                handleErrorCode(4096, aCallback);
                return;
            } else if (typeRet == -2 || typeRet == -1) {
                handleErrorCode(2304, aCallback);
                return;
            }
            int modeRet = 0;
            //设置打印模式
            if (printerType != 99 && printerType != 52993) {
                if (printerType != 53249) {
                    modeRet = setPrintMode(printMode);
                } else {
                    modeRet = 0;
                    if (!((BluetoothPrinter) printerDriver).setPrintMode(printMode)) {
                        modeRet = -1;
                    }
                }
            }

            if (modeRet == -3) {
                handleErrorCode(7936, aCallback);
                return;
            } else if (modeRet == -2) {
                handleErrorCode(2304, aCallback);
                return;
            } else if (modeRet == -1) {
                handleErrorCode(4608, aCallback);
                return;
            }

            PrinterSwitch.getInstance().setEnabled(false);

            // densityRet starts at -3, so for type 53249 a density outside 0 to 30 stays -3 and is
            // reported as code 30. Results -4 and -3 only call onError directly with the current
            // printState, and the job continues; -2 or -1 abort with error 9. With drkMode false
            // no density is sent.
            int densityRet = -3;
            if (drkMode) {
                //设置浓度
                if (printerType == 99) {
                    ((DetongPrintTask) printerDriver.createPrintTask()).setPrintDensity(density);
                    densityRet = 0;
                } else if (printerType == 52993) {
                    ((ZpBluetoothPrinterAdapter) printerDriver).setBlackness(density);
                    densityRet = 0;
                } else if (printerType == 53249) {
                    if (density >= 0 && density <= 30) {
                        densityRet = -1;
                        if (((SnbcPrintTask) printerDriver.createPrintTask()).setPrintDensity(density)) {
                            densityRet = 0;
                        }
                    }
                } else {
                    // Generic printers pass the cached hardware version, which setLabelType's
                    // getHardwareVersion call filled earlier in this method.
                    densityRet = printerDriver.createInfoSetter().setPrinterDensity(printerInfo.getPrinterHardwareVersion(), density, connection.getOutputStream(), connection.getInputStream(), callback);
                }
            } else {
                densityRet = 0;
            }

            if (densityRet == -4) {
                aCallback.onError(19, printState);
            } else if (densityRet == -3) {
                aCallback.onError(30, printState);
            } else if (densityRet == -2 || densityRet == -1) {
                handleErrorCode(2304, aCallback);
                return;
            }

            int model = printerDriver.getModel();
            if (printerDriver.createPrintTask() instanceof ColorPrintTask) {
                // A two-colour request (colorMode 1) on a printer whose status reported no colour
                // support is lowered to single colour (0) before it reaches the task.
                if (colorSupport == 0 && colorMode == 1) {
                    SdkLog.info("JCPrinter", "startJob", "不支持双色打印设置为单色打印color:" + colorMode);
                    colorMode = 0;
                }
                ((ColorPrintTask) printerDriver.createPrintTask()).setColorMode(colorMode);
            }

            if (printerDriver.createPrintTask() instanceof ProtocolV4PrinterTask) {
                // Protocol v4 tasks take their label margin from chinkHeight[0] of the printer's
                // reply; a null reply leaves the margin unchanged.
                int[] chinkHeight = DataSend.getPrinterChinkHeight(getOutputStream(), getInputStream());
                if (chinkHeight != null) {
                    ((ProtocolV4PrinterTask) printerDriver.createPrintTask()).setLabelMargin(chinkHeight[0]);
                }
            }

            // Driver model 0 or 1, and any negative model, uses the polled queue loop and then
            // starts the task. Model 2 and above uses the pull-based loop, which starts the task
            // itself inside waitDataCommitNew.
            if (model == 0 || model == 1) {
                printJobManager.waitDataCommit();
                printJobManager.startJob();
            } else if (model >= 2) {
                printJobManager.waitDataCommitNew();
            } else {
                printJobManager.waitDataCommit();
                printJobManager.startJob();
            }
        }
    }

    /**
     * 回调错误码并重置打印状态
     */
    public final void handleErrorCode(final int errorCode, final PrintCallback aCallback) {
        // The state reset happens at once on the calling thread, while the callback is posted to
        // the main thread. Recovery code 3 is passed with every error from this method, and a null
        // callback is skipped.
        SdkLog.logErrorCode(JCPrinter.class.getSimpleName(), "handleErrorCode", errorCode);
        printState = 0;
        callbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (aCallback != null) {
                    aCallback.onError(errorCode >> 8, 3);
                }
            }
        });
    }


    /**
     * 提交打印数据
     */
    public void commitData(List<String> tspl, List<String> jsonString, List<String> rId) {
        // Pages are accepted only while printing (1) or paused (2). In state 2 the data is still
        // queued, and the paused loop picks it up after it resumes.
        SdkLog.debug(JCPrinter.class.getSimpleName(), "commitData", "print size " + tspl.size());
        if (printState == 2) {
            SdkLog.debug(JCPrinter.class.getSimpleName(), "commitData", "点击了pause正在提交数据");
        } else if (printState != 1) {
            return;
        }

        // An empty tspl or jsonString list returns silently. Each count mismatch, tspl against
        // jsonString and tspl against a non-empty rId list, reports onError(6, 0) and drops the
        // whole batch; for example 3 TSPL strings, 2 JSON strings and 2 rIds give two onError
        // calls and nothing is queued. An empty rId list means no RFID data.
        if (tspl.isEmpty() || jsonString.isEmpty()) {
            return;
        }

        // 判断 TSPL 指令集和 jsonString 数量是否一致
        boolean sizeMismatch = tspl.size() != jsonString.size();
        if (sizeMismatch) {
            //当commitData提交的参数数组TSPL与jsonString的数量不一致时
            if (printCallback != null) {
                printCallback.onError(6, 0);
            }
        }

        // 判断指令集和rId数量是否一致
        if (!rId.isEmpty() && tspl.size() != rId.size()) {
            sizeMismatch = true;

            if (printCallback != null) {
                printCallback.onError(6, 0);
            }
        }
        if (sizeMismatch) {
            return;
        }
        printJobManager.commitData(tspl.toArray(new String[0]), jsonString.toArray(new String[0]), rId.toArray(new String[0]));
    }

    /**
     * 提交 bitmap 图像数据
     */
    public void commitBitmapData(int rotation, Bitmap bitmap, float width, float height, int quantity, int marginTop, int marginLeft, int marginBottom, int marginRight, String rfidString) {
        // Only accepted in printing state 1, not while paused. A null bitmap is ignored, and all
        // parameters go to PrintJobManager unchanged.
        SdkLog.debug(JCPrinter.class.getSimpleName(), "commitData", "");
        if (printState != 1) {
            return;
        }
        if (bitmap == null) {
            return;
        }
        printJobManager.commitBitmapData(rotation, bitmap, width, height, quantity, marginTop, marginLeft, marginBottom, marginRight, rfidString);
    }

    /**
     * 传入application，并复制字库文件
     */
    public boolean initFonts(Application application) {
        // Besides preparing fonts, this stores the Application, which enables Wi-Fi connects, the
        // Bluetooth receiver and app-level liveness checks. Fonts go in a "font" folder under the
        // external files directory; language.json is copied before ZT001.ttf, and the TTF is
        // skipped if the first copy fails. A failed mkdir or any exception returns false, though
        // application and fontPath may already be set.
        if (application == null) {
            return false;
        } else {
            try {
                this.application = application;
                String fontPath = application.getExternalFilesDir(null).getPath() + File.separator + "font";
                this.fontPath = fontPath;
                File fontFile = new File(fontPath);
                if (!fontFile.exists()) {
                    if (!fontFile.mkdir()) {
                        return false;
                    }
                }
                boolean isCopySuccess = FileUtil.copyAssetFile(application.getApplicationContext(), "font", "language.json", fontPath);
                if (isCopySuccess) {
                    return FileUtil.copyAssetFile(application.getApplicationContext(), "font", "ZT001.ttf", fontPath);
                }
                return false;
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * 移除德通 SDK 注册的 Activity 生命周期回调，使连接在后台保持
     */
    public final boolean removeDetongLifecycle() {
        // Schedules work on the main thread one second later and returns true at once. The work
        // fetches the current Application by reflection, reads its registered activity lifecycle
        // callbacks and unregisters those whose class has the canonical name tested in the loop.
        // Failures are only logged.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Class activityThreadClass = Class.forName("android.app.ActivityThread");
                    Method currentApplicationMethod = activityThreadClass.getMethod("currentApplication");
                    Application app = (Application) currentApplicationMethod.invoke(null);
                    Class applicationClass = Class.forName("android.app.Application");
                    Field activityLifecycleCallbacksField = applicationClass.getDeclaredField("mActivityLifecycleCallbacks");
                    activityLifecycleCallbacksField.setAccessible(true);
                    ArrayList<Application.ActivityLifecycleCallbacks> activityLifecycleCallbacks =
                            (ArrayList<Application.ActivityLifecycleCallbacks>) activityLifecycleCallbacksField.get(app);
                    for (Application.ActivityLifecycleCallbacks callbacks : activityLifecycleCallbacks) {
                        if (callbacks.getClass().getCanonicalName() != null) {
                            if (callbacks.getClass().getCanonicalName().equals("com.syrovia.common.c")) {
                                SdkLog.info("JCPrinter", "keepConnectionInBackground", "remove DETONG sdk activity lifecycle success");
                                app.unregisterActivityLifecycleCallbacks(callbacks);
                            }
                        }
                    }
                } catch (Exception e) {
                    SdkLog.info("JCPrinter", "keepConnectionInBackground", "remove DETONG sdk activity lifecycle failed " + e.getMessage());
                }
            }
        }, 1000);
        return true;
    }

    /**
     * 重置打印状态
     */
    public void resetJobState() {
        // Forces state 0 without touching the executor or queue, which allows a new startJob.
        printState = 0;
    }

    // 打印机状态为 3 时视为正常
    public final boolean isPrinterStatusOk() {
        // Meant for ZpBluetoothPrinterAdapter drivers: state 3 counts as connected. Any exception,
        // such as a null driver or one of another type, gives false.
        try {
            int state = ((ZpBluetoothPrinterAdapter) printerDriver).getPrinterState();
            return state == 3;
        } catch (Exception e) {
            return false;
        }
    }

    public String getPrinterName() {
        return printerName;
    }

    // 型号ID除以256得到系列号
    public final boolean isSeries3() {
        // Integer division, so IDs 768 through 1023 count; for example 775 / 256 = 3.
        int series = printerType / 256;
        if (series == 3) {
            return true;
        } else {
            return false;
        }
    }

    //不采用通用打印接口的机器，不需要询问。
    public final boolean isSpecialModel() {
        // These three IDs use dedicated drivers instead of the shared connection, so several
        // generic query and setting methods answer them with defaults or -3 instead of sending
        // commands.
        if (printerType == 99 || printerType == 52993 ||
                printerType == 53249) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 打印控制器，负责处理单个页面与渲染结果的缓存、分发。
     */
    public class PrintJobManager {
        /**
         * Pages waiting to be sent. Producers append at the tail, and the legacy loop re-inserts a
         * partly sent page at the head so it is resumed first.
         */
        public final LinkedBlockingDeque<PrintPage> pageTaskQueue = new LinkedBlockingDeque<>();
        /**
         * Pause monitor: the legacy loop waits on it in state 2, and cancelPrint and each new loop
         * start notify it.
         */
        public final Object lock = new Object();
        /**
         * Index for the next page to be created. It is reset to 1 at each loop start and reported
         * to onBufferFree as the next expected page.
         */
        public final AtomicInteger pageIndex = new AtomicInteger();

        /**
         * Callback handed to the driver's print task. It forwards buffer, progress and cancel
         * events to printCallback and turns a driver error into a full cancel.
         */
        public final PrintCallback taskCallback = new PrintCallback() {
            @Override
            public void onBufferFree(int pageIndex, int queue) {
                printCallback.onBufferFree(pageIndex, queue);
            }

            @Override
            public void onError(final int errorNo) {
                // Marks state 4, runs PrintJobManager.cancelPrint (state 4 is not 3, so the cancel
                // command is sent), forces state 0, stops the executor, then posts onError(errorNo
                // >> 8, 3) to the main thread; for example 1540 becomes 6.
                SdkLog.error(PrintJobManager.class.getSimpleName(), "onError", "error code " + Integer.toHexString(errorNo));
                printState = 4;
                cancelPrint();
                printState = 0;
                ExecutorService executor = printExecutor;
                if (executor != null) {
                    executor.shutdownNow();
                }
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        printCallback.onError(errorNo >> 8, 3);
                    }
                });
            }

            // The two-argument form does nothing; only the single-code form cancels the job.
            @Override
            public void onError(int errorNo, int recovery) {
            }

            @Override
            public void onProgress(int pageIndex, int printed, HashMap<String, Object> extra) {
                printCallback.onProgress(pageIndex, printed, extra);
            }

            @Override
            public void onCancelJob(boolean ok) {
                printCallback.onCancelJob(ok);
            }
        };

        public void commitData(String[] tspl, String[] jsonString, String[] rIdArray) {
            // Builds and queues one page per TSPL string. The loop stops early when the job has
            // failed or been cancelled (state 4 or 3) or the driver is gone, and pages already
            // queued stay in the queue.
            SdkLog.debug(JCPrinter.class.getSimpleName(), "commitData", "进入commitData " + tspl);
            //如果存在TSPL与jsonString的数量不一致，则直接退出
            if (tspl.length != jsonString.length) {
                return;
            }
            for (int i = 0; i < tspl.length; i++) {
                //当打印出错或结束时，直接结束循环处理
                if (printState == 4 || printState == 3) {
                    return;
                }
                if (printerDriver == null) {
                    return;
                }
                Object printable = printerDriver.createPrintTask().generatePageData(tspl[i], jsonString[i], labelType);
                // Each page takes the next index. Its copy count comes from
                // printerImageProcessingInfo.printQuantity in the same JSON, and is 0 if that
                // cannot be read.
                PrintPage page = new PrintPage(pageIndex.getAndAdd(1), printable, getPrintQuantity(jsonString[i]));

                //缩放比例
                try {
                    // The page scale is the height in printerImageProcessingInfo; width is read
                    // too, so a missing width also fails. Bad JSON reports code 1540 through
                    // taskCallback, which cancels the whole job.
                    JSONObject jsonObject = new JSONObject(jsonString[i]);
                    JSONObject printerImageProcessingInfo = jsonObject.getJSONObject("printerImageProcessingInfo");
                    printerImageProcessingInfo.getInt("width");
                    int height = printerImageProcessingInfo.getInt("height");
                    page.scale = height;
                } catch (JSONException | NullPointerException e) {
                    taskCallback.onError(1540);
                    return;
                }

                // RFID data is attached only when the printer can write RFID and rId values were
                // given, matched to pages by position; a value ByteUtil cannot convert cancels the
                // job with 1543. isRfidWritable queries the driver, so this runs once per page.
                if (isRfidWritable() && rIdArray.length != 0) {
                    try {
                        String epc = rIdArray[i];
                        SdkLog.debug(JCPrinter.class.getSimpleName(), "commitData", "epc: " + epc);
                        page.payload = ByteUtil.convertRFIDStringToBytes(epc);
                    } catch (NumberFormatException e) {
                        taskCallback.onError(1543);
                        return;
                    }
                }

                try {
                    SdkLog.debug(JCPrinter.class.getSimpleName(), "commitData", "printTask is " + page);
                    pageTaskQueue.add(page);
                } catch (Exception e) {
                    SdkLog.logException(PrintJobManager.class.getSimpleName(), "commitData", e);
                }
            }
        }

        public void commitBitmapData(int rotation, Bitmap bitmap, float width, float height, int quantity, int marginTop, int marginLeft, int marginBottom, int marginRight, String rfidString) {
            if (bitmap == null) {
                return;
            }
            // The driver renders the bitmap with its rotation, size and margins into the page
            // payload. quantity is passed to rendering and also stored as the page's copy count.
            Object printable = printerDriver.createPrintTask().generatePageData(rotation, bitmap, width, height, quantity, marginTop, marginLeft, marginBottom, marginRight);
            PrintPage page = new PrintPage(pageIndex.getAndAdd(1), printable, quantity);
            // The height becomes the page scale.
            page.scale = height;
            // An RFID string is attached only when it is non-empty and the printer can write RFID;
            // a string that cannot be converted cancels the job with 1543.
            if (isRfidWritable() && rfidString != null && rfidString.length() != 0) {
                try {
                    SdkLog.debug(JCPrinter.class.getSimpleName(), "commitData", "epc: " + rfidString);
                    page.payload = ByteUtil.convertRFIDStringToBytes(rfidString);
                } catch (NumberFormatException e) {
                    taskCallback.onError(1543);
                    return;
                }
            }
            try {
                SdkLog.debug(JCPrinter.class.getSimpleName(), "commitData", "printTask is " + page);
                pageTaskQueue.add(page);
            } catch (Exception e) {
                SdkLog.logException(PrintJobManager.class.getSimpleName(), "commitData", e);
            }
        }

        public final int getPrintQuantity(String jsonString) {
            // Returns 0 when the JSON cannot be parsed or lacks printerImageProcessingInfo or
            // printQuantity.
            int quantity = 0;
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                JSONObject printerImageProcessingInfo = jsonObject.getJSONObject("printerImageProcessingInfo");
                quantity = printerImageProcessingInfo.getInt("printQuantity");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return quantity;
        }

        public boolean endPrint() {
            // Without a driver, reports error 23 with recovery 2 and a failed cancel. Otherwise it
            // sends end-of-job, sets state 3 so the page loops stop, shuts down the executor and
            // sleeps in 10 ms steps until it reports shutdown. It then reports onCancelJob(true)
            // whatever endJob returned.
            SdkLog.debug(PrintJobManager.class.getSimpleName(), "endPrint", "begin");
            if (printerDriver == null) {
                if (printCallback != null) {
                    printCallback.onError(23, 2);
                }
                taskCallback.onCancelJob(false);
                return false;
            } else {
                boolean ret = printerDriver.createPrintTask().endJob(getOutputStream(), getInputStream(), taskCallback);
                printState = 3;
                ExecutorService executor = printExecutor;
                if (executor != null) {
                    executor.shutdownNow();
                    while (!executor.isShutdown()) {
                        SystemClock.sleep(10);
                    }
                }
                setExecutor(null);
                SdkLog.debug(PrintJobManager.class.getSimpleName(), "endPrint", "end");
                taskCallback.onCancelJob(true);
                return ret;
            }
        }

        public boolean cancelPrint() {
            SdkLog.debug(PrintJobManager.class.getSimpleName(), "cancelPrint", "begin");
            // State 3 means a cancel or end has already run, so a repeated call returns true
            // without I/O.
            if (printState == 3) {
                SdkLog.debug(PrintJobManager.class.getSimpleName(), "cancelPrint", "end");
                return true;
            }

            if (printerDriver == null) {
                if (printCallback != null) {
                    printCallback.onError(23, 2);
                }
                taskCallback.onCancelJob(false);
                return false;
            } else {
                // State 3 is set before the cancel command so the page loops stop taking pages. A
                // PrinterException counts as a failed cancel; any other throwable resets the
                // state, reports onCancelJob(false) and is rethrown.
                printState = 3;
                boolean ret;
                try {
                    try {
                        ret = printerDriver.createPrintTask().cancelJob(getOutputStream(), getInputStream(), taskCallback);
                    } catch (PrinterException e) {
                        SdkLog.logException(JCPrinter.class.getSimpleName(), "cancelPrint", e);
                        ret = false;
                    }
                } catch (Throwable e) {
                    printState = 0;
                    taskCallback.onCancelJob(false);
                    throw e;
                }
                printState = 0;
                taskCallback.onCancelJob(ret);
                // After the cancel the state is back to 0 and the lock is notified. This releases
                // a paused legacy loop, which then sees state 0 and exits, before the executor is
                // shut down.
                synchronized (lock) {
                    lock.notify();
                }
                ExecutorService executor = printExecutor;
                if (executor != null) {
                    executor.shutdownNow();
                    while (!executor.isShutdown()) {
                        SystemClock.sleep(10);
                    }
                }
                setExecutor(null);
                SdkLog.debug(PrintJobManager.class.getSimpleName(), "cancelPrint", "end");
                return ret;
            }
        }

        public void startJob() {
            // Starts the driver's print task with the shared streams and taskCallback. With no
            // driver, only error 23 with recovery 2 is reported.
            if (printerDriver == null) {
                if (printCallback != null) {
                    printCallback.onError(23, 2);
                }
                return;
            } else {
                printerDriver.createPrintTask().startJob(taskCallback, getInputStream(), getOutputStream());
            }

        }

        public void waitDataCommit() {
            // Legacy polled loop. It resets page numbering and the queue, stops any previous loop
            // after waking it in case it is paused, and starts a new uniquely named single-thread
            // executor.
            SdkLog.debug(PrintJobManager.class.getSimpleName(), "waitDataCommit", "start waitDataCommit");
            //配置一个线程继续打印数据
            pageIndex.set(1);//初始页码从1开始
            pageTaskQueue.clear();

            ExecutorService executor = printExecutor;
            if (executor != null) {
                synchronized (lock) {
                    lock.notifyAll();
                }
                executor.shutdownNow();
                while (!executor.isShutdown()) {
                    SystemClock.sleep(10);
                }
            }

            executor = ThreadUtil.getSingleThreadPool("PrintQueue-" + UUID.randomUUID());
            setExecutor(executor);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (!Thread.currentThread().isInterrupted()) {
                            //暂停时等待唤醒
                            if (printState == 2) {
                                synchronized (lock) {
                                    lock.wait();
                                }
                            }
                            SdkLog.info("JCPrinter", "startJob", "判断printState：" + printState);

                            // State 0 or 3 ends the loop, so cancel and end stop it between pages.
                            if (printState == 0 ||
                                    printState == 3) {
                                break;
                            }
                            synchronized (lock) {
                                // Asks the caller for more pages whenever 4 or fewer are queued;
                                // for example, with 3 queued and pageIndex 7 the caller gets
                                // onBufferFree(7, 4). This repeats on every iteration, including
                                // the empty polls.
                                if (pageTaskQueue.size() <= 4) {
                                    //队列中待打印页不超过4张时，请求更多数据
                                    if (printState != 3) {
                                        printCallback.onBufferFree(pageIndex.get(), 4);
                                    }
                                }
                            }
                            // Waits up to two seconds for a page and skips finished ones. The page
                            // is sent with the software and hardware versions, which come from the
                            // cache once read, and a page that is still not done goes back to the
                            // head of the queue to continue on the next round.
                            PrintPage page = pageTaskQueue.poll(2L, TimeUnit.SECONDS);
                            if (page == null) {
                                continue;
                            }
                            while (page.isDone()) {
                                page = pageTaskQueue.poll(2L, TimeUnit.SECONDS);
                            }

                            printerDriver.createPrintTask().commitData(page, getSoftwareVersion(), getHardwareVersion());
                            SdkLog.debug(PrintJobManager.class.getSimpleName(), "execute", "commitData finish    pagePrintTask.isFinish():" + page.isDone() + "taskSize:" + pageTaskQueue.size());

                            if (!page.isDone()) {
                                pageTaskQueue.addFirst(page);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        setExecutor(null);
                    }
                    SdkLog.debug(PrintJobManager.class.getSimpleName(), "waitDataCommit#run", "exit print loop");
                }
            });
        }

        public void waitDataCommitNew() {
            // Pull-based loop for driver model 2 and above. It does the same reset and shutdown as
            // waitDataCommit, then the ProtocolV3PrintTask requests pages through a
            // NeedDataCallBack. If the task is not a ProtocolV3PrintTask, it returns after
            // installing the new executor, without starting the job.
            SdkLog.debug(PrintJobManager.class.getSimpleName(), "waitDataCommitNew", "start waitDataCommitNew");
            //配置一个线程继续打印数据
            pageIndex.set(1);//初始页码从1开始
            pageTaskQueue.clear();

            ExecutorService executor = printExecutor;
            if (executor != null) {
                synchronized (lock) {
                    lock.notifyAll();
                }
                executor.shutdownNow();
                while (!executor.isShutdown()) {
                    SystemClock.sleep(10);
                }
            }

            executor = ThreadUtil.getSingleThreadPool("PrintQueue-" + UUID.randomUUID());
            setExecutor(executor);
            final ProtocolV3PrintTask printTask;
            try {
                printTask = (ProtocolV3PrintTask) printerDriver.createPrintTask();
            } catch (Exception e) {
                return;
            }
            printTask.setNeedDataCallBack(new NeedDataCallBack() {
                // Pages the task has reported back through onError, kept de-duplicated and sorted
                // by page index. need() re-sends them before any new page from the queue.
                public ArrayList<PrintPage> pendingPages = new ArrayList<>();

                @Override
                public synchronized void onError(ArrayList<PrintPage> pages) {
                    if (pages != null && pages.size() > 0) {
                        for (PrintPage page : pages) {
                            if (!pendingPages.contains(page)) {
                                pendingPages.add(page);
                                SdkLog.debug(PrintJobManager.class.getSimpleName(), "need()  onError", "pagePrintTask:" + page.toString());
                            }
                        }
                        Collections.sort(pendingPages, new Comparator<PrintPage>() {
                            @Override
                            public int compare(PrintPage first, PrintPage second) {
                                return first.getPageIndex() < second.getPageIndex() ? -1 : 1;
                            }
                        });
                    }
                }

                @Override
                public void need() {
                    // need() does its work on printExecutor. It first asks for more pages when 4
                    // or fewer are queued, then hands the task either the first pending retry page
                    // or the next queued page. The wait for a queued page lasts up to two seconds,
                    // so null can be handed over.
                    printExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (pageTaskQueue.size() <= 4) {
                                //队列中待打印页不超过4张时，请求更多数据
                                if (printState != 3) {
                                    printCallback.onBufferFree(pageIndex.get(), 4);
                                }
                            }
                            try {
                                SdkLog.debug(PrintJobManager.class.getSimpleName(), "need()", "pageTaskQueue.size:" + pageTaskQueue.size() + pendingPages.size());
                                if (pendingPages.size() > 0) {
                                    PrintPage page = pendingPages.get(0);
                                    pendingPages.remove(0);
                                    printTask.enqueuePage(page);
                                } else {
                                    printTask.enqueuePage(pageTaskQueue.poll(2L, TimeUnit.SECONDS));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                SdkLog.debug(PrintJobManager.class.getSimpleName(), "need()", "error:" + e.getMessage());
                            }
                        }
                    });
                }
            });
            // The job is started before printPage is submitted to the executor. An exception from
            // printPage is logged and clears printExecutor.
            startJob();
            SdkLog.info("JCPrinter", "waitDataCommitNew", "outputStrem:" + printTask.inputStream + "    outputStrem2:" + ((BasePrintTask) printerDriver.createPrintTask()).inputStream);
            printExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        printTask.printPage();
                    } catch (Exception e) {
                        e.printStackTrace();
                        setExecutor(null);
                        SdkLog.debug(PrintJobManager.class.getSimpleName(), "waitDataCommitNew#run", "Exception:" + e.getMessage());
                    }
                    SdkLog.debug(PrintJobManager.class.getSimpleName(), "waitDataCommitNew#run", "exit print loop");
                }
            });
        }
    }

    public BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only on the adapter turning off. The receiver unregisters itself, so
            // registerBluetoothReceiver must run again on a later connect, and a Bluetooth
            // connection (connectMode 0) is dropped without an onDisConnect from here. Exceptions
            // are printed and ignored.
            String action = intent.getAction();
            try {
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    if (state == BluetoothAdapter.STATE_OFF) {
                        context.unregisterReceiver(JCPrinter.this.bluetoothStateReceiver);
                        if (connection != null && JCPrinter.getConnectMode() == 0) {
                            connection.disconnect();
                        }
                        SdkLog.error(JCPrinter.class.getSimpleName(), "onReceive", "收到关闭蓝牙广播");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Set by initFonts and null until then. While it is null, connectWifi fails and
     * isConnectionReady judges liveness without it.
     */
    public Application application;

    /**
     * Unchecked error carrying a numeric code. checkPrinterConnect catches it and reports a
     * disconnect without reading the code, and PrintJobManager.cancelPrint logs it and treats the
     * cancel as failed.
     */
    public static class PrinterException extends RuntimeException {

        public int errorCode;

        public PrinterException(int errorCode) {
            this.errorCode = errorCode;
        }
    }
}
