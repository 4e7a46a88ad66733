// The stand-in for the app's backend (the real backend is not in this project): reports, exports and imports built from the rows.
package com.dratetor.gen2.standin

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import java.io.ByteArrayOutputStream

/**
 * `reports/{code}/{rowId}` (a Report row's sections and columns over a root row), `exports/…`
 * (one record as PDF or CSV; a list export kept as a file and announced in Messages) and
 * `imports/…` (template, CSV upload, sheet data).
 */
class Files(private val server: StandInServer) {
    private val store = server.store
    private val entities = server.entities

    fun route(request: Request, caller: Caller): Reply {
        val parts = request.path.split('/')
        return when {
            parts[0] == "reports" && parts.size == 3 && request.method == "GET" -> report(parts[1], parts[2], request, caller)
            parts[0] == "exports" && parts.size == 4 && request.method == "GET" -> record(parts[1], parts[2], parts[3], request, caller)
            parts[0] == "exports" && parts.size == 3 && request.method == "POST" -> startExport(parts[1], parts[2], request, caller)
            parts[0] == "imports" && parts.size == 4 && parts[3] == "template" && request.method == "GET" -> template(parts[1], parts[2], caller)
            parts[0] == "imports" && parts.size == 4 && parts[3] == "sheet" && request.method == "POST" -> sheet(parts[1], parts[2], request, caller)
            parts[0] == "imports" && parts.size == 3 && request.method == "POST" -> import(parts[1], parts[2], request, caller)
            else -> Reply.text(404, "There is nothing at /${request.path}.")
        }
    }

    /**
     * `downloads/{installer}`: an installer the seed's `downloads.latest` offers (the app asks for its
     * own, e.g. `ticktalk.apk`). The stand-in ships no build, so it serves a small zip (an APK is one)
     * holding a note on what the real file would be; others are not there.
     */
    fun installer(name: String): Reply {
        val version = (store.downloads as? JsonObject)?.obj("latest")?.get(name).text()
            ?: return Reply.refuse(404, "There is no installer \"$name\" to download.")
        val bytes = zip(listOf("README.txt" to "$name, version $version, from the stand-in for the app's backend: a placeholder, not an installable build.\n".toByteArray()))
        val type = if (name.endsWith(".apk")) "application/vnd.android.package-archive" else "application/octet-stream"
        return Reply.file(bytes, type, name)
    }

    /** The entity behind a table or composite screen name (composites map to their root entity in the seed). */
    private fun entityOf(kind: String, name: String): String? = when (kind) {
        "table" -> store.entityBySingle(name)
        "composite" -> (store.composites[name] ?: store.entityBySingle(name) ?: store.entityByPlural(name))
        else -> null
    }

    private fun canRead(entity: String, kind: String, name: String, caller: Caller): Boolean {
        val code = if (kind == "table") "SCREEN_CRUD_" + snake(entity) else "SCREEN_COMPOSITE_" + snake(name)
        return code in caller.checkpoints || ("SCREEN_LINK_" + snake(entity)) in caller.checkpoints
    }

    /** A row's fields as label/value text: references by their label, lists left out. */
    private fun fields(row: Row): List<Pair<String, String>> = row.entries
        .filter { (k, v) -> k != "lck" && v !is JsonArray && k != "readBy" }
        .map { (k, v) -> k to ((if (k == "pid") null else store.deref(v)?.let(entities::label)) ?: v.text().orEmpty()) }

