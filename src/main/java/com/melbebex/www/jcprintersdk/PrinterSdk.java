/*
 * Public entry point that wraps one JCPrinter and forwards most calls to it. Job work uses a
 * static executor: startJob creates a fresh single-thread pool and queues the start there.
 * commitData and commitImageData refuse to run unless that pool exists and is live. cancelJob and
 * endJobWithTimeout run their command on it with a time limit and then shut it down. A job
 * therefore needs startJob first, then data, then end or cancel, and another startJob before
 * further data is accepted.
 */
package com.melbebex.www.jcprintersdk;

import android.app.Application;
import android.graphics.Bitmap;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.callback.ScanCallback;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.ThreadUtil;
import com.melbebex.www.jcprintersdk.util.UdpUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PrinterSdk
 */
public class PrinterSdk {

    /**
     * Created by getInstance; the callback from the first call is kept and callbacks from later
     * calls are ignored.
     */
    public static PrinterSdk instance;

    public final JCPrinter printer;

    /**
     * Static and shared; replaced on each startJob and shut down by endJobWithTimeout and
     * cancelJob, and commitData and commitImageData treat null or shut down as no started job.
     */
    public static ExecutorService executor;

    public PrinterSdk(Callback callback) {
        this.printer = new JCPrinter(callback);
    }

    public static PrinterSdk getInstance(Callback callback) {
        if (instance == null) {
            synchronized (PrinterSdk.class) {
                if (instance == null) {
                    instance = new PrinterSdk(callback);
                }
            }
        }
        return instance;
    }

    public void release() {
        // Closes the wrapped printer but leaves the singleton set, so getInstance keeps returning
        // this object.
        printer.close();
    }

    public boolean endJobWithTimeout() {
        String CLASS_NAME = PrinterSdk.class.getSimpleName();
        SdkLog.info(CLASS_NAME, "endJob", "call method");
        try {
            List<Callable<Boolean>> callableList = Collections.singletonList(
                    new Callable<Boolean>() {
                        @Override
                        public Boolean call() {
                            return printer.endPrint();
                        }
                    }
            );
            // Runs endPrint on the job executor and waits at most 14 s. Timeout, failure,
            // rejection or no executor yet all return false instead of throwing.
            return executor.invokeAny(callableList, 14, TimeUnit.SECONDS);
        } catch (ExecutionException | InterruptedException | TimeoutException | RejectedExecutionException | NullPointerException e) {
            //超时返回未成功,不抛异常
            SdkLog.logException(CLASS_NAME, "endJob", e);
        } finally {
            // Shuts the pool down even after success, so later commitData calls are refused until
            // startJob creates a new pool.
            if (executor != null && !executor.isShutdown()) {
                executor.shutdownNow();
            }
        }
        return false;
    }

    public final String getVersionNumber() {
        // 定义一个正则表达式来匹配版本号
        Pattern pattern = Pattern.compile("(\\d+\\.\\d+\\.\\d+)");
        // Takes the first x.y.z run from the fixed string, giving 3.1.9; "SDK" is returned only if
        // no such run is found.
        Matcher matcher = pattern.matcher("3.1.9-beta8");
        if (matcher.find()) {
            return matcher.group(1);
        } else {
            return "SDK";
        }
    }

    public String getSdkReleaseVersion() {
        // Appends -release to the version, e.g. 3.1.9-release.
        return getVersionNumber() + "-release";
    }

    public boolean isDeviceSupported() {
        String printerName = printer.getPrinterName();
        // Names starting with B21 or K3 are reported unsupported; getPrinterName must not return
        // null or startsWith throws.
        if (printerName.startsWith("B21") || printerName.startsWith("K3")) {
            return false; // B21、K3 机型不做此判断
        }
        return printer.isRfidSupported();
    }

    public int setAutoShutdownTime(int time) {
        return printer.setAutoShutdownTime(time);
    }

    public int initImageProcessing(String fontFamilyName, String fontFamilyPath) {
        return printer.initImageProcessing(fontFamilyName, fontFamilyPath);
    }

    public int setBluetoothNetwork(String ssid, String password) {
        return printer.setBluetoothNetwork(ssid, password);
    }

    public int connectByAddress(String address) {
        return printer.connectByAddress(address);
    }

    public int connectWifi(String ipAddress, int port) {
        return printer.connectWifi(ipAddress, port);
    }

    /**
     * 搜索打印机
     *
     * @param scanCallback 搜索回调
     */
    public void searchPrinters(ScanCallback scanCallback) {
        UdpUtil.search(scanCallback, 5);
    }

