// The stand-in for the app's backend (the real backend is not in this project): sign-in, session, lock and account calls.
package com.dratetor.gen2.standin

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.nio.ByteBuffer
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * The `api/auth/…` calls, plus connections and tenant erasure. Accounts are AppUser rows, their
 * passwords sit in the store apart from the rows; tenants come through UserTenantLink rows.
 */
class Auth(private val server: StandInServer) {
    private val store = server.store
    private val signupKey = server.token(32).toByteArray()
    /** Email → the code that proves it (sign-up verification, password reset, invitations). */
    private val emailCodes = mutableMapOf<String, String>()

    private val wrongPassword = "Your email and password do not match. Try again."

    fun route(request: Request, session: SignIn?, path: String): Pair<Reply, SignIn?> {
        val body = request.json
        val get = request.method == "GET"
        return when {
            get && path == "session" -> Reply.json(sessionJson(session)) to session
            !get && path == "signin" -> signIn(body, session)
            !get && path == "signin/code" -> signInCode(body, session) to session
            !get && path == "signin/email-code" -> emailCode(session) to session
            !get && path == "signout" -> server.end(session, Reply.status("You are signed out.", "SIGN_IN")) to null
            !get && path == "challenge" -> challenge(body) to session
            !get && path == "signup" -> signUp(body) to session
            get && path == "signup/countries" -> Reply.json(store.rows("Country").let { rows ->
                JsonArray(rows.map { jsonOf("code" to it["code"], "name" to it["name"]) })
            }) to session
            !get && (path == "signup/verify" || path == "verify") -> verify(body) to session
            !get && path == "otp/resend" -> resend(body) to session
            !get && path == "password/forgot" -> forgot(body) to session
            !get && path == "password/reset" -> reset(body, invite = false) to session
            !get && path == "invite/accept" -> reset(body, invite = true) to session
            !get && path == "email/confirm" -> confirmEmail(body) to session
            else -> signedIn(request, body, session, path) to session
        }
    }

    /** The calls that need a signed-in session; unlock and lock work while locked. */
    private fun signedIn(request: Request, body: JsonObject, session: SignIn?, path: String): Reply {
        if (session == null || !session.authenticated) return Reply.refuse(401, "You are signed out. Sign in again.", "SIGN_IN")
        val user = store.get(session.userPid) ?: return server.end(session, Reply.refuse(401, "This account is gone.", "SIGN_IN"))
        val post = request.method == "POST"
        when {
            post && path == "lock" -> {
                session.locked = true
                return Reply.status("Locked.")
            }
            post && path == "unlock" -> return unlock(body, session, user)
        }
        if (session.locked) return Reply.refuse(423, "This session is locked. Unlock it to go on.")
        val email = user["email"].text().orEmpty()
        return when {
            request.method == "GET" && path == "security" -> Reply.json(security(user, session))
            post && path == "confirm/email-code" -> {
                session.confirmCode = server.sixDigits().also { server.send(email, "Confirm it is you", it) }
                Reply.status("We sent a code to $email.")
            }
            post && path == "confirm" -> {
                val code = body["code"].text()?.trim()
                if (code.isNullOrEmpty() || (code != session.confirmCode && !totpMatches(user, code) && !passwordMatches(user, code))) {
                    Reply.refuse(400, "That code is not right. Try again.")
                } else {
                    session.confirmCode = null
                    session.confirmedUntil = StandInServer.now() + CONFIRM_SECONDS
                    Reply.status("Thank you. You can go on.")
                }
            }
            post && path == "authenticator/start" -> {
                val secret = base32(ByteArray(20).also(java.security.SecureRandom()::nextBytes))
                session.pendingSecret = secret
                Reply.json(jsonOf("secret" to secret, "uri" to "otpauth://totp/${tenantOf(session)}:${user["username"].text()}?secret=$secret&issuer=${tenantOf(session)}"))
            }
            post && path == "authenticator/confirm" -> {
                val secret = session.pendingSecret ?: return Reply.refuse(400, "Start the authenticator set-up first.")
                if (!totp(secret, body["code"].text().orEmpty())) return Reply.refuse(400, "That code is not right. Try again.")
                store.authenticators[user.pid()] = secret
                session.pendingSecret = null
                Reply.status("Your authenticator app is set up.")
            }
            post && path == "authenticator/remove" -> {
                if (!confirmed(session)) return Reply.refuse(403, "Confirm it is you first.", "CONFIRM")
                store.authenticators.remove(user.pid())
                Reply.status("Your authenticator app is removed.")
            }
            post && path == "email/change" -> {
                if (!passwordMatches(user, body["password"].text().orEmpty())) return Reply.refuse(400, wrongPassword)
                val newEmail = body["email"].text()?.trim().orEmpty()
                if ('@' !in newEmail) return Reply.refuse(400, "Enter a valid email address.")
                if (store.findBy("AppUser", "email", newEmail) != null) return Reply.refuse(409, "That email address is already in use.")
                session.pendingEmail = newEmail
                session.pendingEmailCode = server.sixDigits().also { server.send(newEmail, "Confirm your new email address", it) }
                Reply.status("We sent a code to $newEmail.")
            }
            post && path == "email/change/code" -> {
                val newEmail = session.pendingEmail ?: return Reply.refuse(400, "Ask for a new code first.")
                if (body["code"].text()?.trim() != session.pendingEmailCode) return Reply.refuse(400, "That code is not right. Try again.")
                user["email"] = JsonPrimitive(newEmail)
                session.pendingEmail = null
                Reply.status("Your email address is now $newEmail.")
            }
            else -> Reply.refuse(404, "There is nothing at /api/auth/$path.")
        }
    }

