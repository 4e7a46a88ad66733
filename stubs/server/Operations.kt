// The stand-in for the app's backend (the real backend is not in this project): the named GraphQL operations.
package com.dratetor.gen2.standin

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import java.time.temporal.IsoFields

/**
 * The root fields that are not plain entity reads and writes: two-factor settings, grantable
 * screens, tenant by code, messages, scouts and dashboard insights. Each answers from the store.
 */
class Operations(private val server: StandInServer) {
    private val store = server.store
    val entities: Entities = server.entities

    /** Answers [call] when it names one of these operations; null leaves it to the entity fields. */
    fun answer(call: GraphQL.Call, caller: Caller): JsonElement? {
        val a = call.args
        return when (call.name) {
            "tenantByCode" -> store.findBy("Tenant", "code", a["code"].text().orEmpty())
                ?.takeIf { entities.visible("Tenant", it, caller) }?.let { JsonObject(it) } ?: JsonNull
            "grantableScreens" -> JsonArray(store.rows("FunctionCheckpoint")
                .filter { it["type"].text() in setOf("COMPOSITE", "DASHBOARD", "TABLE", "LINK", "CHECKPOINT") }
                .map { jsonOf("code" to it["code"], "pid" to it.pid(), "label" to (it["name"] ?: it["code"]), "kind" to it["type"], "levels" to (it["levels"] ?: JsonArray(emptyList()))) })
            "twoFactorStatus" -> twoFactorStatus(a["user"].text(), caller)
            "setTwoFactorRequired" -> setTwoFactorRequired(a, caller)
            "resetAuthenticator" -> adminOnAccount(a["user"].text(), caller) { user -> store.authenticators.remove(user.pid()) != null || true }
            "changeAccountEmail" -> adminOnAccount(a["user"].text(), caller) { user ->
                val email = a["email"].text()?.trim().orEmpty()
                if ('@' !in email) throw FieldError("Enter a valid email address.")
                val holder = store.findBy("AppUser", "email", email)
                if (holder != null && holder !== user) throw FieldError("That email address is already in use.")
                if (user["status"].text() == "DRAFT") {
                    // An invite still pending goes out again, to this address.
                    user["email"] = JsonPrimitive(email)
                    auth().invite(user)
                } else {
                    if (holder === user) throw FieldError("That is already the account's email address.")
                    auth().startEmailChange(user, email)
                }
                true
            }
            "inbox" -> JsonArray(conversationsOf(caller).filter { c -> a["status"].text()?.let { c["status"].text() == it } ?: true }
                .sortedByDescending { it["lastMessageAt"].text() }.map { summary(it, caller) })
            "conversation" -> conversation(a["pid"].text(), caller)?.let { detail(it, caller) } ?: JsonNull
            "messageContacts" -> contacts(a["search"].text(), caller)
            "startConversation" -> startConversation(a, caller)
            "messagePlatformTeam" -> platformTeam(a, caller)
            "sendMessage" -> {
                val c = conversation(a["conversation"].text(), caller) ?: throw FieldError("This conversation is not there any more.")
                if (!canReply(c, caller)) throw FieldError("This conversation is closed.")
                post(c, caller, a["body"].text().orEmpty(), null, null)
                summary(c, caller)
            }
            "markConversationRead" -> {
                val c = conversation(a["conversation"].text(), caller) ?: throw FieldError("This conversation is not there any more.")
                markRead(c, caller)
                jsonOf("pid" to c.pid(), "unread" to 0)
            }
            "setConversationStatus" -> {
                val c = conversation(a["conversation"].text(), caller) ?: throw FieldError("This conversation is not there any more.")
                val status = a["status"].text()
                if (status !in setOf("OPENED", "CLOSED")) throw FieldError("A conversation is OPENED or CLOSED.")
                c["status"] = JsonPrimitive(status)
                jsonOf("pid" to c.pid(), "status" to status)
            }
            "scoutResults" -> Scout(store, entities).run(a.obj("query"), a["limit"].number()?.toInt() ?: 25, a["offset"].number()?.toInt() ?: 0, caller)
            "myScouts" -> JsonArray(myScouts(caller).map { JsonObject(it) })
            "savedScout" -> myScouts(caller).firstOrNull { it.pid() == a["pid"].text() }?.let { JsonObject(it) } ?: JsonNull
            "saveScout" -> saveScout(a, caller)
            "deleteScout" -> {
                val row = myScouts(caller).firstOrNull { it.pid() == a["pid"].text() } ?: throw FieldError("This scout is not there any more.")
                store.remove(row.pid())
                JsonPrimitive(true)
            }
            "insights" -> Insights(store, entities).panels(a["screen"].text().orEmpty(), a["from"].text(), a["to"].text(), caller)
            else -> null
        }
    }

