package com.dratetor.gen2.ui.auth

/**
 * Sign-in biometrics for this device: confirm-prompting a kept session open
 * ([open]), keeping a sign-in ([keep]) and forgetting it again ([forget]).
 *
 * The prompt words are [words]; by default they are [BiometricWords]'
 * defaults.
 */
interface DeviceBiometrics {
    /**
     * A getter rather than a stored value, so each read builds a new BiometricWords;
     * implementations override this property to change the prompt text.
     */
    val words: BiometricWords get() = BiometricWords()

    /** Whether this device can biometrically unlock. */
    fun available(): Boolean

    /** The email of the sign-in kept on this device, or null when none is kept. */
    fun keptEmail(): String?

    /** Confirm-prompt the kept session open. */
    suspend fun open(reason: String): BiometricOutcome

    /** Keep [kept] on this device; true when it was kept. */
    suspend fun keep(kept: KeptSignIn): Boolean

    /** Forget the sign-in kept on this device. */
    fun forget()
}
