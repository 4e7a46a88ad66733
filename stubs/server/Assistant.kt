// The stand-in for the app's backend (the real backend is not in this project): the assistant under api/assistant/.
package com.dratetor.gen2.standin

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** One person's setup of one provider; the key is kept sealed and never handed back. */
class AiSetupRow(
    val provider: String,
    var model: String? = null,
    var baseUrl: String? = null,
    var protocol: String? = null,
    var sealedKey: ByteArray? = null,
    var keyHint: String? = null,
    var isDefault: Boolean = false,
)

/** A change the assistant proposed, waiting for the person's Confirm or Refuse. */
class Preview(
    val id: String,
    /** CREATE, UPDATE or DELETE. */
    val action: String,
    val entity: String,
    val pid: String?,
    /** The lck the row had when the change was shown, so a save in between is caught. */
    val lck: Long?,
    val changes: JsonObject,
    val summary: String,
    val view: JsonObject,
) {
    var outcome: String? = null
}

/** One chat: its stored messages (`{seq, content}`) and the previews its answers hold. */
class Chat(val pid: String, val owner: String, val tenant: String?, var title: String, var updatedAt: String) {
    var provider: String? = null
    var model: String? = null
    val messages = mutableListOf<JsonObject>()
    val previews = mutableMapOf<String, Preview>()

    fun add(content: JsonObject) {
        messages += jsonOf("seq" to messages.size + 1, "content" to content)
    }
}

/** A short-lived token a turn carries; it belongs to one person's session. */
class AssistantToken(val value: String, val user: String, val session: String, val expiresAt: Long)

/**
 * What the store keeps for the assistant (seed section `assistant`): the providers on offer, each
 * person's setups and access level, the chats, and the tokens handed out. The stand-in is its own
 * provider: no request leaves this machine, and every answer is read from the store.
 */
class AssistantData(seed: JsonObject, store: Store) {
    val providers: List<JsonObject> = (seed["providers"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }

    /**
     * The secret API keys are sealed with. Without one the server cannot keep keys, which the
     * app tells its user ("cannot keep API keys yet"); `-Dstandin.assistantKey=…` sets one.
     */
    var keySecret: String? = System.getProperty("standin.assistantKey")?.takeIf { it.isNotBlank() }
        ?: seed["keySecret"].text()?.takeIf { it.isNotBlank() }

    /** How long a token holds, in seconds (seed `tokenSeconds`); short values exercise the app's refresh. */
    var tokenSeconds: Long = seed["tokenSeconds"].number()?.toLong() ?: 300

    /** Account pid → setups. */
    val setups = mutableMapOf<String, MutableList<AiSetupRow>>()

    /** Account pid → READ or WRITE. */
    val access = mutableMapOf<String, String>()
    val chats = mutableListOf<Chat>()
    val tokens = mutableMapOf<String, AssistantToken>()

    init {
        (seed["setups"] as? JsonObject)?.forEach { (username, list) ->
            val user = store.findBy("AppUser", "username", username) ?: return@forEach
            setups[user.pid()] = (list as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }.map { setup ->
                AiSetupRow(setup["provider"].text().orEmpty(), setup["model"].text(), setup["baseUrl"].text(), setup["protocol"].text(), isDefault = setup["isDefault"].bool() == true)
            }.toMutableList()
        }
        (seed["access"] as? JsonObject)?.forEach { (username, level) ->
            store.findBy("AppUser", "username", username)?.let { access[it.pid()] = level.text() ?: "READ" }
        }
    }
}

/**
 * The assistant's calls: settings, setups, models, access, token, chats and their previews, and a
 * turn that streams server-sent events (`chat`, `step`, `tool`, `tool_result`, `text`, `done`,
 * `error`). A turn reads the person's message, looks up what it names in the store through the
 * same generic search the GraphQL uses, and proposes changes as previews to confirm or refuse.
 */
class Assistant(private val server: StandInServer) {
    private val store = server.store
    private val data get() = store.assistant
    private val entities get() = server.entities
    private val random = SecureRandom()

