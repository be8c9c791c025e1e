// Host-side stand-in for the Android keystore (test scope). Robolectric has no "AndroidKeyStore"
// provider, which EncryptedSharedPreferences (MasterKey + Tink) needs. This small JCA provider offers
// a KeyStore and an AES KeyGenerator that accepts KeyGenParameterSpec; keys live in memory only.
// Tests (and the host launcher) call HostKeyStore.install() before the first preference is created.
package de.vallador.host

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class HostKeyStore private constructor() : Provider(NAME, "1.0", "In-memory stand-in for the Android keystore") {

    init {
        putService(object : Service(this, "KeyStore", NAME, Store::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = Store()
        })
        putService(object : Service(this, "KeyGenerator", "AES", AesGenerator::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = AesGenerator()
        })
    }

    private class Entry(val key: Key, val created: Date)

    private class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.key
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = keys[alias]?.created
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = Entry(key, Date())
        }
        /**
         * Raw key bytes become an AES entry here; the Android keystore refuses this byte-array
         * form of setKeyEntry.
         */
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) {
            keys[alias] = Entry(SecretKeySpec(key, "AES"), Date())
        }
        /**
         * The Android keystore keeps trusted certificate entries; this stub throws instead.
         */
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("certificates are not kept")
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }
        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * The Android keystore throws on store, and on load with a non-null stream; this stub
         * ignores both.
         */
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    private class AesGenerator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var keySize = 256
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom?) {
            if (random != null) this.random = random
        }

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            require(params is KeyGenParameterSpec) { "KeyGenParameterSpec expected" }
            alias = params.keystoreAlias
            if (params.keySize > 0) keySize = params.keySize
            engineInit(random)
        }

        /**
         * The Android keystore generator refuses init without a KeyGenParameterSpec; here any bare
         * size is accepted unchecked.
         */
        override fun engineInit(keySize: Int, random: SecureRandom?) {
            this.keySize = keySize
            engineInit(random)
        }

        override fun engineGenerateKey(): SecretKey {
            // Unlike Android keystore keys, whose raw bytes cannot be read, this SecretKeySpec
            // exposes them.
            val key = SecretKeySpec(ByteArray(keySize / 8).also(random::nextBytes), "AES")
            alias?.let { keys[it] = Entry(key, Date()) }
            return key
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"

        private val keys = ConcurrentHashMap<String, Entry>()

        /**
         * Puts this provider first; a provider of that name from another class loader (an earlier
         * Robolectric sandbox) is replaced.
         */
        @JvmStatic
        fun install() {
            if (Security.getProvider(NAME)?.javaClass == HostKeyStore::class.java) return
            Security.removeProvider(NAME)
            Security.insertProviderAt(HostKeyStore(), 1)
        }
    }
}
