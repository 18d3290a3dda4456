// Stand-in for the phone's hardware key store ("AndroidKeyStore"), a device: an in-memory
// java.security.Provider with the key store, EC signing key pairs and AES keys that PublicKeyHolder
// and KeyVault ask for. Keys are ordinary JDK keys; user-authentication flags are not enforced.
package stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import okhttp3.tls.HeldCertificate

/**
 * Registers a provider named AndroidKeyStore whose key store, EC pair generator and AES key
 * generator all read and write one shared static map from alias to key and certificate; install()
 * empties that map and then re-registers the provider.
 */
class AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "In-memory stand-in for the Android key store") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyPairGenerator.EC", EcKeys::class.java.name)
        put("KeyGenerator.AES", AesKeys::class.java.name)
    }

    class Entry(val key: Key, val certificate: Certificate?)

    companion object {
        val entries: MutableMap<String, Entry> = Collections.synchronizedMap(LinkedHashMap())

        // Installs a fresh, empty key store, as on a newly set-up phone.
        fun install() {
            entries.clear()
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(AndroidKeyStoreStandIn())
        }
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?) = entries[alias]?.key
        override fun engineGetCertificateChain(alias: String) = entries[alias]?.certificate?.let { arrayOf(it) }
        override fun engineGetCertificate(alias: String) = entries[alias]?.certificate
        /**
         * Gives the current time, unlike Android, which gives the time the entry was created.
         */
        override fun engineGetCreationDate(alias: String) = Date()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            entries[alias] = Entry(key, chain?.firstOrNull())
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        override fun engineAliases() = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in entries
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = alias in entries
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate) = entries.entries.firstOrNull { it.value.certificate == cert }?.key
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    // An EC pair for the spec's alias, kept with a self-signed certificate of its public key.
    class EcKeys : KeyPairGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec
        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun generateKeyPair(): KeyPair {
            val pair = KeyPairGenerator.getInstance("EC").apply { initialize(spec.algorithmParameterSpec) }.generateKeyPair()
            val certificate = HeldCertificate.Builder().keyPair(pair).commonName(spec.keystoreAlias).build().certificate
            entries[spec.keystoreAlias] = Entry(pair.private, certificate)
            return pair
        }
    }

    class AesKeys : KeyGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException()
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(32).also(SecureRandom()::nextBytes), "AES").also { entries[spec.keystoreAlias] = Entry(it, null) }
    }
}
