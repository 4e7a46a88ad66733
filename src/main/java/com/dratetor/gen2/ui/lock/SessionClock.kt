package com.dratetor.gen2.ui.lock

import com.dratetor.gen2.ui.format.nowMillis
import com.dratetor.gen2.ui.platform.storeText
import com.dratetor.gen2.ui.platform.storedText

/**
 * Session timeout: the session expires 30 minutes after the last
 * contact. The last-contact timestamp is mirrored to platform storage,
 * so a new instance picks up the stored value.
 */
object SessionClock {
    private const val KEY = "dratetor.session.lastContact"
    private const val TIMEOUT_MS = 30 * 60_000L
    const val TIMEOUT_MINUTES = 30

    /**
     * A value that is missing from storage or not a number reads as 0, so this in-memory time
     * wins.
     */
    private var lastContact = nowMillis()

    /** Records contact now and persists it. */
    fun touched() {
        lastContact = nowMillis()
        // Persisted so another instance's expiresAt sees this contact.
        storeText(KEY, lastContact.toString())
    }

    /** The later of the in-memory and stored contact, plus the timeout. */
    fun expiresAt(): Long = maxOf(
        lastContact,
        storedText(KEY)?.toLongOrNull() ?: 0L,
    ) + TIMEOUT_MS

    /** MM:SS rounded up to whole seconds, with a leading hours field past an hour. */
    fun formatLeft(ms: Long): String {
        // Rounds up and floors at zero: 1 ms gives "00:01", negatives give "00:00", and 3_661_000
        // ms gives "1:01:01".
        val s = ((ms + 999) / 1000).coerceAtLeast(0)
        val h = s / 3600
        val m = (s % 3600) / 60
        val sec = s % 60
        val mmss = "$m".padStart(2, '0') + ":" + "$sec".padStart(2, '0')
        return if (h > 0) "$h:$mmss" else mmss
    }
}
