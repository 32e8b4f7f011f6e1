package com.zenlara.nyx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Spinner;

import app.credential.CredentialStore;
import app.securestore.SecureStore;

import com.zenlara.nyx.createpassid.CreateActivity;
import com.zenlara.nyx.mainview.MainActivity;
import com.zenlara.nyx.service.BleService;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Registering the pass with the access server, and opening the app from a custom URL. */
public class CreateTest extends AppTestBase {
    /** Fetches a pass from the cloud stand-in and returns the form MainActivity opens. */
    private ActivityController<CreateActivity> fetchPassAndOpenForm() throws Exception {
        startCloud();
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Polled with peek, then consumed by get once the intent exists.
        assertTrue(await(() -> shadowOf(main).peekNextStartedActivity() != null));
        Intent form = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(CreateActivity.class, form).setup();
    }

    private static String submit(CreateActivity form, String device, String user, String key, int format) {
        ((EditText) form.findViewById(R.id.edit_device_no)).setText(device);
        ((EditText) form.findViewById(R.id.edit_user_no)).setText(user);
        ((EditText) form.findViewById(R.id.edit_user_key)).setText(key);
        ((Spinner) form.findViewById(R.id.spinner_format)).setSelection(format);
        // onCreatePressed is passed no view.
        form.onCreatePressed(null);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // A newer dialog replacing the progress one marks the end of the request.
        assertTrue(await(() -> ShadowDialog.getLatestDialog() != progress));
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(result.isShowing());
        // The progress dialog must be dismissed before the result shows.
        assertFalse(progress.isShowing());
        return shadowOf(result).getMessage().toString();
    }

    @Test
    public void registersThePassAndGoesOnToTheCommsSetUp() throws Exception {
        ActivityController<CreateActivity> controller = fetchPassAndOpenForm();
        startAccessServer();
        CreateActivity form = controller.get();
        // Format position 1 registers as "26" and stores card format "W26-3".
        assertEquals("Registration success", submit(form, "1", "1001", "123456", 1));
        String passId = CredentialStore.INSTANCE.getDeviceId();
        assertEquals("1/1001/" + passId + "/26", access.registered.get(0));
        assertEquals("W26-3", CredentialStore.INSTANCE.getCardFormat());
        // OK on a success finishes the form.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(await(form::isFinishing));
        controller.pause();
        // Checked after pause, because leaving the form is when the status is recorded.
        assertTrue(CredentialStore.INSTANCE.isRegistered());

        // prefilled from the store when the form opens again
        CreateActivity again = Robolectric.buildActivity(CreateActivity.class).setup().get();
        assertEquals("1001", ((EditText) again.findViewById(R.id.edit_user_no)).getText().toString());
        assertEquals(1, ((Spinner) again.findViewById(R.id.spinner_format)).getSelectedItemPosition());

        // a registered pass: the next start sets up the comms (BLE by default), not the cloud
        shadowOf(app).clearNextStartedActivities();
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent service = shadowOf(app).getNextStartedService();
        assertNotNull(service);
        assertEquals(BleService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void refusalsShowTheServersReasonAndLeaveThePassUnregistered() throws Exception {
        ActivityController<CreateActivity> controller = fetchPassAndOpenForm();
        startAccessServer();
        CreateActivity form = controller.get();
        assertEquals("Wrong user key", submit(form, "1", "1001", "999999", 0));
        assertEquals("Unknown device or user", submit(form, "9", "1001", "123456", 0));
        // A blank device id makes the next submit fail with "No pass ID".
        CredentialStore.INSTANCE.setDeviceId("");
        assertEquals("No pass ID", submit(form, "1", "1001", "123456", 0));
        // Position 0 leaves the format "W36-9".
        assertEquals("W36-9", CredentialStore.INSTANCE.getCardFormat());
        // OK after a refusal leaves the form open; leaving it records the pass unregistered
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        refusal.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(await(() -> !refusal.isShowing()));
        assertFalse(form.isFinishing());
        controller.pause();
        // After refusals, leaving the form stores the unregistered status.
        assertEquals(CredentialStore.INSTANCE.getStatusUnregistered(), CredentialStore.INSTANCE.getCredentialResult()[0]);
        assertTrue(access.registered.isEmpty());
    }

    @Test
    public void noAccessServerShowsCanNotConnected() throws Exception {
        ActivityController<CreateActivity> controller = fetchPassAndOpenForm();
        CreateActivity form = controller.get();
        // No access server was started, so the connection fails.
        assertEquals("Can not connected", submit(form, "1", "1001", "123456", 0));
        // left while connecting: the result finds the screen gone and shows nothing on it
        form.onCreatePressed(null);
        Dialog progress = ShadowDialog.getLatestDialog();
        controller.pause();
        keep(1500, () -> { });
        assertFalse(progress.isShowing());
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void customUrlResetsThePassAndSavesItsValues() {
        Intent url = new Intent(Intent.ACTION_VIEW, Uri.parse("nyxpass://pass?DeviceNo=2&UserNo=2001&UserKey=111222&Format=26"));
        // The manifest must route nyxpass URLs to MainActivity.
        assertEquals(MainActivity.class.getName(),
                app.getPackageManager().resolveActivity(url, 0).activityInfo.name);
        // Made explicit so buildActivity can launch it.
        url.setClassName(app, MainActivity.class.getName());
        SecureStore.INSTANCE.initialize(app, "examplecorp".getBytes(StandardCharsets.UTF_8));
        // A non-empty access payload is seeded so the test can see the URL reset it.
        CredentialStore.INSTANCE.setAccessKmd(new byte[] {1});
        CredentialStore.INSTANCE.save(app);

        Robolectric.buildActivity(MainActivity.class, url).setup();
        CredentialStore store = CredentialStore.INSTANCE;
        store.load(app);
        // Opening from the URL empties the access payload.
        assertEquals(0, store.getAccessKmd().length);
        assertEquals("2", store.getDeviceNo());
        assertEquals("2001", store.getUserNo());
        assertEquals("111222", store.getUserKey());
        // Format=26 in the URL gives "W26-3"; Format=36 below gives "W36-9".
        assertEquals("W26-3", store.getCardFormat());

        url.setData(Uri.parse("nyxpass://pass?DeviceNo=2&UserNo=2001&UserKey=111222&Format=36"));
        Robolectric.buildActivity(MainActivity.class, url).setup();
        store.load(app);
        assertEquals("W36-9", store.getCardFormat());
    }
}
