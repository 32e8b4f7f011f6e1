/*
 * Registers the device with a server and later refreshes its stored credentials through JSON POST
 * requests, reporting every outcome as an event on the default EventBus. register sends the
 * identity public key and its hash, and its callback stores the server's identity through
 * ServerIdentity. refresh needs that stored identity, sends the key hash and the server name, and
 * its callback writes the returned values into CredentialStore and saves them. Both calls are
 * asynchronous, so results arrive only as events. IdentityKeys must be loaded before either call.
 */
package app.cloud

import android.content.Context
import app.cloud.EventType.ERROR
import app.cloud.EventType.REFRESH
import app.cloud.EventType.REGISTER
import app.credential.CredentialStore
import app.credential.IdentityKeys
import app.credential.ServerIdentity
import app.securestore.HexCodec
import app.securestore.TagLogger
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import java.io.IOException
import java.util.concurrent.TimeUnit
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

object CloudRegistrar : CloudApi {
    private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

    // four 40-second timeouts on the client builder
    private val httpClient = OkHttpClient.Builder().run {
        connectTimeout(40, TimeUnit.SECONDS)
        readTimeout(40, TimeUnit.SECONDS)
        writeTimeout(40, TimeUnit.SECONDS)
        // callTimeout bounds the whole call, from connecting to reading the body, so a call ends
        // after 40 seconds even when each single read or write stays under its own limit.
        callTimeout(40, TimeUnit.SECONDS)
        build()
    }

    private val logger = TagLogger(this)

    override fun refresh(context: Context) {
        // Loads the saved server identity into the shared ServerIdentity object first, so
        // hasIdentity reflects storage even in a fresh process.
        val serverIdentity = ServerIdentity.also { it.loadIdentity(context) }
        if (!serverIdentity.hasIdentity()) {
            logger.debug("not registered with server yet")
            // No request is sent without a server identity, and the caller learns of this only
            // through the same error event a failed request produces.
            EventBus.getDefault().post(NyxApiEvent(ERROR))
            return
        }
        else {
            val jsonObject = JSONObject().apply {
                put("hash", IdentityKeys.getPublicKeyHashBase64())
                put("name", serverIdentity.getServerName())
            }
            val requestBody = RequestBody.create(JSON_MEDIA_TYPE, jsonObject.toString())
            val request = Request.Builder().run {
                url("https://api.host.example:8080/device/refresh")
                post(requestBody)
                build()
            }

            logger.debug("POST https://api.host.example:8080/device/refresh")
            logger.debug("body $jsonObject")
            // enqueue returns at once and OkHttp runs the callback on its own worker thread, so
            // the events are posted from a background thread.
            httpClient.newCall(request).enqueue(
                RefreshCallback(context)
            )
        }
    }

    /**
     * If IdentityKeys is not loaded, both getters return null instead of the key. Base64.DEFAULT
     * wraps lines, so the strings sent carry line breaks.
     */
    override fun register(context: Context) {
        val jsonObject = JSONObject().apply {
            put("pubKey", IdentityKeys.getPublicKeyBase64())
            put("hash", IdentityKeys.getPublicKeyHashBase64())
        }
        val requestBody = RequestBody.create(JSON_MEDIA_TYPE, jsonObject.toString())
        val request = Request.Builder().run {
            url("https://api.host.example:8080/device/register")
            post(requestBody)
            build()
        }

        logger.debug("POST https://api.host.example:8080/device/register")
        logger.debug("body $jsonObject")
        httpClient.newCall(request).enqueue(
            RegisterCallback(context)
        )
    }

    /**
     * Turns the register response into one event: REGISTER only for a 2xx status whose server
     * identity was stored, and ERROR for everything else, including network failure and a body
     * that is not JSON.
     */
    class RegisterCallback(private val context: Context) : Callback {
        override fun onResponse(call: Call, response: Response) {
            response.use {
                // response.use is inline, so this return leaves onResponse directly while still
                // closing the response; jsonBodyOrError has already posted the error event.
                val jsonObject = jsonBodyOrError(response) ?: return
                logger.debug("rsp body $jsonObject")

                // The body is parsed before the status is checked, so a failed status with a
                // non-JSON body gets its error from jsonBodyOrError rather than from this branch.
                if (response.isSuccessful) {
                    logger.debug("register rsp successful")
                    EventBus.getDefault().post(if (storeRegisterPayload(context, jsonObject)) {
                        logger.debug("registration success")
                        NyxApiEvent(REGISTER)
                    } else {
                        NyxApiEvent(ERROR)
                    })
                } else {
                    logger.debug("register rsp failed")
                    EventBus.getDefault().post(NyxApiEvent(ERROR))
                }
            }
        }