    private fun auth(): Auth = server.auth

    // ---- two-factor ----------------------------------------------------------------------------

    private fun twoFactorStatus(pid: String?, caller: Caller): JsonElement {
        val user = store.get(pid)?.takeIf { store.entityOf(pid) == "AppUser" } ?: throw FieldError("This account is not there any more.")
        val reasons = auth().reasons(user, caller.tenant)
        return jsonOf(
            "required" to reasons.isNotEmpty(),
            "reasons" to reasons,
            "accountRequired" to (user["twoFactorRequired"].bool() == true),
            "authenticator" to (user.pid() in store.authenticators),
            "invitePending" to (user["status"].text() == "DRAFT"),
        )
    }

    /** Changes that weaken or strengthen sign-in need a recent "Confirm it is you". */
    private fun requireConfirmed(caller: Caller) {
        val session = server.sessions.values.firstOrNull { it.authenticated && it.userPid == caller.user.pid() && auth().confirmed(it) }
        if (session == null) throw FieldError("Confirm it is you before changing this.")
    }

    private fun setTwoFactorRequired(a: JsonObject, caller: Caller): JsonElement {
        if ("TWO_FACTOR" !in caller.checkpoints && "TENANT_ADMIN" !in caller.checkpoints) throw FieldError("You may not change two-factor settings.")
        val entity = when (a["target"].text()) {
            "TENANT" -> "Tenant"
            "GROUP" -> "UserGroup"
            "USER" -> "AppUser"
            else -> throw FieldError("The target is TENANT, GROUP or USER.")
        }
        val row = store.get(a["pid"].text())?.takeIf { store.entityOf(it.pid()) == entity && entities.visible(entity, it, caller) }
            ?: throw FieldError("This ${Entities.words(entity)} is not there any more.")
        val required = a["required"].bool() ?: throw FieldError("Say whether it is required.")
        if (!required) requireConfirmed(caller)
        row["twoFactorRequired"] = JsonPrimitive(required)
        row["lck"] = JsonPrimitive((row["lck"].number()?.toLong() ?: 0) + 1)
        return JsonPrimitive(true)
    }

    private fun adminOnAccount(pid: String?, caller: Caller, change: (Row) -> Boolean): JsonElement {
        if ("TENANT_ADMIN" !in caller.checkpoints) throw FieldError("Only tenant administrators can do this.")
        val user = store.get(pid)?.takeIf { store.entityOf(pid) == "AppUser" } ?: throw FieldError("This account is not there any more.")
        requireConfirmed(caller)
        return JsonPrimitive(change(user))
    }

    // ---- messages ------------------------------------------------------------------------------

    private val platformAuthor = jsonOf("pid" to "platform-team", "name" to "Platform team", "platformTeam" to true, "me" to false)

    private fun author(pid: String?, caller: Caller): JsonObject {
        val user = store.get(pid) ?: return platformAuthor
        val person = store.deref(user["soho"])
        val name = listOfNotNull(person?.get("fname").text(), person?.get("sname").text()).joinToString(" ").ifBlank { user["username"].text() }
        return jsonOf("pid" to user.pid(), "name" to name, "platformTeam" to false, "me" to (user.pid() == caller.user.pid()))
    }

    private fun members(c: Row): List<String> = (c["members"] as? JsonArray).orEmpty().mapNotNull { Store.refPid(it) }

    /** Conversations the caller takes part in, plus announcements and notices to the caller's tenant. */
    private fun conversationsOf(caller: Caller): List<Row> = store.rows("Conversation").filter { c ->
        caller.user.pid() in members(c) ||
            (c["kind"].text() in setOf("ANNOUNCEMENT", "NOTICE") && Store.refPid(c["tenant"]) == caller.tenant?.pid())
    }

