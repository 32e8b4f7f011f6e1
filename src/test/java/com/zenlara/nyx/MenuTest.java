/*
 * Drives the main screen's navigation drawer and the dialogs its items open, each test starting
 * from a registered pass and a MainActivity built through setup(). Items are chosen through the
 * NavigationView's menu with select. Dialogs are reached through ShadowDialog's and
 * ShadowAlertDialog's latest-dialog lookups, so each check reads whichever dialog the last select
 * produced. Settings dialogs are checked by tapping list items and then pressing OK, cancelling or
 * going back. The shared CredentialStore, SecureStore and NyxSettings singletons are then read
 * back, at times after reloading them from the app.
 */
package com.zenlara.nyx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import app.credential.CredentialStore;
import app.credential.NyxSettings;
import app.securestore.SecureStore;

import com.google.android.material.navigation.NavigationView;
import com.zenlara.nyx.mainview.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The drawer menu and its dialogs. */
public class MenuTest extends AppTestBase {
    /**
     * Built anew before each test; drawer and select look up their views in this activity.
     */
    private MainActivity main;

    @Before
    public void startWithAPass() {
        // The pass is registered before the activity is built, so the activity starts with a pass
        // in place. The later dialogs expect its Format W36-9 and Pass ID 20001.
        registeredPass(app, 4);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private DrawerLayout drawer() {
        return main.findViewById(R.id.drawer_layout);
    }

    /** The drawer slides a step each frame the window draws; true once it is fully open or shut. */
    private boolean drawerSettles(boolean open) {
        return await(() -> {
            // Called inside the polled check, so the drawer's slide moves on one step each time
            // the check runs instead of waiting for frames to be drawn.
            drawer().computeScroll();
            // Open waits for isDrawerOpen. Shut waits until the drawer is not visible at all,
            // which is stricter than not open while it is still sliding out.
            return open ? drawer().isDrawerOpen(android.view.Gravity.START)
                    : !drawer().isDrawerVisible(android.view.Gravity.START);
        });
    }

    /**
     * performIdentifierAction runs the item as if tapped. The reset test selects without opening
     * the drawer, so the drawer need not be open first.
     */
    private void select(int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        keep(50, () -> { });
    }

    private static String message(Dialog dialog) {
        // Reads the standard message view of a dialog built with a plain message; a dialog without
        // that view makes getText throw a NullPointerException.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void toggleOpensTheDrawerBackClosesItAndItemsOpenTheirDialogs() {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        View toggle = null;
        // Keeps the last ImageButton among the toolbar's children, taken as the drawer toggle. If
        // there is none, toggle stays null and the click below throws.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            toggle = toolbar.getChildAt(i) instanceof android.widget.ImageButton ? toolbar.getChildAt(i) : toggle;
        }
        toggle.performClick();
        assertTrue(drawerSettles(true));
        // Back with the drawer open only closes the drawer, which the isFinishing check confirms.
        main.onBackPressed();
        assertTrue(drawerSettles(false));
        assertFalse(main.isFinishing());

        // Opened without animation, so the item is picked from an already open drawer, and the
        // drawerSettles(false) after it shows that picking an item closes the drawer.
        drawer().openDrawer(android.view.Gravity.START, false);
        select(R.id.menu_about);
        // The about dialog shows the version string, a space, then 2.5.
        assertEquals(app.getString(R.string.version) + " 2.5", message(ShadowDialog.getLatestDialog()));
        assertTrue(drawerSettles(false));

        select(R.id.menu_view_device_id);
        // Format and Pass ID come from the pass registered before the test, on two lines.
        assertEquals("Format = W36-9\nPass ID = 20001", message(ShadowDialog.getLatestDialog()));

        // With the drawer shut, Back now reaches the activity and finishes it, unlike the first
        // Back.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void resetDataAsksAndYesClearsBothStoresAndFetchesAnew() throws Exception {
        select(R.id.menu_delete_data);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The negative answer closes the question and leaves the pass: reloading CredentialStore
        // from the app still finds it registered.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        keep(50, () -> { });
        assertFalse(ask.isShowing());
        CredentialStore.INSTANCE.load(app);
        assertTrue(CredentialStore.INSTANCE.isRegistered());

        // The cloud is started and location permission granted before the positive answer, because
        // after the reset the status label moves to getting the pass.
        startCloud();
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        select(R.id.menu_delete_data);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        keep(50, () -> { });
        assertTrue(SecureStore.INSTANCE.validate(app));
        assertEquals(app.getString(R.string.getting_pass), text(main, R.id.label_status));
        // the cloud gives a new pass, and the next start still finds it in the store
        assertTrue(await(() -> shadowOf(main).peekNextStartedActivity() != null));
        byte[] fetched = CredentialStore.INSTANCE.getAccessKmd();
        // The new access kmd is checked only for its 16-byte length, since its contents come from
        // the cloud.
        assertEquals(16, fetched.length);
        Robolectric.buildActivity(MainActivity.class).create();
        assertArrayEquals(fetched, CredentialStore.INSTANCE.getAccessKmd());
    }