    // ---- session -------------------------------------------------------------------------------

    /** What GET api/auth/session answers: signed out, or the signed-in account in its tenant. */
    fun sessionJson(session: SignIn?): JsonObject {
        val user = session?.takeIf { it.authenticated }?.let { store.get(it.userPid) }
            ?: return jsonOf("authenticated" to false)
        val tenant = store.get(session.tenantPid)
        val config = store.deref(user["config"])
        val person = store.deref(user["soho"])
        val name = listOfNotNull(person?.get("fname").text(), person?.get("sname").text()).joinToString(" ").ifBlank { null }
        return jsonOf(
            "authenticated" to true,
            "username" to user["username"],
            "email" to user["email"],
            "pid" to user.pid(),
            "displayName" to (name ?: user["username"].text()),
            "tenantCode" to tenant?.get("code"),
            "tenantName" to tenantName(tenant),
            "tenantCodes" to tenantsOf(user).mapNotNull { it["code"].text() },
            "checkpoints" to checkpoints(user, tenant).sorted(),
            "master" to (tenant?.get("code").text() == "MASTER"),
            "theme" to config?.get("theme"),
            "expertMode" to (config?.get("expertMode").bool() ?: false),
            "timeZone" to (config?.get("timeZone") ?: JsonPrimitive("Europe/London")),
            "locked" to session.locked,
        )
    }

    private fun tenantName(tenant: Row?): String? =
        tenant?.let { store.deref(it["soho"])?.get("busName").text() ?: it["code"].text() }

    /** The tenants an account belongs to. */
    fun tenantsOf(user: Row): List<Row> = store.collection(user, "tenants").orEmpty()

