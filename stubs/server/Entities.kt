// The stand-in for the app's backend (the real backend is not in this project): search, upsert and delete of any entity.
package com.dratetor.gen2.standin

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The generic entity operations. Requests follow the app's search request:
 * `{limit, offset, searchTerm, matchExact, orderBy[{field,direction}], filters[{field,value,operator}],
 * linkedTo{field,pid}, tenantCode}` with UPPER_SNAKE keys (`A__B` for a path through a reference).
 */
class Entities(private val store: Store) {

    /** Entities the app only reads. */
    private val readOnly = setOf("AuditHeader", "AuditLine")

    /** The tenant a row belongs to, when it has a `tenant` reference. */
    private fun tenantOf(row: Row): String? = Store.refPid(row["tenant"])

    /**
     * Rows of another tenant are hidden, except from the MASTER tenant, which sees every tenant's
     * rows; rows with no tenant are shared.
     */
    fun visible(entity: String, row: Row, caller: Caller): Boolean {
        val tenant = caller.tenant ?: return true
        if (tenant["code"].text() == "MASTER") return true
        if (entity == "Tenant") return row.pid() == tenant.pid() || Store.refPid(row["parentTenant"]) == tenant.pid() ||
            store.collection(row, "appusers")?.any { it.pid() == caller.user.pid() } == true
        if (entity == "AppUser") return store.collection(row, "tenants")?.any { it.pid() == tenant.pid() } == true
        val owner = tenantOf(row) ?: return true
        return owner == tenant.pid()
    }

    /**
     * A root save or delete needs the entity's write checkpoint (`CALENDAR_EVENT_WRITE`) when the
     * store knows one; rows saved under another row (details, lines) go with their parent.
     */
    fun checkWrite(entity: String, caller: Caller) {
        val code = entity.replace(Regex("(?<=[a-z0-9])(?=[A-Z])"), "_").uppercase() + "_WRITE"
        if (store.findBy("FunctionCheckpoint", "code", code) != null && code !in caller.checkpoints) {
            throw FieldError("You may not change ${words(entity)} rows.")
        }
    }

    fun search(entity: String, request: JsonObject, caller: Caller): JsonObject {
        var rows: List<Row> = store.rows(entity).filter { visible(entity, it, caller) }
        request["tenantCode"].text()?.takeIf { it.isNotBlank() }?.let { code ->
            val tenant = store.findBy("Tenant", "code", code)
            rows = rows.filter { row -> row["tenant"] == null || tenantOf(row) == tenant?.pid() || (entity == "Tenant" && row["code"].text() == code) }
        }
        (request["linkedTo"] as? JsonObject)?.let { linked ->
            val field = linked["field"].text() ?: throw FieldError("linkedTo needs a field.")
            val pid = linked["pid"].text() ?: throw FieldError("linkedTo needs a pid.")
            rows = rows.filter { store.linkedTo(it, field, pid) }
        }
        request["searchTerm"].text()?.trim()?.takeIf { it.isNotEmpty() }?.let { term ->
            val exact = request["matchExact"].bool() == true
            rows = rows.filter { row ->
                row.entries.any { (key, value) ->
                    val text = if (key == "lck") null else value.text() ?: store.deref(value)?.let(::label)
                    text != null && if (exact) text.equals(term, ignoreCase = true) else text.contains(term, ignoreCase = true)
                }
            }
        }
        (request["filters"] as? JsonArray)?.forEach { filter ->
            val spec = filter as? JsonObject ?: return@forEach
            val key = spec["field"].text() ?: return@forEach
            val operator = spec["operator"].text() ?: "EQ"
            val wanted = spec["value"]
            rows = rows.filter { row -> matches(store.valueAt(row, key), operator, wanted) }
        }
        (request["orderBy"] as? JsonArray)?.let { orders ->
            val comparators = orders.mapNotNull { it as? JsonObject }.mapNotNull { order ->
                val key = order["field"].text() ?: return@mapNotNull null
                val comparator = Comparator<Row> { a, b -> compareCells(store.valueAt(a, key), store.valueAt(b, key)) }
                if (order["direction"].text() == "DESC") comparator.reversed() else comparator
            }
            if (comparators.isNotEmpty()) rows = rows.sortedWith(comparators.reduce { a, b -> a.then(b) })
        }
        val total = rows.size
        val offset = request["offset"].number()?.toInt()?.coerceAtLeast(0) ?: 0
        val limit = request["limit"].number()?.toInt()
        val page = rows.drop(offset).let { if (limit != null && limit >= 0) it.take(limit) else it }
        return buildJsonObject {
            put("rows", JsonArray(page.map { JsonObject(it) }))
            put("totalRows", total)
        }
    }

    /** A short text naming a row: its code, username, name, title or label. */
    fun label(row: Row): String = listOf("code", "username", "name", "title", "label", "busName", "email")
        .firstNotNullOfOrNull { row[it].text() } ?: row.pid()