    private fun record(kind: String, name: String, pid: String, request: Request, caller: Caller): Reply {
        val entity = entityOf(kind, name) ?: return Reply.text(404, "There is no $kind $name.")
        if (!canRead(entity, kind, name, caller)) return Reply.text(403, "You may not export $name.")
        val row = store.get(pid)?.takeIf { store.entityOf(pid) == entity && entities.visible(entity, it, caller) }
            ?: return Reply.text(404, "This record is not there any more.")
        val title = "${Entities.words(entity).replaceFirstChar { it.uppercase() }} ${entities.label(row)}"
        val file = "${name.lowercase()}-${entities.label(row).replace(Regex("[^A-Za-z0-9._-]"), "_")}"
        if (request.query["format"] == "pdf") {
            val lines = mutableListOf<PdfLine>()
            fields(row).forEach { (k, v) -> lines += PdfLine.Pair(k, v) }
            // The child collections named like entities: rows that point at this one.
            store.entities.filter { it != entity && !it.startsWith("Audit") }.forEach { child ->
                val rows = store.rows(child).filter { c -> c.values.any { Store.refPid(it) == pid } && !child.endsWith("Link") }
                if (rows.isNotEmpty()) {
                    lines += PdfLine.Heading(store.plural(Entities.words(child)).replaceFirstChar { it.uppercase() })
                    rows.forEach { lines += PdfLine.Text(fields(it).filter { (k, _) -> k != "pid" }.joinToString("  ·  ") { (k, v) -> "$k: $v" }) }
                }
            }
            return Reply.file(pdf(title, lines), "application/pdf", "$file.pdf")
        }
        return Reply.file(rowCsv(row, request.query["layout"]).toByteArray(), "text/csv; charset=utf-8", "$file.csv")
    }

    /** One row's CSV: "stacked" is a line of names over a line of values, "long" a field,value line a field. */
    private fun rowCsv(row: Row, layout: String?): String {
        val cells = fields(row)
        return if (layout == "stacked") {
            csvLine(cells.map { it.first }) + csvLine(cells.map { it.second })
        } else {
            csvLine(listOf("field", "value")) + cells.joinToString("") { csvLine(listOf(it.first, it.second)) }
        }
    }

    /** A zip of the named files, in order. */
    private fun zip(entries: List<Pair<String, ByteArray>>): ByteArray = ByteArrayOutputStream().also { out ->
        java.util.zip.ZipOutputStream(out).use { zip ->
            entries.forEach { (name, bytes) ->
                zip.putNextEntry(java.util.zip.ZipEntry(name))
                zip.write(bytes)
                zip.closeEntry()
            }
        }
    }.toByteArray()

    /** Runs a Report: its sections list the rows under the root row (overPath), with the section's columns. */
    private fun report(code: String, rowId: String, request: Request, caller: Caller): Reply {
        val report = store.rows("Report").firstOrNull { it["code"].text() == code && entities.visible("Report", it, caller) }
            ?: return Reply.text(404, "There is no report $code.")
        val root = store.get(rowId)?.takeIf { entities.visible(store.entityOf(rowId) ?: "", it, caller) }
            ?: return Reply.text(404, "The row for this report is not there any more.")
        val from = request.query["from"]
        val to = request.query["to"]
        val format = request.query["format"] ?: "pdf"
        val lines = mutableListOf<PdfLine>()
        val csv = StringBuilder()
        fields(root).filter { it.first != "pid" }.forEach { (k, v) -> lines += PdfLine.Pair(k, v) }
        if (from != null || to != null) lines += PdfLine.Text("From ${from ?: "the start"} to ${to ?: "today"}")
        val sections = store.rows("ReportSection").filter { Store.refPid(it["report"]) == report.pid() }.sortedBy { it["seq"].number() }
        for (section in sections) {
            lines += PdfLine.Heading(section["label"].text() ?: "Section")
            val columns = store.rows("ReportColumn").filter { Store.refPid(it["reportSection"]) == section.pid() }.sortedBy { it["seq"].number() }
            val over = section["overPath"].text()
            var rows: List<Row> = if (over.isNullOrEmpty()) listOf(root) else store.collection(root, over).orEmpty()
            // The date range applies to the first date-like column.
            val dated = columns.firstOrNull { c -> rows.any { r -> pathText(r, c["fieldPath"].text().orEmpty())?.matches(Regex("""\d{4}-\d\d-\d\d.*""")) == true } }
            if (dated != null) rows = rows.filter { r ->
                val d = pathText(r, dated["fieldPath"].text().orEmpty())?.take(10) ?: return@filter false
                (from == null || d >= from) && (to == null || d <= to)
            }
            val header = columns.map { it["label"].text() ?: it["name"].text().orEmpty() }
            lines += PdfLine.Text(header.joinToString("  |  "))
            csv.append(csvLine(listOf(section["label"].text().orEmpty()))).append(csvLine(header))
            for (r in rows) {
                val cells = columns.map { pathText(r, it["fieldPath"].text().orEmpty()).orEmpty() }
                lines += PdfLine.Text(cells.joinToString("  |  "))
                csv.append(csvLine(cells))
            }
            columns.filter { it["aggregate"].text() in setOf("SUM", "COUNT", "AVG") }.takeIf { it.isNotEmpty() }?.let { agg ->
                lines += PdfLine.Text("Totals: " + agg.joinToString("  ") { c ->
                    val numbers = rows.mapNotNull { pathText(it, c["fieldPath"].text().orEmpty())?.toDoubleOrNull() }
                    val value = when (c["aggregate"].text()) { "COUNT" -> rows.size.toDouble(); "AVG" -> numbers.average(); else -> numbers.sum() }
                    "${c["label"].text()}: ${"%.2f".format(value)}"
                })
            }
        }
        val title = report["label"].text() ?: code
        return if (format == "csv") Reply.file(csv.toString().toByteArray(), "text/csv; charset=utf-8", "$code.csv")
        else Reply.file(pdf("$title — ${entities.label(root)}", lines), "application/pdf", "$code.pdf")
    }

