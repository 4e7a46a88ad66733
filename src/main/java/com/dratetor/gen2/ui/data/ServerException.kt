package com.dratetor.gen2.ui.data

/** A failure reaching or reading the server, carrying the HTTP status it answered with (0 if unreachable). */
class ServerException(message: String, val status: Int, val next: String = "NONE") : Exception(message)
