/*
 * Keeps one server's public key, hash and name in memory, and stores them in SecureStore under
 * three fixed keys so they survive restarts. `populateIdentity` fills the fields from API values
 * and then calls `saveIdentity`. `loadIdentity` reads the three entries back, and `hasIdentity`
 * reports whether all three fields are set.
 */
package app.credential

import android.content.Context
import android.util.Base64
import app.securestore.HexCodec
import app.securestore.KeystoreCipher
import app.securestore.SecureStore.INSTANCE as SecureStore
import app.securestore.TagLogger
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.security.PublicKey

object ServerIdentity {
    private var serverKey: PublicKey? = null
    private var serverHash: String? = null
    private var serverName:String? = null

    private val log = TagLogger(this)

    /**
     * After `loadIdentity` runs, hash and name are never null (at worst empty strings), so this
     * result then depends on whether a stored key was found.
     */
    fun hasIdentity(): Boolean{
        return serverKey != null && serverHash != null && serverName != null
    }

    fun getServerName(): String?{
        return serverName
    }

    fun loadIdentity(context: Context){
        log.debug("load server identity")
        // The key is stored in Java-serialized form, so it is read back with an
        // `ObjectInputStream` and cast to `PublicKey`. If nothing is stored, `serverKey` keeps
        // whatever value it had before.
        val publicKeyByteArray = SecureStore.get(context, "com.zenlara.nyx.nyxapi.serveridentity", true)
        if(publicKeyByteArray != null){
            val byteArray = ByteArrayInputStream(publicKeyByteArray)
            val objectInputStream = ObjectInputStream(byteArray)
            serverKey = objectInputStream.readObject() as PublicKey;
            log.debug("public key: " + serverKey)
        }

        // A missing entry becomes an empty byte array, so the field is set to an empty string
        // rather than null.
        serverHash = String(SecureStore.get(context, "com.zenlara.nyx.serveridentity.serverhash", true) ?: ByteArray(0))
        serverName = String(SecureStore.get(context, "com.zenlara.nyx.serveridentity.name", true) ?: ByteArray(0))
    }

    /**
     * Returns false if Base64 decoding, key parsing or saving throws. If the save throws, the
     * in-memory fields already hold the new values even though the result is false.
     */
    fun populateIdentity(context: Context, pubKey: String, hash: String, name: String): Boolean{
        log.debug("populate server identity from api")
        try{
            val pubKeyDecoded = Base64.decode(pubKey, Base64.DEFAULT)
            log.debug("public key decoded " + HexCodec.bytesToHex(pubKeyDecoded))
            serverKey = KeystoreCipher.COMPANION.parseCertificatePublicKey(pubKeyDecoded)
            serverHash = hash
            serverName = name
            saveIdentity(context)
            return true
        }
        catch(ex: Exception){
            ex.printStackTrace()
        }
        return false
    }

    fun saveIdentity(context: Context){
        log.debug("save server identity")
        //store pub key
        val objectOutStream = ByteArrayOutputStream()
        val ostream = ObjectOutputStream(objectOutStream)
        // Java serialization writes the key object so that `loadIdentity` can restore it with
        // `readObject`.
        ostream.writeObject(serverKey)
        SecureStore.put(context, "com.zenlara.nyx.nyxapi.serveridentity", objectOutStream.toByteArray(), true)

        // A null hash or name is stored as an empty byte array.
        SecureStore.put(context, "com.zenlara.nyx.serveridentity.serverhash", (serverHash?.toByteArray() ?: ByteArray(0)) , true)
        SecureStore.put(context, "com.zenlara.nyx.serveridentity.name", (serverName?.toByteArray() ?: ByteArray(0)) , true)
    }
}