    private fun pathText(row: Row, path: String): String? {
        var current: Row? = row
        val parts = path.split('.')
        for ((i, part) in parts.withIndex()) {
            val v = current?.get(part)
            if (i == parts.lastIndex) return store.deref(v)?.let(entities::label) ?: v.text()
            current = store.deref(v)
        }
        return null
    }

    /**
     * A list export: the rows the request finds, kept as a file and announced in the caller's Messages.
     * "CSV for import" is one CSV of every row; the per-row layouts are a zip of each row's own CSV.
     */
    private fun startExport(kind: String, name: String, request: Request, caller: Caller): Reply {
        val entity = entityOf(kind, name) ?: return Reply.text(404, "There is no $kind $name.")
        if (!canRead(entity, kind, name, caller)) return Reply.text(403, "You may not export $name.")
        val body = request.json
        val search = (body["request"] as? JsonObject ?: JsonObject(emptyMap())).let { JsonObject(it + ("limit" to JsonPrimitive(MAX_ROWS))) }
        val rows = (entities.search(entity, search, caller)["rows"] as JsonArray).map { LinkedHashMap((it as JsonObject)) as Row }
        val layout = body["layout"].text()
        val label = body["label"].text() ?: name
        val (fileName, bytes) = if (layout == "import") {
            val keys = rows.flatMap { fields(it).map { f -> f.first } }.distinct()
            "$label.csv" to (csvLine(keys) + rows.joinToString("") { r -> val m = fields(r).toMap(); csvLine(keys.map { m[it].orEmpty() }) }).toByteArray()
        } else {
            "$label.zip" to zip(rows.map { r -> "${name.lowercase()}-${r.pid()}.csv" to rowCsv(r, layout).toByteArray() })
        }
        // Kept as Base64, since a zip is not text.
        val file = store.insert("ExportFile", linkedMapOf("name" to JsonPrimitive(fileName), "size" to JsonPrimitive(bytes.size),
            "owner" to Store.ref(caller.user.pid()), "content" to JsonPrimitive(java.util.Base64.getEncoder().encodeToString(bytes)),
            "expiresAt" to JsonPrimitive(java.time.LocalDateTime.now().plusDays(7).truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString())))
        notice(caller, "Your export \"$label\" is ready", "${rows.size} rows from $name, kept for $RETENTION.", file)
        return Reply.json(jsonOf("pid" to file.pid(), "maxRows" to MAX_ROWS, "retention" to RETENTION))
    }

