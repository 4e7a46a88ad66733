package com.dratetor.gen2.ui.auth

/**
 * Set once the biometric question has been asked during this process.
 */
internal object BiometricLaunch {
    /**
     * This lives only in memory, so it is false again after the process restarts.
     */
    var asked = false
}
