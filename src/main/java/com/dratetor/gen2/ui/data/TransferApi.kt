package com.dratetor.gen2.ui.data

import com.dratetor.gen2.ui.percentEncoded
import com.dratetor.gen2.ui.serverUrl
import com.dratetor.gen2.ui.composite.filenameOf
import com.dratetor.gen2.ui.document.DocumentViewer
import com.dratetor.gen2.ui.document.isPdf
import com.dratetor.gen2.ui.platform.saveFile

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsBytes
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Every file that crosses the wire to or from the server, in one place.
 *
 * Downloads are fetched with a GET and read into memory.  A PDF is handed to the
 * document viewer; any other file goes to the platform save.  Imports are uploaded
 * as multipart form data.
 */
class TransferApi(
    private val http: HttpClient,
    private val viewer: DocumentViewer,
) {

    /**
     * Kind and name are each encoded on their own, so each fills its own place in the path.
     */
    private fun path(root: String, screen: ExportScreen): String =
        serverUrl("$root/${percentEncoded(screen.kind)}/${percentEncoded(screen.name)}")

    // ---------------------------------------------------------------- downloads

    /** The export of one pid as a CSV in the given layout. */
    suspend fun downloadCsv(screen: ExportScreen, pid: String, layout: FatCsvLayout) {
        save(
            http.get("${path("exports", screen)}/${percentEncoded(pid)}?layout=${layout.wire}"),
            fallback = "The CSV could not be made",
            stem = screen.name,
            extension = "csv",
        )
    }

    /** The export of one pid as a PDF. */
    suspend fun downloadPdf(screen: ExportScreen, pid: String) {
        save(
            http.get("${path("exports", screen)}/${percentEncoded(pid)}?format=pdf"),
            fallback = "The PDF could not be made",
            stem = screen.name,
            extension = "pdf",
        )
    }

    /** The blank import template for the screen. */
    suspend fun downloadTemplate(screen: ExportScreen) {
        save(
            http.get("${path("imports", screen)}/template"),
            fallback = "The template could not be made",
            stem = "${screen.name}-import-template",
            extension = "csv",
        )
    }

    // --------------------------------------------------------------- background

    /** Opens a background export for the given request. */
    suspend fun startExport(screen: ExportScreen, request: JsonObject, layout: String): StartedExport {
        val response = http.post(path("exports", screen)) {
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject {
                put("request", request)
                put("layout", layout)
                put("label", screen.label)
            })
        }
        if (!response.status.isSuccess()) {
            throw refusal(response, "The export could not be started")
        }
        // The body is decoded only after the status check, so a refusal message is never parsed as
        // a StartedExport.
        return response.body()
    }

    // ------------------------------------------------------------------ imports

    /** Uploads a CSV file for import. */
    suspend fun startImport(
        screen: ExportScreen,
        name: String,
        bytes: ByteArray,
    ): StartedImport {
        val response = http.submitFormWithBinaryData(
            url = path("imports", screen),
            formData = formData {
                append("file", bytes, Headers.build {
                    append(HttpHeaders.ContentType, "text/csv")
                    // Double quotes are removed so the name cannot close the quoted filename
                    // early; a"b.csv is sent as ab.csv.
                    append(HttpHeaders.ContentDisposition, "filename=\"${name.replace("\"", "")}\"")
                })
                append("label", screen.label)
            },
        )
        if (!response.status.isSuccess()) {
            throw refusal(response, "The file could not be uploaded")
        }
        return response.body()
    }

    /**
     * The checking sheet for the given pids, or, when [results] is given,
     * the sheet built from those results instead.
     */
    suspend fun loadSheet(
        screen: ExportScreen,
        pids: List<String>,
        results: String? = null,
    ): SheetData {
        val response = http.post("${path("imports", screen)}/sheet") {
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject {
                // When results is given, pids are not sent at all, and the body carries exactly
                // one of the two keys.
                if (results != null) put("results", results)
                else put("pids", buildJsonArray { pids.forEach { add(JsonPrimitive(it)) } })
            })
        }
        if (!response.status.isSuccess()) {
            throw refusal(response, "The sheet could not be opened")
        }
        return response.body()
    }

    // ---------------------------------------------------------------- internals

    private suspend fun save(
        response: HttpResponse,
        fallback: String,
        stem: String,
        extension: String,
    ) {
        // The status is checked before the body is read, so a refused download never reaches the
        // viewer or the platform save.
        if (!response.status.isSuccess()) throw refusal(response, fallback)
        // Only the bare media type is kept, so "text/csv; charset=utf-8" becomes "text/csv". With
        // no Content-Type header it is empty.
        val mediaType = response.headers[HttpHeaders.ContentType]?.substringBefore(';') ?: ""
        // The stem and extension are handed to filenameOf along with the server's
        // Content-Disposition value.
        val name = filenameOf(response.headers[HttpHeaders.ContentDisposition], stem, extension)
        // PDFs go to the viewer instead of being saved. Both the derived name and the media type
        // are passed to the check.
        if (isPdf(name, mediaType)) {
            viewer.show(name, response.bodyAsBytes())
        } else {
            saveFile(name, mediaType, response.bodyAsBytes())
        }
    }

    /** The server's own message if it sent plain text, else the fallback with the status code. */
    private suspend fun refusal(response: HttpResponse, fallback: String): ServerException {
        // A body that cannot be read counts as empty. Text starting with "<" or "{" is taken for
        // HTML or JSON and is not shown, so a 503 with an HTML page becomes "The CSV could not be
        // made (503)."
        val said = runCatching { response.bodyAsText().trim() }.getOrDefault("")
        return ServerException(
            if (said.isNotEmpty() && !said.startsWith("<") && !said.startsWith("{")) {
                said
            } else {
                "$fallback (${response.status.value})."
            },
            response.status.value,
        )
    }
}
