// The stand-in for the app's backend (the real backend is not in this project): the in-memory store.
package com.dratetor.gen2.standin

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/** A stored row: field name to value. References to other rows are `{"pid": …}` objects. */
typealias Row = MutableMap<String, JsonElement>

/** A refusal inside a GraphQL field: becomes an `errors[]` entry. */
class FieldError(message: String) : RuntimeException(message)

/**
 * The rows of every entity, keyed by entity name (`AppUser`, `UserGroup`, …), plus the seed's
 * other sections (legal documents, download versions, passwords). Nothing here knows a schema:
 * references are found through the global pid index, child collections by entity-name convention.
 */
class Store(seed: JsonObject) {
    /** Entity name → rows in insertion order. */
    val tables: MutableMap<String, MutableList<Row>> = linkedMapOf()
    /** Every row by pid, with its entity name. */
    private val byPid = mutableMapOf<String, Pair<String, Row>>()
    /** Seed sections served as they are (legal/documents.json, downloads/latest.json). */
    val legal: JsonElement = seed["legal"] ?: JsonObject(emptyMap())
    var downloads: JsonElement = seed["downloads"] ?: JsonObject(emptyMap())
    /** Composite screen name → its root entity (`Users` → `AppUser`), for exports and imports by screen. */
    val composites: Map<String, String> = (seed["composites"] as? JsonObject).orEmpty().mapValues { it.value.text().orEmpty() }
    /** Account pid → password (the store keeps them apart from the rows so no read returns them). */
    val passwords = mutableMapOf<String, String>()
    /** Account pid → base32 authenticator secret, for the accounts that set one up. */
    val authenticators = mutableMapOf<String, String>()
    private var counter = 1000
    private var txnCounter = 1

    init {
        val entities = seed["entities"]?.jsonObject ?: JsonObject(emptyMap())
        for ((entity, rows) in entities) {
            val list = tables.getOrPut(entity) { mutableListOf() }
            for (element in rows.jsonArray) {
                val row: Row = LinkedHashMap(element.jsonObject)
                if ("lck" !in row) row["lck"] = JsonPrimitive(0)
                list += row
                byPid[row.pid()] = entity to row
            }
        }
        seed["passwords"]?.jsonObject?.forEach { (user, password) ->
            val account = findBy("AppUser", "username", user) ?: findBy("AppUser", "email", user)
            if (account != null) passwords[account.pid()] = (password as JsonPrimitive).content
        }
        seed["authenticators"]?.jsonObject?.forEach { (user, secret) ->
            findBy("AppUser", "username", user)?.let { authenticators[it.pid()] = (secret as JsonPrimitive).content }
        }
    }

    /** The assistant's providers, setups, access levels, chats and tokens (seed section `assistant`). */
    val assistant = AssistantData(seed["assistant"] as? JsonObject ?: JsonObject(emptyMap()), this)

    /** The entity names, in seed order. */
    val entities: Set<String> get() = tables.keys

    fun rows(entity: String): MutableList<Row> = tables.getOrPut(entity) { mutableListOf() }

    fun get(pid: String?): Row? = pid?.let { byPid[it]?.second }

    fun entityOf(pid: String?): String? = pid?.let { byPid[it]?.first }

    fun findBy(entity: String, field: String, value: String): Row? =
        rows(entity).firstOrNull { it[field].text().equals(value, ignoreCase = true) }

    /** Follows a reference value (`{pid}` or a bare pid) to its row. */
    fun deref(value: JsonElement?): Row? = when (value) {
        is JsonObject -> get(value["pid"].text())
        is JsonPrimitive -> if (value.isString) get(value.content) else null
        else -> null
    }

    fun newPid(entity: String): String {
        val initials = entity.filter { it.isUpperCase() }.lowercase().ifEmpty { "x" }
        while (true) {
            val pid = "$initials${counter++}"
            if (pid !in byPid) return pid
        }
    }

    /** Adds a row, giving it a pid and lck 0. */
    fun insert(entity: String, row: Row): Row {
        if (row["pid"].text().isNullOrEmpty()) row["pid"] = JsonPrimitive(newPid(entity))
        row["lck"] = JsonPrimitive(0)
        rows(entity) += row
        byPid[row.pid()] = entity to row
        return row
    }

    fun remove(pid: String): Boolean {
        val (entity, row) = byPid.remove(pid) ?: return false
        rows(entity).remove(row)
        return true
    }

