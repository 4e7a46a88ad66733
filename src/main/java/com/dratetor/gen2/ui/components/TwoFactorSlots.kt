/*
 * Builds the two-factor parts of the Security sections for tenant, group and account rows. Each
 * row's state is read with a GraphQL query keyed on its pid, and changes are made with mutations
 * inside ConfirmedAction.attempt blocks. readByPid runs the query again whenever the pid or a
 * local version counter changes. Each successful mutation bumps that counter, so the switch or
 * status text always shows the server's answer rather than a locally flipped value. RequiredSwitch
 * is shared by all three rows and differs only in the mutation's target string. Session
 * checkpoints decide which controls are enabled or shown at all.
 */
package com.dratetor.gen2.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dratetor.gen2.ui.auth.MemberConnections
import com.dratetor.gen2.ui.auth.Session
import com.dratetor.gen2.ui.auth.SessionStore
import com.dratetor.gen2.ui.composite.SectionSlot
import com.dratetor.gen2.ui.data.GraphQLClient
import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.keys.ShortcutRole
import com.dratetor.gen2.ui.keys.shortcut
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import org.koin.compose.koinInject

/**
 * The two-factor sections of the Security tab on a tenant, a group and an
 * account. Every change runs through [ConfirmedAction].
 */

private const val TWO_FACTOR = "TWO_FACTOR"
/**
 * Checkpoint codes matched by holds against the session: TWO_FACTOR enables the required switches,
 * and TENANT_ADMIN shows the invite, email and authenticator buttons on an account.
 */
private const val TENANT_ADMIN = "TENANT_ADMIN"

/**
 * Asks only for pid and twoFactorRequired; RowSwitch reads the flag through flag, so a missing
 * value shows as off.
 */
private const val TENANT_SWITCH = """query TenantTwoFactor(${'$'}pid: ID!) {
  tenant(pid: ${'$'}pid) {
    pid
    twoFactorRequired
  }
}"""

private const val GROUP_SWITCH = """query GroupTwoFactor(${'$'}pid: ID!) {
  userGroup(pid: ${'$'}pid) {
    pid
    twoFactorRequired
  }
}"""

/**
 * Fetches the status and the account's email in one round trip; accountStatus takes the email from
 * appUser, not from twoFactorStatus.
 */
private const val ACCOUNT_STATUS = """query AccountTwoFactor(${'$'}pid: ID!) {
  twoFactorStatus(user: ${'$'}pid) {
    required
    reasons {
      source
      name
    }
    accountRequired
    authenticator
    invitePending
  }
  appUser(pid: ${'$'}pid) {
    pid
    email
  }
}"""

/**
 * Callers pass TENANT, GROUP or USER as the target; the mutation's return value is never read.
 */
private const val SET_REQUIRED = """mutation SetTwoFactorRequired(${'$'}target: TwoFactorTarget!, ${'$'}pid: ID!, ${'$'}required: Boolean!) {
  setTwoFactorRequired(target: ${'$'}target, pid: ${'$'}pid, required: ${'$'}required)
}"""

private const val RESET_AUTHENTICATOR = """mutation ResetAuthenticator(${'$'}pid: ID!) {
  resetAuthenticator(user: ${'$'}pid)
}"""

/**
 * The confirmation text shown for this change depends on invitePending in AccountSecurity; the
 * result itself is ignored.
 */
private const val CHANGE_EMAIL = """mutation ChangeAccountEmail(${'$'}pid: ID!, ${'$'}email: String!) {
  changeAccountEmail(user: ${'$'}pid, email: ${'$'}email)
}"""

/**
 * Yields true only when the field is a JSON primitive whose content reads as boolean true; an
 * absent field, a JSON null, an object or an array all give false.
 */
private fun flag(json: JsonObject, name: String): Boolean {
    val value = json[name] as? JsonPrimitive
    return value != null && value.booleanOrNull == true
}

/**
 * Returns null for an absent field, a JSON null, an object or an array; numbers and booleans come
 * back as their literal text.
 */
private fun text(json: JsonObject, name: String): String? {
    val value = json[name] as? JsonPrimitive
    return if (value == null || value is JsonNull) null else value.contentOrNull
}

/**
 * Reads the account's two-factor status from an [ACCOUNT_STATUS] result, or
 * null when the result has none.
 */