    fun route(request: Request, session: SignIn, caller: Caller, path: String): Reply {
        if (SCREEN !in caller.checkpoints || AI_CONNECT !in caller.checkpoints) {
            return Reply.refuse(403, "The assistant is not among your screens here.")
        }
        val method = request.method
        val parts = path.trim('/').split('/')
        val user = caller.user.pid()
        return when {
            method == "GET" && path == "settings" -> Reply.json(settings(user))
            method == "GET" && path == "chats" -> Reply.json(jsonOf("chats" to chatsOf(caller).map(::summary)))
            parts[0] == "chats" && parts.size == 2 -> {
                val chat = chatOf(caller, parts[1]) ?: return Reply.refuse(404, "This chat is not there any more.")
                when (method) {
                    "GET" -> Reply.json(jsonOf("pid" to chat.pid, "title" to chat.title, "provider" to chat.provider, "model" to chat.model, "messages" to chat.messages))
                    "PATCH" -> {
                        val title = request.json["title"].text()?.trim().orEmpty()
                        if (title.isEmpty()) return Reply.refuse(400, "Give the chat a title.")
                        chat.title = title.take(120)
                        noContent()
                    }
                    "DELETE" -> {
                        data.chats.remove(chat)
                        noContent()
                    }
                    else -> Reply.refuse(405, "A chat is read, renamed or deleted.")
                }
            }
            method == "POST" && parts.size == 4 && parts[0] == "chats" && parts[2] == "previews" -> {
                val chat = chatOf(caller, parts[1]) ?: return Reply.refuse(404, "This chat is not there any more.")
                answerPreview(chat, parts[3], request.json, caller)
            }
            method == "POST" && path == "turn" -> turn(request.json, session, caller)
            method == "POST" && path == "token" -> Reply.json(issue(session, user))
            path == "setups" && method == "POST" -> saveSetup(request.json, user)
            path == "setups" && method == "DELETE" -> {
                val id = request.query["provider"] ?: return Reply.refuse(400, "Say which provider's setup to remove.")
                val list = data.setups[user].orEmpty()
                val setup = list.firstOrNull { it.provider == id } ?: return Reply.refuse(404, "There is no setup of \"$id\" to remove.")
                data.setups[user]?.remove(setup)
                Reply.json(settings(user))
            }
            method == "GET" && path == "models" -> models(request.query["provider"], user)
            path == "access" && method == "GET" -> Reply.json(jsonOf("access" to accessOf(user)))
            path == "access" && method == "PUT" -> {
                val level = request.json["access"].text()
                if (level !in setOf("READ", "WRITE")) return Reply.refuse(400, "The access is READ or WRITE.")
                data.access[user] = level!!
                noContent()
            }
            else -> Reply.refuse(404, "There is nothing at /api/assistant/$path.")
        }
    }

    private fun noContent() = Reply(204, "", ByteArray(0))

    // ---- settings, setups, models, access ------------------------------------------------------

    private fun accessOf(user: String) = data.access[user] ?: "READ"

    private fun providerOf(id: String?): JsonObject? = data.providers.firstOrNull { it["id"].text() == id }

    private fun nameOf(provider: JsonObject) = provider["name"].text() ?: provider["id"].text().orEmpty()

    private fun settings(user: String): JsonObject = jsonOf(
        "providers" to data.providers,
        "setups" to data.setups[user].orEmpty().map { setup ->
            jsonOf("provider" to setup.provider, "model" to setup.model, "baseUrl" to setup.baseUrl, "protocol" to setup.protocol,
                "hasKey" to (setup.sealedKey != null), "keyHint" to setup.keyHint, "isDefault" to setup.isDefault)
        },
        "keysKept" to (data.keySecret != null),
        "access" to accessOf(user),
    )

