package com.dratetor.gen2.ui.auth

import java.security.MessageDigest

/**
 * SHA-256 for the proof-of-work search, reused across candidates: one digest instance and one
 * output buffer, so hashing a candidate allocates nothing.
 */
class Sha256 {
    private val digest = MessageDigest.getInstance("SHA-256")
    private val bytes = ByteArray(32)

    /**
     * Hashes the first [length] bytes of [input] and writes the digest into [out] as eight
     * big-endian 32-bit words, the form the challenge's hex is parsed into.
     */
    fun hash(input: ByteArray, length: Int, out: IntArray) {
        digest.update(input, 0, length)
        // digest() also resets the instance, so the next candidate starts clean.
        digest.digest(bytes, 0, bytes.size)
        for (word in 0 until 8) {
            val at = word * 4
            out[word] = (bytes[at].toInt() and 0xff shl 24) or
                (bytes[at + 1].toInt() and 0xff shl 16) or
                (bytes[at + 2].toInt() and 0xff shl 8) or
                (bytes[at + 3].toInt() and 0xff)
        }
    }
}