    /** A notice to the caller in Messages, optionally carrying a kept file. */
    private fun notice(caller: Caller, subject: String, body: String, file: Row?) {
        val conversation = store.insert("Conversation", linkedMapOf("kind" to JsonPrimitive("NOTICE"), "status" to JsonPrimitive("OPENED"),
            "subject" to JsonPrimitive(subject), "tenant" to (caller.tenant?.let { Store.ref(it.pid()) } ?: JsonNull),
            "startedBy" to Store.ref(caller.user.pid()), "members" to JsonArray(listOf(Store.ref(caller.user.pid()))),
            "startedAt" to JsonPrimitive(Operations.nowText()), "lastMessageAt" to JsonPrimitive(Operations.nowText())))
        store.insert("Message", linkedMapOf("conversation" to Store.ref(conversation.pid()), "from" to JsonNull, "body" to JsonPrimitive(body),
            "sentAt" to JsonPrimitive(Operations.nowText()), "file" to (file?.let { Store.ref(it.pid()) } ?: JsonNull)))
    }

    /** The columns an import takes: the entity's own fields (references by pid), no pid for new rows. */
    private fun importColumns(entity: String): List<String> =
        store.rows(entity).flatMap { it.entries.filter { (k, v) -> k != "lck" && v !is JsonArray }.map { e -> e.key } }.distinct()
            .ifEmpty { listOf("pid") }

    private fun template(kind: String, name: String, caller: Caller): Reply {
        val entity = entityOf(kind, name) ?: return Reply.text(404, "There is no $kind $name.")
        if (!canRead(entity, kind, name, caller)) return Reply.text(403, "You may not import into $name.")
        return Reply.file(csvLine(importColumns(entity)).toByteArray(), "text/csv; charset=utf-8", "${name.lowercase()}-template.csv")
    }

    private fun sheet(kind: String, name: String, request: Request, caller: Caller): Reply {
        val entity = entityOf(kind, name) ?: return Reply.text(404, "There is no $kind $name.")
        val body = request.json
        val columns = importColumns(entity)
        val rows: List<List<String>> = (body["pids"] as? JsonArray)?.strings()?.mapNotNull { pid ->
            store.get(pid)?.takeIf { store.entityOf(pid) == entity && entities.visible(entity, it, caller) }
        }?.map { row -> columns.map { c -> row[c].text() ?: Store.refPid(row[c]).orEmpty() } }
            ?: parseCsv(body["results"].text().orEmpty()).drop(1)
        return Reply.json(jsonOf(
            "label" to name,
            "columns" to columns.map { c -> jsonOf("header" to c, "type" to "text", "required" to false, "key" to (c == "pid"), "readOnly" to (c == "pid"), "choices" to emptyList<String>()) },
            "rows" to rows,
            "skipped" to rows.map { false },
        ))
    }

    /** A CSV upload: each line creates a row, or updates the row its pid names. */
    private fun import(kind: String, name: String, request: Request, caller: Caller): Reply {
        val entity = entityOf(kind, name) ?: return Reply.text(404, "There is no $kind $name.")
        val write = snake(entity) + "_WRITE"
        if (write !in caller.checkpoints) return Reply.text(403, "You may not import into $name.")
        val parts = multipart(request)
        val csv = parts["file"] ?: return Reply.text(400, "Attach a CSV file.")
        val table = parseCsv(csv.toString(Charsets.UTF_8).removePrefix("\uFEFF"))
        val header = table.firstOrNull() ?: return Reply.text(400, "The file is empty.")
        var done = 0
        val problems = mutableListOf<String>()
        table.drop(1).forEachIndexed { index, cells ->
            val input = JsonObject(header.zip(cells).filter { (_, v) -> v.isNotEmpty() }.associate { (k, v) ->
                k to (if (k != "pid" && store.get(v) != null) Store.ref(v) else v.toLongOrNull()?.let(::JsonPrimitive)
                    ?: v.toBooleanStrictOrNull()?.let(::JsonPrimitive) ?: JsonPrimitive(v))
            })
            try {
                entities.upsert(entity, input, caller)
                done++
            } catch (e: FieldError) {
                problems += "Line ${index + 2}: ${e.message}"
            }
        }
        val label = parts["label"]?.toString(Charsets.UTF_8) ?: name
        val log = store.insert("ImportFile", linkedMapOf("name" to JsonPrimitive(label), "rows" to JsonPrimitive(done), "owner" to Store.ref(caller.user.pid())))
        notice(caller, "Your import \"$label\" is done", "$done rows saved." + problems.joinToString("") { "\n$it" }, null)
        return Reply.json(jsonOf("pid" to log.pid(), "rows" to done, "retention" to RETENTION))
    }

