package com.dratetor.gen2.ui.composite

import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.document.DocumentViewer
import com.dratetor.gen2.ui.document.isPdf
import com.dratetor.gen2.ui.platform.saveFile
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsBytes
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess

/**
 * Builds and runs report URLs and displays the download inside the app.
 *
 * A PDF opens in the built-in [DocumentViewer]; anything else is saved by the
 * host.
 */
class ReportRunner(
    private val http: HttpClient,
    private val viewer: DocumentViewer,
) {

    /**
     * Runs the built-in report for [code] against one [rowId] in the given
     * [format], optionally limited to a [range].
     */
    suspend fun run(
        code: String,
        rowId: String,
        format: String,
        range: ReportRange? = null,
    ) {
        val url = reportUrl(code, rowId, format, range)
        // The fallback name is only used when the server sends no
        // Content-Disposition; its extension follows the requested format.
        val fallback = "${code.lowercase()}.${format}"
        open(url, fallback)
    }

    /**
     * Fetches a rendered download and shows it. A PDF opens in the built-in
     * viewer; anything else is handed to the host to save. A failed request
     * throws a [ServerException] carrying the server's message, or a generic
     * one when the body is empty or unreadable.
     */
    suspend fun open(
        url: String,
        fallback: String,
    ) {
        val response = http.get(url)
        // Parameters after ';' are dropped, so "application/pdf; charset=x" gives
        // "application/pdf"; a missing header gives an empty type.
        val mime = response.headers["Content-Type"]?.substringBefore(';') ?: ""
        if (!response.status.isSuccess()) {
            // A body that fails to read counts as empty, and trimming turns a whitespace-only body
            // empty too, so both get the generic message.
            val detail = runCatching { response.bodyAsText().trim() }.getOrDefault("")
            throw ServerException(
                detail.ifEmpty { "The report could not be run (${response.status.value})." },
                response.status.value,
            )
        }
        val disposition = response.headers["Content-Disposition"]
        // run passes "<code>.<format>", so "inv.pdf" splits into base "inv" and ext "pdf"; a name
        // without a dot would yield the whole string for both.
        val base = fallback.substringBeforeLast('.')
        val ext = fallback.substringAfterLast('.')
        val filename = filenameOf(disposition, base, ext)
        if (isPdf(filename, mime)) {
            viewer.show(filename, response.bodyAsBytes())
        } else {
            saveFile(filename, mime, response.bodyAsBytes())
        }
    }
}
