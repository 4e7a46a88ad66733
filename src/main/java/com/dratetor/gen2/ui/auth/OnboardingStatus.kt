package com.dratetor.gen2.ui.auth

import kotlinx.serialization.Serializable

/** Onboarding status response. */
@Serializable
data class OnboardingStatus(
    val success: Boolean = false,
    val message: String = "",
    val next: String = "NONE",
)