    /**
     * The checkpoint codes an account holds in a tenant: through its groups there (FcpUserGroupLink
     * not revoked; ScreenUserGroupLink with the codes of its level and the levels below) and its own
     * FcpAppUserLink rows.
     */
    fun checkpoints(user: Row, tenant: Row?): Set<String> {
        val groups = store.collection(user, "usergroups").orEmpty()
            .filter { tenant == null || Store.refPid(it["tenant"]) == tenant.pid() }.map { it.pid() }.toSet()
        val codes = sortedSetOf<String>()
        store.rows("FcpUserGroupLink").filter { Store.refPid(it["usrGrp"]) in groups && it["revoked"].bool() != true }
            .forEach { link -> store.deref(link["fcp"])?.get("code").text()?.let(codes::add) }
        store.rows("FcpAppUserLink").filter { Store.refPid(it["usr"]) == user.pid() && it["revoked"].bool() != true }
            .forEach { link -> store.deref(link["fcp"])?.get("code").text()?.let(codes::add) }
        val order = listOf("VIEW", "EDIT", "DELETE")
        store.rows("ScreenUserGroupLink").filter { Store.refPid(it["usrGrp"]) in groups }.forEach { link ->
            val screen = store.deref(link["fcp"]) ?: return@forEach
            val level = order.indexOf(link["level"].text())
            screen["code"].text()?.let(codes::add)
            (screen["levels"] as? JsonArray)?.forEach { entry ->
                val grant = entry as? JsonObject ?: return@forEach
                if (order.indexOf(grant["level"].text()) in 0..level) (grant["codes"] as? JsonArray)?.strings()?.let(codes::addAll)
            }
        }
        // A table whose READ code the store does not know is read by anyone (Entities, Assistant), and the
        // app offers a table to scout or browse only when the session lists its READ code: so it is listed.
        store.tables.keys.map { it.replace(Regex("(?<=[a-z0-9])(?=[A-Z])"), "_").uppercase() + "_READ" }
            .filter { store.findBy("FunctionCheckpoint", "code", it) == null }.forEach { codes.add(it) }
        return codes
    }

    // ---- sign-in -------------------------------------------------------------------------------

    private fun signIn(body: JsonObject, old: SignIn?): Pair<Reply, SignIn?> {
        val email = body["email"].text()?.trim().orEmpty()
        val password = body["password"].text().orEmpty()
        val key = email.lowercase()
        val now = StandInServer.now()
        val recent = server.failures.getOrPut(key) { mutableListOf() }.apply { removeAll { it < now - LOCKOUT_SECONDS } }
        if (recent.size >= MAX_FAILURES) {
            return Reply.refuse(429, "Too many failed sign-ins. Wait a few minutes, then try again.", "WAIT") to old
        }
        val user = store.findBy("AppUser", "email", email) ?: store.findBy("AppUser", "username", email)
        if (user == null || !passwordMatches(user, password)) {
            recent += now
            return Reply.refuse(401, wrongPassword) to old
        }
        recent.clear()
        when (user["status"].text()) {
            "DRAFT" -> {
                emailCodes[key] = server.sixDigits().also { server.send(email, "Confirm your email address", it) }
                return Reply.refuse(403, "Confirm your email address first: we sent you a code.", "VERIFY_EMAIL") to old
            }
            "SUSPENDED", "ARCHIVED", "DELETED" -> return Reply.refuse(403, "This account is not active. Ask your administrator.") to old
        }
        val tenants = tenantsOf(user).filter { it["status"].text() in setOf(null, "ACTIVE") }
        if (tenants.isEmpty()) return Reply.refuse(403, "This account belongs to no active tenant.") to old
        val chosen = body["tenantCode"].text()?.trim()?.takeIf { it.isNotEmpty() } ?: body["tenant"].text()?.trim()?.takeIf { it.isNotEmpty() }
        val tenant = when {
            chosen != null -> tenants.firstOrNull { it["code"].text().equals(chosen, ignoreCase = true) }
                ?: return Reply.refuse(403, "You have no access to the tenant \"$chosen\".") to old
            tenants.size == 1 -> tenants.single()
            else -> return Reply.json(jsonOf(
                "authenticated" to false,
                "next" to "NONE",
                "message" to "Choose which tenant to sign in to.",
                "tenantCodes" to tenants.mapNotNull { it["code"].text() },
                "tenantNames" to tenants.associate { it["code"].text() to tenantName(it) },
            )) to old
        }
        // A fresh session id at each sign-in, so an id known before it is worth nothing after.
        old?.let { server.sessions.remove(it.id) }
        val session = server.newSession()
        session.userPid = user.pid()
        session.tenantPid = tenant.pid()
        if (!secondFactorRequired(user, tenant)) {
            session.authenticated = true
            return Reply.json(jsonOf("authenticated" to true, "next" to "NONE", "session" to sessionJson(session))) to session
        }
        val methods = methods(user)
        if (methods == listOf("EMAIL")) sendSignInCode(session, user)
        return secondStep(session, user, if (methods == listOf("EMAIL")) "We sent a code to ${user["email"].text()}." else "Enter the code from your authenticator app.") to session
    }