    /**
     * Returns mode unchanged unless the device is supported and its RFID data shows a default
     * state of -1, -2 or -3, or used metres at or above the total; then it returns -2, e.g. 50
     * used of 50 gives -2. Missing keys or read errors fall back to mode.
     */
    public final int checkRfidState(int mode) {
        if (isDeviceSupported()) {
            try {
                HashMap map = getRfidParam();
                int state = (int) map.get("RfidDefaultState");
                if (state == -1 || state == -3 || state == -2) {
                    return -2;
                }
                int used = (int) map.get("RfidUsedPaperMetres");
                int all = (int) map.get("RfidAllPaperMetres");
                if (used >= all) {
                    return -2;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mode;
    }

    /**
     * Sets the number of copies of the whole job.
     *
     * @param quantity copies
     */
    public void setPrintQuantity(int quantity) {
        printer.setPrintQuantity(quantity);
    }


    /**
     * 开始打印
     *
     * @param density       打印浓度
     * @param labelType     label (gap) type
     * @param printMode     打印模式
     * @param colorMode     colour mode, 0 for single colour and 1 for two colours
     */
    public void startJob(int density, int labelType, int printMode, int colorMode, PrintCallback callback) {
        String CLASS_NAME = PrinterSdk.class.getSimpleName();
        SdkLog.info(CLASS_NAME, "startJob", "SDK测试-进入方法");
        // Each call makes a new, uniquely named single-thread pool and stores it in the static
        // field the other job methods use.
        executor = ThreadUtil.getSingleThreadPool("API-" + UUID.randomUUID().toString());

        // The RFID check runs on the caller's thread before the job is queued and may turn the
        // density into -2.
        density = checkRfidState(density);
        // density is reassigned, so a final copy is needed for the anonymous Runnable.
        final int checkedDensity = density;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A NullPointerException during start is reported through callback.onError(23,
                    // 3) rather than propagating out of the pool task.
                    printer.startJob(checkedDensity, labelType, printMode, true, colorMode, callback);
                } catch (NullPointerException e) {
                    SdkLog.error(CLASS_NAME, "startJob", "something is null, maybe it is disconnected");
                    callback.onError(23, 3);
                }
            }
        });
    }

    /**
     * 取消打印
     */
    public boolean cancelJob() {
        String CLASS_NAME = PrinterSdk.class.getSimpleName();
        SdkLog.debug(CLASS_NAME, "cancelJob", "begin");
        try {
            List<Callable<Boolean>> callableList = Collections.singletonList(
                    new Callable<Boolean>() {
                        @Override
                        public Boolean call() {
                            return printer.cancelPrint();
                        }
                    }
            );
            // Waits up to 30 s for cancelPrint; any failure, including a timeout or no executor,
            // resets the printer's job state and returns false.
            return executor.invokeAny(callableList, 30, TimeUnit.SECONDS);
        } catch (Exception e) {
            SdkLog.logException(CLASS_NAME, "cancelJob", e);
            printer.resetJobState();
        } finally {
            if (executor != null) {
                // The pool is shut down whether or not cancelling succeeded.
                executor.shutdownNow();
            }
        }
        SdkLog.debug(CLASS_NAME, "cancelJob", "end");

        return false;
    }

    /**
     * 初始化
     *
     * @param application Application
     * @return 处理是否成功
     */
    public boolean initialize(Application application) {
        return printer.initFonts(application);
    }

    /**
     * 提交打印数据
     */
    public void commitData(List<String> filePathList, List<String> paramsList) {
        String CLASS_NAME = PrinterSdk.class.getSimpleName();
        SdkLog.info(CLASS_NAME, "commitData", "SDK-进入提交数据方法");
        // Data is accepted only while startJob's pool exists and is not shut down; otherwise the
        // call logs and returns.
        if (executor == null || executor.isShutdown()) {
            SdkLog.error(CLASS_NAME, "pausePrint", "failed to pause cause of not startjob");
            return;
        }

        List<String> epcList = new ArrayList<>();
        // Adds one epc entry per parsed params string, the epc value or an empty string; a string
        // that fails to parse or lacks printerImageProcessingInfo adds nothing, since
        // getJSONObject throws for a missing key, so epcList can be shorter than paramsList.
        for (String paramsString : paramsList) {
            try {
                JSONObject paramsJSONObject = new JSONObject(paramsString);
                JSONObject printerImageProcessingInfoJSONObject = paramsJSONObject.getJSONObject("printerImageProcessingInfo");
                if (printerImageProcessingInfoJSONObject == null) {
                    continue;
                }
                if (printerImageProcessingInfoJSONObject.has("epc")) {
                    epcList.add(printerImageProcessingInfoJSONObject.getString("epc"));
                } else {
                    epcList.add("");
                }
            } catch (JSONException ignore) {}
        }

        SdkLog.info(CLASS_NAME, "commitData", "SDK测试-线程池调用");
        // Runs on the caller's thread; only the guard above ties it to a started job.
        printer.commitData(filePathList, paramsList, epcList);
    }

    public void commitImageData(int rotation, Bitmap bitmap, float width, float height, int quantity, int marginTop, int marginLeft, int marginBottom, int marginRight, String rfidString) {
        // Same started-job guard as commitData; without a live pool the bitmap is dropped after
        // logging.
        if (executor == null || executor.isShutdown()) {
            SdkLog.error(PrinterSdk.class.getSimpleName(), "pausePrint", "failed to pause cause of not startjob");
            return;
        }

        SdkLog.debug(JCPrinter.class.getSimpleName(), "commitData", "");
        printer.commitBitmapData(rotation, bitmap, width, height, quantity, marginTop, marginLeft, marginBottom, marginRight, rfidString);
    }

    public String getWifiConfig() {
        return printer.getWifiConfig();
    }

    public float getPrintWidth() {
        return printer.getPrintWidth();
    }

    public HashMap getRfidParam() {
        return printer.getRfidParam();
    }

    public int getConnectStatus() {
        return printer.getConnectStatus();
    }
}
