package com.dratetor.gen2.ui.auth

import kotlinx.serialization.Serializable

/**
 * Request body confirming a tenant erasure: the tenant code typed back, the code received, and
 * the channel the code came through ("app" or "email").
 */
@Serializable
data class EraseBody(val tenantCode: String, val code: String, val channel: String)
