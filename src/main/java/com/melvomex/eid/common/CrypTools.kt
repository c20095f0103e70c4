/*
 * Keeps an AES key wrapped by the RSA key pair under alias gss_eid: setEncryptionKey wraps it and
 * stores it with Hawk, and each CBC call unwraps it again through encryptionKey. setEncryptionKey
 * needs a certificate for the alias and must run before any CBC call, which otherwise throws
 * IllegalStateException. The text forms Base64 the IV-prefixed bytes; the file forms stream
 * through a CipherInputStream, writing the 16-byte IV first. decrypt(key, text) ignores the stored
 * key and uses the SHA-256 of a string, 32 bytes, as the key.
 */
package com.melvomex.eid.common

import com.orhanobut.hawk.Hawk
import org.spongycastle.util.encoders.Base64
import java.io.File
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.cert.Certificate
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-CBC with the key that setEncryptionKey stores, wrapped with the user's key pair "gss_eid".
 * A ciphertext is the random IV followed by the encrypted bytes; text is Base64.
 */
object CrypTools {
    private const val ALIAS = "gss_eid"
    private const val KEY = "gss_eid_enc_key"
    private const val AES = "AES/CBC/PKCS5Padding"
    private const val RSA = "RSA/ECB/PKCS1Padding"

    private fun keyStore() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    fun getCertificate(): Certificate =
        keyStore().getCertificate(ALIAS) ?: throw KeyStoreException("no certificate for $ALIAS")

    /**
     * Stores the AES key encrypted with the public key of "gss_eid", so only its private key reads it.
     */
    fun setEncryptionKey(key: ByteArray) {
        // Any other length is rejected before the key store is touched, for example a 20-byte key.
        if (key.size !in intArrayOf(16, 24, 32)) throw IllegalArgumentException("AES key must be 16, 24 or 32 bytes")
        val rsa = Cipher.getInstance(RSA)
        rsa.init(Cipher.ENCRYPT_MODE, getCertificate().publicKey)
        // Saved in Base64 under gss_eid_enc_key; a later call replaces the stored key.
        Hawk.put(KEY, Base64.toBase64String(rsa.doFinal(key)))
    }

    private fun encryptionKey(): SecretKeySpec {
        val wrapped: String = Hawk.get(KEY) ?: throw IllegalStateException("no encryption key set")
        val rsa = Cipher.getInstance(RSA)
        // getKey with a null password reads the private half of gss_eid from the AndroidKeyStore
        // to unwrap the stored bytes.
        rsa.init(Cipher.DECRYPT_MODE, keyStore().getKey(ALIAS, null) as PrivateKey)
        return SecretKeySpec(rsa.doFinal(Base64.decode(wrapped)), "AES")
    }

    private fun encrypt(key: SecretKeySpec, plain: ByteArray): ByteArray {
        val iv = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(AES)
        cipher.init(Cipher.ENCRYPT_MODE, key, IvParameterSpec(iv))
        // Example: 8 bytes of plaintext pad to one 16-byte block, so the result is 32 bytes, the
        // IV and then that block.
        return iv + cipher.doFinal(plain)
    }

    private fun decrypt(key: SecretKeySpec, data: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(AES)
        cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(data, 0, 16))
        // The first 16 bytes are the IV and the rest is ciphertext; input shorter than 16 bytes
        // throws.
        return cipher.doFinal(data, 16, data.size - 16)
    }

    fun encryptCBC(plainText: String): String =
        Base64.toBase64String(encrypt(encryptionKey(), plainText.toByteArray(Charsets.UTF_8)))

    fun decryptCBC(cipherText: String): String =
        String(decrypt(encryptionKey(), Base64.decode(cipherText)), Charsets.UTF_8)

    fun encryptCBC(plainFile: File, cipheredFile: File) {
        val iv = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(AES)
        cipher.init(Cipher.ENCRYPT_MODE, encryptionKey(), IvParameterSpec(iv))
        cipheredFile.outputStream().use { out ->
            out.write(iv)
            // The IV goes out unencrypted ahead of the stream, and decryptCBC for files reads it
            // back first.
            CipherInputStream(plainFile.inputStream(), cipher).use { it.copyTo(out) }
        }
    }

    fun decryptCBC(cipherFile: File, plainFile: File) {
        cipherFile.inputStream().use { input ->
            val iv = ByteArray(16)
            // A file that can't supply 16 bytes for the IV is refused.
            if (input.read(iv) != 16) throw IllegalArgumentException("not an encrypted file")
            val cipher = Cipher.getInstance(AES)
            cipher.init(Cipher.DECRYPT_MODE, encryptionKey(), IvParameterSpec(iv))
            plainFile.outputStream().use { out -> CipherInputStream(input, cipher).copyTo(out) }
        }
    }

    /**
     * Decrypts text that the server encrypted with a key derived from the given string (its SHA-256).
     */
    fun decrypt(key: String, text: String): String =
        String(decrypt(SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8)), "AES"), Base64.decode(text)), Charsets.UTF_8)
}
