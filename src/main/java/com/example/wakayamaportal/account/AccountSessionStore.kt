/*
 * Keeps one account session in private shared preferences, encrypted with an AES-GCM key held in
 * the Android Keystore. save turns the session into JSON, encrypts it, and stores the IV followed
 * by the ciphertext as Base64. load reverses those steps and wipes the stored data if any step
 * fails. The three public methods are synchronized on the instance, and the key is created on
 * first use by loadOrCreateKey.
 */
package com.example.wakayamaportal.account

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.core.content.edit
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

class AccountSessionStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(
        PrefsName,
        Context.MODE_PRIVATE
    )

    @Synchronized
    fun load(): PelbeNixAccountSession? {
        val encrypted = prefs.getString(KeyEncryptedSession, null).orEmpty()
        // A missing or blank value returns null before the key store is touched.
        if (encrypted.isBlank()) return null
        return runCatching {
            // Stored payload is the GCM IV followed by the ciphertext.
            val payload = Base64.decode(encrypted, Base64.NO_WRAP)
            // A payload no longer than the IV cannot hold ciphertext, so it throws here and takes
            // the clearing path below.
            require(payload.size > IvSize)
            val cipher = Cipher.getInstance(Transformation)
            cipher.init(
                Cipher.DECRYPT_MODE,
                loadOrCreateKey(),
                GCMParameterSpec(TagBits, payload.copyOfRange(0, IvSize))
            )
            val plainJson = cipher.doFinal(payload.copyOfRange(IvSize, payload.size))
            // A session that decrypts but is not usable becomes null without being a failure, so
            // the stored data is left in place.
            PelbeNixAccountSession.fromJson(JSONObject(String(plainJson, Charsets.UTF_8)))
                .takeIf { it.isUsable() }
        }.onFailure {
            // Bad Base64, a missing or changed key, a tag mismatch or bad JSON all land here, so
            // the next load returns null.
            clear()
        }.getOrNull()
    }

    @Synchronized
    fun save(session: PelbeNixAccountSession) {
        require(session.isUsable()) { "ログイン情報が不足しています。" }
        val cipher = Cipher.getInstance(Transformation)
        // No IV is passed because the key requires randomized encryption; the provider picks a
        // fresh IV, which is read back from cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, loadOrCreateKey())
        val encrypted = cipher.doFinal(session.toJson().toString().toByteArray(Charsets.UTF_8))
        // IV first, matching the 12-byte split that load reads.
        val payload = cipher.iv + encrypted
        prefs.edit {
            putString(KeyEncryptedSession, Base64.encodeToString(payload, Base64.NO_WRAP))
        }
    }

    @Synchronized
    fun clear() {
        // This empties the whole preferences file, not only the session entry.
        prefs.edit { clear() }
    }

    private fun loadOrCreateKey(): SecretKey {
        val keyStore = KeyStore.getInstance(KeyStoreName).apply { load(null) }
        (keyStore.getKey(KeyAlias, null) as? SecretKey)?.let { return it }
        val keyGenerator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            KeyStoreName
        )
        // The key is limited to GCM without padding, matching Transformation.
        keyGenerator.init(
            KeyGenParameterSpec.Builder(
                KeyAlias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build()
        )
        return keyGenerator.generateKey()
    }

    companion object {
        const val PrefsName = "pelbenix_account_session"
        private const val KeyEncryptedSession = "encrypted_session"
        private const val KeyAlias = "pelbenix-account-session-v1"
        private const val KeyStoreName = "AndroidKeyStore"
        private const val Transformation = "AES/GCM/NoPadding"
        /**
         * 12-byte GCM IV and 128-bit authentication tag; load depends on both values.
         */
        private const val IvSize = 12
        private const val TagBits = 128
    }
}
