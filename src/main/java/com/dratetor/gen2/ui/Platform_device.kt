package com.dratetor.gen2.ui

import com.dratetor.gen2.ui.session.SessionJar
import io.ktor.http.Url

/**
 * The URL for a server route: the server address plus [path].
 */
internal fun serverUrl(path: String): String = DeviceServer.address + path

/** The CSRF token cookie's value for the current session, or null when there is none. */
internal fun csrfToken(): String? {
    // The cookie is looked up for the current server address and is percent-decoded before use.
    val encoded = SessionJar.value("XSRF-TOKEN", Url(DeviceServer.address)) ?: return null
    return percentDecoded(encoded)
}

/**
 * The platform's server-address setting, or null where the address is not configurable and no
 * settings screen should be offered.
 */
internal fun serverSetting(): ServerSetting? = DeviceServer
