package com.dratetor.gen2.ui.sphere

import android.webkit.WebView

/** Keeps the latest arg per scene method; calls are forwarded to the WebView only once the scene is built, and [ready] replays the stored ones. */
private class Scene {
    var view: WebView? = null
    private var built = false
    private val wanted = LinkedHashMap<String, String>()

    fun want(method: String, arg: String) {
        // An unchanged arg is dropped, so the WebView never gets a repeated call.
        if (wanted[method] == arg) return
        wanted[method] = arg
        if (built) call(method, arg)
    }

    fun ready() {
        built = true
        // Replays in first-request order; re-setting a method keeps its original position.
        wanted.forEach { (method, arg) -> call(method, arg) }
    }

    fun call(method: String, arg: String) {
        // Calls made before ready are ignored; only want keeps them for replay.
        if (built) view?.run("botlCall", quoted(method), quoted(arg))
    }
}