    private fun saveSetup(body: JsonObject, user: String): Reply {
        val id = body["provider"].text() ?: return Reply.refuse(400, "Choose a provider.")
        val provider = providerOf(id) ?: return Reply.refuse(400, "There is no provider \"$id\".")
        val name = nameOf(provider)
        val key = body["key"].text()?.trim()?.takeIf { it.isNotEmpty() }
        val clearKey = body["clearKey"].bool() == true
        if (key != null && data.keySecret == null) {
            return Reply.refuse(409, "The server cannot keep API keys yet: its assistant key is not set. Ask whoever runs it.")
        }
        val list = data.setups.getOrPut(user) { mutableListOf() }
        val existing = list.firstOrNull { it.provider == id }
        val keyKept = key != null || (!clearKey && existing?.sealedKey != null)
        if (provider["keyRequired"].bool() != false && !keyKept) return Reply.refuse(400, "$name needs an API key: paste yours to save it.")
        val baseUrl = body["baseUrl"].text()?.trim()?.takeIf { it.isNotEmpty() }
        if (provider["urlGiven"].bool() == true) {
            if (baseUrl == null) return Reply.refuse(400, "Enter $name's base URL.")
            if (!Regex("^https?://\\S+$").matches(baseUrl)) return Reply.refuse(400, "The base URL starts with http:// or https://.")
        }
        val protocol = body["protocol"].text()
        if (provider["protocolChosen"].bool() == true && protocol !in setOf("OPENAI", "ANTHROPIC")) {
            return Reply.refuse(400, "Choose how it takes requests: OPENAI or ANTHROPIC.")
        }
        val setup = existing ?: AiSetupRow(id).also { list += it }
        setup.model = body["model"].text()?.trim()?.takeIf { it.isNotEmpty() }
        setup.baseUrl = if (provider["urlGiven"].bool() == true) baseUrl else null
        setup.protocol = if (provider["protocolChosen"].bool() == true) protocol else null
        when {
            key != null -> {
                setup.sealedKey = seal(key)
                setup.keyHint = "…" + key.takeLast(4)
            }
            clearKey -> {
                setup.sealedKey = null
                setup.keyHint = null
            }
        }
        val isDefault = body["isDefault"].bool() == true
        if (isDefault) list.forEach { it.isDefault = false }
        setup.isDefault = isDefault
        return Reply.json(settings(user))
    }

    /** Seals a key with AES-GCM under the server's assistant key: kept, but never readable back. */
    private fun seal(key: String): ByteArray {
        val secret = MessageDigest.getInstance("SHA-256").digest(data.keySecret!!.toByteArray())
        val iv = ByteArray(12).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(secret, "AES"), GCMParameterSpec(128, iv))
        return iv + cipher.doFinal(key.toByteArray())
    }

    private fun models(id: String?, user: String): Reply {
        val provider = providerOf(id) ?: return Reply.refuse(400, "There is no provider \"$id\".")
        val name = nameOf(provider)
        if (provider["listsModels"].bool() == false) return Reply.refuse(409, "$name does not list its models; type the model's name.")
        val setup = data.setups[user].orEmpty().firstOrNull { it.provider == id }
        if (provider["keyRequired"].bool() != false && setup?.sealedKey == null) {
            return Reply.refuse(409, "Save your $name key first, then list its models.")
        }
        return Reply.json(jsonOf("models" to (provider["models"] as? JsonArray ?: JsonArray(emptyList()))))
    }

    // ---- tokens ------------------------------------------------------------------------------

    private fun issue(session: SignIn, user: String): JsonObject {
        val now = StandInServer.now()
        data.tokens.values.removeIf { it.expiresAt <= now }
        val token = AssistantToken(server.token(), user, session.id, now + data.tokenSeconds)
        data.tokens[token.value] = token
        return jsonOf("token" to token.value, "expiresIn" to data.tokenSeconds, "access" to accessOf(user), "url" to "mcp/assistant")
    }

    /** The token a turn carries, when it is this session's and has not lapsed. */
    private fun validToken(value: String?, session: SignIn, user: String): AssistantToken? {
        val token = value?.let { data.tokens[it] } ?: return null
        if (token.expiresAt <= StandInServer.now()) {
            data.tokens.remove(token.value)
            return null
        }
        return token.takeIf { it.user == user && it.session == session.id }
    }

    // ---- chats -------------------------------------------------------------------------------

    /** The person's chats in the tenant signed in to, newest first. */
    private fun chatsOf(caller: Caller): List<Chat> = data.chats
        .filter { it.owner == caller.user.pid() && it.tenant == caller.tenant?.pid() }
        .withIndex().sortedWith(compareByDescending<IndexedValue<Chat>> { it.value.updatedAt }.thenByDescending { it.index }).map { it.value }

    private fun chatOf(caller: Caller, pid: String): Chat? = chatsOf(caller).firstOrNull { it.pid == pid }

    private fun summary(chat: Chat) =
        jsonOf("pid" to chat.pid, "title" to chat.title, "provider" to chat.provider, "model" to chat.model, "updatedAt" to chat.updatedAt)