    @Test
    public void longRangeModeStoresTheChoiceOnOkOnly() {
        select(R.id.set_long_range_mode);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        // Position 3 is checked on first open. OK without a tap later stores LongRangeOff with the
        // 5 minute timeout, so this position matches the stored defaults.
        assertEquals(3, list.getCheckedItemPosition());
        // Tapping item 8 only raises the Manual toast; nothing is stored until OK.
        shadowOf(dialog).clickOnItem(8);
        assertEquals("Manual", ShadowToast.getTextOfLatestToast());
        // a tap outside closes the dialog and stores nothing
        dialog.cancel();
        assertEquals(NyxSettings.INSTANCE.getLongRangeOff(), NyxSettings.INSTANCE.getLongRangeMode());
        // OK without a tap stores what is checked, not the cancelled tap
        select(R.id.set_long_range_mode);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        keep(50, () -> { });
        assertEquals(NyxSettings.INSTANCE.getLongRangeOff(), NyxSettings.INSTANCE.getLongRangeMode());
        assertEquals(NyxSettings.INSTANCE.getTimeout5Min(), NyxSettings.INSTANCE.getLongRangeTimeoutMode());

        select(R.id.set_long_range_mode);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 picks a 1 minute timeout. After OK and a reload, the mode is still LongRangeOff
        // and the timeout mode is Timeout1Min.
        shadowOf(dialog).clickOnItem(1);
        assertEquals("Time out 1 Minutes", ShadowToast.getTextOfLatestToast());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        keep(50, () -> { });
        NyxSettings.INSTANCE.loadSettings(app);
        assertEquals(NyxSettings.INSTANCE.getLongRangeOff(), NyxSettings.INSTANCE.getLongRangeMode());
        assertEquals(NyxSettings.INSTANCE.getTimeout1Min(), NyxSettings.INSTANCE.getLongRangeTimeoutMode());
        // 1 minute × 60 s × 1000 ms gives 60000.
        assertEquals(60000, NyxSettings.INSTANCE.getLongRangeTimeoutMillis());

        select(R.id.set_long_range_mode);
        // The checked position now follows the stored choice, 1, not the first-open 3.
        assertEquals(1, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
    }

    @Test
    public void readRangeSwitchesBetweenNfcAndBle() throws Exception {
        select(R.id.set_read_range);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Position 0 is checked. OK without a tap and a later tap on 0 both store RangeMax.
        assertEquals(0, dialog.getListView().getCheckedItemPosition());
        shadowOf(dialog).clickOnItem(3);
        // The tap itself only raises this toast.
        assertEquals("Clicked on BLE(Long)", ShadowToast.getTextOfLatestToast());
        // Back stores nothing, and OK without a tap then keeps what is checked
        dialog.onBackPressed();
        select(R.id.set_read_range);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        keep(50, () -> { });
        assertEquals(NyxSettings.INSTANCE.getRangeMax(), NyxSettings.INSTANCE.getReadRange());

        select(R.id.set_read_range);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(3);
        // Started services are cleared just before OK, so the service checked below can only have
        // been started by this choice.
        shadowOf(app).clearStartedServices();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        keep(50, () -> { });
        NyxSettings.INSTANCE.loadSettings(app);
        // Item 3 stores RangeFar with a threshold of -86.
        assertEquals(NyxSettings.INSTANCE.getRangeFar(), NyxSettings.INSTANCE.getReadRange());
        assertEquals(-86, NyxSettings.INSTANCE.getThreshold());
        // BLE now: the app asks for its BLE service
        assertEquals(com.zenlara.nyx.service.BleService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        select(R.id.set_read_range);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(3, dialog.getListView().getCheckedItemPosition());
        // Item 2 moves the threshold to -80; the read range itself is not checked here.
        shadowOf(dialog).clickOnItem(2);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        keep(50, () -> { });
        assertEquals(-80, NyxSettings.INSTANCE.getThreshold());

        select(R.id.set_read_range);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // This test never calls phoneNfc, so going back to item 0 (RangeMax) ends on the NFC error
        // status.
        shadowOf(dialog).clickOnItem(0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        keep(50, () -> { });
        assertEquals(NyxSettings.INSTANCE.getRangeMax(), NyxSettings.INSTANCE.getReadRange());
        assertEquals(app.getString(R.string.nfc_err), text(main, R.id.label_status));
    }
}
