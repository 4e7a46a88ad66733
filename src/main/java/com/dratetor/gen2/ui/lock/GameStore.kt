package com.dratetor.gen2.ui.lock

import com.dratetor.gen2.ui.platform.storeText
import com.dratetor.gen2.ui.platform.storedText
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/** Typed JSON persistence; every key is stored under [prefix]. */
class GameStore(private val prefix: String) {
    /**
     * Unknown keys in saved JSON are skipped rather than failing; defaults such as last are still
     * written.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /** The stored value, or null when it is missing or cannot be decoded. */
    fun <T> get(key: String, serializer: KSerializer<T>): T? {
        val raw = storedText(prefix + key) ?: return null
        // Any decode failure gives null instead of throwing, so the caller starts a fresh round.
        return runCatching { json.decodeFromString(serializer, raw) }.getOrNull()
    }

    fun <T> set(key: String, serializer: KSerializer<T>, value: T) {
        storeText(prefix + key, json.encodeToString(serializer, value))
    }
}

/**
 * The game store of one person: their saved games and records sit under keys of their own, so two
 * people signing in on one device keep separate games.
 */
fun gameStore(pid: String): GameStore = GameStore("dratetor.games.$pid.")
