/*
 * Singleton client for the cloud service: register and refresh each send a GET through one shared
 * OkHttpClient and return at once, leaving the reply to RegisterCallback or RefreshCallback on an
 * OkHttp background thread. Those callbacks call back into applyRegister or applyRefresh, which
 * write JSON fields into CredentialStore and report success as a boolean. The device id bytes
 * written by a registration are what refresh reads for its uid parameter.
 */
package app.cloud;

import android.content.Context;

import app.credential.CredentialStore;
import app.securestore.HexCodec;
import app.securestore.TagLogger;


import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Call;
import okhttp3.MediaType;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class RemoteCloudApi implements CloudApi {
    /**
     * Shared by both requests; built once in the static block with 40-second read, connect, write
     * and whole-call timeouts.
     */
    private static final OkHttpClient client;
    public static final RemoteCloudApi INSTANCE;

    @Override
    public void register(Context context) {
        Request.Builder builder = new Request.Builder();
        String registerUrl = "https://api.device-hub.example:8080/device/register";
        builder.url(registerUrl);
        builder.get();

        Request request = builder.build();
        logger.debug("GET " + registerUrl);

        Call newCall = client.newCall(request);
        // enqueue returns immediately; callers learn the outcome only from the EventBus event the
        // callback posts.
        newCall.enqueue(new RegisterCallback(context));
    }

    @Override
    public void refresh(Context context) {
        Request.Builder builder = new Request.Builder();
        CredentialStore store = CredentialStore.INSTANCE;
        // uid is the stored device id bytes as hex, and format is the card format's toString.
        String refreshUrl = "https://api.device-hub.example:8080/device/credential"
                + "?uid=" + HexCodec.bytesToHex(store.getDeviceIdBytes())
                + "&format=" + store.getCardFormat().toString();
        builder.url(refreshUrl);
        builder.get();

        Request request = builder.build();
        // The logged line leaves out the query string, so the device id does not appear in the
        // log.
        logger.debug("GET https://api.device-hub.example:8080/device/credential");

        Call newCall = client.newCall(request);
        newCall.enqueue(new RefreshCallback(context));
    }

    public static final boolean applyRefresh(RemoteCloudApi cloudApi, Context context, JSONObject json) {
        return cloudApi.storeRefresh(context, json);
    }

    private boolean storeRefresh(Context context, JSONObject json) {
        boolean result;
        try {
            CredentialStore store = CredentialStore.INSTANCE;
            // kmd and cp arrive as hex strings and are stored as bytes; a missing key or bad hex
            // jumps to the catch after any earlier setters have already run.
            store.setAccessKmd(HexCodec.hexToBytes(json.getString("kmd")));
            store.setAccessCp(HexCodec.hexToBytes(json.getString("cp")));
            String badgeId = json.getString("badgeid");
            store.setDeviceId(badgeId);
            // This save writes the new values out; if it throws, the result is false as well.
            store.save(context);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Static bridge used by RegisterCallback; it only forwards to the private method.
     */
    public static final boolean applyRegister(RemoteCloudApi cloudApi, Context context, JSONObject json) {
        return cloudApi.storeRegister(context, json);
    }

    private boolean storeRegister(Context context, JSONObject json) {
        try {
            CredentialStore store = CredentialStore.INSTANCE;
            // The uid hex string becomes the device id bytes that refresh later sends.
            byte[] uid = HexCodec.hexToBytes(json.getString("uid"));
            store.setDeviceIdBytes(uid);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private RemoteCloudApi() {
    }

    static {
        // INSTANCE is assigned before the logger is built, because the TagLogger takes the
        // instance.
        RemoteCloudApi instance = new RemoteCloudApi();
        INSTANCE = instance;
        MediaType.get("application/json; charset=utf-8");
        client = (new OkHttpClient.Builder()).readTimeout(40L, TimeUnit.SECONDS).connectTimeout(40L, TimeUnit.SECONDS).writeTimeout(40L, TimeUnit.SECONDS).callTimeout(40L, TimeUnit.SECONDS).build();
        logger = new TagLogger(INSTANCE);
    }

    /**
     * Returns the one shared logger, whatever instance is passed.
     */
    public static final TagLogger getLogger(RemoteCloudApi cloudApi) {
        return logger;
    }

    private static final TagLogger logger;
}
