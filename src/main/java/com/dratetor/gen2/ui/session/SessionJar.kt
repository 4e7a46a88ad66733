package com.dratetor.gen2.ui.session

import io.ktor.client.plugins.cookies.CookiesStorage
import io.ktor.http.Cookie
import io.ktor.http.CookieEncoding
import io.ktor.http.Url
import java.util.Locale
import kotlin.time.Clock
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * A persistent, browser-like cookie store for the session.
 *
 * The cookie list is serialized to the vault on every change and read back from it on first use,
 * so cookies survive a restart of the process.
 *
 * Cookies are origin-scoped (RFC 6265): every cookie carries the host it was set for, and is only
 * offered back to that host or its subdomains, and `Secure` cookies are never sent over plain HTTP.
 */
object SessionJar : CookiesStorage {

  @Serializable
  internal data class Kept(
      val name: String,
      val value: String,
      val domain: String,
      val hostOnly: Boolean,
      val path: String,
      val expires: Long? = null,
      val secure: Boolean = false,
      val httpOnly: Boolean = false,
  )

  /** The persisted cookies, loaded from the vault on first use and held in memory thereafter. */
  @Volatile private var loaded: List<Kept>? = null

  private val format = Json { ignoreUnknownKeys = true }
  private val serializer = ListSerializer(Kept.serializer())
  /**
   * Serializes the read-modify-write in addCookie so that concurrent adds do not overwrite each
   * other's result.
   */
  private val writing = Mutex()

  private fun getCookies(): List<Kept> =
      loaded ?: read().also { loaded = it }

  /**
   * Missing or undecodable vault content yields an empty jar rather than an error.
   */
  private fun read(): List<Kept> =
      runCatching { vaultRead()?.let { format.decodeFromString(serializer, it) } }.getOrNull()
          ?: emptyList()

  /** Cookies that apply to [requestUrl] — path- and domain-matched, unexpired, secure-gated. */
  override suspend fun get(requestUrl: Url): List<Cookie> =
      live(requestUrl).map { Cookie(it.name, it.value, CookieEncoding.RAW, path = it.path, domain = it.domain) }

  override suspend fun addCookie(requestUrl: Url, cookie: Cookie) {
    val host = requestUrl.host.lowercase(Locale.ROOT)
    // A leading dot is dropped, so ".example.com" and "example.com" mean the same; a blank domain
    // makes the cookie host-only.
    val domain = cookie.domain?.trim()?.removePrefix(".")?.lowercase(Locale.ROOT)?.takeIf { it.isNotEmpty() }
    // A server may only set cookies for itself or a domain it is part of — refuse anything else,
    // which is how a rogue origin would otherwise plant cookies for a site it does not own.
    if (domain != null && !domainMatches(host, domain)) return

    val now = now()
    // Max-Age wins over Expires and is in seconds: Max-Age 3600 at now = 1_000_000 ms gives
    // 4_600_000 ms.
    val expires = cookie.maxAge?.let { it * 1000L + now } ?: cookie.expires?.timestamp
    val kept =
        Kept(
            name = cookie.name,
            value = cookie.value,
            domain = domain ?: host,
            hostOnly = domain == null,
            path = cookie.path?.takeIf { it.startsWith("/") } ?: defaultPath(requestUrl),
            expires = expires,
            secure = cookie.secure,
            httpOnly = cookie.httpOnly,
        )

    writing.withLock {
      // A cookie is identified by name, domain and path together, so a new one replaces only the
      // entry matching all three.
      val others = getCookies().filterNot { it.name == kept.name && it.domain == kept.domain && it.path == kept.path }
      // An expiry at or before now is how a server deletes a cookie, for example with Max-Age 0,
      // so the old copy is dropped and nothing is added.
      val next = if (expires != null && expires <= now) others else others + kept
      // Every write also purges any other cookies that have expired since they were stored.
      loaded = next.filter { it.expires == null || it.expires > now }
      // A failed vault write is ignored; the in-memory list still holds the change.
      runCatching { vaultWrite(format.encodeToString(serializer, loaded!!)) }
    }
  }

  override fun close() {}

  // -------------------------------------------------------------------------
  // Direct access for callers that manage their own headers instead of going through the Ktor client.
  // -------------------------------------------------------------------------

  /** The persisted value of [name] that applies to [url], or null. */
  fun value(name: String, url: Url): String? =
      live(url).lastOrNull { it.name == name }?.value

  /** All cookies that apply to [url] as bare `name=value` pairs, for building a `Cookie` header. */
  fun pairs(url: Url): List<Pair<String, String>> =
      live(url).map { it.name to it.value }

  private fun live(url: Url): List<Kept> {
    val host = url.host.lowercase(Locale.ROOT)
    val path = url.encodedPath.ifEmpty { "/" }
    val secureScheme = url.protocol.name == "https"
    val now = now()
    return getCookies()
        .filter { it.expires == null || it.expires > now }
        .filter { if (it.hostOnly) host == it.domain else domainMatches(host, it.domain) }
        .filter { pathMatches(path, it.path) }
        .filter { !it.secure || secureScheme }
        // Shortest path first, so the most specific cookie comes last and wins a name collision in [value].
        .sortedBy { it.path.length }
  }

  /** RFC 6265 §5.1.3: the host is [domain] or a subdomain of it. */
  private fun domainMatches(host: String, domain: String): Boolean =
      host == domain || host.endsWith(".$domain")

  /** RFC 6265 §5.1.4: the request path is under the cookie path. */
  private fun pathMatches(path: String, cookiePath: String): Boolean =
      path == cookiePath || (path.startsWith(cookiePath) && (cookiePath.endsWith("/") || path[cookiePath.length] == '/'))

  /** RFC 6265 §5.1.4: the directory of the request path, as the default cookie path. */
  private fun defaultPath(url: Url): String {
    val path = url.encodedPath
    // "/" and "/a" give "/", "/a/b" gives "/a", and a path not starting with "/" gives "/".
    if (!path.startsWith("/") || path.count { it == '/' } <= 1) return "/"
    return path.substringBeforeLast('/')
  }

  private fun now(): Long = Clock.System.now().toEpochMilliseconds()
}
