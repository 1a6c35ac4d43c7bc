/*
 * Stand-in for the device's Android keystore, which these machines lack: an in-memory JCA provider
 * named "AndroidKeyStore" with just the KeyStore and the AES KeyGenerator that the UnifiedPush
 * connector asks it for. Keys are made by the JDK's own AES generator and kept, for the life of the
 * process, under the alias of the KeyGenParameterSpec they were made with. Tests add it with
 * Security.addProvider, at the end of the provider list.
 */
package stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "In-memory device keystore stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineGetEntry(alias: String, protection: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            keys[alias]?.let { KeyStore.SecretKeyEntry(it) }
        override fun engineGetKey(alias: String, password: CharArray?): Key = unused()
        override fun engineIsKeyEntry(alias: String): Boolean = unused()
        override fun engineAliases(): Enumeration<String> = unused()
        override fun engineSize(): Int = unused()
        override fun engineDeleteEntry(alias: String) = unused()
        override fun engineIsCertificateEntry(alias: String): Boolean = unused()
        override fun engineGetCertificate(alias: String): Certificate = unused()
        override fun engineGetCertificateChain(alias: String): Array<Certificate> = unused()
        override fun engineGetCertificateAlias(cert: Certificate): String = unused()
        override fun engineGetCreationDate(alias: String): Date = unused()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = unused()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = unused()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unused()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = unused()
    }

    class AesGenerator : KeyGeneratorSpi() {
        private val jdk = KeyGenerator.getInstance("AES", "SunJCE")
        private var alias = ""

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            val spec = params as KeyGenParameterSpec
            alias = spec.keystoreAlias
            jdk.init(if (spec.keySize > 0) spec.keySize else 256)
        }
        override fun engineInit(random: SecureRandom?) = unused()
        override fun engineInit(keySize: Int, random: SecureRandom?) = unused()
        override fun engineGenerateKey(): SecretKey = jdk.generateKey().also { keys[alias] = it }
    }

    private companion object {
        val keys = ConcurrentHashMap<String, SecretKey>()

        /** The connector calls none of the other members. */
        fun unused(): Nothing = throw UnsupportedOperationException()
    }
}