    /** Orders two cells: nulls first, numbers by value, references by their label, text ignoring case. */
    private fun compareCells(a: JsonElement?, b: JsonElement?): Int {
        val x = store.deref(a)?.let(::label) ?: a.text()
        val y = store.deref(b)?.let(::label) ?: b.text()
        if (x == null || y == null) return (if (x == null) 0 else 1) - (if (y == null) 0 else 1)
        val p = x.toDoubleOrNull()
        val q = y.toDoubleOrNull()
        return if (p != null && q != null) p.compareTo(q) else x.compareTo(y, ignoreCase = true)
    }

    private fun matches(value: JsonElement?, operator: String, wanted: JsonElement?): Boolean {
        val wantedText = wanted.text() ?: Store.refPid(wanted) ?: return operator == "EQ" && (value == null || value is JsonNull)
        val actual = Store.refPid(value) ?: value.text() ?: return false
        val a = actual.toDoubleOrNull()
        val b = wantedText.toDoubleOrNull()
        // A date bound against a date-time compares the date part only.
        val left = if (b == null && wantedText.length == 10 && actual.length > 10 && actual[10] == 'T') actual.take(10) else actual
        val order = if (a != null && b != null) a.compareTo(b) else left.compareTo(wantedText, ignoreCase = true)
        return when (operator) {
            "EQ" -> order == 0
            "NE" -> order != 0
            "GT" -> order > 0
            "GTE" -> order >= 0
            "LT" -> order < 0
            "LTE" -> order <= 0
            "CONTAINS" -> actual.contains(wantedText, ignoreCase = true)
            else -> throw FieldError("The filter operator $operator is not known.")
        }
    }

    /**
     * Creates or updates a row from an input. An update carries `pid` and the `lck` it read; a
     * different `lck` means someone saved in between, and the save is refused. Lists of `{pid}`
     * are links (many-to-many) or child rows (one-to-many); objects are references or nested rows.
     */
    fun upsert(entity: String, input: JsonObject, caller: Caller, parentLink: Pair<String, String>? = null): Row {
        if (entity in readOnly) throw FieldError("$entity rows cannot be changed.")
        val label = words(entity)
        val pid = input["pid"].text()?.takeIf { it.isNotBlank() }
        val existing = pid?.let { store.get(it) }
        if (pid != null && (existing == null || store.entityOf(pid) != entity || !visible(entity, existing, caller))) {
            throw FieldError("This $label is not there any more.")
        }
        val lck = input["lck"].number()?.toLong()
        if (existing != null && lck != null && lck != existing["lck"].number()?.toLong()) {
            throw FieldError("Someone else changed this $label since you opened it. Reload it and try again.")
        }
        val row: Row = existing ?: linkedMapOf()
        val before = HashMap(row)
        val links = mutableListOf<Pair<String, JsonArray>>()
        for ((key, value) in input) {
            if (key == "pid" || key == "lck") continue
            when (value) {
                is JsonArray -> links += key to value
                is JsonObject -> row[key] = reference(entity, key, value, row[key], caller)
                is JsonPrimitive -> row[key] = if (value is JsonNull) JsonNull else scalarOrCode(key, value, row[key])
            }
        }
        parentLink?.let { (field, parentPid) -> row[field] = Store.ref(parentPid) }
        if (existing == null) {
            val sample = store.rows(entity).firstOrNull()
            if (sample?.containsKey("createdBy") == true && row["createdBy"] == null) row["createdBy"] = Store.ref(caller.user.pid())
            if (sample?.containsKey("tenant") == true && row["tenant"] == null && caller.tenant != null) row["tenant"] = Store.ref(caller.tenant.pid())
            if (sample?.containsKey("status") == true && row["status"] == null) row["status"] = JsonPrimitive("ACTIVE")
        }
        unique(entity, row, label)
        if (existing == null) store.insert(entity, row) else row["lck"] = JsonPrimitive((existing["lck"].number()?.toLong() ?: 0) + 1)
        // Only the link lists count as the full set when the input carries other fields too; a
        // lone `{pid, rel:[…]}` adds to what is there.
        val replace = input.keys.any { it != "pid" && it != "lck" && input[it] !is JsonArray }
        for ((key, list) in links) saveList(entity, row, key, list, replace, caller)
        val changes = (row.keys + before.keys).filter { it != "lck" && it != "pid" && row[it] != before[it] }
            .associateWith { (before[it].text() ?: Store.refPid(before[it])) to (row[it].text() ?: Store.refPid(row[it])) }
        store.audit(if (existing == null) "CREATE" else "UPDATE", entity, row.pid(), caller.user, changes, caller.tenant)
        return row
    }

