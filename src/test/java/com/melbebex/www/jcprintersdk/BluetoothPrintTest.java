package com.melbebex.www.jcprintersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.SdkTestBase;
import standin.StandInBluetooth;
import standin.StandInPrinter;

/** The SDK's Bluetooth connect and print jobs against the printer stand-in. */
public class BluetoothPrintTest extends SdkTestBase {

    private StandInPrinter bluetoothPrinter;

    @Test
    public void bluetoothConfigureAndPrint() throws Exception {
        bluetoothPrinter = new StandInPrinter(4864, 2);
        bluetoothPrinter.setHardwareVersion("4.01");
        bluetoothPrinter.setSoftwareVersion("4.05");
        bluetoothPrinter.resendBandOnce();
        StandInBluetooth.attach("AA:BB:CC:DD:EE:01", "B21-C2001234", bluetoothPrinter);
        assertEquals(0, api.connectBluetoothPrinter("AA:BB:CC:DD:EE:01"));
        assertTrue(events.contains("connected AA:BB:CC:DD:EE:01 0"));

        assertEquals(0, api.configurationWifi("HomeNet", "secret"));
        assertEquals("HomeNet", bluetoothPrinter.getWifiName());
        assertEquals("secret", bluetoothPrinter.getWifiPassword());
        assertEquals("HomeNet", api.getConfigurationWifiName());

        // The first band is asked for again once: 320 rows and the 200 of that band.
        assertEquals(2, printLabel(2));
        assertTrue(api.endPrintJob());
        assertEquals(1, bluetoothPrinter.getPagesReceived());
        assertEquals(2, bluetoothPrinter.getCopiesPrinted());
        assertEquals(520, bluetoothPrinter.getRowsReceived());
    }

    @Test
    public void bluetoothBusyPrinterIsRefused() throws Exception {
        bluetoothPrinter = new StandInPrinter(256, 1);
        bluetoothPrinter.setConnectAnswer(StandInPrinter.ConnectAnswer.BUSY);
        StandInBluetooth.attach("AA:BB:CC:DD:EE:02", "B21-C2001234", bluetoothPrinter);
        assertEquals(-3, api.connectBluetoothPrinter("AA:BB:CC:DD:EE:02"));
        assertEquals(-1, api.isConnection());
    }

    @Test
    public void linkDroppedMidJobFailsThePrint() throws Exception {
        bluetoothPrinter = new StandInPrinter(4864, 2);
        bluetoothPrinter.dropLinkAfterPages(0);
        StandInBluetooth.attach("AA:BB:CC:DD:EE:03", "B21-C2001234", bluetoothPrinter);
        assertEquals(0, api.connectBluetoothPrinter("AA:BB:CC:DD:EE:03"));
        assertEquals(0, printLabel(1));
        // 5632 >> 8: the communication failure.
        assertTrue(events.toString(), events.contains("error 22"));
        assertEquals(0, bluetoothPrinter.getCopiesPrinted());
    }
}
