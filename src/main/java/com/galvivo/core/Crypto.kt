/*
 * Hashing and AES for the SDK's stored data. createHash gives the digest as lowercase hex.
 * encryptAES derives the AES key from the digest of the given key under hashType (MD5 gives
 * AES-128), encrypts with CBC and a random IV, and returns Base64 of IV plus cipher text;
 * decryptAES reverses it and throws when the key or text doesn't match.
 */
package com.galvivo.core

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object Crypto {
    enum class HashType(val algorithm: String) {
        MD5("MD5")
    }

    private const val TRANSFORMATION = "AES/CBC/PKCS5Padding"
    private const val IV_SIZE = 16

    fun createHash(hashType: HashType, data: ByteArray): String =
        digest(hashType, data).joinToString("") { "%02x".format(it) }

    fun encryptAES(hashType: HashType, key: String, plainText: String): String {
        val iv = ByteArray(IV_SIZE).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(hashType, key), IvParameterSpec(iv))
        return Base64.encodeToString(iv + cipher.doFinal(plainText.toByteArray()), Base64.NO_WRAP)
    }

    fun decryptAES(hashType: HashType, key: String, cipherText: String): String {
        val bytes = Base64.decode(cipherText, Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, secretKey(hashType, key), IvParameterSpec(bytes, 0, IV_SIZE))
        return String(cipher.doFinal(bytes, IV_SIZE, bytes.size - IV_SIZE))
    }

    private fun secretKey(hashType: HashType, key: String) = SecretKeySpec(digest(hashType, key.toByteArray()), "AES")

    private fun digest(hashType: HashType, data: ByteArray): ByteArray =
        MessageDigest.getInstance(hashType.algorithm).digest(data)
}