    private fun conversation(pid: String?, caller: Caller): Row? = conversationsOf(caller).firstOrNull { it.pid() == pid }

    private fun messagesOf(c: Row): List<Row> = store.rows("Message").filter { Store.refPid(it["conversation"]) == c.pid() }.sortedBy { it["sentAt"].text() }

    private fun unread(c: Row, caller: Caller): Int {
        val read = (c["readBy"] as? JsonObject)?.get(caller.user.pid()).number()?.toInt() ?: 0
        return messagesOf(c).drop(read).count { Store.refPid(it["from"]) != caller.user.pid() }
    }

    private fun markRead(c: Row, caller: Caller) {
        val read = (c["readBy"] as? JsonObject).orEmpty().toMutableMap()
        read[caller.user.pid()] = JsonPrimitive(messagesOf(c).size)
        c["readBy"] = JsonObject(read)
    }

    private fun canReply(c: Row, caller: Caller) = c["status"].text() != "CLOSED" && (caller.user.pid() in members(c) || c["kind"].text() == "PLATFORM_TEAM")

    private fun summary(c: Row, caller: Caller) = jsonOf(
        "pid" to c.pid(), "kind" to c["kind"], "status" to c["status"], "subject" to c["subject"],
        "tenant" to store.deref(c["tenant"])?.get("code"),
        "startedBy" to author(Store.refPid(c["startedBy"]), caller),
        "members" to (members(c).map { author(it, caller) } + if (c["kind"].text() == "PLATFORM_TEAM") listOf(platformAuthor) else emptyList()),
        "startedAt" to c["startedAt"], "lastMessageAt" to c["lastMessageAt"],
        "unread" to unread(c, caller), "canReply" to canReply(c, caller),
    )

    private fun detail(c: Row, caller: Caller): JsonObject = JsonObject(summary(c, caller) + ("messages" to JsonArray(messagesOf(c).map { m ->
        jsonOf("pid" to m.pid(), "from" to author(Store.refPid(m["from"]), caller), "body" to m["body"], "sentAt" to m["sentAt"],
            "screen" to m["screen"], "error" to m["error"], "file" to store.deref(m["file"])?.let { f ->
                jsonOf("pid" to f.pid(), "name" to f["name"], "size" to f["size"], "expiresAt" to f["expiresAt"],
                    "available" to ((f["expiresAt"].text() ?: "") > nowText()), "importedInto" to null)
            })
    })))

    private fun contacts(search: String?, caller: Caller): JsonElement {
        val tenant = caller.tenant?.pid()
        val term = search?.trim().orEmpty()
        return JsonArray(store.rows("AppUser").filter { user ->
            user.pid() != caller.user.pid() && user["status"].text() == "ACTIVE" &&
                store.collection(user, "tenants").orEmpty().any { it.pid() == tenant }
        }.map { user ->
            val shown = author(user.pid(), caller)
            jsonOf("pid" to user.pid(), "name" to shown["name"], "username" to user["username"],
                "tenants" to store.collection(user, "tenants").orEmpty().mapNotNull { it["code"].text() })
        }.filter { term.isEmpty() || it.values.any { v -> v.text()?.contains(term, ignoreCase = true) == true } })
    }

    private fun open(kind: String, subject: String?, members: List<String>, caller: Caller): Row = store.insert("Conversation", linkedMapOf(
        "kind" to JsonPrimitive(kind), "status" to JsonPrimitive("OPENED"), "subject" to (subject?.let(::JsonPrimitive) ?: JsonNull),
        "tenant" to (caller.tenant?.let { Store.ref(it.pid()) } ?: JsonNull), "startedBy" to Store.ref(caller.user.pid()),
        "members" to JsonArray(members.distinct().map(Store::ref)), "startedAt" to JsonPrimitive(nowText()), "lastMessageAt" to JsonPrimitive(nowText()),
    ))

    private fun post(c: Row, caller: Caller, body: String, screen: String?, error: String?) {
        if (body.isBlank()) throw FieldError("Write a message first.")
        store.insert("Message", linkedMapOf("conversation" to Store.ref(c.pid()), "from" to Store.ref(caller.user.pid()), "body" to JsonPrimitive(body),
            "sentAt" to JsonPrimitive(nowText()), "screen" to (screen?.let(::JsonPrimitive) ?: JsonNull), "error" to (error?.let(::JsonPrimitive) ?: JsonNull)))
        c["lastMessageAt"] = JsonPrimitive(nowText())
        markRead(c, caller)
    }