fun accountStatus(data: JsonObject): AccountStatus? {
    // Without a twoFactorStatus object the whole result is null, which AccountSecurity treats the
    // same as a read still in flight.
    val status = data["twoFactorStatus"] as? JsonObject ?: return null
    return AccountStatus(
        required = flag(status, "required"),
        reasons = (status["reasons"] as? JsonArray).orEmpty().map { element ->
            val reason = element.jsonObject
            // A reason missing source or name gets empty strings, while an entry that is not an
            // object makes jsonObject throw.
            TwoFactorReason(source = text(reason, "source").orEmpty(), name = text(reason, "name").orEmpty())
        },
        accountRequired = flag(status, "accountRequired"),
        authenticator = flag(status, "authenticator"),
        invitePending = flag(status, "invitePending"),
        email = (data["appUser"] as? JsonObject)?.let { text(it, "email") }.orEmpty(),
    )
}

/**
 * Unknown sources fall back to the bare name; for example, source TENANT with name North gives
 * "Required by North".
 */
fun describeReason(reason: TwoFactorReason): String = when (reason.source) {
    "TENANT" -> "Required by ${reason.name}"
    "ACCOUNT" -> "Required for this account"
    "GROUP" -> "Required for the ${reason.name} group"
    "AUTHENTICATOR" -> "An authenticator app is set up"
    else -> reason.name
}

fun requiredSentence(status: AccountStatus): String =
    if (status.required) {
        // Example: reasons TENANT North and GROUP Drivers give "Required by North. Required for
        // the Drivers group." With required true and no reasons the sentence is just a full stop.
        status.reasons.joinToString(". ") { describeReason(it) } + "."
    } else {
        "Not required. Signing in asks only for the password."
    }

@Composable
private fun rememberConfirmedAction(): ConfirmedAction {
    // The scope belongs to this call site in the composition, and remember keeps one
    // ConfirmedAction there across recompositions, so its busy flag and panel persist.
    val scope = rememberCoroutineScope()
    return remember { ConfirmedAction(scope) }
}

/** Whether the signed-in session holds the given checkpoint. */
@Composable
private fun holds(code: String): Boolean {
    // Collection is lifecycle-aware and recomposes on each session change; a null session or one
    // lacking the code gives false.
    val sessions: SessionStore = koinInject()
    val session: Session? by sessions.session.collectAsStateWithLifecycle()
    return session?.checkpoints?.contains(code) == true
}

/**
 * Reads one row through its own document.
 *
 * @param pid the row, empty while it is not saved yet
 * @param version bumped after a change, so the read runs again
 */
@Composable
private fun readByPid(document: String, pid: String, version: Int): JsonObject? {
    val graphql: GraphQLClient = koinInject()
    // Keyed on document and pid, so a version change keeps the previous result visible until the
    // new read finishes; a different document or pid starts again from null.
    val data = remember(document, pid) { mutableStateOf<JsonObject?>(null) }
    // Any key change cancels the running read and starts another; bumping version with the same
    // pid re-runs the same query.
    LaunchedEffect(document, pid, version) {
        // An empty pid clears the data without a network call.
        data.value = if (pid.isEmpty()) {
            null
        } else {
            try {
                graphql.execute(document, buildJsonObject { put("pid", pid) })
            } catch (_: ServerException) {
                // Left blank rather than raised.
                null
            }
        }
    }
    return data.value
}

