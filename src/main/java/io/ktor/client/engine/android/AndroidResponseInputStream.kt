package io.ktor.client.engine.android

import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import java.io.FilterInputStream
import java.io.InputStream

class AndroidResponseInputStream(
    stream: InputStream,
    private val callJob: Job,
) : FilterInputStream(stream) {
    /** Streaming body channel; if it has been closed with a cause, close() cancels the call. */
    @Volatile
    var channel: ByteReadChannel? = null

    /**
     * Shared by reads and close, so the stream is never closed in the middle of a read.
     */
    private val readLock = Any()

    override fun read(): Int =
        synchronized(readLock) {
            super.read()
        }

    override fun read(
        bytes: ByteArray,
        offset: Int,
        length: Int,
    ): Int =
        synchronized(readLock) {
            super.read(bytes, offset, length)
        }

    override fun close() {
        // A cancelled/failed streaming body cancels the call; a normal close needs no cancel.
        channel?.closedCause?.let { cause ->
            callJob.cancel((cause as? CancellationException) ?: CancellationException("Response body was cancelled", cause))
        }
        // The call is cancelled before this lock is taken, so a read blocked under it cannot delay
        // that; close failures are swallowed.
        synchronized(readLock) {
            runCatching {
                super.close()
            }
        }
    }
}
