/*
 * Robolectric tests that run MainActivity and BleService against stub BLE readers. Each test
 * starts from reset statics, a granted fine-location permission and Bluetooth switched on. Most
 * tests then call start to store a registered pass and launch the screen and service. The meets,
 * advertises and near helpers re-advertise the stub reader on every looper round, and serve also
 * answers its connection. Each test checks the status texts, the background colour, scanner
 * callbacks and the reader's connection and grant counters. Teardown zeroes the activity's
 * lastSeenTime and destroys every service still held in services.
 */
package com.zenlara.nyx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;

import app.credential.NyxSettings;
import app.securestore.BleLatch;
import app.securestore.LatchComponent;

import com.galvavel.leafble.LocationPermission;
import com.zenlara.nyx.mainview.MainActivity;
import com.zenlara.nyx.service.BleService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import stubs.BleReader;

/** The pass over Bluetooth LE, long-range readers, the location permission. */
public class BleTest extends AppTestBase {
    /**
     * Static and never reset, so it keeps counting across tests; each reader made in a run gets a
     * distinct address suffix and id byte.
     */
    private static int readers;
    /**
     * Holds every service controller a test starts, for teardown to destroy; tests that destroy
     * one themselves remove it first so it is not destroyed twice.
     */
    protected List<ServiceController<? extends Service>> services = new ArrayList<>();
    protected MainActivity main;
    private org.robolectric.android.controller.ActivityController<MainActivity> activity;

    @Before
    public void bluetoothOn() {
        // These statics outlive a test in the same JVM, so they are set back to false here;
        // otherwise one test's adapter, permission or service state would leak into the next.
        resetStatic(BleService.class, "isServiceRunning", false);
        resetStatic(BleLatch.class, "bleEnabled", false);
        resetStatic(BleLatch.class, "permissionGranted", false);
        resetStatic(BleLatch.class, "serviceRunning", false);
        // Granted by default; tests that need the refusal call denyPermissions after this runs.
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        BleReader.phoneBluetooth(app, true);
    }

    @After
    public void stopServices() throws ReflectiveOperationException {
        // the app's hide timer outlives its activity and posts to the next test's bus; zero stills it
        java.lang.reflect.Field lastSeen = MainActivity.class.getDeclaredField("lastSeenTime");
        lastSeen.setAccessible(true);
        // main stays null in tests that never launch the activity, such as the sticky-restart
        // test.
        if (main != null) {
            lastSeen.setLong(main, 0L);
        }
        // Destroying the services here stops any scan or connection they left open before the next
        // test.
        for (ServiceController<? extends Service> service : services) {
            service.destroy();
        }
    }

    /** Starts the app with a registered pass on the given range, and the host its BLE service. */
    protected void start(int readRange, int longRangeMode, int timeoutMode) throws Exception {
        // registeredPass stores the settings with modes 1 and 3, so the next line overwrites them
        // with the modes this test asks for.
        registeredPass(app, readRange);
        NyxSettings.INSTANCE.storeSettings(app, readRange, longRangeMode, timeoutMode);
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        main = activity.get();
        // Tests expect exactly one controller back, the BLE service.
        services.addAll(BleReader.startServices(app));
    }

    protected BleReader reader(String name, int rssi) {
        // For example, when the counter reaches 1 the reader gets address AA:BB:CC:00:00:01 and an
        // id ending in 1.
        readers++;
        return new BleReader(app, name, rssi, String.format("AA:BB:CC:00:00:%02X", readers),
                new byte[] {1, 2, 3, 4, 5, 6, 7, (byte) readers});
    }

