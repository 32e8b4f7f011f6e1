/*
 * Handles the asynchronous reply to the device registration request. A present body is parsed as
 * JSON; on a successful status the content goes to RemoteCloudApi.applyRegister, which stores the
 * device id, and a REGISTER event is posted on the default EventBus when that works. A missing
 * body, an HTTP error status, a parse failure, a rejected field or a transport failure posts ERROR
 * instead.
 */
package app.cloud;

import android.content.Context;

import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Call;
import okhttp3.Callback;

import java.io.IOException;

import org.json.JSONObject;

public final class RegisterCallback implements Callback {
    @Override
    public void onResponse(Call call, Response response) {
        Throwable cause = null;

        try {
            ResponseBody rspBody = response.body();
            // A null body reaches the ERROR path through throwNpe, whose exception is caught by
            // the Exception handler below.
            if (rspBody != null) {
                String message = rspBody.string();
                JSONObject content = new JSONObject(message);
                RemoteCloudApi.getLogger(RemoteCloudApi.INSTANCE).debug("rsp body received");

                org.greenrobot.eventbus.EventBus bus;
                NyxApiEvent event;
                if (response.isSuccessful()) {
                    RemoteCloudApi.getLogger(RemoteCloudApi.INSTANCE).debug("register rsp successful");
                    // applyRegister returns false when the uid field is missing or is not valid
                    // hex, so a 2xx reply can still end as ERROR.
                    if (RemoteCloudApi.applyRegister(RemoteCloudApi.INSTANCE, this.context, content)) {
                        RemoteCloudApi.getLogger(RemoteCloudApi.INSTANCE).debug("registration success");
                        bus = org.greenrobot.eventbus.EventBus.getDefault();
                        event = new NyxApiEvent(EventType.REGISTER);
                    } else {
                        bus = org.greenrobot.eventbus.EventBus.getDefault();
                        event = new NyxApiEvent(EventType.ERROR);
                    }
                } else {
                    RemoteCloudApi.getLogger(RemoteCloudApi.INSTANCE).debug("register rsp failed");
                    bus = org.greenrobot.eventbus.EventBus.getDefault();
                    event = new NyxApiEvent(EventType.ERROR);
                }

                bus.post(event);
            } else {
                kotlin.jvm.internal.Intrinsics.throwNpe();
            }
        } catch (Exception e) {
            // an error body that is no JSON, or a body that breaks off, is a failed request too
            cause = e;
            org.greenrobot.eventbus.EventBus.getDefault().post(new NyxApiEvent(EventType.ERROR));
        } catch (Throwable t) {
            cause = t;
            // Reached only by Errors; keeping them as cause lets closeFinally attach a close
            // failure as suppressed before the rethrow.
            throw sneakyThrow(t);
        } finally {
            // Runs on every path, so the response and its connection are released whether an event
            // was posted or a throwable escapes.
            kotlin.io.CloseableKt.closeFinally(response, cause);
        }

    }

    @Override
    public void onFailure(Call call, IOException e) {
        // There is no response here and so nothing to close; the stack trace is printed and ERROR
        // is posted.
        e.printStackTrace();
        org.greenrobot.eventbus.EventBus.getDefault().post(new NyxApiEvent(EventType.ERROR));
    }

    RegisterCallback(Context context) {
        this.context = context;
    }

    /**
     * Passed to applyRegister together with the parsed content.
     */
    final Context context;

    // Passes on checked exceptions that the callback signature does not declare.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
