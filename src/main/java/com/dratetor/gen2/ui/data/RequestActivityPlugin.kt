package com.dratetor.gen2.ui.data

import io.ktor.client.plugins.api.ClientPlugin
import io.ktor.client.plugins.api.Send
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.util.AttributeKey

/** Marks a request as excluded from [RequestActivity] tracking. */
private val Quiet = AttributeKey<Unit>("Quiet")

/** Flags this request to be excluded from [RequestActivity]. */
fun HttpRequestBuilder.quietly() {
    attributes.put(Quiet, Unit)
}

/**
 * The activity plugin: runs each request that isn't quiet through [RequestActivity.track].
 * A quiet request passes through without being tracked.
 */
fun requestActivityPlugin(activity: RequestActivity): ClientPlugin<Unit> = createClientPlugin("RequestActivity") {
    on(Send) { request ->
        if (request.isQuiet()) {
            proceed(request)
        } else {
            // Only requests without the quiet flag are tracked; the send and its response run
            // inside the tracked block.
            activity.track { proceed(request) }
        }
    }
}

/**
 * Only the flag's presence counts; its value is Unit.
 */
fun HttpRequestBuilder.isQuiet(): Boolean = attributes.contains(Quiet)
