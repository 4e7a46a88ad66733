package com.dratetor.gen2.ui.crud

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Идентификаторы записей по позициям в выборке из [total] строк. Недостающие
 * позиции дочитываются страницами по [pageSize] строк; чтения страниц идут
 * под общим замком, неудачно прочитанная страница забывается и читается
 * заново при следующем обращении.
 */
class RowTrail(
    val total: Int,
    first: Int,
    pids: List<String>,
    private val pageSize: Int,
    private val read: suspend (offset: Int, limit: Int) -> List<String>,
) {
    private val known = mutableMapOf<Int, String>()
    private val pages = mutableMapOf<Int, Deferred<Unit>>()
    private val lock = Mutex()

    init {
        pids.forEachIndexed { index, pid -> known[first + index] = pid }
    }

    /** Идентификатор записи в позиции, прочитав нужную страницу при промахе; вне выборки — null. */
    suspend fun at(position: Int): String? {
        if (position !in 0..<total) return null
        known[position]?.let { return it }
        // Rounds down to the page start: pageSize 20, position 45 reads offset 40.
        val page = position / pageSize * pageSize
        // The read runs under the lock, so a later miss on the same page reuses the stored result.
        val pending = lock.withLock {
            pages[page] ?: CompletableDeferred<Unit>().also { done ->
                try {
                    read(page, pageSize).forEachIndexed { i, pid -> known[page + i] = pid }
                    done.complete(Unit)
                } catch (e: Throwable) {
                    done.completeExceptionally(e)
                }
                pages[page] = done
            }
        }
        // A failed page is forgotten so the next call reads it again.
        try {
            pending.await()
        } catch (e: Throwable) {
            lock.withLock { pages.remove(page) }
            throw e
        }
        // Null when the page came back shorter than the position needs.
        return known[position]
    }
}
