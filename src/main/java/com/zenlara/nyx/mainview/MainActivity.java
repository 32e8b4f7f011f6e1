/*
 * Runs the main pass screen: onCreate opens the secure store and loads identity keys, the
 * credential and settings, and each onResume calls loadUserData, which either asks the server for
 * a credential or, once one is registered, sets up the reader link. When the read range equals the
 * maximum range that link is an NFC AID served by NfcService; otherwise the BLE foreground service
 * runs. Results come back over EventBus: for NyxApiEvent, CONTACTING_SERVER calls register, a
 * REGISTER event calls refresh, and REFRESH sets up the link or opens CreateActivity, while
 * UiEvent states redraw the status views. onUiEvent, the unlock button and a one-second timer
 * share the timing fields that drive the long range countdown and the automatic send.
 */
package com.zenlara.nyx.mainview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.cloud.CloudApi;
import app.cloud.CloudRegistrar;
import app.cloud.NyxApiEvent;
import app.cloud.RemoteCloudApi;
import app.credential.CredentialStore;
import app.credential.IdentityKeys;
import app.credential.NyxSettings;
import app.securestore.BleLatch;
import app.securestore.LatchComponent;
import app.securestore.SecureStore;
import app.securestore.TagLogger;

import com.google.android.material.navigation.NavigationView;
import com.zenlara.nyx.R;
import com.zenlara.nyx.createpassid.CreateActivity;
import com.zenlara.nyx.service.BleService;
import com.zenlara.nyx.service.IntentTriggerEvent;
import com.zenlara.nyx.service.NfcService;
import com.zenlara.nyx.service.TriggerType;
import com.galvavel.leafble.CoarseLocationGrantedEvent;
import com.galvavel.leafble.LocationPermission;
import com.galvavel.leafble.NfcHelper;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.Charsets;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

/**
 * Takes drawer menu picks itself and receives events through three subscriber methods; it
 * registers with EventBus in onResume and unregisters in onDestroy, so events keep arriving while
 * the activity is paused.
 */
