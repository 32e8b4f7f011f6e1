/*
 * Keeps the device's credentials in memory and mirrors them to SecureStore under twelve fixed
 * keys. load fills every field from storage and falls back to an empty value or a default where a
 * key is absent. save writes every field back, and clear deletes every key but leaves the
 * in-memory fields as they are. Byte fields pass through SecureStore with the flag false, and text
 * fields pass as UTF-8 with the flag true, alike in load and save. isRegistered reads only the
 * in-memory state.
 */
package app.credential

import android.content.Context
import app.securestore.SecureStore.INSTANCE as SecureStore

object CredentialStore {
    @get:JvmName("getStatusUnregistered") val STATUS_UNREGISTERED = 0
    @get:JvmName("getStatusRegistered") val STATUS_REGISTERED = 1

    private const val KEY_DEVICE_ID = "com.zenlara.nyx.deviceid"
    private const val KEY_ACCESS_KMD = "com.zenlara.nyx.accesskmd"
    private const val KEY_ACCESS_CP = "com.zenlara.nyx.accesscp"
    private const val KEY_KEYSET_KMD = "com.zenlara.nyx.keysetkmd"
    private const val KEY_KEYSET_CP = "com.zenlara.nyx.keysetcp"
    private const val KEY_META = "com.zenlara.nyx.meta"
    private const val KEY_CARD_DISPLAY = "com.zenlara.nyx.carddisplay"
    private const val KEY_CREDENTIAL_RESULT = "com.zenlara.nyx.credentialresult"
    private const val KEY_DEVICE_NO = "com.zenlara.nyx.deviceno"
    private const val KEY_USER_NO = "com.zenlara.nyx.userno"
    private const val KEY_USER_KEY = "com.zenlara.nyx.userkey"
    private const val KEY_CARD_FORMAT = "com.zenlara.nyx.cardformat"

    /**
     * deviceId holds the text taken from the refresh payload's meta entry, while deviceIdBytes
     * holds the hex-decoded deviceId field; the two are stored under different keys.
     */
    var deviceId = ""
    var deviceIdBytes = ByteArray(0)
    var deviceNo = ""
    var userNo = ""
    var userKey = ""
    /**
     * load falls back to this same default when the key is absent, so a new object and a load from
     * empty storage agree.
     */
    var cardFormat = "W36-9"
    var accessKmd = ByteArray(0)
    var accessCp = ByteArray(0)
    var keysetKmd = ByteArray(0)
    var keysetCp = ByteArray(0)
    var meta = ByteArray(0)
    /**
     *  0 = unregistered
     *  1 = registered
     */
    var credentialResult = ByteArray(1)
        /**
         * The default is a single zero byte, which isRegistered reads as unregistered. Within this
         * object only load reassigns the array, and the private setter does not stop outside code
         * from changing its bytes.
         */
        private set

    fun load(context: Context) {
        deviceIdBytes = SecureStore.get(
            context,
            KEY_DEVICE_ID,
            false
        ) ?: ByteArray(0)
        accessKmd = SecureStore.get(
            context,
            KEY_ACCESS_KMD,
            false
        ) ?: ByteArray(0)
        accessCp = SecureStore.get(
            context,
            KEY_ACCESS_CP,
            false
        ) ?: ByteArray(0)
        keysetKmd = SecureStore.get(
            context,
            KEY_KEYSET_KMD,
            false
        ) ?: ByteArray(0)
        keysetCp = SecureStore.get(
            context,
            KEY_KEYSET_CP,
            false
        ) ?: ByteArray(0)
        meta = SecureStore.get(
            context,
            KEY_META,
            false
        ) ?: ByteArray(0)
        // Falls back to one zero byte rather than an empty array, so a missing key reads as
        // STATUS_UNREGISTERED.
        credentialResult = SecureStore.get(
            context,
            KEY_CREDENTIAL_RESULT,
            false
        ) ?: ByteArray(1)
        // deviceId is read from and written to KEY_CARD_DISPLAY, while KEY_DEVICE_ID holds
        // deviceIdBytes; keep load and save in step if either one changes.
        deviceId = SecureStore.get(
            context,
            KEY_CARD_DISPLAY, true
        )?.toString(Charsets.UTF_8) ?: ""
        deviceNo = SecureStore.get(
            context,
            KEY_DEVICE_NO, true
        )?.toString(Charsets.UTF_8) ?: ""
        userNo = SecureStore.get(
            context,
            KEY_USER_NO, true
        )?.toString(Charsets.UTF_8) ?: ""
        userKey = SecureStore.get(
            context,
            KEY_USER_KEY, true
        )?.toString(Charsets.UTF_8) ?: ""
        cardFormat = SecureStore.get(
            context,
            KEY_CARD_FORMAT, true
        )?.toString(Charsets.UTF_8) ?: "W36-9"
    }

