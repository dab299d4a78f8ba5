package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.melbebex.www.jcprintersdk.JCPrintApi;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.callback.ScanCallback;
import com.melbebex.www.jcprintersdk.util.UdpUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the SDK's end-to-end tests against the printer stand-in: the SDK facade with a callback
 * that records its events, the Bluetooth glue, and a label printed as the app prints it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInBluetooth.DeviceShadow.class)
public abstract class SdkTestBase {

    protected static final List<String> events = new CopyOnWriteArrayList<>();

    protected Application app;
    protected JCPrintApi api;

    /** What printLabel(s) passes to startPrintJob: density, label type and print mode. */
    protected int jobDensity = 3;
    protected int jobLabelType = 1;
    protected int jobPrintMode = 1;

    protected interface Condition {
        boolean met();
    }

    /** Waits on the test (main) thread, running the main looper, where the SDK posts its callbacks. */
    protected static boolean waitFor(Condition condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.met()) {
                return true;
            }
            Thread.sleep(20);
        }
        return condition.met();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        events.clear();
        // The SDK keeps its first callback: it forwards to the events of the running test.
        api = JCPrintApi.getInstance(new Callback() {
            @Override
            public void onConnectSuccess(String address, int connectMode) {
                events.add("connected " + address + " " + connectMode);
            }

            @Override
            public void onDisConnect() {
                events.add("disconnected");
            }

            @Override
            public void onFirmErrors() {
                events.add("firmware error");
            }
        });
        api.initSdk(app);
    }

    @After
    public void tearDown() {
        api.close();
        StandInBluetooth.reset();
    }

    /**
     * Prints one 60 × 40 mm label of {@code copies} copies as the app does, and returns the copies
     * the SDK reported printed.
     */
    protected int printLabel(final int copies) throws InterruptedException {
        return printLabels(1, copies);
    }

    /**
     * Prints {@code count} 60 × 40 mm labels of {@code copies} copies each in one job, committed
     * together on the first onBufferFree, and returns the copies the SDK reported printed (one
     * onProgress per copy).
     */
    protected int printLabels(final int count, final int copies) throws InterruptedException {
        final List<String> labels = new ArrayList<>();
        final List<String> configs = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            api.drawEmptyLabel(60, 40, 0, "");
            api.drawLabelText(6, 0, 48, 11, "NAME " + i, "font", 4f, 0, 1, 1, 6, 0, 1, new boolean[]{true, false, false, false});
            api.drawLabelBarCode(6, 17, 48, 18, 20, "12345", 4.5f, 0, 4.5f, 0);
            labels.add(new String(api.generateLabelJson()));
            configs.add("{\"printerImageProcessingInfo\":{"
                    + "\"orientation\":0,\"margin\":[0,0,0,0],\"printQuantity\":" + copies + ",\"horizontalOffset\":0,"
                    + "\"verticalOffset\":0,\"width\":60,\"height\":40,\"printMultiple\":8.0,\"epc\":\"\"}}");
        }
        return runJob(count * copies, () -> api.commitData(labels, configs));
    }

    /**
     * Prints a 60 × 40 mm bitmap of {@code copies} copies through a started job, committed with
     * commitImageData on the first onBufferFree, and returns the copies the SDK reported printed
     * (one onProgress per copy).
     */
    protected int printImage(final android.graphics.Bitmap bitmap, final int copies) throws InterruptedException {
        // Rotation 0, the page in mm, the copies, no margins, no RFID data.
        return runJob(copies, () -> api.commitImageData(0, bitmap, 60f, 40f, copies, 0, 0, 0, 0, ""));
    }

    /**
     * Starts a job of {@code total} copies with the job's density, label type and print mode, runs
     * {@code commit} on the first onBufferFree, and returns the copies the SDK reported printed (one
     * onProgress per copy) once all are printed or the job has stopped with an error.
     */
    private int runJob(final int total, final Runnable commit) throws InterruptedException {
        final int[] printed = {0};
        final boolean[] committed = {false};
        final List<String> errors = new CopyOnWriteArrayList<>();
        api.setTotalPrintQuantity(total);
        api.startPrintJob(jobDensity, jobLabelType, jobPrintMode, new PrintCallback() {
            @Override
            public void onBufferFree(int pageIndex, int queue) {
                if (!committed[0]) {
                    committed[0] = true;
                    commit.run();
                }
            }

            @Override
            public void onError(int code) {
                errors.add("error " + code);
            }

            @Override
            public void onError(int code, int state) {
                // State 3: the job has stopped; other states only report.
                if (state == 3) {
                    errors.add("error " + code);
                }
            }

            @Override
            public void onProgress(int pageIndex, int printedCopies, HashMap<String, Object> extra) {
                printed[0]++;
            }

            @Override
            public void onCancelJob(boolean ok) {
                events.add("cancelled " + ok);
            }
        });
        waitFor(() -> printed[0] >= total || !errors.isEmpty(), 30000);
        events.addAll(errors);
        return printed[0];
    }
}
