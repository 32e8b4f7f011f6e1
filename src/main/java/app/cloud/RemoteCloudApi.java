package app.cloud;

import android.content.Context;

import app.credential.CredentialStore;
import app.securestore.HexCodec;
import app.securestore.TagLogger;

import com.galvavel.leafble.util.HexConverter;

import e.a0;
import e.c0;
import e.f_2;
import e.z;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class RemoteCloudApi implements CloudApi {
    private static final a0 client;
    public static final RemoteCloudApi INSTANCE;

    @Override
    public void register(Context context) {
        c0.a builder = new c0.a();
        String registerUrl = "http://api.device-hub.example:8080/device/register";
        builder.h(registerUrl);
        builder.b();

        c0 request = builder.a();
        logger.debug("GET " + registerUrl);

        f_2 newCall = client.u(request);
        newCall.p(new RegisterCallback(context));
    }

    @Override
    public void refresh(Context context) {
        c0.a builder = new c0.a();
        CredentialStore store = CredentialStore.INSTANCE;
        String refreshUrl = "http://api.device-hub.example:8080/device/credential"
                + "?uid=" + HexCodec.bytesToHex(store.getDeviceIdBytes())
                + "&format=" + store.getCardFormat().toString();
        builder.h(refreshUrl);
        builder.b();

        c0 request = builder.a();
        logger.debug("GET http://api.device-hub.example:8080/device/credential");

        f_2 newCall = client.u(request);
        newCall.p(new RefreshCallback(context));
    }

    public static final boolean applyRefresh(RemoteCloudApi cloudApi, Context context, JSONObject json) {
        return cloudApi.storeRefresh(context, json);
    }

    private boolean storeRefresh(Context context, JSONObject json) {
        boolean result;
        try {
            CredentialStore store = CredentialStore.INSTANCE;
            store.setAccessKmd(HexConverter.hex2bytes(json.getString("kmd")));
            store.setAccessCp(HexConverter.hex2bytes(json.getString("cp")));
            String badgeId = json.getString("badgeid");
            store.setDeviceId(badgeId);
            store.save(context);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    public static final boolean applyRegister(RemoteCloudApi cloudApi, Context context, JSONObject json) {
        return cloudApi.storeRegister(context, json);
    }

    private boolean storeRegister(Context context, JSONObject json) {
        try {
            CredentialStore store = CredentialStore.INSTANCE;
            byte[] uid = HexConverter.hex2bytes(json.getString("uid"));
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
        RemoteCloudApi instance = new RemoteCloudApi();
        INSTANCE = instance;
        z.e_4.a("application/json; charset=utf-8");
        client = (new a0.a()).I(40L, TimeUnit.SECONDS).c(40L, TimeUnit.SECONDS).H(40L, TimeUnit.SECONDS).b(40L, TimeUnit.SECONDS).a();
        logger = new TagLogger(INSTANCE);
    }

    public static final TagLogger getLogger(RemoteCloudApi cloudApi) {
        return logger;
    }

    private static final TagLogger logger;
}
