/*
 * Contract for a cloud backend that registers a device and refreshes its credentials.
 */
package app.cloud;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;

public interface CloudApi {
    void register(Context context);
    void refresh(Context context) throws IOException, ClassNotFoundException, JSONException;

}
