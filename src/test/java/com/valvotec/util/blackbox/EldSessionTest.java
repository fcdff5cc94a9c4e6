/*
 * Runs a full black-box session for each box type against a simulated device. CalAmpBox and an
 * unknown "BB1234" box talk over a shadow Bluetooth RFCOMM socket, the BLE plug-ins over GATT
 * through the app's UART service, and ULBotechBox also over a shadowed USB serial device. Each
 * test starts BlackBoxHelper's service and waits for STATUS "Connected". It then feeds reports
 * from the plug-in and checks BlackBoxValues.INSTANCE and the Telemetry rows the app writes. The
 * backend, the driver account and the subscription are made once, in static fields. behindTheGate
 * resets the app, the VIN to lock to and the Vehicle row before every test, and stop halts the
 * service after each one. waitFor polls with main-looper idling, because the session's effects
 * arrive asynchronously.
 */
package com.valvotec.util.blackbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import com.nordicsemi.nrfUARTv2.UartService;
import com.peltanex.UsbService;
import com.valvotec.main.AppStart;
import com.valvotec.main.BBDialogActivity;
import com.valvotec.main.R;
import com.valvotec.main.ServerCalls;
import com.valvotec.util.Common;
import com.valvotec.util.CommonData;
import com.valvotec.util.IDDLDbAdapter;
import com.valvotec.util.SharedPrefUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.util.Date;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import plugins.BleBox;
import plugins.CalAmpBox;
import plugins.ElmBox;
import plugins.SinocastelBox;
import plugins.ULBotechBox;

/** A session with each box the test can carry, from connect through VIN lock to engine data and Telemetry. */
@RunWith(RobolectricTestRunner.class)
public class EldSessionTest {
    /**
     * VIN is both the vehicle's stored VIN and the one every box reports, so the lock can match.
     * ADDRESS is the Bluetooth address every simulated device uses.
     */
    private static final String VIN = "1FUJGLDR5CLBP8834", ADDRESS = "00:11:22:33:44:55";
    /**
     * Static, so the backend made by the first test serves the whole class.
     */
    private static BackendServer server;
    /**
     * The driver account's id. It is made once, reused for sign-in in every test, and stored as
     * the Vehicle row's source.
     */
    private static String source;
    private Application app;

    /** A driver with a paid ELD subscription that the app's own check has read, and the vehicle to lock to. */
    @Before
    public void behindTheGate() throws Exception {
        String email = "driver@example.com", password = "secret1";
        if (server == null) { // one backend for the class: the app keeps its REST client across tests
            server = new BackendServer(0);
            server.start();
            source = ServerCalls.account(server.getBaseUrl(), email, password);
            // 86400000L × 30 gives a subscription that ends thirty days from now.
            server.grantSubscription(email, "ELD", "Admin Portal", new Date(System.currentTimeMillis() + 86400000L * 30));
        }
        app = (Application) AppStart.process(server.getBaseUrl());
        ServerCalls.signedIn(app, source, password);
        // The app's own subscription check runs before any session, so the service sees the paid
        // ELD subscription.
        new CommonData(app).checkSubscription();
        // BlackBoxValues.INSTANCE is one object for the whole process, so values left by the
        // previous test are cleared here.
        BlackBoxValues.INSTANCE.resetAllValues(app);
        String vehicle = UUID.randomUUID().toString();
        // VINTOLOCK and BBUuid tell the session which VIN to lock to and which Vehicle row it
        // belongs to. A new uuid in each test keeps the rows apart.
        SharedPrefUtil.setSetting(app, "VINTOLOCK", VIN);
        SharedPrefUtil.setSetting(app, "BBUuid", vehicle);
        IDDLDbAdapter db = IDDLDbAdapter.getInstance(app);
        Common.dbAdapter = db; // as the main screen's fragments set it when attached
        // The table is created only if this database lacks it, with the columns a session reads,
        // such as Protocol and Total_Engine_Hours.
        db.execSQL("CREATE TABLE IF NOT EXISTS Vehicle (uuid TEXT PRIMARY KEY NOT NULL, rev TEXT, created TEXT NOT NULL, modified TEXT NOT NULL, "
                + "deleted INTEGER NOT NULL DEFAULT 0, owner TEXT NOT NULL, source TEXT NOT NULL, latitude NUMERIC NOT NULL DEFAULT 0, "
                + "longitude NUMERIC NOT NULL DEFAULT 0, locationName TEXT, links TEXT, attachments TEXT, MWViewAccess TEXT, MWEditAccess TEXT, "
                + "synced Text, Name TEXT, License_Plates TEXT, VIN TEXT, Black_Box_Serial TEXT, Protocol TEXT, Sequence_ID TEXT, "
                + "Odometer_Offset TEXT, Offset_Ratio TEXT, Total_Engine_Hours TEXT)");
        // A rawQuery cursor runs its statement only when first moved, so moveToFirst is what
        // actually inserts the row.
        db.rawQuery("INSERT INTO Vehicle (uuid, created, modified, owner, source, Name, License_Plates, VIN) VALUES (?, '', '', '', ?, 'Truck 7', 'PLATE7', ?)",
                new String[]{vehicle, source, VIN}).moveToFirst();
        // Without these permissions and an enabled adapter, the service cannot scan or connect.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void stop() {
        // Stopping the service keeps a running session from carrying into the next test.
        new BlackBoxHelper(app).stopBlackBoxService();
        server.addFirmware("5001", "", ""); // no new firmware for the other tests
    }