    // ---- a turn --------------------------------------------------------------------------------

    /**
     * One tool the assistant used while answering, with what came back; [gist] names what it found
     * in a few words, for the answer that sums the steps up.
     */
    private class Step(val name: String, val input: JsonObject, val text: String, val isError: Boolean = false, val view: JsonObject? = null, val gist: String? = null) {
        val id = "call_" + java.util.UUID.randomUUID().toString().take(8)
    }

    private fun turn(body: JsonObject, session: SignIn, caller: Caller): Reply {
        val user = caller.user.pid()
        // The token is checked before anything else is said, so the app can fetch one and ask again.
        if (validToken(body["token"].text(), session, user) == null) {
            return stream(listOf("error" to jsonOf("code" to "token", "message" to "The assistant's token has lapsed. A new one is needed.")))
        }
        val message = body["message"].text()?.trim().orEmpty()
        if (message.isEmpty()) return Reply.refuse(400, "Write a question first.")
        val setups = data.setups[user].orEmpty()
        val asked = body["provider"].text()
        val setup = (if (asked != null) setups.firstOrNull { it.provider == asked } else setups.firstOrNull { it.isDefault } ?: setups.firstOrNull())
            ?: return Reply.refuse(409, if (asked != null) "Set up \"$asked\" in the assistant's settings first." else "Choose your AI provider in the assistant's settings first.")
        val provider = providerOf(setup.provider) ?: return Reply.refuse(409, "The provider \"${setup.provider}\" is no longer offered.")
        if (provider["keyRequired"].bool() != false && setup.sealedKey == null) {
            return Reply.refuse(409, "Add your ${nameOf(provider)} API key in the assistant's settings first.")
        }
        val model = body["model"].text() ?: setup.model ?: (provider["models"] as? JsonArray)?.firstOrNull().text() ?: setup.provider
        val events = mutableListOf<Pair<String, JsonObject>>()
        val chat = body["chat"].text()?.let { pid -> chatOf(caller, pid) ?: return Reply.refuse(404, "This chat is not there any more.") }
            ?: Chat(store.newPid("AssistantChat"), user, caller.tenant?.pid(), message.lines().first().take(60), Operations.nowText()).also {
                data.chats += it
                events += "chat" to jsonOf("pid" to it.pid, "title" to it.title)
            }
        chat.provider = setup.provider
        chat.model = model
        chat.updatedAt = Operations.nowText()
        chat.add(jsonOf("role" to "user", "blocks" to listOf(jsonOf("type" to "text", "text" to message))))

        val steps = think(message, chat, caller)
        for (step in steps) {
            events += "step" to JsonObject(emptyMap())
            events += "tool" to jsonOf("id" to step.id, "name" to step.name, "input" to step.input)
            events += "tool_result" to jsonOf("id" to step.id, "text" to step.text, "isError" to step.isError, "view" to step.view)
        }
        val answer = answer(steps)
        // The words arrive a few at a time, as a provider streams them.
        Regex("""\S+\s*""").findAll(answer).map { it.value }.chunked(4).forEach { events += "text" to jsonOf("text" to it.joinToString("")) }
        events += "done" to jsonOf("stop" to "end_turn")

        chat.add(jsonOf("role" to "assistant", "provider" to setup.provider, "model" to model,
            "blocks" to steps.map { jsonOf("type" to "tool_use", "id" to it.id, "name" to it.name, "input" to it.input) }))
        chat.add(jsonOf("role" to "user", "blocks" to steps.map { jsonOf("type" to "tool_result", "id" to it.id, "text" to it.text, "isError" to it.isError, "view" to it.view) }))
        chat.add(jsonOf("role" to "assistant", "provider" to setup.provider, "model" to model, "blocks" to listOf(jsonOf("type" to "text", "text" to answer))))
        return stream(events)
    }

    /**
     * The answer's own words, worked out from what the steps came back with. Each result already
     * shows under its call, so the answer sums them up rather than saying them again.
     */
    private fun answer(steps: List<Step>): String {
        val found = steps.mapNotNull { it.gist }
        val proposed = steps.count { it.view != null }
        val failed = steps.count { it.isError }
        return listOfNotNull(
            found.takeIf { it.isNotEmpty() }?.let { "I looked up " + it.joinToString(", ") + "; the results are above." },
            "Confirm or refuse the change above.".takeIf { proposed > 0 },
            "$failed step${if (failed == 1) "" else "s"} could not be done; the reason is above.".takeIf { failed > 0 },
        ).joinToString(" ")
    }