    /** The parts of a multipart/form-data body by name. */
    private fun multipart(request: Request): Map<String, ByteArray> {
        val boundary = request.header("Content-Type")?.substringAfter("boundary=", "")?.trim('"')?.takeIf { it.isNotEmpty() } ?: return emptyMap()
        val text = String(request.body, Charsets.ISO_8859_1)
        return text.split("--$boundary").mapNotNull { part ->
            val head = part.substringBefore("\r\n\r\n", "")
            if (head.isEmpty()) return@mapNotNull null
            val name = Regex("""name="([^"]*)"""").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
            name to part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }.toMap()
    }

    private fun pdf(title: String, lines: List<PdfLine>): ByteArray {
        val document = PDDocument()
        val regular = PDType1Font(Standard14Fonts.FontName.HELVETICA)
        val bold = PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD)
        val margin = 50f
        var page = PDPage(PDRectangle.A4)
        document.addPage(page)
        var stream = PDPageContentStream(document, page)
        var y = PDRectangle.A4.height - margin
        fun write(text: String, font: PDType1Font, size: Float, x: Float = margin) {
            if (y < margin + size) {
                stream.close()
                page = PDPage(PDRectangle.A4)
                document.addPage(page)
                stream = PDPageContentStream(document, page)
                y = PDRectangle.A4.height - margin
            }
            stream.beginText()
            stream.setFont(font, size)
            stream.newLineAtOffset(x, y)
            stream.showText(latin(text).take(110))
            stream.endText()
            y -= size * 1.5f
        }
        write(title, bold, 16f)
        y -= 6f
        for (line in lines) when (line) {
            is PdfLine.Heading -> { y -= 6f; write(line.text, bold, 12f) }
            is PdfLine.Pair -> { write(line.label, bold, 10f); y += 15f; write(line.value, regular, 10f, margin + 140f) }
            is PdfLine.Text -> write(line.text, regular, 10f)
        }
        stream.close()
        val out = ByteArrayOutputStream()
        document.save(out)
        document.close()
        return out.toByteArray()
    }

    /** What the standard PDF fonts can show (WinAnsi): other characters become '?'. */
    private fun latin(text: String) = text.map { if (it.code in 32..126 || it.code in 160..255) it else if (it == '·') it else '?' }.joinToString("")

    private sealed class PdfLine {
        class Heading(val text: String) : PdfLine()
        class Pair(val label: String, val value: String) : PdfLine()
        class Text(val text: String) : PdfLine()
    }

    companion object {
        const val MAX_ROWS = 10_000
        const val RETENTION = "7 days"

        fun snake(name: String) = name.replace(Regex("(?<=[a-z0-9])(?=[A-Z])"), "_").uppercase()

        fun csvLine(cells: List<String>): String = cells.joinToString(",") { c ->
            if (c.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) "\"" + c.replace("\"", "\"\"") + "\"" else c
        } + "\r\n"

        fun parseCsv(text: String): List<List<String>> {
            val rows = mutableListOf<List<String>>()
            var row = mutableListOf<String>()
            val cell = StringBuilder()
            var quoted = false
            var i = 0
            while (i < text.length) {
                val c = text[i]
                when {
                    quoted && c == '"' && text.getOrNull(i + 1) == '"' -> { cell.append('"'); i++ }
                    c == '"' -> quoted = !quoted
                    !quoted && c == ',' -> { row += cell.toString(); cell.clear() }
                    !quoted && (c == '\n' || c == '\r') -> {
                        if (c == '\r' && text.getOrNull(i + 1) == '\n') i++
                        row += cell.toString(); cell.clear()
                        if (row.any { it.isNotEmpty() }) rows += row
                        row = mutableListOf()
                    }
                    else -> cell.append(c)
                }
                i++
            }
            if (cell.isNotEmpty() || row.isNotEmpty()) { row += cell.toString(); if (row.any { it.isNotEmpty() }) rows += row }
            return rows
        }
    }
}
