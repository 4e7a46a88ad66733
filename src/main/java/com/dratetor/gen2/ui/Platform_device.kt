package com.dratetor.gen2.ui

import com.dratetor.gen2.ui.session.SessionJar
import io.ktor.http.Url

/**
 * The URL for a server route: the server address plus [path].
 */
internal actual fun serverUrl(path: String): String = DeviceServer.address + path

internal actual fun csrfToken(): String? {
    // The cookie is looked up for the current server address and is percent-decoded before use.
    val encoded = SessionJar.value("XSRF-TOKEN", Url(DeviceServer.address)) ?: return null
    return percentDecoded(encoded)
}

internal actual fun serverSetting(): ServerSetting? = DeviceServer
