package com.dratetor.gen2.ui.auth

/**
 * Sign-in screen state; a default instance is a fresh password step with blank fields and nothing
 * busy, and since every field is val, changes go through copy().
 */
data class SignInUiState(
    val step: SignInStep = SignInStep.PASSWORD,
    val email: String = "",
    val password: String = "",
    // Selected tenant code; blank until known.
    val tenant: String = "",
    // True when tenant came from a link.
    val tenantFromLink: Boolean = false,
    // Tenant codes available to choose from.
    val tenantCodes: List<String> = emptyList(),
    // Tenant code -> display name.
    val tenantNames: Map<String, String> = emptyMap(),
    val code: String = "",
    val methods: List<String> = emptyList(),
    val sentTo: String? = null,
    val busy: Boolean = false,
    val error: String? = null,
    val notice: String? = null,
    // Biometric sign-in state.
    val biometricEmail: String? = null,
    val offerBiometric: Boolean = false,
    // True = sign in biometrically; false = password form.
    val useBiometric: Boolean = false,
    val remember: Boolean = false,
)
