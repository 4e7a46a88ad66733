/*
 * Closed set of biometric results: opened with a kept sign-in, declined, or gone.
 */
package com.dratetor.gen2.ui.auth

sealed interface BiometricOutcome {
    class Opened(val kept: KeptSignIn) : BiometricOutcome

    data object Declined : BiometricOutcome

    data object Gone : BiometricOutcome
}
