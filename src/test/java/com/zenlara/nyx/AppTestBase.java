package com.zenlara.nyx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import app.credential.CredentialStore;
import app.credential.NyxSettings;
import app.securestore.SecureStore;

import com.zenlara.nyx.mainview.MainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AndroidKeyStoreProvider;

/** Shared set-up: the key store stand-in in this sandbox, and helpers to drive the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;

    @Before
    public void installHost() {
        AndroidKeyStoreProvider.install();
        app = RuntimeEnvironment.getApplication();
        EventBus.clearCaches();
        // a fresh process has a fresh default bus: drop the subscribers of earlier tests
        try {
            java.lang.reflect.Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the cloud stand-in for one test; stopped after it. */
    protected stubs.CloudServer cloud;

    protected void startCloud() throws Exception {
        cloud = stubs.CloudServer.start(8080);
    }

    protected stubs.AccessServer access;

    protected void startAccessServer() throws Exception {
        access = stubs.AccessServer.start(9500);
    }

    @org.junit.After
    public void stopServers() throws Exception {
        if (cloud != null) {
            cloud.stop();
            cloud = null;
        }
        if (access != null) {
            access.stop();
            access = null;
        }
    }

    /**
     * Stores a pass registered with the access server, as fetching, registering and a cloud
     * refresh leave it: the device uid, access and keyset payloads from the cloud stand-in's
     * derivation, and the given settings.
     */
    protected static byte[] registeredPass(android.content.Context context, int readRange) {
        SecureStore.INSTANCE.initialize(context, "examplecorp".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        CredentialStore store = CredentialStore.INSTANCE;
        byte[] uid = {0x10, 0x20, 0x30, 0x40, 0x50, 0x60, 0x70, (byte) 0x80};
        store.setDeviceIdBytes(uid);
        store.setDeviceId("20001");
        store.setAccessKmd(stubs.CloudServer.kmdFor(uid));
        store.setAccessCp(stubs.CloudServer.cpFor("W36-9", 20001));
        store.setKeysetKmd(stubs.CloudServer.kmdFor(uid));
        store.setKeysetCp(stubs.CloudServer.cpFor("KEYSET", 20001));
        store.getCredentialResult()[0] = (byte) store.getStatusRegistered();
        store.save(context);
        NyxSettings.INSTANCE.storeSettings(context, readRange, 1, 3);
        return uid;
    }

    /** Sets a static field back to its start value, as a fresh process would have it. */
    protected static void resetStatic(Class<?> owner, String name, Object value) {
        try {
            java.lang.reflect.Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds or ten seconds pass. */
    protected static boolean await(BooleanSupplier condition) {
        long end = System.nanoTime() + 10_000_000_000L;
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return false;
    }

    /** Collects each text that the status line shows from now on. */
    protected static List<String> recordStatus(MainActivity activity) {
        List<String> states = new ArrayList<>();
        ((TextView) activity.findViewById(R.id.label_status)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                states.add(s.toString());
            }
        });
        return states;
    }

    /** Runs the main looper (and the given step) for about the given time. */
    protected static void keep(long millis, Runnable step) {
        long end = System.nanoTime() + millis * 1_000_000L;
        while (System.nanoTime() < end) {
            step.run();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    protected static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static boolean shown(android.app.Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
