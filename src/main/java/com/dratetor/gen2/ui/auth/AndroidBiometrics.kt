/*
 * Keeps a sign-in record encrypted under an AES-GCM key in the Android keystore that needs a
 * biometric scan for every use, and reads it back after another scan. keep makes a fresh key,
 * unlocks an encrypting cipher through the system prompt, writes nonce plus ciphertext to a file
 * and records the email in preferences. open splits the nonce off that file, unlocks a decrypting
 * cipher the same way and decodes the JSON. The file, the preference entry and the keystore entry
 * are treated as one unit: when any is missing, invalidated or unreadable, forget clears all three
 * and open reports Gone.
 */
package com.dratetor.gen2.ui.auth

import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties

import com.dratetor.gen2.ui.platform.AndroidHost

import java.io.File
import java.security.KeyStore

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

import kotlin.coroutines.resume

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Fingerprint sign-in sealed under a hardware-backed key that the platform only unseals after a
 * biometric scan.
 */
internal object AndroidBiometrics : DeviceBiometrics {

    private const val ALIAS = "botl-biometric-sign-in"
    private const val CIPHER = "AES/GCM/NoPadding"
    /**
     * The sealed file always starts with exactly this many nonce bytes, which open splits off
     * before decrypting.
     */
    private const val NONCE = 12 // GCM nonce length
    private const val EMAIL = "botl.biometric.email"

    /**
     * Read from AndroidHost on every access rather than captured, so each call uses whatever
     * context the host holds at that moment.
     */
    private val context: Context get() = AndroidHost.context

    /** Kept out of backups: a restored copy could not be unsealed. */
    private val file: File get() = File(context.noBackupFilesDir, "biometric.bin")

    private val preferences get() = context.getSharedPreferences("botl", Context.MODE_PRIVATE)

