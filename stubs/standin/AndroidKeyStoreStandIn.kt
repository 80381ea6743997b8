// Stand-in for the Android Keystore (a device part Robolectric lacks): a JCA provider named "AndroidKeyStore"
// whose AES keys live in this process's memory. The host (tests, the run window) installs it, as the platform would.
package standin

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "in-memory stand-in for the device keystore") {
    internal val store = Collections.synchronizedMap(mutableMapOf<String, SecretKey>())

    init {
        put("KeyStore.AndroidKeyStore", Spi::class.java.name)
        put("KeyGenerator.AES", Gen::class.java.name)
    }

    fun install() { if (java.security.Security.getProvider(name) == null) java.security.Security.addProvider(this) }

    class Spi : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = store[alias]
        override fun engineGetCertificateChain(alias: String?): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String?): Certificate? = null
        override fun engineGetCreationDate(alias: String?): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { store[alias] = key as SecretKey }
        override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String?, cert: Certificate?) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { store.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(store.keys.toList())
        override fun engineContainsAlias(alias: String) = store.containsKey(alias)
        override fun engineSize() = store.size
        override fun engineIsKeyEntry(alias: String) = store.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String?) = false
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        /**
         * Nothing is written out, so keys last only as long as this process, while device keystore
         * keys survive restarts.
         */
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    class Gen : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        override fun engineGenerateKey(): SecretKey {
            val s = spec ?: throw IllegalStateException("not initialised")
            // Only the alias and key size are read from the spec, so purposes, block modes and
            // user-authentication rules go unenforced, and the key's bytes are readable through
            // getEncoded, whereas device keystore keys give null there.
            val k = SecretKeySpec(ByteArray(s.keySize / 8).also { SecureRandom().nextBytes(it) }, "AES")
            store[s.keystoreAlias] = k
            return k
        }
    }
}