    /**
     * A scan counts as running while the shadow LE scanner holds at least one registered callback.
     */
    protected boolean scanning() {
        return !shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()
                .getBluetoothLeScanner()).getScanCallbacks().isEmpty();
    }

    /** Keeps the reader in range until the condition holds (true) or ten seconds pass. */
    protected boolean meets(BleReader reader, java.util.function.BooleanSupplier condition) {
        // The reader is re-advertised on each round so it stays in range; serve lets it answer a
        // connection made since the last round.
        return await(() -> {
            reader.advertise(app);
            reader.serve();
            return condition.getAsBoolean();
        });
    }

    /** Keeps the reader advertising, without answering a connection, until the condition holds. */
    protected boolean advertises(BleReader reader, java.util.function.BooleanSupplier condition) {
        return await(() -> {
            reader.advertise(app);
            return condition.getAsBoolean();
        });
    }

    /** Keeps the reader in range for about the given time. */
    protected void near(BleReader reader, long millis) {
        keep(millis, () -> {
            reader.advertise(app);
            reader.serve();
        });
    }

    /**
     * The layout background must be a ColorDrawable for this cast, and tests compare it with
     * colour resources.
     */
    private int background() {
        return ((ColorDrawable) main.findViewById(R.id.main_layout).getBackground()).getColor();
    }

    @Test
    public void standardReaderInRangeGetsThePass() throws Exception {
        start(1, 1, 3);
        assertEquals(1, services.size());
        assertNotNull(shadowOf(services.get(0).get()).getLastForegroundNotification());
        // The service sets the status asynchronously, so the looper is run until the text appears.
        assertTrue(await(() -> text(main, R.id.label_status).equals(app.getString(R.string.pass_active) + " (BLE/SHORT)")));
        assertTrue(scanning());

        BleReader reader = reader("ETHS", -60);
        assertTrue(meets(reader, () -> reader.grants == 1));
        // The reader receives the device id that registeredPass stored.
        assertEquals("20001", reader.cardNumber);
        assertEquals(app.getString(R.string.pass_sent), text(main, R.id.sub_status));
        assertEquals(app.getColor(R.color.colorSuccess), background());
        // served just now: not reported again for six seconds, then served anew
        int connections = reader.connections;
        near(reader, 1500);
        assertEquals(connections, reader.connections);
        // idleFor advances the looper clock by six seconds without waiting in real time.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(meets(reader, () -> reader.grants == 2));
    }

    @Test
    public void thresholdFollowsTheReadRange() throws Exception {
        // On range 2 a reader at -80 is never connected but one at -79 is, so a reading has to be
        // strictly above -80.
        start(2, 1, 3);
        BleReader atThreshold = reader("ETHS", -80);
        near(atThreshold, 1500);
        assertEquals(0, atThreshold.connections);
        BleReader above = reader("ETHS", -79);
        assertTrue(meets(above, () -> above.grants == 1));
    }

    @Test
    public void rssiIsTheAverageOfTheLastTwoSamples() throws Exception {
        start(3, 1, 3);
        BleReader reader = reader("ETHS", -100);
        // The array index lets the lambda alternate samples, -70, -100, -70, and so on, on each
        // round.
        int[] samples = {-70, -100};
        int[] n = {0};
        // -70 and -100 average -85, above -86 on the long range; -100 twice is not
        near(reader, 1000);
        assertEquals(0, reader.connections);
        assertTrue(meets(reader, () -> {
            reader.rssi = samples[n[0]++ % 2];
            return reader.connections == 1;
        }));
        // samples more than a second apart never average: the older one has expired
        BleReader sparse = reader("ETHS", -50);
        // Advertised once and then served for 1.4 s, each sample arrives too late to pair with the
        // one before it; -50 alone clears any threshold shown here, so a single sample never
        // connects.
        for (int i = 0; i < 3; i++) {
            sparse.advertise(app);
            keep(1400, sparse::serve);
        }
        assertEquals(0, sparse.connections);
    }

    @Test
    public void failedExchangeShowsTheErrorAndScansAgain() throws Exception {
        start(1, 1, 3);
        BleReader reader = reader("ETHS", -50);
        // With the exchange failing, a connection still happens but no grant follows.
        reader.failExchange = true;
        assertTrue(meets(reader, () -> reader.connections == 1));
        assertEquals(app.getString(R.string.err), text(main, R.id.label_status));
        assertEquals(app.getColor(R.color.colorFailed), background());
        assertEquals(0, reader.grants);
        // After the error the scan must be running again.
        assertTrue(scanning());
    }

    @Test
    public void bluetoothOffStopsTheScanAndShowsIt() throws Exception {
        start(1, 1, 3);
        // The test first waits for a scan to start, so switching the adapter off has a scan to
        // stop.
        assertTrue(await(this::scanning));
        BleReader.phoneBluetooth(app, false);
        assertTrue(await(() -> text(main, R.id.label_status).equals(app.getString(R.string.ble_disabled))));
        assertFalse(scanning());
        BleReader.phoneBluetooth(app, true);
        assertTrue(await(this::scanning));
    }

    @Test
    public void scanRunsOnlyWhileAdapterPermissionAndServiceAllStand() throws Exception {
        // Denied after bluetoothOn granted it, so the scan cannot start.
        shadowOf(app).denyPermissions("android.permission.ACCESS_FINE_LOCATION");
        start(1, 1, 3);
        // The looper runs for 200 ms so any scan start would have had time to happen.
        keep(200, () -> { });
        assertFalse(scanning());
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        // notifyIfGranted stores the context and, now that isGranted is true, posts
        // CoarseLocationGrantedEvent.
        LocationPermission.notifyIfGranted(main);
        assertTrue(await(this::scanning));
        // No looper run follows the destroy, so the scan has to stop during onDestroy itself.
        services.remove(0).destroy();
        assertFalse(scanning());
    }

    private boolean longRangeShown() {
        return shown(main, R.id.button_intent) && shown(main, R.id.text_long_range);
    }

    @Test
    public void longRangeReaderWaitsForUnlockThenConnects() throws Exception {
        // Long-range mode 2: an ETLR reader at -90 only shows the controls until unlock is tapped.
        start(1, 2, 3);
        BleReader reader = reader("ETLR", -90);
        assertTrue(advertises(reader, this::longRangeShown));
        assertEquals("Long range reader detected.\nTap unlock to authenticate.", text(main, R.id.text_long_range));
        assertEquals(app.getString(R.string.long_ble_active_sub), text(main, R.id.sub_status));
        // The reader is now served too, yet no connection is made without the tap.
        near(reader, 500);
        assertEquals(0, reader.connections);

        // gone for five seconds the controls hide; back in range they show again
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(await(() -> !longRangeShown()));
        assertTrue(advertises(reader, this::longRangeShown));

        // Tapping unlock lets the next advertisement connect and send the pass.
        main.findViewById(R.id.button_intent).performClick();
        assertTrue(meets(reader, () -> reader.grants == 1));
    }

    @Test
    public void serviceRestartedWithoutIntentOrPassGivesUpTheConnection() throws Exception {
        // the system restarts the sticky service with no intent, and no pass is registered
        ServiceController<BleService> restarted = Robolectric.buildService(BleService.class).create();
        services.add(restarted);
        // With a null intent the service still answers START_STICKY.
        assertEquals(Service.START_STICKY, restarted.get().onStartCommand(null, 0, 1));
        // No activity runs here to post the permission, so the permission component is opened
        // directly.
        BleLatch.INSTANCE.update(LatchComponent.PERMISSION, true);
        BleReader reader = reader("ETHS", -50);
        assertTrue(meets(reader, () -> reader.connections == 1));
        // no pass to present: the phone gives up the connection
        assertTrue(await(() -> !shadowOf(reader.gatts().get(0)).isConnected()));
        assertEquals(0, reader.grants);
    }

    @Test
    public void stoppingTheServiceClosesAnOpenConnection() throws Exception {
        start(1, 1, 3);
        BleReader reader = reader("ETHS", -50);
        // Only advertised and never served, so the connection is open but no exchange answers.
        assertTrue(advertises(reader, () -> !reader.gatts().isEmpty()));
        services.remove(0).destroy();
        assertTrue(shadowOf(reader.gatts().get(0)).isClosed());
    }

    @Test
    public void automaticModeSendsByItselfAndControlsHideWhenTheReaderLeaves() throws Exception {
        // Timeout mode 0: the ETLR reader is sent the pass without any tap.
        start(1, 1, 0);
        BleReader reader = reader("ETLR", -90);
        assertTrue(meets(reader, () -> reader.grants == 1));
        // a timed mode sends at once too; the count then shows no more than the minute left, and
        // five seconds without the reader hide the controls
        activity.destroy();
        stopServices();
        services.clear();
        start(1, 1, 1);
        BleReader other = reader("ETLR", -90);
        assertTrue(meets(other, () -> other.grants == 1));
        List<String> counts = new ArrayList<>();
        // Sixty rounds of 100 ms looper time, about six seconds, keep the reader served while each
        // shown count is collected.
        for (int tick = 0; tick < 60; tick++) {
            other.advertise(app);
            other.serve();
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            String shown = text(main, R.id.text_long_range);
            if (shown.contains("Time out = ")) {
                counts.add(shown.substring(shown.indexOf("= ") + 2));
            }
        }
        assertTrue(longRangeShown() && !counts.isEmpty());
        for (String count : counts) {
            // A count "m:ss" is turned into seconds, for example "0:59" gives 59, which must be at
            // most 60.
            String[] minutesSeconds = count.split(":");
            assertTrue(count, Long.parseLong(minutesSeconds[0]) * 60 + Long.parseLong(minutesSeconds[1]) <= 60);
        }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(await(() -> !longRangeShown()));
    }

    @Test
    public void locationPermissionIsAskedForUntilGrantedThenThePassIsFetched() {
        // No start call here, so no pass is stored and the activity asks for the permission.
        shadowOf(app).denyPermissions("android.permission.ACCESS_FINE_LOCATION");
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        String[] fine = {"android.permission.ACCESS_FINE_LOCATION"};
        // Two refusals in a row must each bring up a new request dialog.
        for (int refusal = 0; refusal < 2; refusal++) {
            android.app.AlertDialog ask = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(ask.isShowing());
            assertEquals(app.getString(R.string.background_location_permission_title),
                    shadowOf(ask).getTitle().toString());
            ask.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
            keep(50, () -> { });
            assertEquals(fine[0], shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
            // A result of -1, PERMISSION_DENIED, for request code 100 simulates the user refusing.
            main.onRequestPermissionsResult(100, fine, new int[] {-1});
            assertTrue(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != ask);
        }
        shadowOf(app).grantPermissions(fine);
        // A result of 0 is PERMISSION_GRANTED.
        main.onRequestPermissionsResult(100, fine, new int[] {0});
        // The watcher is attached before pause and resume, so the first text set on resume is
        // recorded.
        List<String> states = recordStatus(main);
        controller.pause().resume();
        assertEquals(app.getString(R.string.getting_pass), states.get(0));
    }
}
