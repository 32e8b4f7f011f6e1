package app.cloud;

import android.content.Context;

import e.e0;
import e.f0;
import e.f_2;
import e.g;

import java.io.IOException;

import org.json.JSONObject;

public final class RegisterCallback implements g {
    @Override
    public void a(f_2 call, e0 response) {
        Throwable cause = null;

        try {
            f0 rspBody = response.p();
            if (rspBody != null) {
                String message = rspBody.D();
                JSONObject content = new JSONObject(message);
                RemoteCloudApi.getLogger(RemoteCloudApi.INSTANCE).debug("rsp body received");

                org.greenrobot.eventbus.c_2 bus;
                NyxApiEvent event;
                if (response.J()) {
                    RemoteCloudApi.getLogger(RemoteCloudApi.INSTANCE).debug("register rsp successful");
                    if (RemoteCloudApi.applyRegister(RemoteCloudApi.INSTANCE, this.context, content)) {
                        RemoteCloudApi.getLogger(RemoteCloudApi.INSTANCE).debug("registration success");
                        bus = org.greenrobot.eventbus.c_2.c();
                        event = new NyxApiEvent(EventType.REGISTER);
                    } else {
                        bus = org.greenrobot.eventbus.c_2.c();
                        event = new NyxApiEvent(EventType.ERROR);
                    }
                } else {
                    RemoteCloudApi.getLogger(RemoteCloudApi.INSTANCE).debug("register rsp failed");
                    bus = org.greenrobot.eventbus.c_2.c();
                    event = new NyxApiEvent(EventType.ERROR);
                }

                bus.l(event);
            } else {
                d.v.b.f_2.h();
            }
        } catch (Throwable t) {
            cause = t;
            throw sneakyThrow(t);
        } finally {
            d.u.a.a(response, cause);
        }

    }

    @Override
    public void b(f_2 call, IOException e) {
        e.printStackTrace();
        org.greenrobot.eventbus.c_2.c().l(new NyxApiEvent(EventType.ERROR));
    }

    RegisterCallback(Context context) {
        this.context = context;
    }

    final Context context;

    // Passes on checked exceptions that the callback signature does not declare.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
