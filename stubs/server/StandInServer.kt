// The stand-in for the app's backend (the real backend is not in this project): HTTP, cookies, sessions and the REST calls.
package com.dratetor.gen2.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.util.concurrent.Executors

/** One request as the handlers see it. */
class Request(
    val method: String,
    /** The path without the leading slash, e.g. `api/auth/session`. */
    val path: String,
    val query: Map<String, String>,
    val headers: Map<String, String>,
    val cookies: Map<String, String>,
    val body: ByteArray,
) {
    val text: String get() = body.toString(Charsets.UTF_8)

    /** The body as a JSON object; an empty or unreadable body is an empty object. */
    val json: JsonObject
        get() = runCatching { Store.json.parseToJsonElement(text).jsonObject }.getOrDefault(JsonObject(emptyMap()))

    fun header(name: String): String? = headers[name.lowercase()]
}

/** One answer: status, type, bytes and extra headers (cookies among them). */
class Reply(
    val status: Int,
    val contentType: String,
    val body: ByteArray,
    val headers: MutableList<Pair<String, String>> = mutableListOf(),
    /** Pieces sent one by one, flushed as they go (server-sent events); null sends [body] at once. */
    val stream: List<ByteArray>? = null,
) {
    companion object {
        fun json(value: JsonElement, status: Int = 200) =
            Reply(status, "application/json; charset=utf-8", Store.json.encodeToString(JsonElement.serializer(), value).toByteArray())

        /** The error envelope the app reads on every refusal: `{message, next}`. */
        fun refuse(status: Int, message: String, next: String = "NONE") = json(buildJsonObject {
            put("message", message)
            put("next", next)
        }, status)

        fun status(message: String, next: String = "NONE") = refuse(200, message, next)

        fun file(bytes: ByteArray, type: String, name: String) =
            Reply(200, type, bytes, mutableListOf("Content-Disposition" to "attachment; filename=\"$name\""))

        fun text(status: Int, message: String) = Reply(status, "text/plain; charset=utf-8", message.toByteArray())
    }
}

/**
 * A browser-style session: who signed in, to which tenant, and where the sign-in stands
 * (password accepted and waiting for a code, signed in, locked).
 */
class SignIn(val id: String) {
    var userPid: String? = null
    var tenantPid: String? = null
    var authenticated = false
    var locked = false
    /** The code the second step waits for, once sent by email. */
    var emailCode: String? = null
    var codeTries = 0
    var unlockTries = 0
    /** "Confirm it is you" holds until then (epoch seconds). */
    var confirmedUntil = 0L
    /** The code sent for a confirmation or an email change, and the new address. */
    var confirmCode: String? = null
    var pendingEmail: String? = null
    var pendingEmailCode: String? = null
    var pendingSecret: String? = null
}

/** A mail the stand-in "sent": the stand-in has no mail server, so tests and the console read codes here. */
data class Mail(val to: String, val subject: String, val code: String)

/**
 * The stand-in server: `start(port = 0)` in-process for tests, or `main(port)` from the command line.
 * It serves on 127.0.0.1 only and never sets Secure cookies (the app talks plain http here).
 */
class StandInServer private constructor(val store: Store, private val http: HttpServer) {
    val port: Int get() = http.address.port
    val url: String get() = "http://127.0.0.1:$port/"

    /** Mails "sent" so far, newest last. */
    val outbox: MutableList<Mail> = mutableListOf()
    internal val sessions = mutableMapOf<String, SignIn>()
    internal val failures = mutableMapOf<String, MutableList<Long>>()
    private val random = SecureRandom()
    val entities = Entities(store)
    internal val auth = Auth(this)
    private val operations = Operations(this)
    private val graphQL = GraphQL(store, operations)
    private val files = Files(this)
    private val assistant = Assistant(this)

    fun stop() {
        http.stop(0)
        (http.executor as? java.util.concurrent.ExecutorService)?.shutdownNow()
    }

    internal fun token(bytes: Int = 24): String =
        ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    internal fun sixDigits(): String = (random.nextInt(900000) + 100000).toString()

