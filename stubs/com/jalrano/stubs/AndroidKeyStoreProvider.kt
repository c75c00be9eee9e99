/*
 * Stand-in for the device's "AndroidKeyStore" JCA provider (the Android Keystore), which
 * Robolectric does not have. It backs what the app does with it: KeyStore.getInstance
 * ("AndroidKeyStore") load / getKey / getEntry / containsAlias, and KeyGenerator "AES" and
 * "HmacSHA256" from that provider, initialised with a KeyGenParameterSpec (IdentityRoot's wrap key,
 * BillSeal's HMAC key, PhoneCrypto's AES-GCM key). Keys live in memory, one set per JVM, and are
 * plain SecretKeySpecs, so the JDK's own Cipher and Mac use them.
 *
 * Installed by a setting, not by code: the test JVM gets
 * -Djava.security.properties=src/test/resources/stubs/java.security, which appends this class to
 * the JVM's provider list (see pom.xml's surefire argLine).
 */
package com.jalrano.stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreProvider : Provider(NAME, "1.0", "Android Keystore stand-in (in-memory keys)") {

    init {
        put("KeyStore.$NAME", KeyStoreImpl::class.java.name)
        put("KeyGenerator.AES", AesKeyGenerator::class.java.name)
        put("KeyGenerator.HmacSHA256", HmacSha256KeyGenerator::class.java.name)
    }

    /** The key store itself: one in-memory table of secret keys by alias. */
    class KeyStoreImpl : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("AndroidKeyStore cannot be exported")

        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            keys[alias]?.let { KeyStore.SecretKeyEntry(it) }

        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }

        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null

        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            require(key is SecretKey) { "only secret keys are kept" }
            keys[alias] = SecretKeySpec(key.encoded, key.algorithm)
        }

        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("encoded keys are not imported")

        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("certificates are not kept")
    }

    /**
     * Generates a key into the store under the spec's alias. The spec is the device's
     * android.security.keystore.KeyGenParameterSpec, read through its getters (it comes from the
     * Android classes Robolectric loads, which this class does not link against).
     */
    abstract class StoreKeyGenerator(private val algorithm: String, private val defaultBits: Int) : KeyGeneratorSpi() {
        private var alias: String? = null
        private var bits = defaultBits
        private var random = SecureRandom()

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            val type = params.javaClass
            require(type.name == "android.security.keystore.KeyGenParameterSpec") {
                "AndroidKeyStore keys take a KeyGenParameterSpec, not ${type.name}"
            }
            alias = type.getMethod("getKeystoreAlias").invoke(params) as String
            val size = type.getMethod("getKeySize").invoke(params) as Int
            bits = if (size > 0) size else defaultBits
            if (random != null) this.random = random
        }

        override fun engineInit(random: SecureRandom?) =
            throw IllegalStateException("AndroidKeyStore keys need a KeyGenParameterSpec with an alias")

        override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)

        override fun engineGenerateKey(): SecretKey {
            val name = checkNotNull(alias) { "KeyGenerator not initialised" }
            val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), algorithm)
            keys[name] = key
            return key
        }
    }

    class AesKeyGenerator : StoreKeyGenerator("AES", 128)
    class HmacSha256KeyGenerator : StoreKeyGenerator("HmacSHA256", 256)

    companion object {
        const val NAME = "AndroidKeyStore"

        /** The store's keys by alias, shared by every instance in this JVM. */
        private val keys = ConcurrentHashMap<String, SecretKey>()
    }
}