        override fun onFailure(call: Call, e: IOException) {
            e.printStackTrace()
            EventBus.getDefault().post(NyxApiEvent(ERROR))
        }
    }

    /**
     * Works like RegisterCallback, but on success stores credentials through storeRefreshPayload
     * and posts REFRESH; it does not log the response body.
     */
    class RefreshCallback(private val context: Context) : Callback {
        override fun onResponse(call: Call, response: Response) {
            response.use {
                val jsonObject = jsonBodyOrError(response) ?: return

                if (response.isSuccessful) {
                    logger.debug("refresh rsp successful")
                    EventBus.getDefault().post(
                        if (storeRefreshPayload(context, jsonObject)) {
                            logger.debug("refresh success")
                            NyxApiEvent(REFRESH)
                        }
                        else {
                            NyxApiEvent(ERROR)
                        }
                    )
                } else {
                    logger.debug("rsp failed")
                    EventBus.getDefault().post(NyxApiEvent(ERROR))
                }
            }
        }

        override fun onFailure(call: Call, e: IOException) {
            e.printStackTrace()
            EventBus.getDefault().post(NyxApiEvent(ERROR))
        }
    }

    /** The response body as JSON; a body that is no JSON is a failed request too: error event, null. */
    private fun jsonBodyOrError(response: Response): JSONObject? =
        runCatching { JSONObject(response.body!!.string()) }.getOrElse {
            // runCatching catches every throwable, so a null body (the NullPointerException from
            // !!) and malformed JSON both end here.
            EventBus.getDefault().post(NyxApiEvent(ERROR))
            null
        }

    /**
     * Any missing key, wrong type or bad hex throws, is caught and returns false. Fields assigned
     * before the throw keep their new values in memory, while storage keeps the old ones, because
     * save runs last.
     */
    private fun storeRefreshPayload(context: Context, jsonObject: JSONObject): Boolean {
        return try {
            val deviceIdString = jsonObject.getString("deviceId")
            CredentialStore.deviceIdBytes = HexCodec.hexToBytes(deviceIdString)

            val payloads = jsonObject.getJSONObject("payloads")
            val accessPayload = payloads.getJSONObject("access")

            val accessKmd = accessPayload.getString("kmd")
            CredentialStore.accessKmd = HexCodec.hexToBytes(accessKmd)

            val accessCp = accessPayload.getString("cp")
            CredentialStore.accessCp = HexCodec.hexToBytes(accessCp)

            val meta = accessPayload.getJSONArray("meta")
            // Takes the part between the first and second colon of the first meta entry. For
            // "id:0a1b", deviceId becomes "0a1b" and is kept as text. An entry without a colon
            // throws, and the refresh fails.
            val deviceId = (meta[0] as String).split(":")[1]
            CredentialStore.deviceId = deviceId

            val keysetPayload = payloads.getJSONObject("keyset")

            val keysetKmd = keysetPayload.getString("kmd")
            CredentialStore.keysetKmd = HexCodec.hexToBytes(keysetKmd)

            val keysetCp = keysetPayload.getString("cp")
            CredentialStore.keysetCp = HexCodec.hexToBytes(keysetCp)

            val keysetMeta = keysetPayload.getJSONArray("meta")
            // This is the same split as for deviceId, but the part is hex-decoded: "k:0a1b" gives
            // the two bytes 0x0a and 0x1b.
            val keysetMetaString = (keysetMeta[0] as String).split(":")[1]
            CredentialStore.meta = HexCodec.hexToBytes(keysetMetaString)

            // save writes every CredentialStore field, not just the ones set here.
            CredentialStore.save(context)
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Passes on whatever populateIdentity returns, so a false result there also leads to the error
     * event.
     */
    private fun storeRegisterPayload(context: Context, jsonObject: JSONObject): Boolean {
        return try {
            val serverPubKey = jsonObject.getString("serverPubKey")
            val serverPubKeyHash = jsonObject.getString("serverPubKeyHash")
            val serverName = jsonObject.getString("name")
            ServerIdentity.populateIdentity(context, serverPubKey, serverPubKeyHash, serverName)
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
}
