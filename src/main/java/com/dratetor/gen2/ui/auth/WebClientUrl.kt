package com.dratetor.gen2.ui.auth

import com.dratetor.gen2.ui.serverUrl

/**
 * Where the web client is served: the `botl/` path on the server.
 */
fun webClientUrl(): String = serverUrl("botl/")