    fun nextTxn(): String = "T" + (txnCounter++).toString().padStart(6, '0')

    // ---- naming by convention --------------------------------------------------------------

    /** `AppUser` → `appUser`. */
    fun single(entity: String) = entity.replaceFirstChar { it.lowercase() }

    /** `AppUser` → `AppUsers`, `CalendarEventAttendee` → `CalendarEventAttendees`. */
    fun plural(entity: String): String = when {
        entity.endsWith("y") && entity.length > 1 && entity[entity.length - 2] !in "aeiou" -> entity.dropLast(1) + "ies"
        entity.endsWith("s") || entity.endsWith("x") || entity.endsWith("ch") || entity.endsWith("sh") -> entity + "es"
        else -> entity + "s"
    }

    /** The entity whose plural is [name] (case-insensitive), e.g. `usergroups` → `UserGroup`. */
    fun entityByPlural(name: String): String? = entities.firstOrNull { plural(it).equals(name, ignoreCase = true) }

    fun entityBySingle(name: String): String? = entities.firstOrNull { it.equals(name, ignoreCase = true) }

    /** The link tables: entities whose rows tie two other rows together. */
    private val linkEntities: List<String> get() = entities.filter { it.endsWith("Link") }

    // ---- relations -------------------------------------------------------------------------

    /**
     * The rows a collection field of [row] holds: a stored list of references; else the rows of
     * the entity named by the field (`screenUserGroupLinks`, `tenantsByCreatedBy`) that point back
     * at [row]; else, many-to-many, the far ends of the link-table rows that point at [row].
     * Null when the name fits no relation.
     */
    fun collection(row: Row, field: String): List<Row>? {
        (row[field] as? JsonArray)?.let { list -> return list.mapNotNull { deref(it) } }
        val pid = row.pid()
        val byField = field.indexOf("By").takeIf { it > 0 }
        val targetName = byField?.let { field.substring(0, it) } ?: field
        val through = byField?.let { field.substring(it + 2).replaceFirstChar { c -> c.lowercase() } }
        val target = entityByPlural(targetName) ?: return null
        val ownEntity = entityOf(pid)
        if (through != null) return rows(target).filter { refPid(it[through]) == pid }
        // Many-to-many when a link table joins two different entities: the far ends of its rows.
        val link = linkEntities.firstOrNull { ownEntity != target && it != target && joins(it, ownEntity, target) }
        if (link != null) {
            return rows(link).filter { linkRow -> linkRow.values.any { refPid(it) == pid } }
                .mapNotNull { linkRow -> linkRow.values.map { refPid(it) }.firstOrNull { it != pid && entityOf(it) == target } }
                .distinct().mapNotNull { get(it) }
        }
        return rows(target).filter { candidate -> candidate.entries.any { (k, v) -> k != "pid" && refPid(v) == pid } }
    }

    /** Whether rows of [link] reference both [a] and [b]. */
    private fun joins(link: String, a: String?, b: String): Boolean = rows(link).any { linkRow ->
        val kinds = linkRow.values.mapNotNull { entityOf(refPid(it)) }
        a in kinds && b in kinds && (a != b || kinds.count { it == a } > 1)
    }

    /**
     * Makes [targets] (rows of [targetEntity]) linked to [row] through the link table that joins
     * the two entities; with [replace], links to rows not in [targets] are removed.
     */
    fun link(row: Row, targetEntity: String, targets: List<Row>, replace: Boolean) {
        val own = entityOf(row.pid()) ?: return
        val link = linkEntities.firstOrNull { joins(it, own, targetEntity) }
            ?: throw FieldError("No link table joins $own and $targetEntity.")
        val sample = rows(link).first { linkRow -> linkRow.values.any { entityOf(refPid(it)) == own } }
        val ownField = sample.entries.first { entityOf(refPid(it.value)) == own }.key
        val farField = sample.entries.first { entityOf(refPid(it.value)) == targetEntity && it.key != ownField }.key
        val existing = rows(link).filter { refPid(it[ownField]) == row.pid() }
        if (replace) existing.filter { e -> targets.none { it.pid() == refPid(e[farField]) } }.forEach { remove(it.pid()) }
        for (target in targets) {
            if (existing.none { refPid(it[farField]) == target.pid() }) {
                insert(link, linkedMapOf(ownField to ref(row.pid()), farField to ref(target.pid())))
            }
        }
    }