    /** Server-sent events: `event:` and `data:` lines, each event ended by a blank line. */
    private fun stream(events: List<Pair<String, JsonObject>>): Reply {
        val chunks = events.map { (name, payload) ->
            "event: $name\ndata: ${Store.json.encodeToString(JsonElement.serializer(), payload)}\n\n".toByteArray()
        }
        return Reply(200, "text/event-stream; charset=utf-8", ByteArray(0), mutableListOf("Cache-Control" to "no-cache"), stream = chunks)
    }

    /**
     * What the assistant does with [message]: names the caller asks about, rows named by id,
     * changes asked for (shown as previews), or, with nothing recognised, what there is to ask about.
     */
    private fun think(message: String, chat: Chat, caller: Caller): List<Step> {
        val lower = message.lowercase()
        val steps = mutableListOf<Step>()
        val named = Regex("[A-Za-z0-9_-]+").findAll(message).map { it.value }.distinct()
            .filter { pid -> store.entityOf(pid)?.let { e -> readable(e, caller) && entities.visible(e, store.get(pid)!!, caller) } == true }.toList()
        val mentioned = mentioned(lower).filter { readable(it, caller) }
        val pairs = Regex("""(\w+)\s*=\s*("[^"]*"|\S+)""").findAll(message).associate { it.groupValues[1] to it.groupValues[2].trim('"') }
        val setTo = Regex("""\bset\s+(\w+)\s+(?:of\s+\S+\s+|on\s+\S+\s+|for\s+\S+\s+)?to\s+(.+)$""", RegexOption.IGNORE_CASE).find(message)
            ?.let { mapOf(it.groupValues[1] to it.groupValues[2].trim().trim('"', '.')) }.orEmpty()
        val changes = pairs + setTo
        when {
            Regex("""\b(delete|remove)\b""").containsMatchIn(lower) && named.isNotEmpty() ->
                steps += propose(chat, caller, "DELETE", store.entityOf(named.first())!!, named.first(), emptyMap())
            named.isNotEmpty() && changes.isNotEmpty() ->
                steps += propose(chat, caller, "UPDATE", store.entityOf(named.first())!!, named.first(), changes)
            Regex("""\b(create|add|new)\b""").containsMatchIn(lower) && mentioned.isNotEmpty() && changes.isNotEmpty() ->
                steps += propose(chat, caller, "CREATE", mentioned.first(), null, changes)
            else -> {
                if (Regex("""\bwho am i\b|\bwhoami\b|\btoday\b""").containsMatchIn(lower)) steps += whoami(caller)
                named.take(3).forEach { steps += get(it) }
                if (named.isEmpty()) mentioned.take(2).forEach { steps += search(it, term(message, lower), lower, caller) }
            }
        }
        if (steps.isEmpty()) steps += listScreens(caller)
        return steps
    }

    /**
     * Whether the caller may read [entity]: its READ checkpoint, when the store knows one. A
     * person's own messages, scouts, connections and files are not the assistant's to read.
     */
    private fun readable(entity: String, caller: Caller): Boolean {
        if (entity in PERSONAL) return false
        val code = entity.replace(Regex("(?<=[a-z0-9])(?=[A-Z])"), "_").uppercase() + "_READ"
        return store.findBy("FunctionCheckpoint", "code", code) == null || code in caller.checkpoints
    }

    /** A row's kind in words: `AppUser` → "user", `CalendarEvent` → "calendar event". */
    private fun noun(entity: String) = Entities.words(entity).removePrefix("app ")

    private fun nouns(entity: String) = Entities.words(store.plural(entity)).removePrefix("app ")

    /**
     * The entities [lower] names, by their names in words (singular or plural) or the screens
     * that show them; a longer name wins over one inside it ("calendar event attendees").
     */
    private fun mentioned(lower: String): List<String> {
        val phrases = store.entities.flatMap { e ->
            listOf(Entities.words(e), Entities.words(store.plural(e)), noun(e), nouns(e)).map { it to e }
        } + store.composites.map { (screen, e) -> Entities.words(screen) to e }
        val hits = phrases.distinct().flatMap { (phrase, e) ->
            Regex("""\b${Regex.escape(phrase)}\b""").findAll(lower).map { Triple(it.range, e, phrase.length) }
        }.sortedByDescending { it.third }
        val taken = mutableListOf<IntRange>()
        val found = mutableListOf<String>()
        for ((range, entity) in hits) {
            if (taken.any { it.first <= range.last && range.first <= it.last }) continue
            taken += range
            if (entity !in found) found += entity
        }
        return found
    }