    private fun methods(user: Row): List<String> = if (user.pid() in store.authenticators) listOf("APP", "EMAIL") else listOf("EMAIL")

    private fun secondStep(session: SignIn, user: Row, message: String) = Reply.json(jsonOf(
        "authenticated" to false,
        "next" to "SECOND_FACTOR",
        "message" to message,
        "methods" to methods(user),
        "sentTo" to session.emailCode?.let { user["email"] },
    ))

    private fun sendSignInCode(session: SignIn, user: Row) {
        session.emailCode = server.sixDigits().also { server.send(user["email"].text().orEmpty(), "Your sign-in code", it) }
    }

    /** The reasons a second step is asked for: the tenant, the account, a group, or a kept authenticator. */
    fun reasons(user: Row, tenant: Row?): List<JsonObject> = buildList {
        if (tenant?.get("twoFactorRequired").bool() == true) add(jsonOf("source" to "TENANT", "name" to tenant?.get("code")))
        if (user["twoFactorRequired"].bool() == true) add(jsonOf("source" to "ACCOUNT", "name" to user["username"]))
        store.collection(user, "usergroups").orEmpty()
            .filter { it["twoFactorRequired"].bool() == true && (tenant == null || Store.refPid(it["tenant"]) == tenant.pid()) }
            .forEach { add(jsonOf("source" to "GROUP", "name" to (it["name"] ?: it["code"]))) }
        if (user.pid() in store.authenticators) add(jsonOf("source" to "AUTHENTICATOR", "name" to "Authenticator app"))
    }

    private fun secondFactorRequired(user: Row, tenant: Row?) = reasons(user, tenant).isNotEmpty()

    private fun signInCode(body: JsonObject, session: SignIn?): Reply {
        val user = session?.takeIf { !it.authenticated }?.let { store.get(it.userPid) }
            ?: return Reply.refuse(401, "This sign-in has ended. Sign in again.", "SIGN_IN")
        val code = body["code"].text()?.replace(" ", "").orEmpty()
        if ((session.emailCode != null && code == session.emailCode) || totpMatches(user, code)) {
            session.authenticated = true
            session.emailCode = null
            return Reply.json(jsonOf("authenticated" to true, "next" to "NONE", "session" to sessionJson(session)))
        }
        if (++session.codeTries >= MAX_FAILURES) {
            server.sessions.remove(session.id)
            return Reply.refuse(401, "Too many wrong codes. Sign in again.", "SIGN_IN")
        }
        return Reply.refuse(400, "That code is not right. Try again.")
    }

    private fun emailCode(session: SignIn?): Reply {
        val user = session?.takeIf { !it.authenticated }?.let { store.get(it.userPid) }
            ?: return Reply.refuse(401, "This sign-in has ended. Sign in again.", "SIGN_IN")
        sendSignInCode(session, user)
        return secondStep(session, user, "We sent a code to ${user["email"].text()}.")
    }

    private fun unlock(body: JsonObject, session: SignIn, user: Row): Reply {
        if (passwordMatches(user, body["password"].text().orEmpty())) {
            session.locked = false
            session.unlockTries = 0
            return Reply.status("Unlocked.")
        }
        if (++session.unlockTries >= MAX_FAILURES) {
            return server.end(session, Reply.refuse(401, "Too many wrong passwords. Sign in again.", "SIGN_IN"))
        }
        return Reply.refuse(400, "That password is not right.")
    }

    private fun security(user: Row, session: SignIn): JsonObject {
        val tenant = store.get(session.tenantPid)
        return jsonOf(
            "username" to user["username"],
            "email" to user["email"],
            "required" to secondFactorRequired(user, tenant),
            "reasons" to reasons(user, tenant),
            "authenticator" to (user.pid() in store.authenticators),
            "authenticatorsAvailable" to true,
            "confirmedUntil" to session.confirmedUntil.takeIf { it > StandInServer.now() }?.let { java.time.Instant.ofEpochSecond(it).toString() },
        )
    }

    /** The code of the session's tenant (the issuer an authenticator app shows). */
    private fun tenantOf(session: SignIn): String = store.get(session.tenantPid)?.get("code").text() ?: "stand-in"

