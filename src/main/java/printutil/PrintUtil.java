/*
 * Keeps one lazily created SDK facade for the whole app. Every connection helper goes through
 * getInstance, which creates the facade with a logging callback and initialises it with the
 * Application on first use. So MyApplication must exist before the first call.
 */
package printutil;

import android.util.Log;

import com.example.cg_app.MyApplication;
import com.melbebex.www.jcprintersdk.JCPrintApi;
import com.melbebex.www.jcprintersdk.callback.Callback;

/**
 * Holds the printer SDK facade for the app: created once with a connection callback and initialised
 * with the Application, plus the connection calls the app makes.
 */
public class PrintUtil {
    private static final String TAG = "PrintUtil";

    /**
     * Written only inside the synchronized getInstance, so only one facade is ever created and
     * initialised.
     */
    private static JCPrintApi api;

    /**
     * Connection events from the SDK; the app reads the state through isConnection, so they are
     * only logged.
     */
    private static final Callback CALLBACK = new Callback() {
        @Override
        public void onConnectSuccess(String address, int connectMode) {
            Log.d(TAG, "onConnectSuccess: " + address + " mode " + connectMode);
        }

        @Override
        public void onDisConnect() {
            Log.d(TAG, "onDisConnect");
        }

        @Override
        public void onFirmErrors() {
            Log.d(TAG, "onFirmErrors");
        }
    };

    private PrintUtil() {
    }

    /**
     * The SDK facade, created and initialised on first use.
     */
    public static synchronized JCPrintApi getInstance() {
        // The check runs under the class lock, so two threads calling at once cannot both create
        // the facade.
        if (api == null) {
            api = JCPrintApi.getInstance(CALLBACK);
            // Initialisation runs once, right after creation, before any caller gets the facade.
            api.initSdk(MyApplication.getInstance());
        }
        return api;
    }

    /**
     * Connects the Bluetooth printer at the address: 0 connected, -1 failed, -2 unsupported model.
     */
    public static int connectBluetoothPrinter(String address) {
        // Blocks until the SDK returns a result; on first use this call also creates the facade.
        return getInstance().connectBluetoothPrinter(address);
    }

    /**
     * 0 when a printer is connected.
     */
    public static int isConnection() {
        // Any value other than 0 means no printer is connected.
        return getInstance().isConnection();
    }

    /**
     * Closes the printer connection.
     */
    public static void close() {
        getInstance().close();
    }
}