    /** An object value: a reference to an existing row (updated with any other fields it carries) or a new nested row. */
    private fun reference(owner: String, key: String, value: JsonObject, current: JsonElement?, caller: Caller): JsonElement {
        val pid = value["pid"].text()?.takeIf { it.isNotBlank() }
        if (pid != null) {
            val target = store.entityOf(pid) ?: throw FieldError("The $key chosen is not there any more.")
            if (value.keys.any { it != "pid" && it != "lck" }) upsert(target, value, caller)
            return Store.ref(pid)
        }
        if (value.isEmpty()) return JsonNull
        // A new row under a reference: the entity is the one this field already points at, else the
        // one it points at in other rows, else the entity named like the field (`config` → AppUserConfig).
        val target = store.entityOf(Store.refPid(current))
            ?: store.rows(owner).firstNotNullOfOrNull { store.entityOf(Store.refPid(it[key])) }
            ?: store.entities.firstOrNull { it.endsWith(key.replaceFirstChar { c -> c.uppercase() }) }
            ?: return value
        // A reference by its code alone (`tenant: {code: "ACME"}`, as the app stamps the tenant on a new row) names that row.
        if (value.keys == setOf("code")) store.findBy(target, "code", value["code"].text().orEmpty())?.let { return Store.ref(it.pid()) }
        val currentPid = Store.refPid(current)
        val input = if (currentPid != null) JsonObject(value + ("pid" to JsonPrimitive(currentPid))) else value
        return Store.ref(upsert(target, input, caller).pid())
    }

    /** A scalar; a bare code where a reference stands (`tenant: "ACME"`) becomes the reference. */
    private fun scalarOrCode(key: String, value: JsonPrimitive, current: JsonElement?): JsonElement {
        if (!value.isString) return value
        val target = store.entityOf(Store.refPid(current)) ?: store.entityBySingle(key)
        if (target != null && (current is JsonObject || store.entityBySingle(key) != null)) {
            val row = store.get(value.content)?.takeIf { store.entityOf(value.content) == target }
                ?: store.findBy(target, "code", value.content)
                ?: throw FieldError("There is no ${words(target)} \"${value.content}\".")
            return Store.ref(row.pid())
        }
        return value
    }

    /** Codes, usernames and emails are unique (codes within their tenant). */
    private fun unique(entity: String, row: Row, label: String) {
        for (field in listOf("code", "username", "email")) {
            val value = row[field].text() ?: continue
            val clash = store.rows(entity).any { other ->
                other !== row && other[field].text().equals(value, ignoreCase = true) &&
                    (field != "code" || tenantOf(other) == tenantOf(row))
            }
            if (clash) throw FieldError("A $label with $field \"$value\" already exists.")
        }
    }

    /** Saves a list input: links for many-to-many relations, child rows for one-to-many ones. */
    private fun saveList(entity: String, row: Row, key: String, list: JsonArray, replace: Boolean, caller: Caller) {
        val items = list.mapNotNull { it as? JsonObject }
        val target = store.entityByPlural(key.substringBefore("By").ifEmpty { key })
        val manyToMany = target != null && !target.endsWith("Link") && target != entity &&
            items.all { item -> item.keys.all { it == "pid" } }
        if (target == null || manyToMany) {
            val targets = items.map { item -> store.get(item["pid"].text()) ?: throw FieldError("A $key row chosen is not there any more.") }
            if (target == null) throw FieldError("${words(entity)} has no relation \"$key\".")
            store.link(row, target, targets, replace)
            return
        }
        // One-to-many: every child points back at this row through the field that refers to its entity.
        val sample = store.rows(target).firstOrNull { child -> child.values.any { store.entityOf(Store.refPid(it)) == entity } }
        val backField = key.substringAfter("By", "").replaceFirstChar { it.lowercase() }.ifEmpty { null }
            ?: sample?.entries?.firstOrNull { (_, v) -> store.entityOf(Store.refPid(v)) == entity }?.key
            ?: store.single(entity)
        val kept = items.map { item -> upsert(target, item, caller, backField to row.pid()).pid() }.toSet()
        if (replace) {
            store.rows(target).filter { Store.refPid(it[backField]) == row.pid() && it.pid() !in kept }
                .map { it.pid() }.forEach { delete(target, it, caller) }
        }
    }

    /** Deletes a row and the link rows that tie it; refused while other rows still point at it. */
    fun delete(entity: String, pid: String, caller: Caller) {
        if (entity in readOnly) throw FieldError("$entity rows cannot be deleted.")
        val row = store.get(pid)?.takeIf { store.entityOf(pid) == entity && visible(entity, it, caller) }
            ?: throw FieldError("This ${words(entity)} is not there any more.")
        val users = store.entities.filter { !it.endsWith("Link") && !it.startsWith("Audit") }
            .sumOf { other -> store.rows(other).count { candidate -> candidate !== row && candidate.values.any { Store.refPid(it) == pid } } }
        if (users > 0) throw FieldError("This ${words(entity)} is still used by $users other rows, so it cannot be deleted.")
        store.entities.filter { it.endsWith("Link") }.forEach { link ->
            store.rows(link).filter { linkRow -> linkRow.values.any { Store.refPid(it) == pid } }.map { it.pid() }.forEach(store::remove)
        }
        store.remove(pid)
        store.audit("DELETE", entity, pid, caller.user, emptyMap(), caller.tenant)
    }

    companion object {
        /** `CalendarEvent` → "calendar event". */
        fun words(entity: String) = entity.replace(Regex("(?<=[a-z])(?=[A-Z])"), " ").lowercase()
    }
}
