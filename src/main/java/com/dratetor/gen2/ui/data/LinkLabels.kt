package com.dratetor.gen2.ui.data

import com.dratetor.gen2.ui.crud.PickerSpec
import com.dratetor.gen2.ui.crud.rowLabel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.serialization.json.JsonObject

/**
 * Names the rows a picker picks by - asked once, then remembered - so references read as names
 * while stored data keeps its entity ids. A row whose lookup fails or has no usable label falls
 * back to its id rather than failing the label.
 */
class LinkLabels(
    private val scope: CoroutineScope,
    private val lookup: suspend (PickerSpec, String) -> JsonObject?,
) {
    /**
     * Finished names. Checked first so a known reference returns without awaiting.
     */
    private val named = HashMap<Pair<String, String>, String>()
    /**
     * Lookups in flight or done. Entries are never removed, so each reference is looked up once.
     */
    private val asked = HashMap<Pair<String, String>, Deferred<String>>()

    /** The name already known for a reference, or null. */
    fun known(picker: PickerSpec, pid: String): String? = named[picker.target to pid]

    suspend fun label(picker: PickerSpec, pid: String): String {
        val key = picker.target to pid
        named[key]?.let { return it }
        // The lookup runs once per reference under the given scope; later callers await the same job.
        val question = asked.getOrPut(key) {
            scope.async {
                val row = try {
                    lookup(picker, pid)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    null
                }
                // A blank label falls back to the id, the same as a missing or failed row.
                val name = row?.let { rowLabel(it, picker.displayFields) }?.ifBlank { null } ?: pid
                named[key] = name
                name
            }
        }
        return question.await()
    }
}
