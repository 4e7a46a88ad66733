/*
 * Adds cookie handling to the client built by createHttpClient.
 */
package com.dratetor.gen2.ui.data

import com.dratetor.gen2.ui.session.SessionJar
import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.cookies.HttpCookies

/** Installs cookie handling backed by [SessionJar]. */
fun HttpClientConfig<*>.platformSession() {
    install(HttpCookies) {
        // Response cookies go to SessionJar and are sent back on later requests.
        storage = SessionJar
    }
}