    /** The text to look for: quoted, or the word after "named", "called", "matching", "containing", "like". */
    private fun term(message: String, lower: String): String? {
        Regex(""""([^"]+)"|“([^”]+)”|'([^']+)'""").find(message)?.let { m -> return m.groupValues.drop(1).first { it.isNotEmpty() } }
        return Regex("""\b(?:named|called|matching|containing|like|with)\s+([^\s,.?!]+)""").find(lower)?.groupValues?.get(1)
    }

    private fun whoami(caller: Caller): Step {
        val tenant = caller.tenant
        val text = "You are ${caller.user["username"].text()} (${caller.user["email"].text()})" +
            (tenant?.let { " in ${it["code"].text()} (${entities.label(store.deref(it["soho"]) ?: it)})" } ?: "") +
            "; today is ${java.time.LocalDate.now()}."
        return Step("whoami", JsonObject(emptyMap()), text, gist = "who you are")
    }

    private fun get(pid: String): Step {
        val entity = store.entityOf(pid)!!
        val row = store.get(pid)!!
        val fields = row.filterKeys { it != "lck" && it != "pid" }.mapNotNull { (field, value) ->
            val shown = value.text() ?: store.deref(value)?.let { "${entities.label(it)} (${it.pid()})" } ?: return@mapNotNull null
            "$field: $shown"
        }
        return Step("get", jsonOf("screen" to entity, "id" to pid), "The ${noun(entity)} $pid — " + fields.joinToString("; ") + ".",
            gist = "the ${noun(entity)} $pid")
    }

    private fun search(entity: String, term: String?, lower: String, caller: Caller): Step {
        val request = jsonOf("searchTerm" to term, "limit" to 5)
        val found = entities.search(entity, request, caller)
        val total = found["totalRows"].number()?.toInt() ?: 0
        val rows = (found["rows"] as JsonArray).map { it as JsonObject }
        val what = if (total == 1) noun(entity) else nouns(entity)
        val matching = term?.let { if (total == 1) " matches “$it”" else " match “$it”" } ?: ""
        val text = when {
            Regex("""\bhow many\b|\bcount\b|\bnumber of\b""").containsMatchIn(lower) ->
                "$total $what" + matching + "."
            total == 0 -> "No $what" + matching + "."
            else -> "$total $what" + matching + ": " +
                rows.joinToString(", ") { "${entities.label(it.toMutableMap())} (${it["pid"].text()})" } +
                (if (total > rows.size) ", and ${total - rows.size} more." else ".")
        }
        return Step("search", jsonOf("screen" to entity, "query" to term), text, gist = "$total $what" + (term?.let { " matching “$it”" } ?: ""))
    }

    private fun listScreens(caller: Caller): Step {
        val counts = store.entities.filter { readable(it, caller) && !it.endsWith("Link") && !it.startsWith("Audit") }
            .map { e -> e to store.rows(e).count { entities.visible(e, it, caller) } }.filter { it.second > 0 }
        return Step("list_screens", JsonObject(emptyMap()),
            "I can read " + counts.joinToString(", ") { (e, n) -> "$n ${if (n == 1) noun(e) else nouns(e)}" } +
                ". Name one of them, or a row by its id.", gist = "what there is to read here")
    }