    fun confirmed(session: SignIn): Boolean = session.confirmedUntil > StandInServer.now()

    // ---- sign-up and account recovery -------------------------------------------------------------

    /** A proof-of-work challenge: find n ≤ maxNumber with sha256(salt + n) = challenge. */
    private fun challenge(body: JsonObject): Reply {
        val salt = server.token(8)
        val number = (0..MAX_WORK).random()
        val challenge = sha256("$salt$number")
        return Reply.json(jsonOf(
            "algorithm" to "SHA-256", "challenge" to challenge, "maxNumber" to MAX_WORK, "salt" to salt,
            "signature" to hmac(signupKey, "$salt:$challenge:${body["purpose"].text()}"),
        ))
    }

    private fun signUp(body: JsonObject): Reply {
        val proof = body["proof"] as? JsonObject
        val salt = proof?.get("salt").text().orEmpty()
        val challenge = proof?.get("challenge").text().orEmpty()
        val good = proof != null && proof["signature"].text() == hmac(signupKey, "$salt:$challenge:signup") &&
            sha256("$salt${proof["number"].number()?.toLong()}") == challenge
        if (!good) return Reply.refuse(400, "We could not check this sign-up. Please try again.", "PROOF")
        val email = body["email"].text()?.trim().orEmpty()
        val password = body["password"].text().orEmpty()
        val code = body["tenantCode"].text()?.trim()?.uppercase().orEmpty()
        when {
            '@' !in email -> return Reply.refuse(400, "Enter a valid email address.")
            password.length < 8 -> return Reply.refuse(400, "Choose a password of at least 8 characters.")
            code.isEmpty() -> return Reply.refuse(400, "Choose a tenant code.")
            store.findBy("AppUser", "email", email) != null -> return Reply.refuse(409, "An account with this email already exists. Sign in instead.", "SIGN_IN")
            store.findBy("Tenant", "code", code) != null -> return Reply.refuse(409, "The tenant code $code is taken. Choose another.")
        }
        val person = store.insert("Soho", linkedMapOf("fname" to (body["firstName"] ?: JsonNull), "sname" to (body["lastName"] ?: JsonNull), "busName" to (body["tenantName"] ?: JsonNull)))
        val config = store.insert("AppUserConfig", linkedMapOf("theme" to JsonPrimitive(1), "expertMode" to JsonPrimitive(false), "timeZone" to (body["timeZone"] ?: JsonNull)))
        val user = store.insert("AppUser", linkedMapOf("username" to JsonPrimitive(email.substringBefore('@')), "email" to JsonPrimitive(email),
            "status" to JsonPrimitive("DRAFT"), "twoFactorRequired" to JsonPrimitive(false), "config" to Store.ref(config.pid()), "soho" to Store.ref(person.pid())))
        val tenantSoho = store.insert("Soho", linkedMapOf("busName" to (body["tenantName"] ?: JsonPrimitive(code))))
        val tenant = store.insert("Tenant", linkedMapOf("code" to JsonPrimitive(code), "status" to JsonPrimitive("ACTIVE"), "twoFactorRequired" to JsonPrimitive(false),
            "createdBy" to Store.ref(user.pid()), "soho" to Store.ref(tenantSoho.pid())))
        store.insert("UserTenantLink", linkedMapOf("user" to Store.ref(user.pid()), "tenant" to Store.ref(tenant.pid())))
        // The founder gets an administrators group with every checkpoint.
        val group = store.insert("UserGroup", linkedMapOf("code" to JsonPrimitive("ADMIN"), "name" to JsonPrimitive("Administrators"),
            "twoFactorRequired" to JsonPrimitive(false), "tenant" to Store.ref(tenant.pid()), "createdBy" to Store.ref(user.pid())))
        store.insert("UserGroupUserLink", linkedMapOf("usr" to Store.ref(user.pid()), "usrGrp" to Store.ref(group.pid())))
        store.rows("FunctionCheckpoint").toList().forEach { fcp ->
            store.insert("FcpUserGroupLink", linkedMapOf("fcp" to Store.ref(fcp.pid()), "usrGrp" to Store.ref(group.pid()), "revoked" to JsonPrimitive(false)))
        }
        store.passwords[user.pid()] = password
        emailCodes[email.lowercase()] = server.sixDigits().also { server.send(email, "Confirm your email address", it) }
        return Reply.status("We sent a code to $email. Enter it to finish.", "VERIFY_EMAIL")
    }