    private fun startConversation(a: JsonObject, caller: Caller): JsonElement {
        val to = (a["to"] as? JsonArray)?.strings().orEmpty()
        if (to.isEmpty()) throw FieldError("Choose who to write to.")
        val allowed = (contacts(null, caller) as JsonArray).mapNotNull { it.objOrEmpty()["pid"].text() }.toSet()
        to.firstOrNull { it !in allowed }?.let { throw FieldError("You cannot write to $it.") }
        val c = open("USERS", a["subject"].text(), listOf(caller.user.pid()) + to, caller)
        post(c, caller, a["body"].text().orEmpty(), null, null)
        return summary(c, caller)
    }

    private fun platformTeam(a: JsonObject, caller: Caller): JsonElement {
        val c = open("PLATFORM_TEAM", a["subject"].text(), listOf(caller.user.pid()), caller)
        post(c, caller, a["body"].text().orEmpty(), a["screen"].text(), a["error"].text())
        return summary(c, caller)
    }

    // ---- scouts ----------------------------------------------------------------------------------

    private fun myScouts(caller: Caller): List<Row> = store.rows("SavedScout")
        .filter { Store.refPid(it["owner"]) == caller.user.pid() }.sortedBy { it["name"].text()?.lowercase() }

    private fun saveScout(a: JsonObject, caller: Caller): JsonElement {
        val name = a["name"].text()?.trim().orEmpty()
        if (name.isEmpty()) throw FieldError("Give the scout a name.")
        val definition = a["definition"].text() ?: throw FieldError("The scout has no definition.")
        runCatching { Store.json.parseToJsonElement(definition) as JsonObject }.getOrNull() ?: throw FieldError("The definition is not a JSON object.")
        val pid = a["pid"].text()
        val row = if (pid != null) myScouts(caller).firstOrNull { it.pid() == pid } ?: throw FieldError("This scout is not there any more.")
        else store.insert("SavedScout", linkedMapOf("owner" to Store.ref(caller.user.pid())))
        if (myScouts(caller).any { it !== row && it["name"].text().equals(name, ignoreCase = true) }) throw FieldError("You already have a scout called \"$name\".")
        row["name"] = JsonPrimitive(name)
        row["definition"] = JsonPrimitive(definition)
        row["updatedAt"] = JsonPrimitive(nowText())
        return JsonObject(row)
    }

    companion object {
        fun nowText(): String = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString()
    }
}

/**
 * Scout queries: `{table, include, columns, where, groupBy, measures, orderBy}` over one entity's
 * rows, paths dotted through references and lists. An included list gives one line for every row
 * on it; a condition on a list path not included holds when any row on it matches. A listing
 * returns the columns; a summary groups (with date buckets) and measures.
 */
class Scout(private val store: Store, private val entities: Entities) {

    /** One result line: the table's row, and the row each included list path stands at (null when the list is empty). */
    private class Line(val row: Row, val bound: Map<String, Row?> = emptyMap())

    /** Whose rows these are: rows of another tenant stay out of lists too. */
    private var caller: Caller? = null

    /** The rows one step along [field] leads to: a reference, a stored list, or a collection of rows pointing back. */
    private fun step(row: Row, field: String): Pair<List<Row>, Boolean> = when (val v = row[field]) {
        is JsonArray -> seen(v.mapNotNull { store.deref(it) }) to true
        is JsonObject -> listOfNotNull(store.deref(v)) to false
        null -> store.collection(row, field)?.let { seen(it) to true } ?: (emptyList<Row>() to false)
        else -> emptyList<Row>() to false
    }

    private fun seen(rows: List<Row>): List<Row> =
        rows.filter { r -> caller?.let { entities.visible(store.entityOf(r.pid()).orEmpty(), r, it) } ?: true }

