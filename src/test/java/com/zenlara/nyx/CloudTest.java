package com.zenlara.nyx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.cloud.CloudRegistrar;
import app.cloud.EventType;
import app.cloud.NyxApiEvent;
import app.credential.CredentialStore;
import app.credential.IdentityKeys;
import app.credential.ServerIdentity;
import app.securestore.SecureStore;

import com.zenlara.nyx.createpassid.CreateActivity;
import com.zenlara.nyx.mainview.MainActivity;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.CloudServer;

/** Fetching the pass through RemoteCloudApi from MainActivity, and CloudRegistrar. */
public class CloudTest extends AppTestBase {
    /**
     * Registers itself on the default bus when built; installHost reset the bus, so only this
     * test's subscribers receive events.
     */
    public static final class Recorder {
        /**
         * The list tolerates adding from one thread while the test reads it from another.
         */
        final List<EventType> events = new CopyOnWriteArrayList<>();

        Recorder() {
            EventBus.getDefault().register(this);
        }

        @Subscribe
        public void on(NyxApiEvent event) {
            events.add(event.getType());
        }
    }

    private MainActivity launch() {
        // With the permission granted the activity goes straight to fetching instead of showing
        // the permission dialog.
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static boolean opened(MainActivity activity, Class<?> next) {
        // peek leaves the intent queued, so await can poll it repeatedly.
        Intent intent = shadowOf(activity).peekNextStartedActivity();
        return intent != null && intent.getComponent().getClassName().equals(next.getName());
    }

    private static boolean showsServerError(MainActivity activity) {
        return text(activity, R.id.label_status).equals(activity.getString(R.string.server_err))
                && shown(activity, R.id.button_retry);
    }

    @Test
    public void fetchesThePassAndOpensTheRegistrationForm() throws Exception {
        startCloud();
        MainActivity activity = launch();
        assertTrue(await(() -> opened(activity, CreateActivity.class)));
        CredentialStore store = CredentialStore.INSTANCE;
        byte[] uid = store.getDeviceIdBytes();
        // The fetched device uid is eight bytes.
        assertEquals(8, uid.length);
        assertArrayEquals(CloudServer.kmdFor(uid), store.getAccessKmd());
        // The access payload is "W36-9;" followed by the device id, the form cpFor gives.
        assertEquals("W36-9;" + store.getDeviceId(), new String(store.getAccessCp(), StandardCharsets.UTF_8));
        // the values were saved: a reload from the secure store gives them back
        store.setDeviceId("");
        store.load(activity);
        assertTrue(Integer.parseInt(store.getDeviceId()) >= 20001);
        // Fetched but not yet registered, which is why the registration form opens.
        assertFalse(store.isRegistered());
    }

    @Test
    public void serverDownShowsRetryAndRetryGoesThrough() throws Exception {
        // No cloud is running, so the first fetch fails.
        MainActivity activity = launch();
        assertTrue(await(() -> showsServerError(activity)));
        startCloud();
        activity.findViewById(R.id.button_retry).performClick();
        assertTrue(await(() -> opened(activity, CreateActivity.class)));
    }

    @Test
    public void unknownDeviceGivesTheServerErrorScreen() throws Exception {
        startCloud();
        MainActivity activity = launch();
        assertTrue(await(() -> opened(activity, CreateActivity.class)));
        // A uid the cloud never issued makes the refresh fail.
        CredentialStore.INSTANCE.setDeviceIdBytes(new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
        activity.getNyxApi().refresh(activity);
        assertTrue(await(() -> showsServerError(activity)));
    }

    @Test
    public void cloudRegistrarRegistersThenRefreshes() throws Exception {
        startCloud();
        List<EventType> events = new Recorder().events;
        // No activity runs here, so the store and the identity keys are set up by hand.
        SecureStore.INSTANCE.initialize(app, "examplecorp".getBytes(StandardCharsets.UTF_8));
        IdentityKeys.INSTANCE.load(app);

        CloudRegistrar.INSTANCE.refresh(app);
        // Asserted without waiting: refreshing before registering posts ERROR before refresh
        // returns.
        assertEquals(List.of(EventType.ERROR), events);

        CloudRegistrar.INSTANCE.register(app);
        // Registering answers asynchronously, so the test waits for the second event.
        assertTrue(await(() -> events.size() == 2));
        assertEquals(EventType.REGISTER, events.get(1));
        ServerIdentity.INSTANCE.loadIdentity(app);
        assertTrue(ServerIdentity.INSTANCE.hasIdentity());
        assertEquals(CloudServer.NAME, ServerIdentity.INSTANCE.getServerName());

        CloudRegistrar.INSTANCE.refresh(app);
        assertTrue(await(() -> events.size() == 3));
        assertEquals(EventType.REFRESH, events.get(2));
        CredentialStore store = CredentialStore.INSTANCE;
        store.load(app);
        assertArrayEquals(CloudServer.kmdFor(store.getDeviceIdBytes()), store.getAccessKmd());
        assertArrayEquals(CloudServer.kmdFor(store.getDeviceIdBytes()), store.getKeysetKmd());
        assertEquals("KEYSET;" + store.getDeviceId(), new String(store.getKeysetCp(), StandardCharsets.UTF_8));
        assertArrayEquals(new byte[] {1}, store.getMeta());

        // a cloud that has lost the device answers in plain text: still the error event
        cloud.stop();
        startCloud();
        CloudRegistrar.INSTANCE.refresh(app);
        assertTrue(await(() -> events.size() == 4));
        assertEquals(EventType.ERROR, events.get(3));
    }
}