    override fun available(): Boolean {
        val manager = context.getSystemService(BiometricManager::class.java) ?: return false
        val answer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        } else {
            @Suppress("DEPRECATION")
            manager.canAuthenticate()
        }
        // Any other status, such as no hardware or no enrolled biometric, yields false.
        return answer == BiometricManager.BIOMETRIC_SUCCESS
    }

    /**
     * The email is kept beside the sealed file for display only; it does not unseal anything.
     */
    override fun keptEmail(): String? =
        preferences.getString(EMAIL, null)?.takeIf { file.isFile }

    override suspend fun keep(kept: KeptSignIn): Boolean {
        // newKey replaces any key under the alias, so once it runs, an earlier sealed file can no
        // longer be decrypted; a failure in generating the key or initialising the cipher returns
        // false before any prompt is shown.
        val cipher = runCatching { Cipher.getInstance(CIPHER).apply { init(Cipher.ENCRYPT_MODE, newKey()) } }
            .getOrNull() ?: return false
        // The key only encrypts after a successful scan.
        val unlocked = authenticate(cipher, "Use your fingerprint to sign in", kept.email) ?: return false
        val sealed = runCatching {
            // The provider picks the nonce during init; prefixing it gives the layout of twelve
            // nonce bytes followed by ciphertext and tag that open reads back.
            unlocked.iv + unlocked.doFinal(
                Json.encodeToString(KeptSignIn.serializer(), kept).toByteArray(),
            )
        }.getOrNull() ?: return false
        // keptEmail only reports the email while this file exists, so both must be present for a
        // kept sign-in to show.
        file.writeBytes(sealed)
        preferences.edit().putString(EMAIL, kept.email).apply()
        return true
    }

    override suspend fun open(reason: String): BiometricOutcome {
        // A file of twelve bytes or fewer has no ciphertext after the nonce, so it is treated like
        // a missing file and everything is cleared.
        val sealed = runCatching { file.readBytes() }.getOrNull()?.takeIf { it.size > NONCE }
            ?: return BiometricOutcome.Gone.also { forget() }
        val cipher = try {
            val key = keystore().getKey(ALIAS, null) as? SecretKey
                ?: return BiometricOutcome.Gone.also { forget() }
            Cipher.getInstance(CIPHER).apply {
                // The nonce comes from bytes 0 to 11 of the file; 128 is the GCM tag length in
                // bits.
                init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, sealed, 0, NONCE))
            }
        } catch (_: KeyPermanentlyInvalidatedException) {
            // The key was invalidated, for example by a newly enrolled biometric, so the stored
            // data can never be opened again.
            return BiometricOutcome.Gone.also { forget() }
        } catch (_: Exception) {
            // Nothing to forget; sign-in falls back to the password.
            return BiometricOutcome.Declined
        }

        // A declined or failed scan leaves the stored data in place, so a later attempt can still
        // succeed.
        val unlocked = authenticate(cipher, "Sign in", reason) ?: return BiometricOutcome.Declined
        val kept = runCatching {
            Json.decodeFromString(
                KeptSignIn.serializer(),
                unlocked.doFinal(sealed, NONCE, sealed.size - NONCE).decodeToString(),
            )
        }.getOrNull()
        if (kept == null) {
            // Authenticated but unreadable means the stored data is damaged, so it is dropped.
            forget()
            return BiometricOutcome.Gone
        }
        return BiometricOutcome.Opened(kept)
    }

    override fun forget() {
        file.delete()
        preferences.edit().remove(EMAIL).apply()
        // Wrapped so a keystore failure cannot escape; the file and the preference entry are
        // already removed by this point.
        runCatching { keystore().deleteEntry(ALIAS) }
    }

    private fun keystore(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    /**
     * Every use of the key needs a fresh authentication; from API 30 this is set explicitly as a
     * zero timeout for strong biometrics.
     */
    private fun newKey(): SecretKey {
        // Dropping the old entry first means every kept sign-in is sealed under a key generated
        // for it alone.
        runCatching { keystore().deleteEntry(ALIAS) }
        val specification = KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setUserAuthenticationRequired(true)
            // Enrolling another finger must not unlock the sign-in.
            .setInvalidatedByBiometricEnrollment(true)
            .apply {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // A timeout of zero requires a separate authentication for each cryptographic
                    // operation, tying the key to this prompt.
                    setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG)
                }
            }
            .build()
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            .apply { init(specification) }
            .generateKey()
    }

    /** Shows the system prompt for [cipher]; null when declined, failed or without an activity. */
    private suspend fun authenticate(cipher: Cipher, title: String, subtitle: String): Cipher? {
        return withContext(Dispatchers.Main) {
            // With no activity the prompt cannot be shown, and callers treat null as a decline.
            val activity = AndroidHost.activity ?: return@withContext null
            suspendCancellableCoroutine<Cipher?> { continuation ->
                val executor = activity.mainExecutor
                val signal = CancellationSignal()
                // Cancelling the waiting coroutine also dismisses the system prompt.
                continuation.invokeOnCancellation { signal.cancel() }

                val builder = BiometricPrompt.Builder(activity)
                    .setTitle(title)
                    .setSubtitle(subtitle)
                    .setConfirmationRequired(false)
                    .setNegativeButton("Use password", executor) { _, _ ->
                        // Declined, not an error: sign-in goes on with the password.
                        if (continuation.isActive) continuation.resume(null)
                    }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                }
                val prompt = builder.build()
                // A prompt that cannot start leaves sign-in on the password.
                try {
                    prompt.authenticate(
                        BiometricPrompt.CryptoObject(cipher),
                        signal,
                        executor,
                        object : BiometricPrompt.AuthenticationCallback() {
                            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                                // The isActive checks ensure the continuation is resumed only
                                // once; the returned cipher is the one the scan authorised, and
                                // null counts as a decline.
                                if (continuation.isActive) continuation.resume(result.cryptoObject?.cipher)
                            }

                            // Every error code, including lockout and cancellation, resumes with
                            // null, so callers fall back to the password.
                            override fun onAuthenticationError(code: Int, message: CharSequence) {
                                // Lockout and cancellation both fall back to the password.
                                if (continuation.isActive) continuation.resume(null)
                            }
                        },
                    )
                } catch (e: Throwable) {
                    // Any exception thrown while starting the prompt is treated as a decline
                    // rather than passed up to the caller.
                    if (continuation.isActive) continuation.resume(null)
                }
            }
        }
    }
}