    @Test
    public void calAmpSession() throws Exception {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        // CalAmpBox is given the shadow socket's output sink and input feeder, so it reads what
        // the app sends and feeds replies back.
        ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID()));
        CalAmpBox box = new CalAmpBox(socket.getOutputStreamSink(), socket.getInputStreamFeeder(), "4561234567", VIN);
        new BlackBoxHelper(app).startBlackBoxService(app, "LMU4230", ADDRESS, "Truck 7", "PLATE7", VIN);
        waitFor(() -> "Connected".equals(SharedPrefUtil.getSetting(app, "STATUS", "")));

        // Same two-step pattern as drive(): the first report sets ELD to "true", and the second is
        // written as a Driving row.
        box.report(40, 120000, 5, true);
        waitFor(() -> "true".equals(SharedPrefUtil.getSetting(app, "ELD", "")));
        box.report(40, 120000, 5, true);
        waitFor(() -> telemetry("Driving") != null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast("ELD Started Successfully."));
        assertEquals(40, BlackBoxValues.INSTANCE.vehicleSpeed, 0.1);
        assertEquals(120000, BlackBoxValues.INSTANCE.odometer, 0.05);
        String[] row = telemetry("Driving");
        // Telemetry values are stored with a trailing unit after a space, so only the first token
        // is parsed.
        assertEquals(40, Double.parseDouble(row[0].split(" ")[0]), 0.1);
        assertEquals(120000, Double.parseDouble(row[1].split(" ")[0]), 0.05);

        assertFalse(BlackBoxValues.INSTANCE.isIgnitionOff);
    }

    @Test
    public void sinocastelSession() throws Exception {
        // plugIn must run before the service starts, so the GATT interceptor is in place when the
        // app connects.
        SinocastelBox box = new SinocastelBox("2401A1B2C3", VIN, "PLATE7");
        plugIn(box);
        new BlackBoxHelper(app).startBlackBoxService(app, "2401A1B2C3", ADDRESS, "Truck 7", "PLATE7", VIN);
        waitFor(() -> "Connected".equals(SharedPrefUtil.getSetting(app, "STATUS", "")));

        drive(() -> box.report(40, 120000, 1234.5, true));
        assertEquals(40, BlackBoxValues.INSTANCE.vehicleSpeed, 0.5);
        assertEquals(120000, BlackBoxValues.INSTANCE.odometer, 0.05);
        assertEquals(1234.5, BlackBoxValues.INSTANCE.totalEngineHours, 0.01);
        String[] row = telemetry("Driving");
        assertEquals(40, Double.parseDouble(row[0].split(" ")[0]), 0.5);
        assertEquals(1234.5, Double.parseDouble(row[2].split(" ")[0]), 0.01);

        // A stopped report with the ignition flag false must end with isIgnitionOff set.
        box.report(0, 120000, 1234.5, false);
        waitFor(() -> BlackBoxValues.INSTANCE.isIgnitionOff);
    }

    @Test
    public void ulbotechSession() throws Exception {
        // Gives the locked vehicle a J1939 protocol before the service starts; the comments below
        // rely on the J1939 frame handling.
        IDDLDbAdapter.getInstance(app).rawQuery("UPDATE Vehicle SET Protocol = 'J1939CAN29.250' WHERE uuid = ?",
                new String[]{SharedPrefUtil.getSetting(app, "BBUuid", "")}).moveToFirst();
        ULBotechBox box = new ULBotechBox("5001A1B2C3", VIN);
        plugIn(box);
        new BlackBoxHelper(app).startBlackBoxService(app, "5001A1B2C3", ADDRESS, "Truck 7", "PLATE7", VIN);
        waitFor(() -> "Connected".equals(SharedPrefUtil.getSetting(app, "STATUS", "")));
        waitFor(() -> box.commands.stream().anyMatch(c -> c.startsWith("TIM;"))); // logged in: LGN, then PTH..., then TIM...

        drive(() -> box.report(40, 120000, 1234.5, true));
        waitFor(() -> box.acks >= 2); // each device frame acknowledged
        waitFor(() -> BlackBoxValues.INSTANCE.odometer > 0); // on J1939 the first frame only sets the box's mileage; the next is read after its ack
        assertEquals(40, BlackBoxValues.INSTANCE.vehicleSpeed, 0.1);
        assertEquals(120000, BlackBoxValues.INSTANCE.odometer, 0.05);
        assertEquals(1234.5, BlackBoxValues.INSTANCE.totalEngineHours, 0.01);
        String[] row = telemetry("Driving");
        assertEquals(40, Double.parseDouble(row[0].split(" ")[0]), 0.1);
        assertEquals(1234.5, Double.parseDouble(row[2].split(" ")[0]), 0.01);

        box.report(0, 120000, 1234.5, false);
        waitFor(() -> BlackBoxValues.INSTANCE.isIgnitionOff);
    }

    /** The firmware update for ULBotech: its VER reply leads to the firmware check (hexFile); confirmed, the image goes to the box in chunks. */
    @Test
    public void ulbotechFirmwareUpdate() throws Exception {
        // The image is kept as text, so the bytes the box receives can be compared with it
        // exactly.
        String hex = ":10000000000102030405060708090A0B0C0D0E0F78\n:10001000101112131415161718191A1B1C1D1E1F68\n:00000001FF\n";
        // Offers a new firmware version under "5001", the leading digits of the box serial used
        // below. stop() clears it afterwards.
        server.addFirmware("5001", "V2.0.0", hex);
        IDDLDbAdapter.getInstance(app).rawQuery("UPDATE Vehicle SET Protocol = 'J1939CAN29.250' WHERE uuid = ?",
                new String[]{SharedPrefUtil.getSetting(app, "BBUuid", "")}).moveToFirst();
        ULBotechBox box = new ULBotechBox("5001A1B2C3", VIN);
        plugIn(box);
        new BlackBoxHelper(app).startBlackBoxService(app, "5001A1B2C3", ADDRESS, "Truck 7", "PLATE7", VIN);
        // The update waits for the driver to confirm the BootLoaderProcess dialog.
        confirm("BootLoaderProcess");
        waitFor(() -> ShadowToast.showedToast("The Firmware is successfully Updated. Please wait a minute for the ELD PlugIn Device to activate."));
        // The chunks the box received, joined together, must equal the offered image byte for
        // byte.
        assertEquals(hex, box.firmware.toString("US-ASCII"));
    }

    @Test
    public void elmSession() throws Exception {
        ElmBox box = new ElmBox(VIN);
        plugIn(box);
        // The values are set before the service starts, so the box answers the first polls with
        // them.
        box.report(40, 1000, 1500, true);
        new BlackBoxHelper(app).startBlackBoxService(app, "Viecar01", ADDRESS, "Truck 7", "PLATE7", VIN);
        waitFor(() -> "Connected".equals(SharedPrefUtil.getSetting(app, "STATUS", "")));

        waitFor(() -> box.commands.contains("0902")); // the box gives no VIN over OBD: the driver confirms the vehicle's
        // Confirming the VIN dialog is what lets the session lock and start the ELD.
        confirm("Vin");
        waitFor(() -> telemetry("Driving") != null);
        assertTrue(ShadowToast.showedToast("ELD Started Successfully."));
        // After the confirmation, VINLOCK is "true" even though the box never reported a VIN.
        assertEquals("true", SharedPrefUtil.getSetting(app, "VINLOCK", ""));
        assertEquals(40, BlackBoxValues.INSTANCE.vehicleSpeed, 0.5);
        assertEquals(40, Double.parseDouble(telemetry("Driving")[0].split(" ")[0]), 0.5);
        waitFor(() -> BlackBoxValues.INSTANCE.odometer > 0); // read after the speed and rpm of each round
        assertEquals(1000, BlackBoxValues.INSTANCE.odometer, 0.5);
        assertFalse(BlackBoxValues.INSTANCE.isIgnitionOff);

        box.report(0, 1000, 0, false); // the next polling round: "NO DATA"
        waitFor(() -> BlackBoxValues.INSTANCE.isIgnitionOff);
        // Ignition off also writes its own "Ignition Off" Telemetry row.
        waitFor(() -> telemetry("Ignition Off") != null);
    }

    @Test
    public void ulbotechUsbSession() throws Exception {
        IDDLDbAdapter.getInstance(app).rawQuery("UPDATE Vehicle SET Protocol = 'J1939CAN29.250' WHERE uuid = ?",
                new String[]{SharedPrefUtil.getSetting(app, "BBUuid", "")}).moveToFirst();
        // Selects the "Serial Port" connection type. The address passed below is then "1155", the
        // same number as this USB device's vendor id.
        SharedPrefUtil.setSetting(app, "ConnectionType", "Serial Port");
        // One CDC data interface with bulk endpoints. 0x81 has the IN direction bit set and 0x01
        // is OUT, each with 64-byte packets.
        UsbInterface port = new UsbInterface(0, 0, "CDC Data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        port.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "", 0, 50);
        configuration.setInterfaces(new Parcelable[]{port});
        // Vendor 1155 and product 22336, with the serial "1155A1B2C3" that the box and the service
        // start also use.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 1155, 22336, 0, 0, 0, "ULBotech", "T-Box", "1.0",
                new UsbConfiguration[]{configuration}, "1155A1B2C3", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override public String getSerial(String packageName) { return "1155A1B2C3"; }
                });
        // The second argument marks the attached device as already permitted.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        UsbService usb = Robolectric.setupService(UsbService.class);
        // Binding to UsbService now returns this service instance, so the test can reach its
        // connection.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UsbService.class), usb.onBind(new Intent()));
        ULBotechBox box = new ULBotechBox("1155A1B2C3", VIN);
        new BlackBoxHelper(app).startBlackBoxService(app, "1155A1B2C3", "1155", "Truck 7", "PLATE7", VIN);
        // Idling lets the service start and bind before the permission broadcast arrives.
        shadowOf(Looper.getMainLooper()).idle();
        app.sendBroadcast(new Intent(UsbService.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true)); // the user allows
        waitFor(() -> "Connected".equals(SharedPrefUtil.getSetting(app, "STATUS", "")));
        // The box reads what the app writes to the connection, and each of its writes becomes
        // incoming data for the app.
        box.connect(shadowOf(usb.getUsbDeviceConnection()).getOutgoingDataStream(), new OutputStream() {
            // Single-byte writes are wrapped so that they take the same array path.
            @Override public void write(int b) { write(new byte[]{(byte) b}); }
            @Override public void write(byte[] b) { shadowOf(usb.getUsbDeviceConnection()).writeIncomingData(b); }
        }, 64);
        waitFor(() -> box.commands.stream().anyMatch(c -> c.startsWith("TIM;"))); // logged in: LGN, then PTH..., then TIM...

        drive(() -> box.report(40, 120000, 1234.5, true));
        waitFor(() -> box.acks >= 2);
        assertEquals(40, BlackBoxValues.INSTANCE.vehicleSpeed, 0.1);
        assertEquals(120000, BlackBoxValues.INSTANCE.odometer, 0.05);
        assertEquals(1234.5, BlackBoxValues.INSTANCE.totalEngineHours, 0.01);

        box.report(0, 120000, 1234.5, false);
        waitFor(() -> BlackBoxValues.INSTANCE.isIgnitionOff);
    }

    @Test
    public void otherBoxSession() throws Exception {
        // No plug-in answers on this socket, so the session can only start through the driver's
        // VIN confirmation.
        ShadowBluetoothSocket socket = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
                .createRfcommSocketToServiceRecord(UUID.randomUUID()));
        new BlackBoxHelper(app).startBlackBoxService(app, "BB1234", ADDRESS, "Truck 7", "PLATE7", VIN);
        waitFor(() -> "Connected".equals(SharedPrefUtil.getSetting(app, "STATUS", "")));
        confirm("Vin");
        waitFor(() -> ShadowToast.showedToast("ELD Started Successfully.")); // shown after the "ELD Start" row is written
        assertNotNull(telemetry("ELD Start"));
        assertEquals("true", SharedPrefUtil.getSetting(app, "ELD", ""));
        assertEquals("true", SharedPrefUtil.getSetting(app, "VINLOCK", ""));
        // Takes everything the app wrote to the socket so far; it must be the lock command alone.
        byte[] sent = new byte[socket.getOutputStreamSink().available()];
        socket.getOutputStreamSink().read(sent);
        assertEquals("K" + VIN + "\r", new String(sent, "US-ASCII")); // the box is told the VIN it is locked to

        socket.getInputStreamFeeder().close(); // unplugged
        waitFor(() -> "Disconnected".equals(SharedPrefUtil.getSetting(app, "STATUS", "")));
    }

    /** The driver confirms the dialog of the given type that the session opens. */
    private void confirm(String type) throws InterruptedException {
        // A one-element array lets the lambda keep the intent it last saw.
        Intent[] dialog = new Intent[1];
        // Each poll takes the next started activity. An intent of another type is dropped, and
        // polling goes on until a dialog of the wanted type appears.
        waitFor(() -> (dialog[0] = shadowOf(app).getNextStartedActivity()) != null && type.equals(dialog[0].getStringExtra("ConfirmType")));
        // Building the dialog activity from the captured intent and pressing its positive button
        // is the driver's confirmation.
        Robolectric.buildActivity(BBDialogActivity.class, dialog[0]).setup().get().findViewById(R.id.positiveButton).performClick();
    }

    /** The app's UART service bound and the plug-in's GATT standing in for the device's on connect. */
    private void plugIn(BleBox box) {
        // The real UartService is bound, so the app's bind gets this instance.
        UartService uart = Robolectric.setupService(UartService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UartService.class), uart.onBind(new Intent()));
        // On the app's GATT connect, the plug-in's service is made discoverable and the box keeps
        // the app's callback to reply through. Only then does the box become the gatt's callback
        // to catch the app's writes. Swapping the last two steps would hand the box its own
        // callback.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(box.service());
            box.connect(gatt, shadowOf(gatt).getGattCallback());
            shadowOf(gatt).setGattCallback(box);
        });
    }

    /** Two reports while driving: the first starts the ELD, the second is recorded as Driving telemetry. */
    private void drive(Runnable report) throws InterruptedException {
        report.run();
        // Waiting for ELD between the two reports keeps the second from being handled before the
        // ELD has started.
        waitFor(() -> "true".equals(SharedPrefUtil.getSetting(app, "ELD", "")));
        report.run();
        waitFor(() -> telemetry("Driving") != null);
        assertTrue(ShadowToast.showedToast("ELD Started Successfully."));
    }

    /** Speed, Odometer, Total_Engine_Hours of the latest Telemetry row of a type, or null. */
    private String[] telemetry(String type) {
        try (Cursor c = IDDLDbAdapter.getInstance(app).rawQuery(
                "SELECT Speed, Odometer, Total_Engine_Hours FROM Telemetry WHERE Type = ? ORDER BY Date DESC", new String[]{type})) {
            return c != null && c.moveToFirst() ? new String[]{c.getString(0), c.getString(1), c.getString(2)} : null;
        }
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each wait gets 15 seconds; after that the assertion fails with "timed out".
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Idling runs main-looper work the session posted, and the sleep gives other threads
            // time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // A final idle lets effects of the condition being met, such as toasts, finish before the
        // caller's assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
