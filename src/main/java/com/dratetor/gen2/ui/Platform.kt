/*
 * Percent-encodes text over its UTF-8 bytes and decodes it back, turning any `%` not followed by
 * two hex digits into a literal character.
 */
package com.dratetor.gen2.ui

/**
 * Percent-encodes the UTF-8 bytes of [value], leaving ASCII letters, digits and `-._~` as they
 * are.
 */
internal fun percentEncoded(value: String): String = buildString {
    for (b in value.encodeToByteArray()) {
        val c = (b.toInt() and 0xFF).toChar()
        when {
            // The code check matters because bytes 0x80–0xFF become Latin-1 letters such as 0xE9
            // 'é'.
            c.isLetterOrDigit() && c.code < 128 -> append(c)
            c in "-._~" -> append(c)
            else -> {
                append('%')
                // OR-ing 0x100 keeps two digits: 0x0A gives "10a", then "0A".
                append((b.toInt() and 0xFF or 0x100).toString(16).drop(1).uppercase())
            }
        }
    }
}

/** Inverse of [percentEncoded]. */
internal fun percentDecoded(encoded: String): String {
    if ('%' !in encoded) return encoded
    val bytes = ArrayList<Byte>(encoded.length)
    var i = 0
    while (i < encoded.length) {
        val c = encoded[i]
        // At least two characters must follow the `%`.
        val octet = if (c == '%' && i + 2 <= encoded.lastIndex) {
            encoded.substring(i + 1, i + 3).toIntOrNull(16)?.toByte()
        } else null
        if (octet != null) {
            bytes.add(octet)
            i += 3
        } else {
            bytes.addAll(c.toString().encodeToByteArray().toList())
            i += 1
        }
    }
    // Bytes are gathered first so that multi-byte UTF-8 sequences decode together.
    return bytes.toByteArray().decodeToString()
}