/** One switch for whether two-factor sign-in is required on a row. */
@Composable
private fun RequiredSwitch(
    target: String,
    pid: String,
    required: Boolean,
    label: String,
    hint: String,
    onChanged: () -> Unit,
    disabled: Boolean,
) {
    val mayChange = holds(TWO_FACTOR)
    val graphql: GraphQLClient = koinInject()
    val action = rememberConfirmedAction()
    // Sends the requested value to SET_REQUIRED; onChanged runs only after execute returns without
    // throwing, and the caller uses it to bump its version and re-read.
    fun flip(next: Boolean) = action.attempt(
        why = "Switching two-factor sign-in off lowers the bar for everyone it covers.",
        success = if (next) {
            "Two-factor sign-in is on. It applies from each person\u2019s next sign-in."
        } else {
            "Two-factor sign-in is off."
        },
    ) {
        graphql.execute(
            SET_REQUIRED,
            buildJsonObject {
                put("target", target)
                put("pid", pid)
                put("required", next)
            },
        )
        onChanged()
    }
    // Enabled only when the slot is not disabled, no action is in flight and the session holds
    // TWO_FACTOR; the shortcut uses the same flag.
    val enabled = !(disabled || action.busy || !mayChange)
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // checked comes straight from the read and the callback never sets it locally, so the
            // switch stays put until the re-read after success; the shortcut flips to the opposite
            // of what is shown.
            Switch(
                checked = required,
                onCheckedChange = ::flip,
                enabled = enabled,
                modifier = Modifier
                    .semantics { contentDescription = label }
                    .shortcut(
                        onClick = { flip(!required) },
                        enabled = enabled,
                    ),
            )
            Text(label, style = MaterialTheme.typography.bodyLarge)
        }
        // The leading space joins the sentence onto the hint; for example, "Its members give a
        // code." becomes "Its members give a code. Switching it needs the Two-factor sign-in
        // permission."
        val unentitled = if (mayChange) "" else " Switching it needs the Two-factor sign-in permission."
        Text(
            text = hint + unentitled,
            modifier = Modifier.widthIn(max = 720.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Each switch owns its own action, so this panel belongs to this switch alone.
        action.Panel()
    }
}

/** The row's own fields, a divider, then the two-factor section. */
@Composable
private fun WithSecurity(slot: SectionSlot, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(24.dp)) {
        slot.fields()
        HorizontalDivider()
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Two-factor sign-in", style = MaterialTheme.typography.titleLarge)
            content()
        }
    }
}