    internal fun send(to: String, subject: String, code: String) {
        outbox += Mail(to, subject, code)
        println("[stand-in] mail to $to: $subject — code $code")
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val request = read(exchange)
            val (reply, session) = synchronized(store) { route(request) }
            write(exchange, request, reply, session)
        } catch (e: Exception) {
            e.printStackTrace()
            runCatching { write(exchange, null, Reply.refuse(500, "The server failed: ${e.message}"), null) }
        } finally {
            exchange.close()
        }
    }

    private fun read(exchange: HttpExchange): Request {
        val uri = exchange.requestURI
        val query = uri.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate { part ->
            val key = URLDecoder.decode(part.substringBefore('='), Charsets.UTF_8)
            key to URLDecoder.decode(part.substringAfter('=', ""), Charsets.UTF_8)
        }
        val headers = exchange.requestHeaders.entries.associate { (k, v) -> k.lowercase() to v.joinToString(",") }
        val cookies = exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }
            .map { it.trim() }.filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }
        return Request(exchange.requestMethod.uppercase(), uri.rawPath.trimStart('/').let { URLDecoder.decode(it, Charsets.UTF_8) },
            query, headers, cookies, exchange.requestBody.readBytes())
    }

    private fun write(exchange: HttpExchange, request: Request?, reply: Reply, session: SignIn?) {
        val out = exchange.responseHeaders
        if (reply.contentType.isNotEmpty()) out["Content-Type"] = listOf(reply.contentType)
        reply.headers.forEach { (k, v) -> out.add(k, v) }
        // Every client gets an XSRF-TOKEN cookie to echo in X-XSRF-TOKEN (readable, so not HttpOnly).
        if (request != null && request.cookies["XSRF-TOKEN"].isNullOrEmpty()) {
            out.add("Set-Cookie", "XSRF-TOKEN=${token(16)}; Path=/; SameSite=Lax")
        }
        if (session != null && request?.cookies?.get(SESSION) != session.id) {
            out.add("Set-Cookie", "$SESSION=${session.id}; Path=/; HttpOnly; SameSite=Lax")
        }
        if (reply.stream != null) {
            exchange.sendResponseHeaders(reply.status, 0)
            exchange.responseBody.use { stream -> reply.stream.forEach { stream.write(it); stream.flush() } }
            return
        }
        val body = if (exchange.requestMethod == "HEAD") ByteArray(0) else reply.body
        exchange.sendResponseHeaders(reply.status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.use { it.write(body) }
    }

    /** The session a request carries, if it is known. */
    internal fun sessionOf(request: Request): SignIn? = request.cookies[SESSION]?.let { sessions[it] }

    internal fun newSession(): SignIn = SignIn(token()).also { sessions[it.id] = it }

    /** Ends a session; the reply clears its cookie. */
    internal fun end(session: SignIn?, reply: Reply): Reply {
        session?.let { sessions.remove(it.id) }
        reply.headers += "Set-Cookie" to "$SESSION=; Path=/; Max-Age=0; HttpOnly; SameSite=Lax"
        return reply
    }

    /** The signed-in caller, with the checkpoints the user holds in the chosen tenant. */
    internal fun callerOf(session: SignIn): Caller? {
        val user = store.get(session.userPid) ?: return null
        val tenant = store.get(session.tenantPid)
        return Caller(user, tenant, auth.checkpoints(user, tenant))
    }

    /**
     * Routing. State-changing calls from a client that holds cookies must echo the XSRF-TOKEN
     * cookie in X-XSRF-TOKEN; signed-in calls need a session (401) that is not locked (423).
     */
    private fun route(request: Request): Pair<Reply, SignIn?> {
        val session = sessionOf(request)
        val changes = request.method !in setOf("GET", "HEAD", "OPTIONS")
        if (changes && (request.cookies.containsKey("XSRF-TOKEN") || request.cookies.containsKey(SESSION))) {
            val cookie = request.cookies["XSRF-TOKEN"]?.let { URLDecoder.decode(it, Charsets.UTF_8) }
            if (cookie.isNullOrEmpty() || cookie != request.header("X-XSRF-TOKEN")) {
                return Reply.refuse(403, "This request was refused because its XSRF token is missing or wrong. Reload and try again.") to session
            }
        }
        val path = request.path
        when {
            request.method == "GET" && path.isEmpty() -> return Reply(200, "text/html; charset=utf-8",
                "<!doctype html><title>Stand-in backend</title><p>The stand-in for the app's backend is running.</p>".toByteArray()) to session
            request.method == "GET" && path == "legal/documents.json" -> return Reply.json(store.legal) to session
            request.method == "GET" && path == "downloads/latest.json" -> return Reply.json(store.downloads) to session
            request.method == "GET" && path.startsWith("downloads/") -> return files.installer(path.removePrefix("downloads/")) to session
            path.startsWith("api/auth/") -> return auth.route(request, session, path.removePrefix("api/auth/"))
        }
        // Everything else needs a signed-in, unlocked session.
        val caller = session?.takeIf { it.authenticated }?.let(::callerOf)
            ?: return Reply.refuse(401, "You are signed out. Sign in again.", "SIGN_IN") to session
        if (session.locked) return Reply.refuse(423, "This session is locked. Unlock it to go on.") to session
        val reply = when {
            path == "graphql" && request.method == "POST" -> {
                val body = request.json
                val result = graphQL.execute(
                    body["query"].text() ?: "",
                    body["variables"] as? JsonObject ?: JsonObject(emptyMap()),
                    body["operationName"].text(),
                    caller,
                )
                Reply.json(result)
            }
            path.startsWith("api/connections") -> auth.connections(request, caller, path.removePrefix("api/connections").trim('/'))
            path.startsWith("api/erasure/") -> auth.erasure(request, session, caller, path.removePrefix("api/erasure/"))
            path.startsWith("api/assistant/") -> assistant.route(request, session, caller, path.removePrefix("api/assistant/"))
            path.startsWith("reports/") || path.startsWith("exports/") || path.startsWith("imports/") -> files.route(request, caller)
            else -> Reply.refuse(404, "There is nothing at /$path.")
        }
        return reply to session
    }

    companion object {
        const val SESSION = "SESSION"

        /** Starts the stand-in on 127.0.0.1; port 0 picks a free one (read it back from [port]). */
        @JvmStatic
        fun start(port: Int = 0, store: Store = Store.loadSeed()): StandInServer {
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            val server = StandInServer(store, http)
            http.createContext("/") { server.handle(it) }
            http.executor = Executors.newFixedThreadPool(4) { runnable -> Thread(runnable, "stand-in").apply { isDaemon = true } }
            http.start()
            return server
        }

        /** `main [port]`: serves until the process is stopped (port 8080 when none is given). */
        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.firstOrNull()?.toIntOrNull() ?: System.getProperty("standin.port")?.toIntOrNull() ?: 8080
            val server = start(port)
            println("[stand-in] the app's stand-in backend serves ${server.url} (seed users: see stubs/server/README.md)")
            Thread.currentThread().join()
        }

        internal fun now(): Long = Instant.now().epochSecond
    }
}

fun JsonArray.strings(): List<String> = mapNotNull { it.text() }

/** A JSON object from pairs; null values are left out, as the app reads a missing key as its default. */
fun jsonOf(vararg pairs: Pair<String, Any?>): JsonObject =
    JsonObject(pairs.filter { it.second != null && it.second !is kotlinx.serialization.json.JsonNull }.associate { (k, v) -> k to toElement(v) })

fun toElement(value: Any?): JsonElement = when (value) {
    null -> kotlinx.serialization.json.JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Map<*, *> -> JsonObject(value.entries.associate { (k, v) -> k.toString() to toElement(v) })
    is Iterable<*> -> JsonArray(value.map(::toElement))
    else -> JsonPrimitive(value.toString())
}
