/*
 * Produces AES key material and runs AES-CBC/PKCS5 and RSA/PKCS1 encryption, using hex and Base64
 * as the text forms passed around. generateEncryptionParams turns the shared key from
 * ApiSecurityConfig into hex key and IV strings plus the current token. Callers turn those strings
 * back into bytes with hexToBytes before calling aesEncrypt or aesDecrypt. rsaEncrypt works on its
 * own with the embedded public key, and the object keeps no mutable state.
 */
package com.syrotro.app.utils

import android.util.Base64
import com.syrotro.app.network.ApiSecurityConfig
import java.nio.charset.StandardCharsets
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.interfaces.RSAPublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * 统一加密管理器
 *
 * 提供 AES/RSA 加密工具。
 */
object EncryptionManager {

    private const val TAG = "EncryptionManager"

    // RSA Public Key (used for RSA encryption)
    private const val PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAp8TEAUHGbxI3yF7S+qNhwwFHmsUC3sUtPyFqiALcennS1YcSoTFASIvSOq45NmChJ2mUG7fH/YqnxS7jZzaYJHuV54QDM38BBiIxnWoQo+Ze/jxeVU0qTUb0x/rMyrvB80pYHGQlnKbhSvVnr1ZiAtAie7/fJH8jeDWbffNQfCUR/oaaA6qEj2FzktEgcn2QLgmDHdoK+HBJmP1Y45x/Bst5jLgGeYERcBJHK9SLnv3TgkybgV8BNIuB4fn7c2vmIHinbP6LR0GoUGb4VTMcpvgjhMdxWxiWZufQlqeAfyMo3v7ni100sidzufZmc6eFogMWmzDsFGIpTyQRF8h4DwIDAQAB"

    // --- Key/IV Generation ---

    fun generateRandomKey(): Pair<ByteArray, String> {
        // Sixteen random bytes, enough for AES-128; the second element is the same bytes as 32
        // uppercase hex characters.
        val key = ByteArray(16)
        SecureRandom().nextBytes(key)
        return Pair(key, bytesToHex(key).uppercase(Locale.getDefault()))
    }

    fun generateRandomIV(): Pair<ByteArray, String> {
        val iv = ByteArray(16)
        SecureRandom().nextBytes(iv)
        return Pair(iv, bytesToHex(iv).uppercase(Locale.getDefault()))
    }

    /** 一次加密请求所用的密钥与 IV（hex），以及请求头要带的当前会话 token */
    data class EncryptionParams(val symmetricKey: String, val symmetricIv: String, val accessToken: String?)

    /**
     * 密钥取 init/session 下发的共享密钥（见 ApiSecurityConfig），IV 取其前 16 字节。
     * token 每次从 SessionStore 现读，所以刷新后的重试带的是新 token。
     */
    fun generateEncryptionParams(): EncryptionParams {
        val key = ApiSecurityConfig.ensureSharedKey().toByteArray(StandardCharsets.UTF_8)
        /**
         * AES accepts only 16, 24 or 32 byte keys, so any other UTF-8 length throws
         * IllegalStateException here instead of failing later inside the cipher.
         */
        check(key.size == 16 || key.size == 24 || key.size == 32) { "缺少服务端密钥，请重新进入应用完成会话同步" }
        /**
         * If the token cannot be read, for instance with no app context, the token is null and the
         * call still returns.
         */
        val token = runCatching { SessionStore.getAccessToken(SessionStore.requireAppContext()) }.getOrNull()
        /**
         * A 32-byte key gives 64 hex characters for the key and 32 for the IV.
         */
        return EncryptionParams(bytesToHex(key), bytesToHex(key.copyOf(16)), token)
    }

    // --- AES Encryption ---

    fun aesEncrypt(plainText: String, key: ByteArray, iv: ByteArray): String {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        val keySpec = SecretKeySpec(key, "AES")
        val ivSpec = IvParameterSpec(iv)
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec)
        // PKCS5 always adds 1 to 16 bytes, so a 5-byte text becomes one 16-byte block, which is 24
        // Base64 characters.
        val encrypted = cipher.doFinal(plainText.toByteArray(StandardCharsets.UTF_8))
        return Base64.encodeToString(encrypted, Base64.NO_WRAP)
    }

    fun aesDecrypt(encryptedText: String, key: ByteArray, iv: ByteArray): String {
        val encryptedBytes = Base64.decode(encryptedText, Base64.NO_WRAP)
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        val keySpec = SecretKeySpec(key, "AES")
        val ivSpec = IvParameterSpec(iv)
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec)
        // A wrong key or IV usually fails the padding check here and throws.
        val decrypted = cipher.doFinal(encryptedBytes)
        return String(decrypted, StandardCharsets.UTF_8)
    }

    // --- RSA Encryption ---

    fun rsaEncrypt(plainText: String): String {
        // Strips PEM armour and line breaks, so the constant may be a PEM block or bare Base64 of
        // an X.509 public key.
        val keyString = PUBLIC_KEY
            .replace("-----BEGIN PUBLIC KEY-----", "")
            .replace("-----END PUBLIC KEY-----", "")
            .replace("\n", "")
            .replace("\r", "")
            .trim()

        val keyBytes = Base64.decode(keyString, Base64.NO_WRAP)
        val keySpec = X509EncodedKeySpec(keyBytes)
        val keyFactory = KeyFactory.getInstance("RSA")
        val publicKey = keyFactory.generatePublic(keySpec) as RSAPublicKey

        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.ENCRYPT_MODE, publicKey)
        // PKCS1 limits the UTF-8 input to the modulus length in bytes minus 11; longer input makes
        // doFinal throw.
        val encrypted = cipher.doFinal(plainText.toByteArray(StandardCharsets.UTF_8))
        return Base64.encodeToString(encrypted, Base64.NO_WRAP)
    }

    // --- Utility ---

    fun hexToBytes(hexString: String): ByteArray {
        var hex = hexString.replace(" ", "")
        // An odd length gets a leading zero, so "abc" becomes "0abc" and yields 0x0A, 0xBC; a
        // non-hex character throws NumberFormatException.
        if (hex.length % 2 != 0) hex = "0$hex"
        val bytes = ByteArray(hex.length / 2)
        for (i in hex.indices step 2) {
            bytes[i / 2] = hex.substring(i, i + 2).toInt(16).toByte()
        }
        return bytes
    }

    private fun bytesToHex(bytes: ByteArray): String {
        val hexChars = CharArray(bytes.size * 2)
        val hexArray = "0123456789ABCDEF"
        for (i in bytes.indices) {
            // Masking undoes sign extension: byte -85 becomes 171 (0xAB), so ushr 4 selects 'A'
            // and the low nibble selects 'B', never a negative index.
            val v = bytes[i].toInt() and 0xFF
            hexChars[i * 2] = hexArray[v ushr 4]
            hexChars[i * 2 + 1] = hexArray[v and 0x0F]
        }
        return String(hexChars)
    }
}