@Composable
private fun Muted(text: String) {
    Text(text, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/**
 * The two-factor switch of one row, read through its own document.
 *
 * @param document the row's two-factor read
 * @param field the field of the returned object that holds the row
 * @param target the mutation's name for it
 */
@Composable
private fun RowSwitch(
    slot: SectionSlot,
    document: String,
    field: String,
    target: String,
    noun: String,
    label: String,
    hint: String,
) {
    // The counter is local to this row; RequiredSwitch's onChanged increments it, forcing
    // readByPid to fetch again.
    val version = remember { mutableIntStateOf(0) }
    val data = readByPid(document, slot.rowId, version.intValue)
    // field names the query's top-level object, tenant or userGroup; row stays null while the read
    // is pending, after a failed read or when the pid is empty, and all three cases show the save
    // prompt.
    val row = data?.get(field) as? JsonObject
    WithSecurity(slot) {
        if (slot.rowId.isEmpty() || row == null) {
            Muted("Save the $noun first.")
        } else {
            RequiredSwitch(
                target = target,
                pid = slot.rowId,
                required = flag(row, "twoFactorRequired"),
                label = label,
                hint = hint,
                onChanged = { version.intValue++ },
                disabled = slot.disabled,
            )
        }
    }
}

@Composable
fun TenantSecurity(slot: SectionSlot) {
    Column(verticalArrangement = Arrangement.spacedBy(24.dp)) {
        RowSwitch(
            slot,
            TENANT_SWITCH,
            field = "tenant",
            target = "TENANT",
            noun = "tenant",
            label = "Require two-factor sign-in for this tenant and its branches",
            hint = "Everyone signing in to it, to a branch below it or to a tenant above it " +
                "gives a code after their password. Rows the whole company shares are " +
                "protected everywhere only by the switch on the company itself.",
        )
        TenantErasure(slot)
    }
}

@Composable
fun GroupSecurity(slot: SectionSlot) {
    RowSwitch(
        slot,
        GROUP_SWITCH,
        field = "userGroup",
        target = "GROUP",
        noun = "group",
        label = "Require two-factor sign-in for this group's members",
        hint = "Its members give a code after their password, in every branch they sign in to.",
    )
}

@Composable
fun AccountSecurity(slot: SectionSlot) {
    val admin = holds(TENANT_ADMIN)
    val graphql: GraphQLClient = koinInject()
    val version = remember { mutableIntStateOf(0) }
    // Null until the read arrives, or when the result carries no twoFactorStatus.
    val status = readByPid(ACCOUNT_STATUS, slot.rowId, version.intValue)?.let(::accountStatus)
    val action = rememberConfirmedAction()
    val newEmail = remember { mutableStateOf<String?>(null) }
    // Returning early means sendEmail, the switch and the admin buttons exist only once a status
    // is loaded; the message tells an unsaved account apart from one still loading.
    if (slot.rowId.isEmpty() || status == null) {
        WithSecurity(slot) {
            Muted(if (slot.rowId.isEmpty()) "Save the account first. Its invitation goes to the email address." else "Reading…")
        }
        return
    }
    // Captured as a local so the mutation lambdas below use the pid from this composition.
    val rowId = slot.rowId
    // Shared by resending the invite, which passes the current address, and by changing the email,
    // which passes the typed one; the confirmation text is chosen from invitePending at
    // composition time. Success closes the editor and re-reads the status.
    fun sendEmail(address: String) = action.attempt(
        why = "Changing somebody\u2019s email moves where their codes go.",
        success = if (status.invitePending) {
            "A fresh invite is on its way to $address."
        } else {
            "A code is on its way to $address. The email changes when it is entered there; " +
                "until then the old address still signs in."
        },
    ) {
        graphql.execute(
            CHANGE_EMAIL,
            buildJsonObject {
                put("pid", rowId)
                put("email", address)
            },
        )
        newEmail.value = null
        version.intValue++
    }
    // Disables the admin buttons while any action of this account runs or the slot is disabled.
    val inert = action.busy || slot.disabled
    WithSecurity(slot) {
        Text(requiredSentence(status), style = MaterialTheme.typography.bodyMedium)
        Muted(
            (if (status.authenticator) "An authenticator app is set up." else "No authenticator app.") +
                if (status.invitePending) " Still waiting on their invite." else "",
        )
        RequiredSwitch(
            target = "USER",
            pid = rowId,
            required = status.accountRequired,
            label = "Require two-factor sign-in for this account",
            hint = "Whatever its tenant and groups say. Its owner can also turn it on by setting up an authenticator app.",
            onChanged = { version.intValue++ },
            disabled = slot.disabled,
        )
        if (admin) {
            // Shown only to holders of the TENANT_ADMIN checkpoint.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Resending is offered only while the invite is pending, and it is enabled only
                // when the account has a known email, which it sends unchanged to CHANGE_EMAIL.
                if (status.invitePending) {
                    TextButton(
                        onClick = { sendEmail(status.email) },
                        enabled = !inert && status.email.isNotEmpty(),
                    ) { Text("Send the invite again") }
                }
                // Null means the editor is hidden and an empty string opens it blank; a second tap
                // closes it and drops whatever was typed.
                TextButton(
                    onClick = { newEmail.value = if (newEmail.value == null) "" else null },
                    enabled = !inert,
                ) { Text("Change the email") }
                if (status.authenticator) {
                    TextButton(
                        onClick = {
                            action.attempt(
                                why = "Removing somebody\u2019s authenticator app changes how their account signs in.",
                                success = "Their authenticator app is removed. They can set up a new one from Sign-in security.",
                            ) {
                                // Success bumps the version, so the authenticator line and the
                                // button itself update from the fresh status.
                                graphql.execute(RESET_AUTHENTICATOR, buildJsonObject { put("pid", rowId) })
                                version.intValue++
                            }
                        },
                        enabled = !inert,
                    ) {
                        // The error colour applies only while the button is enabled; when inert,
                        // Unspecified lets the button's disabled content colour show.
                        Text(
                            "Remove authenticator",
                            color = if (inert) Color.Unspecified else MaterialTheme.colorScheme.error,
                        )
                    }
                }
            }
        }
        // The editor's visibility depends only on newEmail, which only the admin-only button can
        // set to non-null.
        newEmail.value?.let { typed ->
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OutlinedTextField(
                    value = typed,
                    onValueChange = { newEmail.value = it },
                    label = { Text("New email address") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    modifier = Modifier
                        .semantics { contentDescription = "New email address" }
                        .shortcut(role = ShortcutRole.FIELD),
                )
                Button(
                    onClick = { sendEmail(typed.trim()) },
                    enabled = !action.busy && typed.isNotBlank(),
                ) { Text(if (status.invitePending) "Send the invite there" else "Send a code to it") }
                TextButton(onClick = { newEmail.value = null }) { Text("Cancel") }
            }
        }
        // One panel serves the resend, email change and authenticator removal; the switch above
        // shows its own.
        action.Panel()
        MemberConnections(rowId, slot.disabled)
    }
}