public final class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Static holder for the shared logger, so the timer task can log under the same tag through
     * getLogger.
     */
    public static final Companion companion = new Companion(null);
    private static final TagLogger logger = new TagLogger(companion);
    /**
     * True from the moment the location dialog is shown until either of its buttons is pressed;
     * while it is true, requestLocationPermission shows no second dialog.
     */
    private boolean locationPromptShown;
    /**
     * Set by onRetryPressed and loadUserData, cleared at the end of the CONTACTING_SERVER and
     * SERVER_ERR branches. Because onRetryPressed sets it after its own CONTACTING_SERVER has run,
     * it stays true afterwards, and loadUserData then skips contacting the server in the
     * unregistered NFC case until a SERVER_ERR clears it.
     */
    private boolean retryPending;
    /**
     * Raw map from Integer view id to View, created on first use by findViewByIdCached and kept
     * for the life of the activity.
     */
    private HashMap viewCache;
    /**
     * While true, the NFC_ACTIVE, BLE_IDLE, BLE_IN_RANGE and LR_IN_RANGE states leave the screen
     * alone, so a success or error result stays visible for the lock period.
     */
    private boolean uiLocked;
    /**
     * Records that this activity registered the NFC AID, so the BLE branch of initCommInterface
     * removes the AID only when it was registered here.
     */
    private boolean nfcRegistered;
    /**
     * Intent used to start BleService; stopBleService needs it, so it stays null and nothing is
     * stopped if this instance never started the service.
     */
    private Intent serviceIntent;
    /**
     * Permission request codes; onRequestPermissionsResult accepts all three, and
     * requestLocationPermission passes requestCodeFirst.
     */
    private final int requestCodeFirst = 100;
    private final int requestCodeSecond = 101;
    private final int requestCodeThird = 102;

    /**
     * Time in milliseconds of the latest handled LR_IN_RANGE, or 0 when no long range reader is
     * tracked; several states redraw only while it is 0, and the timer watches it to hide the long
     * range controls.
     */
    private long lastSeenTime;
    /**
     * Counts BLE_ERR results in the BLE branch; LR_IN_RANGE restarts the long range wait once it
     * reaches 2 after an error.
     */
    private long errorCount;

    /**
     * Last countdown value written to the long range text, so the text is rewritten only when the
     * whole-second value changes.
     */
    private long displayedSeconds;

    /**
     * Start of the current long range wait in milliseconds; LR_IN_RANGE sends the pass by itself
     * once the time since this exceeds the long range timeout, so moving it earlier makes that
     * send come sooner.
     */
    private long stateStartTime;

    /**
     * True from a send trigger, by button or by timeout, until BLE_SUCCESS, BLE_ERR or
     * UPDATE_RANGE; while it is true the timer does not hide the long range controls.
     */
    private boolean intentPending;

    /**
     * Outcome of the last send as set in onUiEvent: 0 none, 1 success, 2 error.
     */
    private long lastResult;

    /**
     * Created in the constructor, so it binds to the looper of the thread that builds the
     * activity; lockUiTemporarily posts the unlock to it.
     */
    private Handler handler;

    /**
     * Started in onCreate and cancelled in onDestroy; its task runs on the timer's own thread, not
     * the main thread.
     */
    private Timer hideTimer;

    public MainActivity() {
        handler = new Handler();

        // Starts the wait one full timeout in the past, so the first LR_IN_RANGE is already over
        // the timeout: with a 30000 ms timeout read at time T, an LR_IN_RANGE at T+10 sees 30010
        // ms elapsed and sends at once. The value read is whatever NyxSettings holds at
        // construction, before this activity's onCreate loads settings.
        stateStartTime = System.currentTimeMillis() - NyxSettings.INSTANCE.getLongRangeTimeoutMillis();

        CloudRegistrar registrar = CloudRegistrar.INSTANCE;
    }

    public static final class Companion {
        private Companion() {
        }

        public final TagLogger getLogger() {
            return logger;
        }

        /**
         * The marker argument is ignored; the static field calls this with null to reach the
         * private constructor.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Locks the UI and posts an unlock 3000 ms later. Each call posts its own unlock and none is
     * removed, so the first pending one wins: a second call 2 s after the first is unlocked 1 s
     * later, not 3 s.
     */
    private final void lockUiTemporarily() {
        uiLocked = true;
        handler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                MainActivity.this.setUiLocked(false);
            }
        }, 3000L);
    }

    /**
     * Goes straight to CONTACTING_SERVER when fine location is already granted; otherwise shows
     * the rationale dialog once, whose Yes button asks the system for the permission under
     * requestCodeFirst. A denial comes back through onRequestPermissionsResult, which calls this
     * method again and so shows the dialog again.
     */
    private final void requestLocationPermission() {
        boolean granted = true;
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            granted = false;
        }
        if (granted) {
            logger.debug("retrieving credential from server");
            onUiEvent(new UiEvent(UiState.CONTACTING_SERVER));
        } else if (!locationPromptShown) {
            new AlertDialog.Builder(this).setTitle(R.string.background_location_permission_title).setMessage(R.string.background_location_permission_message).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, MainActivity.this.requestCodeFirst);
                    // Cleared right after asking, so a denial arriving in
                    // onRequestPermissionsResult can show the dialog again.
                    MainActivity.this.setLocationPromptShown(false);
                }
            }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    dialogInterface.dismiss();
                    MainActivity.this.setLocationPromptShown(false);
                }
            }).create().show();
            // Set after show() so calls made while the dialog is open return without stacking
            // another one.
            locationPromptShown = true;
        }
    }

    /**
     * Does nothing unless the first element of the credential result equals the registered status.
     * With read range equal to the maximum range it stops the BLE service, registers the NFC AID
     * for NfcService and reports NFC_ACTIVE or NFC_ERR; any other read range removes an AID this
     * activity registered and starts the BLE service.
     */
    private final void initCommInterface() {
        CredentialStore credentialStore = CredentialStore.INSTANCE;
        if (credentialStore.getStatusRegistered() != credentialStore.getCredentialResult()[0]) {
            return;
        }
        NyxSettings settings = NyxSettings.INSTANCE;
        if (settings.getRangeMax() == settings.getReadRange()) {
            UiEvent uiEvent;
            // Does nothing when the service is not running or was not started by this instance.
            stopBleService();
            NfcHelper nfcHelper = NfcHelper.INSTANCE;
            if (nfcHelper.isNfcAvailable(this)) {
                logger.debug("nfc supported, registering interface");
                String canonicalName = NfcService.class.getCanonicalName();
                // This AID literal must stay identical to the one passed to removeAid in the BLE
                // branch, or the registration is not removed there.
                nfcHelper.registerAid(this, canonicalName, "F222222222");
                // Set even when NFC then turns out to be disabled, since the AID was still
                // registered.
                this.nfcRegistered = true;
                if (nfcHelper.isNfcEnabled(this)) {
                    logger.debug("nfc ready");
                    uiEvent = new UiEvent(UiState.NFC_ACTIVE);
                } else {
                    logger.debug("nfc registration error");
                    uiEvent = new UiEvent(UiState.NFC_ERR);
                }
            } else {
                logger.debug("nfc not supported");
                uiEvent = new UiEvent(UiState.NFC_ERR);
            }
            // Called directly rather than posted, so the screen is updated before this method
            // returns.
            onUiEvent(uiEvent);
        } else {
            logger.debug("falling back to ble");
            NfcHelper nfcHelper = NfcHelper.INSTANCE;
            // Removal needs NFC present and enabled plus a registration made here; if NFC is off,
            // nothing is removed and the flag stays set.
            if (nfcHelper.isNfcAvailable(this) && nfcHelper.isNfcEnabled(this) && this.nfcRegistered) {
                this.nfcRegistered = false;
                String canonicalName = NfcService.class.getCanonicalName();
                nfcHelper.removeAid(this, canonicalName, "F222222222");
            }
            startBleService();
        }
    }

    /**
     * Each known drawer item opens its dialog object with this activity; other ids are ignored.
     */
    private final void handleMenuSelection(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menu_about:
                AboutDialog.INSTANCE.show(this);
                break;
            case R.id.menu_delete_data:
                ResetDataDialog.INSTANCE.show(this);
                break;
            case R.id.menu_view_device_id:
                DeviceInfoDialog.INSTANCE.show(this);
                break;
            case R.id.set_long_range_mode:
                LongRangeModeDialog.INSTANCE.show(this);
                break;
            case R.id.set_read_range:
                ReadRangeDialog.INSTANCE.show(this);
                break;
            default:
                break;
        }
    }

    /**
     * Binds the drawer to the toolbar's navigation icon and routes item picks to
     * onNavigationItemSelected; onCreate calls it after setContentView and setSupportActionBar
     * because it looks up those views. syncState draws the icon for the drawer's current state.
     */
    private final void setupDrawer() {
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, (DrawerLayout) findViewByIdCached(R.id.drawer_layout), (Toolbar) findViewByIdCached(R.id.toolbar), R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        ((DrawerLayout) findViewByIdCached(R.id.drawer_layout)).addDrawerListener(toggle);
        toggle.syncState();
        ((NavigationView) findViewByIdCached(R.id.nav_view)).setNavigationItemSelectedListener(this);
    }

    /**
     * Starts BleService only when it reports not running, after letting LocationPermission notify
     * if the permission is granted. It uses startForegroundService on API 26 and later, and keeps
     * the intent for stopBleService.
     */
    private final void startBleService() {
        if (!BleService.Companion.isServiceRunning()) {
            LocationPermission.notifyIfGranted(this);
            Intent intent = new Intent(this, BleService.class);
            this.serviceIntent = intent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        }
    }

    /**
     * Stops the service only when it reports running and this instance holds the intent it was
     * started with.
     */
    private final void stopBleService() {
        if (BleService.Companion.isServiceRunning()) {
            Intent intent = this.serviceIntent;
            if (intent != null) {
                stopService(intent);
            }
        }
    }

    /**
     * Looks each id up once and reuses the View. A null result is stored too, but a stored null
     * counts as a miss, so that lookup is retried on the next call.
     */
    public View findViewByIdCached(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(id));
        if (view == null) {
            view = findViewById(id);
            this.viewCache.put(Integer.valueOf(id), view);
        }
        return view;
    }

    /**
     * Returns the remote implementation singleton on every call.
     */
    public final CloudApi getNyxApi() {
        return RemoteCloudApi.INSTANCE;
    }

    public final boolean getIntentPending() {
        return this.intentPending;
    }

    public final long getLastSeenTime() {
        return this.lastSeenTime;
    }

    /**
     * Reloads keys, credential and settings, then picks a path; it runs from onResume and
     * UPDATE_RANGE. A registered credential goes to initCommInterface; otherwise the NFC branch
     * contacts the server unless retryPending is set, and the BLE branch first asks for location
     * when LocationPermission reports it missing.
     */
    public final void loadUserData() {
        logger.debug("PIN active, load user data");
        IdentityKeys.INSTANCE.load(this);
        CredentialStore credentialStore = CredentialStore.INSTANCE;
        credentialStore.load(this);
        NyxSettings settings = NyxSettings.INSTANCE;
        settings.loadSettings(this);
        if (credentialStore.isRegistered()) {
            logger.debug("Re initializing comms interface");
            initCommInterface();
        } else {
            if (settings.getRangeMax() == settings.getReadRange()) {
                logger.debug("retrieving credential from server");
                if (this.retryPending) {
                    return;
                }
                this.retryPending = true;
                onUiEvent(new UiEvent(UiState.CONTACTING_SERVER));
            } else if (!LocationPermission.isGranted()) {
                // requestLocationPermission checks fine location itself and contacts the server at
                // once when that is already granted.
                requestLocationPermission();
            } else {
                logger.debug("retrieving credential from server");
                onUiEvent(new UiEvent(UiState.CONTACTING_SERVER));
            }
        }
    }

    public final void setLocationPromptShown(boolean shown) {
        this.locationPromptShown = shown;
    }

    public final void setUiLocked(boolean locked) {
        this.uiLocked = locked;
    }

    /**
     * Background colour helpers for the main layout, used by onUiEvent for the failed, primary and
     * success looks.
     */
    public final void showFailedBackground() {
        ((RelativeLayout) findViewByIdCached(R.id.main_layout)).setBackgroundColor(getResources().getColor(R.color.colorFailed));
    }

    public final void showPrimaryBackground() {
        ((RelativeLayout) findViewByIdCached(R.id.main_layout)).setBackgroundColor(getResources().getColor(R.color.colorPrimary));
    }

    public final void showSuccessBackground() {
        ((RelativeLayout) findViewByIdCached(R.id.main_layout)).setBackgroundColor(getResources().getColor(R.color.colorSuccess));
    }

    /**
     * Returning true marks the item as handled; the drawer closes after any pick, known id or not.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        handleMenuSelection(menuItem);
        ((DrawerLayout) findViewByIdCached(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and only leaves the activity when the drawer is already
        // closed.
        if (!((DrawerLayout) findViewByIdCached(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START)) {
            super.onBackPressed();
        } else {
            ((DrawerLayout) findViewByIdCached(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        }
    }

    @Subscribe
    public final void onCoarseLocationGranted(CoarseLocationGrantedEvent event) {
        // Runs on the posting thread, the EventBus default. Only a granted event updates the BLE
        // latch; a refusal changes nothing.
        if (event.isGranted()) {
            BleLatch.INSTANCE.update(LatchComponent.PERMISSION, true);
        }
    }

    /**
     * Order matters: the layout must be set before any cached view lookup, and the action bar
     * before setupDrawer. The secure store is unlocked with the UTF-8 bytes of a fixed literal,
     * and initialized with the same bytes when it does not validate, before the keys, credential
     * and settings are loaded.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewByIdCached(R.id.toolbar));
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ((Toolbar) findViewByIdCached(R.id.toolbar)).setBackgroundColor(getResources().getColor(R.color.colorSecondary));
        ((Toolbar) findViewByIdCached(R.id.toolbar)).setTitleTextColor(getResources().getColor(R.color.colorPrimary));
        setupDrawer();
        SecureStore secureStore = SecureStore.INSTANCE;
        Charset charset = Charsets.UTF_8;
        byte[] bytes = "examplecorp".getBytes(charset);
        secureStore.unlock(this, bytes);
        if (!secureStore.validate(this)) {
            byte[] initBytes = "examplecorp".getBytes(charset);
            secureStore.initialize(this, initBytes);
        }
        // loadUserData in onResume loads these three again, so the values read here are refreshed
        // on every resume.
        IdentityKeys.INSTANCE.load(this);
        CredentialStore credentialStore = CredentialStore.INSTANCE;
        credentialStore.load(this);
        NyxSettings.INSTANCE.loadSettings(this);
        if (getIntent() != null) {
            Intent intent = getIntent();
            Uri data = intent.getData();
            if (data != null) {
                // A custom url replaces the stored credential with the one given in its query
                System.out.print("Custom Url ///////////////////////////////////////");
                // A missing parameter gives null, which String.valueOf turns into the text "null"
                // before it is stored.
                String deviceNo = data.getQueryParameter("DeviceNo");
                String userNo = data.getQueryParameter("UserNo");
                String userKey = data.getQueryParameter("UserKey");
                String format = data.getQueryParameter("Format");
                // The old credential and the secure store are cleared and rebuilt first; the new
                // fields are then set on the reloaded store and saved.
                credentialStore.clear(this);
                secureStore.clear(this);
                credentialStore.load(this);
                byte[] resetBytes = "examplecorp".getBytes(charset);
                secureStore.initialize(this, resetBytes);
                credentialStore.setDeviceNo(String.valueOf(deviceNo));
                credentialStore.setUserNo(String.valueOf(userNo));
                credentialStore.setUserKey(String.valueOf(userKey));
                // Only the exact text "26" selects W26-3; any other value, a missing parameter
                // included, selects W36-9.
                credentialStore.setCardFormat(String.valueOf(format).compareTo("26") == 0 ? "W26-3" : "W36-9");
                credentialStore.save(this);
            }
        }
        // Hides the long range controls once no reader has been seen for five seconds
        (this.hideTimer = new Timer()).scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Example: a reader last seen at T is hidden on the first tick after T+5000, such
                // as T+5400; SET_LR_OUT_OF_RANGE then zeroes lastSeenTime, which stops further
                // posts. Posting through EventBus lets onUiEvent draw on the main thread instead
                // of this timer thread.
                if (0L < MainActivity.this.getLastSeenTime() && 5000 < System.currentTimeMillis() - MainActivity.this.getLastSeenTime()
                        && !MainActivity.this.getIntentPending()) {
                    EventBus.getDefault().post(new UiEvent(UiState.SET_LR_OUT_OF_RANGE));
                    MainActivity.companion.getLogger().debug("UiState.SET_LR_OUT_OF_RANGE ////////////////////////////////////// ");
                }
            }
        }, 0L, 1000L);
    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled first so it stops posting, then the BLE service is stopped and
        // the activity leaves EventBus.
        this.hideTimer.cancel();
        stopBleService();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Unlock button handler. Zeroing lastSeenTime makes the next LR_IN_RANGE redraw, resetting
     * stateStartTime restarts the wait, and intentPending keeps the timer from hiding the controls
     * until a result arrives; the IntentTriggerEvent posted is the same one the long range timeout
     * posts.
     */
    public final void onIntentPressed(View view) {
        logger.debug("intent triggered activity");
        this.lastSeenTime = 0L;
        this.stateStartTime = System.currentTimeMillis();
        this.errorCount = 0L;
        this.intentPending = true;
        EventBus.getDefault().post(new IntentTriggerEvent(TriggerType.BUTTON));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onNyxApiEvent(NyxApiEvent nyxApiEvent) throws IOException, ClassNotFoundException, JSONException {
        // Runs on the main thread. REGISTER moves on to refresh; on REFRESH a registered
        // credential sets up the reader link, a result equal to the unregistered status opens
        // CreateActivity, and any other status does nothing. ERROR shows the server error screen
        // with the retry button.
        switch (nyxApiEvent.getType()) {
            case REGISTER:
                getNyxApi().refresh(this);
                break;
            case REFRESH:
                CredentialStore credentialStore = CredentialStore.INSTANCE;
                if (credentialStore.isRegistered()) {
                    initCommInterface();
                } else if (credentialStore.getStatusRegistered() != credentialStore.getCredentialResult()[0]
                        && credentialStore.getStatusUnregistered() == credentialStore.getCredentialResult()[0]) {
                    startActivity(new Intent(this, CreateActivity.class));
                }
                break;
            case ERROR:
                onUiEvent(new UiEvent(UiState.SERVER_ERR));
                break;
            default:
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Codes other than the three are ignored; an empty result, which the system gives for a
        // cancelled request, or any denied permission calls requestLocationPermission again. When
        // everything is granted nothing happens here.
        if (requestCode != this.requestCodeFirst && requestCode != this.requestCodeSecond && requestCode != this.requestCodeThird) {
            return;
        }
        if (grantResults.length != 0) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    requestLocationPermission();
                    return;
                }
            }
        } else {
            requestLocationPermission();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers only once, because EventBus throws when the same subscriber registers twice;
        // loadUserData then runs on every resume.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        loadUserData();
    }

    public final void onRetryPressed(View view) {
        onUiEvent(new UiEvent(UiState.CONTACTING_SERVER));
        // onUiEvent clears retryPending at the end of CONTACTING_SERVER, so setting it afterwards
        // leaves it true once the retry has started.
        this.retryPending = true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onUiEvent(UiEvent uiEvent) {
        // Stays empty when the read range matches none of near, mid or far, which gives a label
        // such as "(BLE/)". Most branches below test read range against the maximum, so NFC states
        // draw only in the NFC branch and BLE states only outside it.
        String rangeLabel = "";
        switch (uiEvent.getState()) {
            case CONTACTING_SERVER: {
                logger.debug("UiState.CONTACTING_SERVER time = " + System.currentTimeMillis());
                showPrimaryBackground();
                ((ImageView) findViewByIdCached(R.id.status_image)).setImageResource(R.drawable.mypass_ready_for_enrollment);
                TextView labelStatus = (TextView) findViewByIdCached(R.id.label_status);
                labelStatus.setText(getString(R.string.getting_pass));
                TextView subStatus = (TextView) findViewByIdCached(R.id.sub_status);
                subStatus.setText(getString(R.string.server_wait_sub));
                ProgressBar spinner = (ProgressBar) findViewByIdCached(R.id.loading_spinner);
                spinner.setVisibility(View.VISIBLE);
                Button retryButton = (Button) findViewByIdCached(R.id.button_retry);
                retryButton.setVisibility(View.GONE);
                Button intentButton = (Button) findViewByIdCached(R.id.button_intent);
                intentButton.setVisibility(View.GONE);
                // Starts registration with the cloud API; this branch only shows the waiting
                // screen and does not wait for a result.
                getNyxApi().register(this);
                this.retryPending = false;
                return;
            }
            case SERVER_ERR: {
                logger.debug("UiState.SERVER_ERR time = " + System.currentTimeMillis());
                showPrimaryBackground();
                ((ImageView) findViewByIdCached(R.id.status_image)).setImageResource(R.drawable.mypass_inactive);
                TextView labelStatus = (TextView) findViewByIdCached(R.id.label_status);
                labelStatus.setText(getString(R.string.server_err));
                TextView subStatus = (TextView) findViewByIdCached(R.id.sub_status);
                subStatus.setText(getString(R.string.server_err_sub));
                ProgressBar spinner = (ProgressBar) findViewByIdCached(R.id.loading_spinner);
                spinner.setVisibility(View.GONE);
                Button retryButton = (Button) findViewByIdCached(R.id.button_retry);
                retryButton.setVisibility(View.VISIBLE);
                Button intentButton = (Button) findViewByIdCached(R.id.button_intent);
                intentButton.setVisibility(View.GONE);
                TextView longRangeText = (TextView) findViewByIdCached(R.id.text_long_range);
                longRangeText.setVisibility(View.GONE);
                this.retryPending = false;
                return;
            }
            case NFC_ACTIVE: {
                logger.debug("UiState.NFC_ACTIVE time = " + System.currentTimeMillis());
                // Returns before drawing while the UI is locked, so a shown result is not
                // replaced.
                if (this.uiLocked) {
                    return;
                }
                showPrimaryBackground();
                NyxSettings settings = NyxSettings.INSTANCE;
                if (settings.getRangeMax() == settings.getReadRange()) {
                    ((ImageView) findViewByIdCached(R.id.status_image)).setImageResource(R.drawable.mypass_active);
                    TextView labelStatus = (TextView) findViewByIdCached(R.id.label_status);
                    labelStatus.setText(getString(R.string.pass_active) + " (NFC)");
                    TextView subStatus = (TextView) findViewByIdCached(R.id.sub_status);
                    subStatus.setText(getString(R.string.nfc_active_sub));
                    ProgressBar spinner = (ProgressBar) findViewByIdCached(R.id.loading_spinner);
                    spinner.setVisibility(View.GONE);
                    Button retryButton = (Button) findViewByIdCached(R.id.button_retry);
                    retryButton.setVisibility(View.GONE);
                    Button intentButton = (Button) findViewByIdCached(R.id.button_intent);
                    intentButton.setVisibility(View.GONE);
                    TextView longRangeText = (TextView) findViewByIdCached(R.id.text_long_range);
                    longRangeText.setVisibility(View.GONE);
                }
                return;
            }
            case NFC_ERR: {
                logger.debug("UiState.NFC_ERR time = " + System.currentTimeMillis());
                showPrimaryBackground();
                NyxSettings settings = NyxSettings.INSTANCE;
                if (settings.getRangeMax() == settings.getReadRange()) {
                    ((ImageView) findViewByIdCached(R.id.status_image)).setImageResource(R.drawable.mypass_inactive);
                    TextView labelStatus = (TextView) findViewByIdCached(R.id.label_status);
                    labelStatus.setText(getString(R.string.nfc_err));
                    TextView subStatus = (TextView) findViewByIdCached(R.id.sub_status);
                    subStatus.setText(getString(R.string.nfc_err_sub));
                    ProgressBar spinner = (ProgressBar) findViewByIdCached(R.id.loading_spinner);
                    spinner.setVisibility(View.GONE);
                    Button retryButton = (Button) findViewByIdCached(R.id.button_retry);
                    retryButton.setVisibility(View.GONE);
                    Button intentButton = (Button) findViewByIdCached(R.id.button_intent);
                    intentButton.setVisibility(View.GONE);
                    TextView longRangeText = (TextView) findViewByIdCached(R.id.text_long_range);
                    longRangeText.setVisibility(View.GONE);
                }
                return;
            }
            case BLE_DISABLED: {
                logger.debug("UiState.BLE_DISABLED time = " + System.currentTimeMillis());
                // Drawn only while no long range reader is tracked; this state ignores uiLocked.
                if (0L == this.lastSeenTime) {
                    showPrimaryBackground();
                    NyxSettings settings = NyxSettings.INSTANCE;
                    if (settings.getRangeMax() != settings.getReadRange()) {
                        ((ImageView) findViewByIdCached(R.id.status_image)).setImageResource(R.drawable.mypass_inactive);
                        TextView labelStatus = (TextView) findViewByIdCached(R.id.label_status);
                        labelStatus.setText(getString(R.string.ble_disabled));
                        TextView subStatus = (TextView) findViewByIdCached(R.id.sub_status);
                        subStatus.setText(getString(R.string.ble_disabled_sub));
                        ProgressBar spinner = (ProgressBar) findViewByIdCached(R.id.loading_spinner);
                        spinner.setVisibility(View.GONE);
                        Button retryButton = (Button) findViewByIdCached(R.id.button_retry);
                        retryButton.setVisibility(View.GONE);
                        Button intentButton = (Button) findViewByIdCached(R.id.button_intent);
                        intentButton.setVisibility(View.GONE);
                        TextView longRangeText = (TextView) findViewByIdCached(R.id.text_long_range);
                        longRangeText.setVisibility(View.GONE);
                    }
                }
                return;
            }
            case BLE_IDLE: {
                logger.debug("UiState.BLE_IDLE time = " + System.currentTimeMillis());
                if (this.uiLocked) {
                    return;
                }
                // Redraws only while no long range reader is tracked, so an active long range
                // screen is not replaced by the idle one.
                if (0L == this.lastSeenTime) {
                    showPrimaryBackground();
                    NyxSettings settings = NyxSettings.INSTANCE;
                    if (settings.getRangeMax() != settings.getReadRange()) {
                        int readRange = settings.getReadRange();
                        if (readRange == settings.getRangeNear()) {
                            rangeLabel = "SHORT";
                        } else if (readRange == settings.getRangeMid()) {
                            rangeLabel = "MEDIUM";
                        } else if (readRange == settings.getRangeFar()) {
                            rangeLabel = "LONG";
                        }
                        ((ImageView) findViewByIdCached(R.id.status_image)).setImageResource(R.drawable.mypass_active);
                        TextView labelStatus = (TextView) findViewByIdCached(R.id.label_status);
                        labelStatus.setText(getString(R.string.pass_active) + " (BLE/" + rangeLabel + ")");
                        TextView subStatus = (TextView) findViewByIdCached(R.id.sub_status);
                        subStatus.setText(getString(R.string.ble_active_sub));
                        ProgressBar spinner = (ProgressBar) findViewByIdCached(R.id.loading_spinner);
                        spinner.setVisibility(View.GONE);
                        Button retryButton = (Button) findViewByIdCached(R.id.button_retry);
                        retryButton.setVisibility(View.GONE);
                        Button intentButton = (Button) findViewByIdCached(R.id.button_intent);
                        intentButton.setVisibility(View.GONE);
                        TextView longRangeText = (TextView) findViewByIdCached(R.id.text_long_range);
                        longRangeText.setVisibility(View.GONE);
                    }
                }
                System.out.print("UiState.BLE_IDLE ///////////////////////////////////////");
                return;
            }
            case BLE_IN_RANGE: {
                logger.debug("UiState.BLE_IN_RANGE time = " + System.currentTimeMillis());
                if (this.uiLocked) {
                    return;
                }
                // Unlike BLE_IDLE, this leaves the intent button and the long range text as they
                // are.
                if (0L == this.lastSeenTime) {
                    showPrimaryBackground();
                    NyxSettings settings = NyxSettings.INSTANCE;
                    if (settings.getRangeMax() != settings.getReadRange()) {
                        int readRange = settings.getReadRange();
                        if (readRange == settings.getRangeNear()) {
                            rangeLabel = "SHORT";
                        } else if (readRange == settings.getRangeMid()) {
                            rangeLabel = "MEDIUM";
                        } else if (readRange == settings.getRangeFar()) {
                            rangeLabel = "LONG";
                        }
                        ((ImageView) findViewByIdCached(R.id.status_image)).setImageResource(R.drawable.mypass_active);
                        TextView labelStatus = (TextView) findViewByIdCached(R.id.label_status);
                        labelStatus.setText(getString(R.string.pass_active) + " (BLE/" + rangeLabel + ")");
                        TextView subStatus = (TextView) findViewByIdCached(R.id.sub_status);
                        subStatus.setText(getString(R.string.ble_active_sub));
                        ProgressBar spinner = (ProgressBar) findViewByIdCached(R.id.loading_spinner);
                        spinner.setVisibility(View.GONE);
                        Button retryButton = (Button) findViewByIdCached(R.id.button_retry);
                        retryButton.setVisibility(View.GONE);
                    }
                }
                return;
            }
            case BLE_TRANSACTION: {
                logger.debug("UiState.BLE_TRANSACTION time = " + System.currentTimeMillis());
                // Not gated by uiLocked or lastSeenTime, so in the BLE branch a transaction shows
                // the sending text and spinner whatever is on screen.
                showPrimaryBackground();
                NyxSettings settings = NyxSettings.INSTANCE;
                if (settings.getRangeMax() != settings.getReadRange()) {
                    int readRange = settings.getReadRange();
                    if (readRange == settings.getRangeNear()) {
                        rangeLabel = "SHORT";
                    } else if (readRange == settings.getRangeMid()) {
                        rangeLabel = "MEDIUM";
                    } else if (readRange == settings.getRangeFar()) {
                        rangeLabel = "LONG";
                    }
                    ((ImageView) findViewByIdCached(R.id.status_image)).setImageResource(R.drawable.mypass_active);
                    TextView labelStatus = (TextView) findViewByIdCached(R.id.label_status);
                    labelStatus.setText(getString(R.string.pass_active) + " (BLE/" + rangeLabel + ")");
                    TextView subStatus = (TextView) findViewByIdCached(R.id.sub_status);
                    subStatus.setText(getString(R.string.sending_pass));
                    ProgressBar spinner = (ProgressBar) findViewByIdCached(R.id.loading_spinner);
                    spinner.setVisibility(View.VISIBLE);
                    Button retryButton = (Button) findViewByIdCached(R.id.button_retry);
                    retryButton.setVisibility(View.GONE);
                }
                return;
            }
            case BLE_SUCCESS: {
                // Resets the long range bookkeeping for the next reader: counters cleared,
                // lastResult 1, wait restarted from now. The success background shows in both
                // branches while the labels change only in the BLE branch; lockUiTemporarily then
                // keeps idle and range updates from covering the result for 3 s.
                this.errorCount = 0L;
                this.lastSeenTime = 0L;
                this.lastResult = 1L;
                this.intentPending = false;
                this.stateStartTime = System.currentTimeMillis();
                logger.debug("UiState.BLE_SUCCESS time = " + System.currentTimeMillis());
                showSuccessBackground();
                NyxSettings settings = NyxSettings.INSTANCE;
                if (settings.getRangeMax() != settings.getReadRange()) {
                    int readRange = settings.getReadRange();
                    if (readRange == settings.getRangeNear()) {
                        rangeLabel = "SHORT";
                    } else if (readRange == settings.getRangeMid()) {
                        rangeLabel = "MEDIUM";
                    } else if (readRange == settings.getRangeFar()) {
                        rangeLabel = "LONG";
                    }
                    ((ImageView) findViewByIdCached(R.id.status_image)).setImageResource(R.drawable.mypass_active);
                    TextView labelStatus = (TextView) findViewByIdCached(R.id.label_status);
                    labelStatus.setText(getString(R.string.pass_active) + " (BLE/" + rangeLabel + ")");
                    TextView subStatus = (TextView) findViewByIdCached(R.id.sub_status);
                    subStatus.setText(getString(R.string.pass_sent));
                    ProgressBar spinner = (ProgressBar) findViewByIdCached(R.id.loading_spinner);
                    spinner.setVisibility(View.GONE);
                    Button retryButton = (Button) findViewByIdCached(R.id.button_retry);
                    retryButton.setVisibility(View.GONE);
                }
                lockUiTemporarily();
                return;
            }
            case BLE_ERR: {
                // errorCount is not cleared here; it is only incremented in the BLE branch below.
                this.lastSeenTime = 0L;
                this.lastResult = 2L;
                this.intentPending = false;
                this.stateStartTime = System.currentTimeMillis();
                logger.debug("UiState.BLE_ERR time = " + System.currentTimeMillis());
                showFailedBackground();
                NyxSettings settings = NyxSettings.INSTANCE;
                if (settings.getRangeMax() != settings.getReadRange()) {
                    ((ImageView) findViewByIdCached(R.id.status_image)).setImageResource(R.drawable.mypass_inactive);
                    TextView labelStatus = (TextView) findViewByIdCached(R.id.label_status);
                    labelStatus.setText(getString(R.string.err));
                    TextView subStatus = (TextView) findViewByIdCached(R.id.sub_status);
                    subStatus.setText(getString(R.string.err_sub));
                    ProgressBar spinner = (ProgressBar) findViewByIdCached(R.id.loading_spinner);
                    spinner.setVisibility(View.GONE);
                    Button retryButton = (Button) findViewByIdCached(R.id.button_retry);
                    retryButton.setVisibility(View.GONE);
                    // Replaces the start set above so the wait is already over. With a 30000 ms
                    // timeout and long range mode equal to getLongRangeOff: the first error gives
                    // errorCount 1 and start now−30000, so the next handled LR_IN_RANGE resends at
                    // once; if that fails too, errorCount is 2, and the next LR_IN_RANGE restarts
                    // the wait from now and clears the count, so no resend for 30 s. An
                    // LR_IN_RANGE between send and result sees lastResult 0 and clears errorCount.
                    this.stateStartTime = System.currentTimeMillis() - settings.getLongRangeTimeoutMillis();
                    this.errorCount++;
                }
                lockUiTemporarily();
                return;
            }
            case UPDATE_RANGE:
                // Reloads settings first so a changed range can switch between NFC and BLE, then
                // clears every long range field so the new range starts with a fresh wait.
                loadUserData();
                this.stateStartTime = System.currentTimeMillis();
                this.errorCount = 0L;
                this.lastResult = 0L;
                this.lastSeenTime = 0L;
                this.intentPending = false;
                return;
            case LR_IN_RANGE: {
                logger.debug("UiState.LR_IN_RANGE time = " + System.currentTimeMillis());
                // The uiLocked check comes before the timestamp is stored, so readers seen during
                // the 3 s lock leave lastSeenTime at the 0 set by the result.
                if (this.uiLocked) {
                    return;
                }
                // The full long range screen is drawn only on the first sighting after
                // lastSeenTime was zeroed; later sightings only update the text below.
                if (0L == this.lastSeenTime) {
                    showPrimaryBackground();
                    NyxSettings settings = NyxSettings.INSTANCE;
                    int readRange = settings.getReadRange();
                    // Starts as LONG and ends empty when the read range is none of near, mid or
                    // far.
                    String longRangeLabel = "LONG";
                    if (readRange == settings.getRangeNear()) {
                        longRangeLabel = "SHORT";
                    } else if (readRange == settings.getRangeMid()) {
                        longRangeLabel = "MEDIUM";
                    } else if (readRange != settings.getRangeFar()) {
                        longRangeLabel = "";
                    }
                    ((ImageView) findViewByIdCached(R.id.status_image)).setImageResource(R.drawable.mypass_active);
                    TextView labelStatus = (TextView) findViewByIdCached(R.id.label_status);
                    labelStatus.setText(getString(R.string.pass_active) + " (BLE/" + longRangeLabel + ")");
                    TextView subStatus = (TextView) findViewByIdCached(R.id.sub_status);
                    subStatus.setText("");
                    Button intentButton = (Button) findViewByIdCached(R.id.button_intent);
                    intentButton.setVisibility(View.VISIBLE);
                    TextView longRangeText = (TextView) findViewByIdCached(R.id.text_long_range);
                    longRangeText.setVisibility(View.VISIBLE);
                    TextView activeSubStatus = (TextView) findViewByIdCached(R.id.sub_status);
                    activeSubStatus.setText(getString(R.string.long_ble_active_sub));
                }
                this.lastSeenTime = System.currentTimeMillis();
                NyxSettings settings = NyxSettings.INSTANCE;
                // The error handling, automatic send and countdown run only when the long range
                // mode equals getLongRangeOff; otherwise the plain prompt at the end is shown.
                if (settings.getLongRangeOff() == settings.getLongRangeMode()) {
                    // After an error, two or more counted errors restart the wait from now so the
                    // pass is not resent at once; any other last result clears the count.
                    if (2L == this.lastResult) {
                        if (2 <= this.errorCount) {
                            this.stateStartTime = System.currentTimeMillis();
                            this.errorCount = 0L;
                        }
                    } else {
                        this.errorCount = 0L;
                    }
                    // Sends the pass on its own once the long range wait has timed out
                    if (settings.getLongRangeTimeoutMillis() < System.currentTimeMillis() - this.stateStartTime) {
                        this.intentPending = true;
                        this.stateStartTime = System.currentTimeMillis();
                        this.lastResult = 0L;
                        this.lastSeenTime = 0L;
                        logger.debug("Wait time out longrange");
                        TextView subStatus = (TextView) findViewByIdCached(R.id.sub_status);
                        subStatus.setText(getString(R.string.sending_pass));
                        EventBus.getDefault().post(new IntentTriggerEvent(TriggerType.BUTTON));
                    }
                    // An automatic send has just zeroed lastSeenTime, so the countdown is skipped
                    // for this event.
                    if (0L >= this.lastSeenTime) {
                        return;
                    }
                    // The countdown is shown only when the two timeout mode values differ; when
                    // they match, the prompt without a time is shown.
                    if (settings.getPreviousTimeoutMode() != settings.getLongRangeTimeoutMode()) {
                        // Whole seconds left, truncated: timeout 30000 ms, start T, seen at
                        // T+12500 gives (30000−12500)/1000 = 17, shown as "0:17". Seconds are not
                        // zero-padded, so 65 shows as "1:5".
                        long secondsLeft = (settings.getLongRangeTimeoutMillis() - (this.lastSeenTime - this.stateStartTime)) / 1000;
                        // Skips setText while the whole-second value is unchanged from the last
                        // one written.
                        if (this.displayedSeconds != secondsLeft) {
                            TextView longRangeText = (TextView) findViewByIdCached(R.id.text_long_range);
                            long shownSeconds = secondsLeft;
                            long secondsPerMinute = 60;
                            longRangeText.setText("Long range reader detected.\nTap unlock to authenticate.\nTime out = "
                                    + shownSeconds / secondsPerMinute + ":" + shownSeconds % secondsPerMinute);
                            this.displayedSeconds = secondsLeft;
                        }
                        return;
                    }
                }
                TextView longRangeText = (TextView) findViewByIdCached(R.id.text_long_range);
                longRangeText.setText("Long range reader detected.\nTap unlock to authenticate.");
                return;
            }
            // Only logged; hiding the controls is done by SET_LR_OUT_OF_RANGE from the timer.
            case LR_OUT_OF_RANGE:
                logger.debug("UiState.LR_OUT_OF_RANGE time = " + System.currentTimeMillis());
                return;
            case SET_LR_OUT_OF_RANGE: {
                // Posted by the onCreate timer. Zeroing stateStartTime rather than setting it to
                // now makes the next LR_IN_RANGE count the whole current time as elapsed, far
                // above any timeout, so with long range mode equal to getLongRangeOff a returning
                // reader triggers an automatic send straight away.
                Button intentButton = (Button) findViewByIdCached(R.id.button_intent);
                intentButton.setVisibility(View.GONE);
                TextView longRangeText = (TextView) findViewByIdCached(R.id.text_long_range);
                longRangeText.setVisibility(View.GONE);
                this.lastSeenTime = 0L;
                this.stateStartTime = 0L;
                this.errorCount = 0L;
                return;
            }
            default:
                return;
        }
    }
}