    /** The values at [path] on [line]: references stay `{pid}`, a list not included gives one value per row on it. */
    private fun values(line: Line, path: String): List<JsonElement?> {
        val from = line.bound.keys.filter { path.startsWith("$it.") }.maxByOrNull { it.length }
        var current: List<Row> = listOfNotNull(if (from == null) line.row else line.bound[from])
        val parts = (if (from == null) path else path.removePrefix("$from.")).split('.')
        for ((i, part) in parts.withIndex()) {
            if (i == parts.lastIndex) return current.flatMap { row ->
                when (val v = row[part]) {
                    null -> step(row, part).first.map { Store.ref(it.pid()) }
                    is JsonArray -> v.toList()
                    else -> listOf(v)
                }
            }.ifEmpty { listOf(null) }
            current = current.flatMap { step(it, part).first }
        }
        return listOf(null)
    }

    /** A value as a cell shows it: a referenced row by its label. */
    private fun shown(value: JsonElement?): String? = store.deref(value)?.let { entities.label(it) } ?: value.text()

    private fun text(line: Line, path: String) = shown(values(line, path).firstOrNull())

    /** Lines for the table's rows, one per row on each included list. */
    private fun expand(rows: List<Row>, include: List<String>): List<Line> {
        var lines = rows.map { Line(it) }
        for (path in include.sortedBy { it.count { c -> c == '.' } }) {
            lines = lines.flatMap { line ->
                val from = line.bound.keys.filter { path.startsWith("$it.") }.maxByOrNull { it.length }
                var current: List<Row> = listOfNotNull(if (from == null) line.row else line.bound[from])
                var many = false
                for (part in (if (from == null) path else path.removePrefix("$from.")).split('.')) {
                    current = current.flatMap { row -> step(row, part).also { if (it.second) many = true }.first }
                }
                if (!many) listOf(line)
                else current.ifEmpty { listOf(null) }.map { target -> Line(line.row, line.bound + (path to target)) }
            }
        }
        return lines
    }