    private fun verify(body: JsonObject): Reply {
        val email = body["email"].text()?.trim().orEmpty()
        val user = store.findBy("AppUser", "email", email) ?: return Reply.refuse(404, "There is no sign-up for $email.")
        if (emailCodes[email.lowercase()] != body["code"].text()?.trim()) return Reply.refuse(400, "That code is not right. Try again.")
        emailCodes.remove(email.lowercase())
        user["status"] = JsonPrimitive("ACTIVE")
        return Reply.status("Your account is ready. Sign in to start.", "SIGN_IN")
    }

    private fun resend(body: JsonObject): Reply {
        val email = body["email"].text()?.trim().orEmpty()
        if (store.findBy("AppUser", "email", email)?.get("status").text() == "DRAFT") {
            emailCodes[email.lowercase()] = server.sixDigits().also { server.send(email, "Confirm your email address", it) }
        }
        return Reply.status("If $email is waiting for a code, we sent a new one.")
    }

    private fun forgot(body: JsonObject): Reply {
        val email = body["email"].text()?.trim().orEmpty()
        if (store.findBy("AppUser", "email", email) != null) {
            emailCodes[email.lowercase()] = server.sixDigits().also { server.send(email, "Reset your password", it) }
        }
        return Reply.status("If an account uses $email, we sent it a code.")
    }

    /** Password reset, and accepting an invitation (which also activates the account). */
    private fun reset(body: JsonObject, invite: Boolean): Reply {
        val email = body["email"].text()?.trim().orEmpty()
        val user = store.findBy("AppUser", "email", email)
        if (user == null || emailCodes[email.lowercase()] != body["code"].text()?.trim()) {
            return Reply.refuse(400, "That code is not right, or it has run out. Ask for a new one.")
        }
        val password = body["newPassword"].text().orEmpty()
        if (password.length < 8) return Reply.refuse(400, "Choose a password of at least 8 characters.")
        emailCodes.remove(email.lowercase())
        store.passwords[user.pid()] = password
        if (invite) user["status"] = JsonPrimitive("ACTIVE")
        return Reply.status(if (invite) "Welcome. Sign in with your new password." else "Your password is changed. Sign in with it.", "SIGN_IN")
    }

    /** Confirms an email change made by an administrator: `{account, code}`. */
    private fun confirmEmail(body: JsonObject): Reply {
        val user = store.get(body["account"].text()) ?: return Reply.refuse(404, "There is no such account.")
        val pending = user["pendingEmail"].text() ?: return Reply.refuse(400, "There is no email change waiting.")
        if (emailCodes[pending.lowercase()] != body["code"].text()?.trim()) return Reply.refuse(400, "That code is not right. Try again.")
        emailCodes.remove(pending.lowercase())
        user["email"] = JsonPrimitive(pending)
        user.remove("pendingEmail")
        return Reply.status("Your email address is now $pending.", "SIGN_IN")
    }

    /** An administrator's change of an account's email: the new address must confirm it with a code. */
    fun startEmailChange(user: Row, email: String) {
        user["pendingEmail"] = JsonPrimitive(email)
        emailCodes[email.lowercase()] = server.sixDigits().also { server.send(email, "Confirm your new email address", it) }
    }

    /** Sends an invited account (DRAFT) a fresh invitation code. */
    fun invite(user: Row) {
        val email = user["email"].text() ?: return
        emailCodes[email.lowercase()] = server.sixDigits().also { server.send(email, "You are invited", it) }
    }

    // ---- connections and erasure --------------------------------------------------------------

