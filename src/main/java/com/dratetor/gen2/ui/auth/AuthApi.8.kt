/*
 * Defines the serializable JSON shapes for auth payloads, namely a user with an optional device
 * and a session list, an email change and a password reset confirmation, plus a class holding the
 * HttpClient to send them.
 */
package com.dratetor.gen2.ui.auth

import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.serverUrl
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.http.isSuccess
import kotlinx.serialization.Serializable

@Serializable
private data class DeviceSessionDto(val id: String, val current: Boolean)

/**
 * If device or sessions are absent from the JSON, they decode as null and an empty list, so only
 * user is required.
 */
@Serializable
private data class MY_DTO(
    val user: UserDto,
    val device: DeviceSessionDto? = null,
    val sessions: List<DeviceSessionDto> = emptyList(),
)

@Serializable
private data class EmailChangeRequestDto(val email: String, val password: String)

/**
 * The new password is sent twice, once as newPassword and once as confirmPassword.
 */
@Serializable
private data class PasswordResetConfirmDto(
    val email: String,
    val code: String,
    val newPassword: String,
    val confirmPassword: String,
)

/**
 * HTTP client for the /api/auth endpoints.
 */
class AuthApi(private val http: HttpClient) {

    private companion object

}
