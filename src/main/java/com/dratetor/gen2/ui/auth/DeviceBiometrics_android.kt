package com.dratetor.gen2.ui.auth

/** Process-wide singleton. */
fun deviceBiometrics(): DeviceBiometrics = AndroidBiometrics