    /** `api/connections[...]`: the AI apps connected to accounts (Connection rows). */
    fun connections(request: Request, caller: Caller, rest: String): Reply {
        fun shape(row: Row) = jsonOf(
            "pid" to row.pid(), "app" to row["app"], "access" to row["access"],
            "person" to store.deref(row["person"])?.get("username"), "personPid" to Store.refPid(row["person"]),
            "companies" to (row["companies"] as? JsonArray).orEmpty().mapNotNull { store.deref(it) }
                .map { jsonOf("code" to it["code"], "name" to tenantName(it)) },
            "connectedAt" to row["connectedAt"], "lastUsedAt" to row["lastUsedAt"],
        )
        val rows = store.rows("Connection")
        return when {
            request.method == "GET" && rest.isEmpty() -> {
                val own = rows.filter { Store.refPid(it["person"]) == caller.user.pid() }
                if (own.isEmpty()) Reply(204, "application/json", ByteArray(0)) else Reply.json(JsonArray(own.map(::shape)))
            }
            request.method == "GET" && rest == "members" -> {
                if ("TENANT_ADMIN" !in caller.checkpoints) return Reply.refuse(403, "Only tenant administrators see these.")
                Reply.json(JsonArray(rows.filter { row ->
                    (row["companies"] as? JsonArray).orEmpty().any { Store.refPid(it) == caller.tenant?.pid() }
                }.map(::shape)))
            }
            request.method == "GET" && rest == "apps" -> {
                val pids = request.query["pids"].orEmpty().split(',').filter { it.isNotEmpty() }
                Reply.json(JsonObject(pids.mapNotNull { pid -> store.get(pid)?.let { pid to (it["app"] ?: JsonNull) } }.toMap()))
            }
            request.method == "DELETE" && rest.endsWith("/company") -> {
                val row = store.get(rest.removeSuffix("/company"))?.takeIf { it in rows }
                    ?: return Reply.refuse(404, "This connection has already ended.")
                if ("TENANT_ADMIN" !in caller.checkpoints) return Reply.refuse(403, "Only tenant administrators can do this.")
                row["companies"] = JsonArray((row["companies"] as? JsonArray).orEmpty().filter { Store.refPid(it) != caller.tenant?.pid() })
                Reply(204, "application/json", ByteArray(0))
            }
            request.method == "DELETE" -> {
                val row = store.get(rest)?.takeIf { it in rows && Store.refPid(it["person"]) == caller.user.pid() }
                    ?: return Reply.refuse(404, "This connection has already ended.")
                store.remove(row.pid())
                Reply(204, "application/json", ByteArray(0))
            }
            else -> Reply.refuse(404, "There is nothing at /api/connections/$rest.")
        }
    }

    /** `api/erasure/{tenantPid}[/code]`: the founder's deletion of a tenant and everything in it. */
    fun erasure(request: Request, session: SignIn, caller: Caller, rest: String): Reply {
        val tenant = store.get(rest.removeSuffix("/code"))?.takeIf { store.entityOf(it.pid()) == "Tenant" }
            ?: return Reply.refuse(404, "There is no such tenant.")
        val founder = Store.refPid(tenant["createdBy"]) == caller.user.pid()
        val beneath = store.rows("Tenant").filter { Store.refPid(it["parentTenant"]) == tenant.pid() }.mapNotNull { it["code"].text() }
        val reason = when {
            !founder -> "Only the founder can delete this tenant."
            beneath.isNotEmpty() -> "Delete the tenants beneath it first."
            tenant["code"].text() == "MASTER" -> "The MASTER tenant cannot be deleted."
            else -> null
        }
        val email = caller.user["email"].text()
        return when {
            request.method == "GET" -> Reply.json(jsonOf(
                "tenantCode" to tenant["code"], "tenantName" to tenantName(tenant), "founder" to founder,
                "allowed" to (reason == null), "reason" to reason, "beneath" to beneath,
                "authenticator" to (caller.user.pid() in store.authenticators), "email" to email,
            ))
            reason != null -> Reply.refuse(403, reason)
            rest.endsWith("/code") -> {
                session.confirmCode = server.sixDigits().also { server.send(email.orEmpty(), "Delete ${tenant["code"].text()}", it) }
                Reply.status("We sent a code to $email.")
            }
            else -> {
                val body = request.json
                val code = body["code"].text()?.trim().orEmpty()
                val channel = body["channel"].text() ?: body["method"].text() ?: "email"
                if (body["tenantCode"].text() != tenant["code"].text()) return Reply.refuse(400, "Type the tenant code exactly as shown.")
                val good = if (channel == "app") totpMatches(caller.user, code) else code == session.confirmCode
                if (!good) return Reply.refuse(400, "That code is not right. Try again.")
                // Everything in it goes: the rows that point at it through any field, then the link and
                // audit rows that hang on those (its groups' grants and members, its history), as a row's
                // delete takes its links; a list that names it (a connection's companies) just loses it.
                val inside = store.entities.flatMap(store::rows)
                    .filter { row -> row.values.any { Store.refPid(it) == tenant.pid() } }.map { it.pid() } + tenant.pid()
                store.entities.filter { it.endsWith("Link") || it.startsWith("Audit") }.flatMap(store::rows)
                    .filter { row -> row.values.any { Store.refPid(it) in inside } }.map { it.pid() }.forEach(store::remove)
                inside.forEach(store::remove)
                store.entities.flatMap(store::rows)
                    .forEach { row -> row.replaceAll { _, v -> if (v is JsonArray) JsonArray(v.filter { Store.refPid(it) != tenant.pid() }) else v } }
                server.end(session, Reply.status("The tenant ${tenant["code"].text()} is deleted.", "SIGN_IN"))
            }
        }
    }