    /**
     * A proposed change: checked now (access, write checkpoint, fields), kept as a preview, and
     * made only when the person confirms it.
     */
    private fun propose(chat: Chat, caller: Caller, action: String, entity: String, pid: String?, asked: Map<String, String>): Step {
        val tool = if (action == "DELETE") "delete" else "save"
        val input = jsonOf("screen" to entity, "id" to pid, "changes" to asked.takeIf { it.isNotEmpty() })
        if (accessOf(caller.user.pid()) != "WRITE") {
            return Step(tool, input, "I may only read here. Switch the assistant to \"Read and change\" in its settings to let it propose changes.", isError = true)
        }
        try {
            entities.checkWrite(entity, caller)
        } catch (e: FieldError) {
            return Step(tool, input, e.message.orEmpty(), isError = true)
        }
        val row = pid?.let { store.get(it) }
        val sample = row ?: store.rows(entity).firstOrNull() ?: linkedMapOf()
        asked.keys.firstOrNull { it !in sample }?.let { return Step(tool, input, "A ${noun(entity)} has no field “$it”.", isError = true) }
        val changes = JsonObject(asked.mapValues { (field, value) -> typed(sample[field], value) })
        val label = row?.let { "${noun(entity)} ${entities.label(it)} ($pid)" } ?: "a new ${noun(entity)}"
        val summary = when (action) {
            "DELETE" -> "delete the $label"
            "CREATE" -> "create $label with " + asked.entries.joinToString(", ") { "${it.key} ${it.value}" }
            else -> "change the $label: " + asked.entries.joinToString(", ") { (f, v) -> "$f ${row?.get(f).text() ?: store.deref(row?.get(f))?.let(entities::label) ?: "(empty)"} → $v" }
        }
        val previewId = "pv" + server.token(6)
        val view = jsonOf("previewId" to previewId, "screen" to entity, "action" to action, "id" to pid, "changes" to changes)
        chat.previews[previewId] = Preview(previewId, action, entity, pid, row?.get("lck").number()?.toLong(), changes, summary, view)
        return Step(tool, input, "Ready to ${summary}. Press Confirm to make it, or Refuse.", view = view)
    }

    /** A typed value: numbers and yes/no where the field holds them, null for "null" or nothing. */
    private fun typed(current: JsonElement?, value: String): JsonElement = when {
        value.isEmpty() || value == "null" -> JsonNull
        current is JsonPrimitive && !current.isString && value.toBooleanStrictOrNull() != null -> JsonPrimitive(value.toBooleanStrict())
        current is JsonPrimitive && !current.isString && value.toDoubleOrNull() != null ->
            value.toLongOrNull()?.let(::JsonPrimitive) ?: JsonPrimitive(value.toDouble())
        else -> JsonPrimitive(value)
    }

    /** Confirms (the change is made through the store, as the person) or refuses a preview; the answer is the note. */
    private fun answerPreview(chat: Chat, id: String, body: JsonObject, caller: Caller): Reply {
        val preview = chat.previews[id] ?: return Reply.refuse(404, "This change is not there any more.")
        preview.outcome?.let { return Reply.refuse(409, "This change was already answered: $it.") }
        val confirm = body["confirm"].bool() ?: return Reply.refuse(400, "Say whether to confirm the change.")
        val (outcome, text) = when {
            !confirm -> "Refused" to "You refused to ${preview.summary}. Nothing was changed."
            accessOf(caller.user.pid()) != "WRITE" -> "Failed" to "Not made: the assistant may only read now."
            else -> try {
                entities.checkWrite(preview.entity, caller)
                when (preview.action) {
                    "DELETE" -> entities.delete(preview.entity, preview.pid!!, caller)
                    "CREATE" -> entities.upsert(preview.entity, preview.changes, caller)
                    else -> entities.upsert(preview.entity, JsonObject(preview.changes + mapOf("pid" to JsonPrimitive(preview.pid),
                        "lck" to (preview.lck?.let(::JsonPrimitive) ?: JsonNull))), caller)
                }
                "Confirmed" to "Done: ${preview.summary}."
            } catch (e: FieldError) {
                "Failed" to "Not made: ${e.message}"
            }
        }
        preview.outcome = outcome
        val note = jsonOf("type" to "note", "previewId" to id, "outcome" to outcome, "text" to text, "view" to preview.view)
        chat.add(jsonOf("role" to "user", "blocks" to listOf(note)))
        chat.updatedAt = Operations.nowText()
        return Reply.json(note)
    }

    companion object {
        /** The assistant's screen and the checkpoint that lets a person connect AI apps; the app offers it only with both. */
        const val SCREEN = "SCREEN_COMPOSITE_ASSISTANT"
        const val AI_CONNECT = "AI_CONNECT"
        val PERSONAL = setOf("Conversation", "Message", "SavedScout", "Connection", "ExportFile", "ImportFile")
    }
}