    /**
     * Writes all twelve keys from memory, so after a restart, call load before changing one field,
     * or empty values overwrite the stored ones.
     */
    fun save(context: Context) {
        SecureStore.put(
            context,
            KEY_DEVICE_ID,
            deviceIdBytes,
            false
        )
        SecureStore.put(
            context,
            KEY_ACCESS_KMD,
            accessKmd,
            false
        )
        SecureStore.put(
            context,
            KEY_ACCESS_CP,
            accessCp,
            false
        )
        SecureStore.put(
            context,
            KEY_KEYSET_KMD,
            keysetKmd,
            false
        )
        SecureStore.put(
            context,
            KEY_KEYSET_CP,
            keysetCp,
            false
        )
        SecureStore.put(
            context,
            KEY_META,
            meta,
            false
        )
        SecureStore.put(
            context,
            KEY_CREDENTIAL_RESULT,
            credentialResult,
            false
        )
        SecureStore.put(
            context,
            KEY_CARD_DISPLAY,
            deviceId.toByteArray(Charsets.UTF_8), true
        )
        SecureStore.put(
            context,
            KEY_DEVICE_NO,
            deviceNo.toByteArray(Charsets.UTF_8), true
        )
        SecureStore.put(
            context,
            KEY_USER_NO,
            userNo.toByteArray(Charsets.UTF_8), true
        )
        SecureStore.put(
            context,
            KEY_USER_KEY,
            userKey.toByteArray(Charsets.UTF_8), true
        )
        SecureStore.put(
            context,
            KEY_CARD_FORMAT,
            cardFormat.toByteArray(Charsets.UTF_8), true
        )
    }

    /**
     * Resets no field, so isRegistered can still return true until load runs again.
     */
    fun clear(context: Context) {
        SecureStore.remove(
            context,
            KEY_DEVICE_ID
        )
        SecureStore.remove(
            context,
            KEY_ACCESS_KMD
        )
        SecureStore.remove(
            context,
            KEY_ACCESS_CP
        )
        SecureStore.remove(
            context,
            KEY_KEYSET_KMD
        )
        SecureStore.remove(
            context,
            KEY_KEYSET_CP
        )
        SecureStore.remove(
            context,
            KEY_META
        )
        SecureStore.remove(
            context,
            KEY_CARD_DISPLAY
        )
        SecureStore.remove(
            context,
            KEY_CREDENTIAL_RESULT
        )
        SecureStore.remove(
            context,
            KEY_DEVICE_NO
        )
        SecureStore.remove(
            context,
            KEY_USER_NO
        )
        SecureStore.remove(
            context,
            KEY_USER_KEY
        )
        SecureStore.remove(
            context,
            KEY_CARD_FORMAT
        )
    }

    /**
     * Checks only deviceIdBytes, accessKmd and accessCp together with credentialResult; the keyset
     * fields and meta are ignored. A store just filled by a refresh, with the default
     * credentialResult of [0], still returns false.
     */
    fun isRegistered(): Boolean {
        return this.deviceIdBytes.isNotEmpty() &&
                this.accessKmd.isNotEmpty() &&
                this.accessCp.isNotEmpty() &&
                credentialResult.isNotEmpty() &&
                credentialResult[0].toInt() == STATUS_REGISTERED
    }
}
