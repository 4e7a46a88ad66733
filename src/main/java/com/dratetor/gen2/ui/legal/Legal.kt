/*
 * Turns a JSON payload into a LegalSet of documents, sections and blocks, and splits block text
 * into inline parts for display or plain-text use. parseLegalSet walks the tree from the top down.
 * text and strings turn absent or wrongly typed fields into empty values, while getValue on
 * documents, sections, blocks, table and rows throws if the key is absent. inlineParts cuts text
 * at INLINE tokens and keeps the text between them as plain parts. plainText flattens those parts,
 * using the set for document titles and the email.
 */
package com.dratetor.gen2.ui.legal

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// Inline tokens: [[document-id|label]], [text](url), {email} and **bold**.
private val INLINE = Regex("""\[\[[a-z-]+(?:\|[^\]]+)?\]\]|\[[^\]]+\]\(https?://[^)\s]+\)|\{email\}|\*\*[^*]+\*\*""")
/**
 * Matches a whole link token again to capture its label and URL; it mirrors the link branch of
 * INLINE, so the find in inlineParts has a match.
 */
private val EXTERNAL = Regex("""^\[([^\]]+)\]\((https?://[^)\s]+)\)$""")

fun parseLegalSet(json: String): LegalSet {
    val root = Json.parseToJsonElement(json).jsonObject
    return LegalSet(
        version = root.text("version"),
        date = root.text("date"),
        email = root.text("email"),
        groups = root.strings("groups"),
        documents = root.getValue("documents").jsonArray.map { element ->
            val document = element.jsonObject
            LegalDocument(
                id = document.text("id"),
                title = document.text("title"),
                group = document.text("group"),
                summary = document.text("summary"),
                sections = document.getValue("sections").jsonArray.map { section ->
                    val value = section.jsonObject
                    LegalSection(value.text("heading"), value.getValue("blocks").jsonArray.map(JsonElement::block))
                },
            )
        },
    )
}

private fun JsonElement.block(): LegalBlock {
    // A bare string in the blocks array is a paragraph.
    if(this is JsonPrimitive) return LegalBlock.Paragraph(content)
    val value = jsonObject
    // Keys are tested in this order, so an object with both "h" and "list" becomes a Heading; an
    // object with none of them becomes an empty paragraph.
    return when {
        "h" in value -> LegalBlock.Heading(value.text("h"))
        "note" in value -> LegalBlock.Note(value.text("note"))
        "list" in value -> LegalBlock.Bullets(value.strings("list"))
        "steps" in value -> LegalBlock.Steps(value.strings("steps"))
        "table" in value -> {
            val table = value.getValue("table").jsonObject
            LegalBlock.Table(
                table.strings("head"),
                table.getValue("rows").jsonArray.map { row -> row.jsonArray.map { it.jsonPrimitive.content } },
            )
        }
        else -> LegalBlock.Paragraph("")
    }
}

/**
 * An absent key or a non-primitive value gives an empty string.
 */
private fun JsonObject.text(name: String): String = (get(name) as? JsonPrimitive)?.content.orEmpty()

/**
 * An absent key or a non-array value gives an empty list; a non-primitive item throws in
 * jsonPrimitive.
 */
private fun JsonObject.strings(name: String): List<String> =
    (get(name) as? JsonArray)?.map { it.jsonPrimitive.content }.orEmpty()

fun inlineParts(text: String): List<InlinePart> {
    val parts = mutableListOf<InlinePart>()
    var cursor = 0
    INLINE.findAll(text).forEach { match ->
        if(match.range.first > cursor) parts += InlinePart.Plain(text.substring(cursor, match.range.first))
        val token = match.value
        parts += when {
            // "[[privacy|Privacy Policy]]" gives id "privacy" and label "Privacy Policy";
            // "[[terms]]" gives label null, because substringAfter returns "" when there is no
            // bar.
            token.startsWith("[[") -> token.substring(2, token.length - 2).let { body ->
                InlinePart.Document(body.substringBefore('|'), body.substringAfter('|', "").ifEmpty { null })
            }
            // The inner text is parsed again; the bold pattern excludes '*', so only links,
            // document references and {email} can appear inside it.
            token.startsWith("**") -> InlinePart.Bold(inlineParts(token.substring(2, token.length - 2)))
            token == "{email}" -> InlinePart.Email
            else -> EXTERNAL.find(token)!!.let { InlinePart.External(it.groupValues[1], it.groupValues[2]) }
        }
        // For "a **b** c", the match spans 2..6, so cursor becomes 7 and " c" is emitted after the
        // loop.
        cursor = match.range.last + 1
    }
    // Empty text gives an empty list.
    if(cursor < text.length) parts += InlinePart.Plain(text.substring(cursor))
    return parts
}

fun plainText(text: String, set: LegalSet?): String =
    inlineParts(text).joinToString("") { it.plain(set) }

private fun InlinePart.plain(set: LegalSet?): String = when(this) {
    is InlinePart.Plain -> text
    is InlinePart.Bold -> parts.joinToString("") { it.plain(set) }
    is InlinePart.Document -> label ?: set?.find(id)?.title ?: id
    is InlinePart.External -> text
    InlinePart.Email -> set?.email.orEmpty()
}