    // ---- reading values by path -------------------------------------------------------------

    /**
     * The value at a request key: `USERNAME` → username, `AUHD__TSTAMP` → auhd.tstamp (through
     * the reference), `CREATED_BY` → createdBy (the reference itself).
     */
    fun valueAt(row: Row, key: String): JsonElement? {
        var current: Row? = row
        val parts = key.split("__").map(::camel)
        for ((index, part) in parts.withIndex()) {
            val value = current?.get(part) ?: current?.entries?.firstOrNull { it.key.equals(part, true) }?.value
            if (index == parts.lastIndex) return value
            current = deref(value)
        }
        return null
    }

    /** Whether [row] is linked to [pid] through the member named [field] (reference, list or collection). */
    fun linkedTo(row: Row, field: String, pid: String): Boolean {
        val name = camel(field)
        val value = row[name] ?: row.entries.firstOrNull { it.key.equals(name, true) }?.value
        if (value is JsonObject || (value is JsonPrimitive && value.isString)) return refPid(value) == pid
        if (value is JsonArray) return value.any { refPid(it) == pid }
        return collection(row, name)?.any { it.pid() == pid } == true
    }

    /** Records a change in AuditHeader/AuditLine, the rows the history views read. */
    fun audit(action: String, entity: String, refPid: String, actor: Row?, changes: Map<String, Pair<String?, String?>>, tenant: Row?) {
        if ("AuditHeader" !in tables || entity.startsWith("Audit")) return
        val header = insert("AuditHeader", linkedMapOf(
            "tstamp" to JsonPrimitive(LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)),
            "txn" to JsonPrimitive(nextTxn()),
            "action" to JsonPrimitive(action),
            "entity" to JsonPrimitive(entity),
            "refPid" to JsonPrimitive(refPid),
            "actorKind" to JsonPrimitive(if (actor != null) "USER" else "SYSTEM"),
            "actor" to (actor?.get("username") ?: JsonPrimitive("system")),
            "actorPid" to (actor?.get("pid") ?: JsonNull),
            "via" to JsonPrimitive("app"),
            "tenant" to (tenant?.let { ref(it.pid()) } ?: JsonNull),
        ))
        for ((field, change) in changes) {
            insert("AuditLine", linkedMapOf(
                "field" to JsonPrimitive(field),
                "oldValue" to JsonPrimitive(change.first),
                "newValue" to JsonPrimitive(change.second),
                "auhd" to ref(header.pid()),
            ))
        }
    }

    companion object {
        val json = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true }

        /** Reads the seed file: `-Dstandin.seed=…`, else stubs/server/seed.json under the working folder or above. */
        fun loadSeed(path: String? = System.getProperty("standin.seed")): Store {
            val file = path?.let(::File) ?: generateSequence(File("").absoluteFile) { it.parentFile }
                .map { File(it, "stubs/server/seed.json") }.firstOrNull { it.isFile }
                ?: error("stubs/server/seed.json not found; pass -Dstandin.seed=PATH")
            return Store(json.parseToJsonElement(file.readText()).jsonObject)
        }

        fun ref(pid: String) = JsonObject(mapOf("pid" to JsonPrimitive(pid)))

        /** The pid a reference value names, or null for anything else. */
        fun refPid(value: JsonElement?): String? = (value as? JsonObject)?.get("pid")?.text()

        /** `CREATED_BY` → `createdBy`; a name already in camel case stays. */
        fun camel(key: String): String =
            if (key.any { it.isLowerCase() }) key
            else key.lowercase().split('_').filter { it.isNotEmpty() }
                .mapIndexed { i, s -> if (i == 0) s else s.replaceFirstChar { it.uppercase() } }.joinToString("")
    }
}

fun Row.pid(): String = this["pid"].text().orEmpty()

/** A scalar's text, null for JSON null, objects and arrays. */
fun JsonElement?.text(): String? = (this as? JsonPrimitive)?.takeUnless { it is JsonNull }?.contentOrNull

fun JsonElement?.bool(): Boolean? = (this as? JsonPrimitive)?.booleanOrNull

fun JsonElement?.number(): Double? = (this as? JsonPrimitive)?.takeUnless { it is JsonNull }?.let { it.doubleOrNull ?: it.contentOrNull?.toDoubleOrNull() }
