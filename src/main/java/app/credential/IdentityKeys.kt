/*
 * Holds the device's identity key pair in memory. load reads it from SecureStore as a
 * Java-serialized KeyPair or, when none is stored, generates and saves a new one. Both Base64
 * getters return null until load or generateAndSave has run.
 */
package app.credential

import android.content.Context
import android.util.Base64
import app.securestore.KeystoreCipher.COMPANION as KeystoreCipher
import app.securestore.SecureStore.INSTANCE as SecureStore
import app.securestore.Sha256
import app.securestore.TagLogger
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.security.KeyPair

object IdentityKeys {
    private const val KEY_IDENTITY = "com.zenlara.nyx.identity.keypair"
    private var keyPair: KeyPair? = null
    private val logger = TagLogger(this)

    fun load(context: Context) {
        logger.debug("load identity")
        // A stored value that cannot be read is not replaced: readObject or the cast throws, and
        // the exception leaves load.
        SecureStore.get(
            context,
            KEY_IDENTITY, true
        )?.let {
            logger.debug("identity exists")
            keyPair = ObjectInputStream(ByteArrayInputStream(it)).readObject() as KeyPair
            logger.debug("public key: ${keyPair?.public}")
        } ?: run {
            logger.debug("generating new identity")
            generateAndSave(context)
        }
    }

    /**
     * Replaces any earlier pair in memory and in storage, so hashes sent before no longer match
     * getPublicKeyHashBase64.
     */
    fun generateAndSave(context: Context) {
        keyPair = KeystoreCipher.generateKeyPair()
        logger.debug("save identity")
        SecureStore.put(
            context,
            KEY_IDENTITY,
            ByteArrayOutputStream().also {
                ObjectOutputStream(it).writeObject(keyPair)
            }.toByteArray(), true
        )
    }

    fun getPublicKeyBase64(): String? {
        return keyPair?.let { Base64.encodeToString(it.public.encoded, Base64.DEFAULT) }
    }

    fun getPublicKeyHashBase64(): String? {
        return keyPair?.let {
            Base64.encodeToString(Sha256.sha256(it.public.encoded), Base64.DEFAULT)
        }
    }
}