    fun run(query: JsonObject, limit: Int, offset: Int, caller: Caller): JsonObject {
        val table = query["table"].text() ?: throw FieldError("Choose a table.")
        val entity = store.entityBySingle(table) ?: store.entityByPlural(table) ?: throw FieldError("There is no table $table.")
        this.caller = caller
        var rows = expand(store.rows(entity).filter { entities.visible(entity, it, caller) }, (query["include"] as? JsonArray)?.strings().orEmpty())
        (query["where"] as? JsonArray)?.mapNotNull { it as? JsonObject }?.forEach { condition ->
            rows = rows.filter { holds(values(it, condition["path"].text().orEmpty()), condition) }
        }
        val groups = (query["groupBy"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
        val measures = (query["measures"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
        val orders = (query["orderBy"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
        val columns: List<Pair<String, String>>
        var table2: List<Pair<String?, List<String?>>>
        if (groups.isEmpty() && measures.isEmpty()) {
            val paths = (query["columns"] as? JsonArray)?.strings().orEmpty().ifEmpty { listOf("pid") }
            columns = paths.map { it to kind(rows.map { r -> text(r, it) }) }
            table2 = rows.map { r -> r.row.pid() to paths.map { text(r, it) } }
        } else {
            val keys = groups.map { g -> g["path"].text().orEmpty() to g["bucket"].text() }
            val grouped = rows.groupBy { r -> keys.map { (path, bucket) -> bucket(text(r, path), bucket) } }
            columns = keys.map { (path, bucket) -> (if (bucket != null) "$path@$bucket" else path) to (if (bucket != null) "PERIOD" else kind(rows.map { text(it, path) })) } +
                measures.map { m -> "${m["fn"].text()}:${m["path"].text().orEmpty()}" to if (m["fn"].text() == "COUNT") "INTEGER" else "DECIMAL" }
            table2 = grouped.map { (key, members) -> null to (key + measures.map { m -> measure(m, members) }) }
        }
        // Order by the keyed columns; the default is the first column ascending.
        val comparators = orders.mapNotNull { o ->
            val key = when {
                o["fn"].text() != null -> "${o["fn"].text()}:${o["path"].text().orEmpty()}"
                o["bucket"].text() != null -> "${o["path"].text()}@${o["bucket"].text()}"
                else -> o["path"].text()
            }
            val index = columns.indexOfFirst { it.first == key }.takeIf { it >= 0 } ?: return@mapNotNull null
            val c = Comparator<Pair<String?, List<String?>>> { x, y -> cell(x.second[index], y.second[index]) }
            if (o["direction"].text() == "DESC") c.reversed() else c
        }
        if (comparators.isNotEmpty()) table2 = table2.sortedWith(comparators.reduce { x, y -> x.then(y) })
        val page = table2.drop(offset.coerceAtLeast(0)).take(limit.coerceAtLeast(0))
        return jsonOf(
            "columns" to columns.map { (key, kind) -> jsonOf("key" to key, "kind" to kind) },
            "rows" to page.map { (pid, cells) -> jsonOf("pid" to pid, "cells" to cells) },
            "totalRows" to table2.size, "offset" to offset, "limit" to limit,
        )
    }

    private fun cell(x: String?, y: String?): Int {
        if (x == null || y == null) return (if (x == null) 0 else 1) - (if (y == null) 0 else 1)
        val p = x.toDoubleOrNull()
        val q = y.toDoubleOrNull()
        return if (p != null && q != null) p.compareTo(q) else x.compareTo(y, ignoreCase = true)
    }

    private fun kind(values: List<String?>): String {
        val present = values.filterNotNull()
        return when {
            present.isEmpty() -> "TEXT"
            present.all { it == "true" || it == "false" } -> "BOOLEAN"
            present.all { it.toLongOrNull() != null } -> "INTEGER"
            present.all { it.toDoubleOrNull() != null } -> "DECIMAL"
            present.all { Regex("""\d{4}-\d\d-\d\dT.*""").matches(it) } -> "DATETIME"
            present.all { Regex("""\d{4}-\d\d-\d\d""").matches(it) } -> "DATE"
            present.all { Regex("[A-Z][A-Z_]+").matches(it) } -> "ENUM"
            else -> "TEXT"
        }
    }

    private fun bucket(value: String?, bucket: String?): String? {
        if (bucket == null || value == null || value.length < 10) return value
        val date = runCatching { LocalDate.parse(value.take(10)) }.getOrNull() ?: return value
        return when (bucket) {
            "DAY" -> date.toString()
            "WEEK" -> "%d-W%02d".format(date.get(IsoFields.WEEK_BASED_YEAR), date.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR))
            "MONTH" -> value.take(7)
            "QUARTER" -> "${date.year}-Q${(date.monthValue - 1) / 3 + 1}"
            "YEAR" -> value.take(4)
            else -> value
        }
    }

    private fun measure(m: JsonObject, rows: List<Line>): String? {
        val path = m["path"].text()
        val numbers = if (path == null) emptyList() else rows.mapNotNull { text(it, path)?.toDoubleOrNull() }
        fun shown(d: Double) = if (d == Math.floor(d)) d.toLong().toString() else "%.2f".format(d)
        return when (m["fn"].text()) {
            "COUNT" -> (if (path == null) rows.size else rows.count { text(it, path) != null }).toString()
            "SUM" -> shown(numbers.sum())
            "AVG" -> numbers.takeIf { it.isNotEmpty() }?.average()?.let(::shown)
            "MIN" -> numbers.minOrNull()?.let(::shown)
            "MAX" -> numbers.maxOrNull()?.let(::shown)
            else -> throw FieldError("The measure ${m["fn"].text()} is not known.")
        }
    }

    /**
     * A condition over the values at its path: a picked row matches by pid or label; on a list,
     * "is" holds when any row matches, "is not" when none does, "has none" when it is empty.
     */
    private fun holds(values: List<JsonElement?>, c: JsonObject): Boolean {
        val present = values.filter { it != null && it !is JsonNull }
        fun any(op: String) = present.any { v ->
            val condition = JsonObject(c + ("op" to JsonPrimitive(op)))
            matches(shown(v), condition) || (Store.refPid(v)?.let { matches(it, condition) } == true)
        }
        return when (c["op"].text()) {
            "EMPTY" -> present.isEmpty() || present.all { shown(it).isNullOrEmpty() }
            "NOT_EMPTY" -> present.any { !shown(it).isNullOrEmpty() }
            "NE" -> !any("EQ")
            "NOT_IN" -> !any("IN")
            else -> any(c["op"].text().orEmpty())
        }
    }

    private fun matches(actual: String?, c: JsonObject): Boolean {
        val values = (c["values"] as? JsonArray)?.strings().orEmpty()
        val first = values.firstOrNull()
        fun cmp(x: String, y: String): Int {
            val p = x.toDoubleOrNull()
            val q = y.toDoubleOrNull()
            return if (p != null && q != null) p.compareTo(q) else x.take(maxOf(y.length, 10)).compareTo(y, ignoreCase = true)
        }
        return when (c["op"].text()) {
            "EMPTY" -> actual.isNullOrEmpty()
            "NOT_EMPTY" -> !actual.isNullOrEmpty()
            "EQ" -> actual != null && first != null && cmp(actual, first) == 0
            "NE" -> actual == null || first == null || cmp(actual, first) != 0
            "LT" -> actual != null && first != null && cmp(actual, first) < 0
            "LTE" -> actual != null && first != null && cmp(actual, first) <= 0
            "GT" -> actual != null && first != null && cmp(actual, first) > 0
            "GTE" -> actual != null && first != null && cmp(actual, first) >= 0
            "BETWEEN" -> actual != null && values.size >= 2 && cmp(actual, values[0]) >= 0 && cmp(actual, values[1]) <= 0
            "IN" -> actual != null && values.any { it.equals(actual, ignoreCase = true) }
            "NOT_IN" -> actual == null || values.none { it.equals(actual, ignoreCase = true) }
            "CONTAINS" -> actual?.contains(first.orEmpty(), ignoreCase = true) == true
            "STARTS_WITH" -> actual?.startsWith(first.orEmpty(), ignoreCase = true) == true
            "ENDS_WITH" -> actual?.endsWith(first.orEmpty(), ignoreCase = true) == true
            "WITHIN" -> actual != null && within(actual, c.obj("within"))
            else -> throw FieldError("The condition ${c["op"].text()} is not known.")
        }
    }

    /** `within {last|next, unit}` or `{period}` against today. */
    private fun within(actual: String, w: JsonObject): Boolean {
        val date = runCatching { LocalDate.parse(actual.take(10)) }.getOrNull() ?: return false
        val today = LocalDate.now()
        val unit = when (w["unit"].text()) { "WEEK" -> ChronoUnit.WEEKS; "MONTH" -> ChronoUnit.MONTHS; "YEAR" -> ChronoUnit.YEARS; else -> ChronoUnit.DAYS }
        w["last"].number()?.toLong()?.let { return !date.isBefore(today.minus(it, unit)) && !date.isAfter(today) }
        w["next"].number()?.toLong()?.let { return !date.isAfter(today.plus(it, unit)) && !date.isBefore(today) }
        val (from, to) = when (w["period"].text()) {
            "TODAY" -> today to today
            "YESTERDAY" -> today.minusDays(1) to today.minusDays(1)
            "THIS_WEEK" -> today.minusDays(today.dayOfWeek.value - 1L).let { it to it.plusDays(6) }
            "LAST_WEEK" -> today.minusDays(today.dayOfWeek.value + 6L).let { it to it.plusDays(6) }
            "THIS_MONTH" -> today.withDayOfMonth(1).let { it to it.plusMonths(1).minusDays(1) }
            "THIS_QUARTER" -> today.withDayOfMonth(1).minusMonths((today.monthValue - 1) % 3L).let { it to it.plusMonths(3).minusDays(1) }
            "LAST_QUARTER" -> today.withDayOfMonth(1).minusMonths((today.monthValue - 1) % 3L + 3).let { it to it.plusMonths(3).minusDays(1) }
            "LAST_MONTH" -> today.withDayOfMonth(1).minusMonths(1).let { it to it.plusMonths(1).minusDays(1) }
            "THIS_YEAR" -> today.withDayOfYear(1).let { it to it.plusYears(1).minusDays(1) }
            "LAST_YEAR" -> today.withDayOfYear(1).minusYears(1).let { it to it.plusYears(1).minusDays(1) }
            else -> return false
        }
        return !date.isBefore(from) && !date.isAfter(to)
    }
}

/** Dashboard panels computed from the rows in the asked date range (CompanyCalendar: calendar events). */
class Insights(private val store: Store, private val entities: Entities) {
    fun panels(screen: String, fromText: String?, toText: String?, caller: Caller): JsonElement {
        val from = runCatching { LocalDate.parse(fromText) }.getOrNull() ?: throw FieldError("Give a from date.")
        val to = runCatching { LocalDate.parse(toText) }.getOrNull() ?: throw FieldError("Give a to date.")
        if (to.isBefore(from)) throw FieldError("The range ends before it starts.")
        if (screen != "CompanyCalendar") throw FieldError("There is no dashboard $screen.")
        val events = store.rows("CalendarEvent").filter { entities.visible("CalendarEvent", it, caller) }.filter { e ->
            val day = e["startsAt"].text()?.take(10)?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            day != null && !day.isBefore(from) && !day.isAfter(to)
        }
        val attendees = store.rows("CalendarEventAttendee").filter { a -> events.any { it.pid() == Store.refPid(a["calendarEvent"]) } }
        val hours = events.sumOf { e ->
            val start = e["startsAt"].text()?.let { runCatching { LocalDateTime.parse(it) }.getOrNull() }
            val end = e["endsAt"].text()?.let { runCatching { LocalDateTime.parse(it) }.getOrNull() }
            if (start != null && end != null) ChronoUnit.MINUTES.between(start, end) / 60.0 else 0.0
        }
        val days = generateSequence(from) { it.plusDays(1) }.takeWhile { !it.isAfter(to) }.toList()
        val perDay = days.map { d -> events.count { it["startsAt"].text()?.startsWith(d.toString()) == true } }
        val byKind = events.groupBy { it["kind"].text() ?: "OTHER" }
        val plain = jsonOf("unit" to "plain", "decimals" to 0)
        return jsonOf("panels" to listOf(
            jsonOf("key" to "totals", "title" to "This period", "description" to "Events, attendees and booked hours from $from to $to.", "kind" to "STAT",
                "grid" to jsonOf("x" to 0, "y" to 0, "w" to 24, "h" to 4),
                "stats" to jsonOf("horizontal" to true, "items" to listOf(
                    jsonOf("label" to "Events", "value" to events.size, "signed" to false, "look" to plain),
                    jsonOf("label" to "Attendees", "value" to attendees.size, "signed" to false, "look" to plain),
                    jsonOf("label" to "Hours booked", "value" to hours, "signed" to false, "look" to jsonOf("unit" to "plain", "decimals" to 1)),
                ))),
            jsonOf("key" to "perDay", "title" to "Events per day", "kind" to "CHART", "grid" to jsonOf("x" to 0, "y" to 4, "w" to 16, "h" to 8),
                "chart" to jsonOf("x" to "time", "labels" to days.map { it.toString() }, "stacked" to false,
                    "times" to days.map { it.atStartOfDay(java.time.ZoneOffset.UTC).toInstant().toEpochMilli() }, "look" to plain,
                    "series" to listOf(jsonOf("label" to "Events", "values" to perDay, "colour" to "in", "mark" to "bars", "points" to false)))),
            jsonOf("key" to "kinds", "title" to "By kind", "kind" to "PIE", "grid" to jsonOf("x" to 16, "y" to 4, "w" to 8, "h" to 8),
                "pie" to jsonOf("donut" to true, "segmented" to false, "look" to plain,
                    "slices" to byKind.map { (kind, list) -> jsonOf("label" to kind, "value" to list.size, "colour" to null) })),
            jsonOf("key" to "busiest", "title" to "Busiest kinds", "kind" to "GAUGE", "grid" to jsonOf("x" to 0, "y" to 12, "w" to 12, "h" to 8),
                "gauge" to jsonOf("nameHeading" to "Kind", "valueHeading" to "Events", "colour" to "in", "look" to plain,
                    "bars" to byKind.map { (kind, list) -> jsonOf("label" to kind, "value" to list.size) }.sortedByDescending { it["value"].number() })),
            jsonOf("key" to "list", "title" to "Events", "kind" to "TABLE", "grid" to jsonOf("x" to 12, "y" to 12, "w" to 12, "h" to 8),
                "table" to jsonOf("columns" to listOf(jsonOf("label" to "Title", "look" to null), jsonOf("label" to "Starts", "look" to null),
                    jsonOf("label" to "Attendees", "gauge" to "in", "look" to plain)),
                    "rows" to events.sortedBy { it["startsAt"].text() }.map { e ->
                        listOf(jsonOf("text" to e["title"]), jsonOf("text" to e["startsAt"]),
                            jsonOf("number" to attendees.count { Store.refPid(it["calendarEvent"]) == e.pid() }))
                    })),
        ))
    }
}