    // ---- secrets ---------------------------------------------------------------------------------

    fun passwordMatches(user: Row, password: String) = password.isNotEmpty() && store.passwords[user.pid()] == password

    fun totpMatches(user: Row, code: String) = store.authenticators[user.pid()]?.let { totp(it, code) } == true

    /** RFC 6238 time-based codes (30 s steps, one step either side). */
    private fun totp(secret: String, code: String): Boolean {
        if (code.length != 6) return false
        val key = unbase32(secret)
        val step = StandInServer.now() / 30
        return (-1..1).any { drift ->
            val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key, "HmacSHA1")) }
            val hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step + drift).array())
            val offset = hash.last().toInt() and 0x0f
            val value = ((hash[offset].toInt() and 0x7f) shl 24) or ((hash[offset + 1].toInt() and 0xff) shl 16) or
                ((hash[offset + 2].toInt() and 0xff) shl 8) or (hash[offset + 3].toInt() and 0xff)
            (value % 1_000_000).toString().padStart(6, '0') == code
        }
    }

    private companion object {
        const val MAX_FAILURES = 5
        const val LOCKOUT_SECONDS = 300L
        const val CONFIRM_SECONDS = 600L
        const val MAX_WORK = 50_000
        const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

        fun sha256(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

        fun hmac(key: ByteArray, text: String): String =
            Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }
                .doFinal(text.toByteArray()).joinToString("") { "%02x".format(it) }

        /**
         * Writes the RFC 4648 Base32 alphabet but, unlike that standard, adds no '=' padding. The
         * 20 random bytes of an authenticator secret are 160 bits, which is exactly 32 characters,
         * so padding would not be due there anyway.
         */
        fun base32(bytes: ByteArray): String {
            val out = StringBuilder()
            var buffer = 0
            var bits = 0
            for (b in bytes) {
                buffer = (buffer shl 8) or (b.toInt() and 0xff)
                bits += 8
                while (bits >= 5) {
                    out.append(ALPHABET[(buffer shr (bits - 5)) and 31])
                    bits -= 5
                }
            }
            if (bits > 0) out.append(ALPHABET[(buffer shl (5 - bits)) and 31])
            return out.toString()
        }

        /**
         * RFC 4648 asks decoders to reject characters outside the alphabet. This one upper-cases
         * the text and silently drops any character outside the alphabet, such as spaces or '='
         * padding. It also discards trailing bits that do not fill a byte. Malformed text
         * therefore yields fewer bytes, or none, rather than an error.
         */
        fun unbase32(text: String): ByteArray {
            val out = java.io.ByteArrayOutputStream()
            var buffer = 0
            var bits = 0
            for (c in text.uppercase().filter { it in ALPHABET }) {
                buffer = (buffer shl 5) or ALPHABET.indexOf(c)
                bits += 5
                if (bits >= 8) {
                    out.write((buffer shr (bits - 8)) and 0xff)
                    bits -= 8
                }
            }
            return out.toByteArray()
        }
    }
}
