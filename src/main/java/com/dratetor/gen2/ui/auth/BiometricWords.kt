package com.dratetor.gen2.ui.auth

/**
 * Copy for the biometric sign-in surfaces.
 */
data class BiometricWords(
  val keep: String = "Use my fingerprint to sign in on this phone",
  val signIn: String = "Sign in with fingerprint",
  /** Appended to [signIn]. */
  val onThis: String = "on this phone",
  val stop: String = "Stop using fingerprint",
  val unlock: String = "Unlock with fingerprint",
  val changed: String =
    "This phone's fingerprints have changed since it kept your sign-in. " +
      "Sign in with your password to keep it again.",
  val passwordChanged: String =
    "Your password has changed since this phone kept it. " + "Sign in with your password.",
)
