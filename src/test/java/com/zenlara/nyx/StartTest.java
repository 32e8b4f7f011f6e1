/*
 * Checks the first and second launch of MainActivity with location permission granted. The first
 * launch initialises and unlocks the secure store, creates an identity public key and writes
 * default settings. With no cloud running, its status then moves from getting the pass to the
 * server error with Retry shown. A second activity built afterwards finds the store valid and the
 * same public key.
 */
package com.zenlara.nyx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.credential.IdentityKeys;
import app.credential.NyxSettings;
import app.securestore.SecureStore;

import com.zenlara.nyx.mainview.MainActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The launcher activity opens on a fresh and on an initialised store. */
public class StartTest extends AppTestBase {
    @Test
    public void firstStartInitialisesStoreAndNextStartUnlocksIt() {
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        assertTrue(!SecureStore.INSTANCE.isInitialized(app));

        // The lifecycle is split so recordStatus is attached before postCreate, resume and visible
        // run; the later check expects exactly two recorded states.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).create().start();
        MainActivity activity = first.get();
        List<String> states = recordStatus(activity);
        first.postCreate(null).resume().visible();
        assertTrue(SecureStore.INSTANCE.isInitialized(app));
        assertTrue(SecureStore.INSTANCE.validate(app));
        String identity = IdentityKeys.INSTANCE.getPublicKeyBase64();
        assertNotNull(identity);
        NyxSettings settings = NyxSettings.INSTANCE;
        // Defaults: RangeNear read range, threshold -72, long range off with a 5 minute timeout.
        assertEquals(settings.getRangeNear(), settings.getReadRange());
        assertEquals(-72, settings.getThreshold());
        assertEquals(settings.getLongRangeOff(), settings.getLongRangeMode());
        assertEquals(settings.getTimeout5Min(), settings.getLongRangeTimeoutMode());
        // no cloud is reachable: "getting pass", then the server-error state with Retry
        assertTrue(await(() -> text(activity, R.id.label_status).equals(app.getString(R.string.server_err))));
        assertEquals(List.of(app.getString(R.string.getting_pass), app.getString(R.string.server_err)), states);
        assertTrue(shown(activity, R.id.button_retry));
        // The first activity is taken down fully before the second is built.
        first.pause().stop().destroy();

        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The same public key shows the identity was loaded, not made again.
        assertTrue(SecureStore.INSTANCE.validate(second));
        assertEquals(identity, IdentityKeys.INSTANCE.getPublicKeyBase64());
    }
}
