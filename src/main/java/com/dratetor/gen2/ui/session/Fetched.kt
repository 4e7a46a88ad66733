package com.dratetor.gen2.ui.session

/** What a device served: the bytes and just enough of what they are. */
class Fetched(val name: String, val type: String, val bytes: ByteArray)
