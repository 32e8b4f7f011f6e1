package app.cloud

import android.content.Context
import app.cloud.NyxApiEventType.ERROR
import app.cloud.NyxApiEventType.REFRESH
import app.cloud.NyxApiEventType.REGISTER
import app.credential.CredentialStore
import app.credential.IdentityKeys
import app.credential.ServerIdentity
import app.securestore.TagLogger
import e.a0
import e.c0
import e.d0
import e.e0
import e.f_2
import e.g
import e.z
import java.io.IOException
import java.util.concurrent.TimeUnit
import org.greenrobot.eventbus.c_2
import org.json.JSONObject

object CloudRegistrar : CloudApi {
    private val JSON_MEDIA_TYPE = z.e_4.a("application/json; charset=utf-8")

    // four 40-second timeouts on the client builder
    private val httpClient = a0.a().run {
        c(40, TimeUnit.SECONDS)
        I(40, TimeUnit.SECONDS)
        H(40, TimeUnit.SECONDS)
        b(40, TimeUnit.SECONDS)
        a()
    }

    private val logger = TagLogger(this)

    override fun refresh(context: Context) {
        val serverIdentity = ServerIdentity.also { it.loadIdentity(context) }
        if (!serverIdentity.hasIdentity) {
            logger.debug("not registered with server yet")
            c_2.c().l(NyxApiEvent(ERROR))
            return
        }
        else {
            val jsonObject = JSONObject().apply {
                put("hash", IdentityKeys.getPublicKeyHashBase64())
                put("name", serverIdentity.serverName)
            }
            val requestBody = d0.a.b(JSON_MEDIA_TYPE, jsonObject.toString())
            val request = c0.a().run {
                h("http://api.host.example:8080/device/refresh")
                f(requestBody)
                a()
            }

            logger.debug("POST http://api.host.example:8080/device/refresh")
            logger.debug("body $jsonObject")
            httpClient.u(request).p(
                RefreshCallback(context)
            )
        }
    }

    override fun register(context: Context) {
        val jsonObject = JSONObject().apply {
            put("pubKey", IdentityKeys.getPublicKeyBase64())
            put("hash", IdentityKeys.getPublicKeyHashBase64())
        }
        val requestBody = d0.a.b(JSON_MEDIA_TYPE, jsonObject.toString())
        val request = c0.a().run {
            h("http://api.host.example:8080/device/register")
            f(requestBody)
            a()
        }

        logger.debug("POST http://api.host.example:8080/device/register")
        logger.debug("body $jsonObject")
        httpClient.u(request).p(
            RegisterCallback(context)
        )
    }

    class RegisterCallback(private val context: Context) : g {
        override fun a(call: f_2, response: e0) {
            response.use {
                val jsonObject = JSONObject(response.p()!!.D())
                logger.debug("rsp body $jsonObject")

                if (response.J()) {
                    logger.debug("register rsp successful")
                    c_2.c().l(if (storeRegisterPayload(context, jsonObject)) {
                        logger.debug("registration success")
                        NyxApiEvent(REGISTER)
                    } else {
                        NyxApiEvent(ERROR)
                    })
                } else {
                    logger.debug("register rsp failed")
                    c_2.c().l(NyxApiEvent(ERROR))
                }
            }
        }

        override fun b(call: f_2, e: IOException) {
            e.printStackTrace()
            c_2.c().l(NyxApiEvent(ERROR))
        }
    }

    class RefreshCallback(private val context: Context) : g {
        override fun a(call: f_2, response: e0) {
            response.use {
                val jsonObject = JSONObject(response.p()?.D())

                if (response.J()) {
                    logger.debug("refresh rsp successful")
                    c_2.c().l(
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
                    c_2.c().l(NyxApiEvent(ERROR))
                }
            }
        }

        override fun b(call: f_2, e: IOException) {
            e.printStackTrace()
            c_2.c().l(NyxApiEvent(ERROR))
        }
    }

    private fun storeRefreshPayload(context: Context, jsonObject: JSONObject): Boolean {
        return try {
            val deviceIdString = jsonObject.getString("deviceId")
            CredentialStore.deviceIdBytes = com.galvavel.leafble.t.a.a(deviceIdString)

            val payloads = jsonObject.getJSONObject("payloads")
            val accessPayload = payloads.getJSONObject("access")

            val accessKmd = accessPayload.getString("kmd")
            CredentialStore.accessKmd = com.galvavel.leafble.t.a.a(accessKmd)

            val accessCp = accessPayload.getString("cp")
            CredentialStore.accessCp = com.galvavel.leafble.t.a.a(accessCp)

            val meta = accessPayload.getJSONArray("meta")
            val deviceId = (meta[0] as String).split(":")[1]
            CredentialStore.deviceId = deviceId

            val keysetPayload = payloads.getJSONObject("keyset")

            val keysetKmd = keysetPayload.getString("kmd")
            CredentialStore.keysetKmd = com.galvavel.leafble.t.a.a(keysetKmd)

            val keysetCp = keysetPayload.getString("cp")
            CredentialStore.keysetCp = com.galvavel.leafble.t.a.a(keysetCp)

            val keysetMeta = keysetPayload.getJSONArray("meta")
            val keysetMetaString = (keysetMeta[0] as String).split(":")[1]
            CredentialStore.meta = com.galvavel.leafble.t.a.a(keysetMetaString)

            CredentialStore.save(context)
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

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
