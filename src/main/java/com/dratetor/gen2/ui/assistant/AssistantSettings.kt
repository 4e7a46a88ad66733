/*
 * Holds the assistant's serializable settings and draws the dialog that edits them. The dialog
 * reads the view model's settings and provider choice. It keeps the form for the chosen provider
 * in remembered state that resets when the provider or its saved setup changes. Each save,
 * removal, model listing and access change goes to the view model through act, which launches the
 * call in the dialog's coroutine scope and reports busy, error and saved through the dialog's own
 * state. ModelField lets the model name be typed or picked from a list. Until settings arrive,
 * only a progress indicator is shown.
 */
package com.dratetor.gen2.ui.assistant

import kotlinx.serialization.Serializable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.auth.PasswordField
import com.dratetor.gen2.ui.common.AppMenu
import com.dratetor.gen2.ui.crud.SelectField
import com.dratetor.gen2.ui.crud.SelectOption
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The assistant's settings: its providers, their setups, whether keys are kept and the access level.
 */
@Serializable
data class AssistantSettings(
    val providers: List<AiProvider> = emptyList(),
    val setups: List<AiSetup> = emptyList(),
    val keysKept: Boolean = true,
    /** Access level; READ unless set otherwise. */
    val access: String = "READ",
)

/**
 * Dialog to set up where the assistant thinks and what it may touch: an AI provider and key,
 * and how much of TickTalk it may change. [onClose] closes it.
 */
@Composable
fun AssistantSettingsDialog(vm: AssistantViewModel, onClose: () -> Unit) {
    /**
     * The settings are null while they are still loading, and the dialog then shows only a
     * spinner.
     */
    val s = vm.settings
    val scope = rememberCoroutineScope()
    val providers = s?.providers ?: emptyList()

    // The provider being set up: the view model's choice, then the default setup's,
    // then simply the first there is.
    var chosen by remember { mutableStateOf(vm.provider ?: s?.setups?.firstOrNull { it.isDefault }?.provider ?: providers.firstOrNull()?.id) }
    /**
     * This is null when nothing is chosen or when the choice names no listed provider, and then
     * the whole provider section is skipped.
     */
    val provider = providers.firstOrNull { it.id == chosen }
    /**
     * A null setup means the chosen provider has nothing saved yet. In that case Remove is hidden,
     * and Save needs a key if the provider requires one.
     */
    val setup = s?.setups?.firstOrNull { it.provider == chosen }

    // Starts blank for each provider: a saved key is never shown, only replaced.
    var key by remember(chosen) { mutableStateOf("") }
    /**
     * Keyed on the setup as well as the choice, so a new setup value from a save or removal resets
     * these fields and drops unsaved edits. With no saved model, the field starts at the
     * provider's first listed model, or blank if it lists none.
     */
    var model by remember(chosen, setup) { mutableStateOf(setup?.model ?: provider?.models?.firstOrNull().orEmpty()) }
    /**
     * The base URL starts from the saved setup, or blank.
     */
    var baseUrl by remember(chosen, setup) { mutableStateOf(setup?.baseUrl.orEmpty()) }
    /**
     * OPENAI is the starting protocol when nothing is saved. The save below passes the protocol
     * whether or not the provider shows the choice.
     */
    var protocol by remember(chosen, setup) { mutableStateOf(setup?.protocol ?: "OPENAI") }
    // Used for new chats by default when nothing is set up yet.
    var makeDefault by remember(chosen, setup) { mutableStateOf(setup?.isDefault ?: (s?.setups.isNullOrEmpty())) }
    // The models the provider itself lists on request; reset when another provider is chosen.
    var models by remember(chosen) { mutableStateOf<List<String>?>(null) }

    /**
     * These three are not keyed on the provider, so they outlive a change of provider. The
     * provider picker clears error and saved itself, but not busy.
     */
    var busy by remember { mutableStateOf(false) }
    /**
     * Holds the last failure message from act, or null.
     */
    var error by remember { mutableStateOf<String?>(null) }
    /**
     * Holds the success message from act, or null when the last action passes none.
     */
    var saved by remember { mutableStateOf<String?>(null) }

    // Whether the assistant may change TickTalk data.
    var write by remember(s?.access) { mutableStateOf(s?.access == "WRITE") }

    /**
     * Selection is switched off for the whole dialog. The SelectionContainer inside the body turns
     * it back on for the body only, so the title and buttons stay unselectable.
     */
    DisableSelection {
        AlertDialog(
            onDismissRequest = onClose,
            confirmButton = { TextButton(onClick = onClose) { Text("Done") } },
            title = { Text("Assistant") },
            text = {
                SelectionContainer {
                    // The height is capped and the column scrolls, so the long form fits on small
                    // screens.
                    Column(
                        Modifier.heightIn(max = 560.dp).verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // The return ends the column's content early, so nothing below is drawn
                        // until settings load.
                        if (s == null) {
                            CircularProgressIndicator(Modifier.size(24.dp))
                            return@Column
                        }

                        // This section heading stays visible even when no provider is chosen.
                        Text("AI provider", style = MaterialTheme.typography.titleSmall)

                        // A null choice is shown as an empty value.
                        SelectField(
                            label = "Provider",
                            value = chosen.orEmpty(),
                            options = providers.map { p ->
                                val has = s.setups.firstOrNull { it.provider == p.id }
                                // The default tag wins over the key tag. For example, a default
                                // setup that also has a key shows only " · default".
                                val tag = when { has?.isDefault == true -> " · default"; has?.hasKey == true -> " · key saved"; else -> "" }
                                SelectOption(p.id, p.name + tag)
                            },
                            onSelect = { chosen = it; error = null; saved = null },
                            modifier = Modifier.fillMaxWidth(),
                        )

                        // The note appears only if the provider has one.
                        provider?.note?.let { note ->
                            Text(note, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }

                        // Everything from here to the save buttons needs a known provider.
                        if (provider != null) {
                            // The URL field appears only for providers that take one. Otherwise
                            // baseUrl keeps its saved value, which is still sent on save.
                            if (provider.urlGiven) {
                                OutlinedTextField(
                                    value = baseUrl, onValueChange = { baseUrl = it },
                                    label = { Text("Base URL") },
                                    placeholder = { Text(provider.urlHint.orEmpty()) },
                                    modifier = Modifier.fillMaxWidth(),
                                    singleLine = true,
                                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                                )
                            }

                            // The protocol choice is shown only for providers that let the user
                            // pick one.
                            if (provider.protocolChosen) {
                                Text("It takes requests as", style = MaterialTheme.typography.bodyMedium)
                                // The first item of each pair is stored in protocol, and the
                                // second is the label.
                                listOf("OPENAI" to "OpenAI Chat Completions", "ANTHROPIC" to "Anthropic Messages").forEach { (v, label) ->
                                    Row(
                                        Modifier.fillMaxWidth().selectable(
                                            selected = protocol == v, role = Role.RadioButton, onClick = { protocol = v },
                                        ),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        // The button has no click handler of its own, so a tap
                                        // anywhere on the row goes through the row's selectable.
                                        RadioButton(selected = protocol == v, onClick = null)
                                        Text(label, modifier = Modifier.padding(start = 8.dp))
                                    }
                                }
                            }

                            // The field starts blank. The supporting text shows the saved key's
                            // hint, or an ellipsis when there is no hint.
                            PasswordField(
                                value = key,
                                onValueChange = { key = it },
                                label = { Text(if (provider.keyRequired) "API key" else "API key (if it needs one)") },
                                supportingText = {
                                    Text(
                                        if (setup?.hasKey == true) "Saved (${setup.keyHint ?: "…"}). Paste a new one to replace it."
                                        else "Paste your key",
                                    )
                                },
                                modifier = Modifier.fillMaxWidth(),
                            )

                            // keyHelp is used as the link target, and the whole note appears only
                            // when it is non-empty.
                            if (provider.keyHelp.isNotEmpty()) {
                                // This is the link's look, in the theme's primary colour and
                                // underlined.
                                val link = TextLinkStyles(SpanStyle(color = MaterialTheme.colorScheme.primary, textDecoration = TextDecoration.Underline))
                                Text(
                                    text = buildAnnotatedString {
                                        append("Your key is encrypted before TickTalk keeps it, and never shown again. ")
                                        withLink(LinkAnnotation.Url(provider.keyHelp, link)) { append("Get a ${provider.name} key") }
                                    },
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }

                            // This warning only informs; it does not disable Save.
                            if (!s.keysKept) {
                                Text(
                                    "TickTalk cannot keep API keys yet: its assistant key is not set. Ask whoever runs it.",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.error,
                                )
                            }

                            // Listing the models needs a saved key, unless the provider takes none.
                            // A name can always be typed.
                            ModelField(
                                value = model,
                                onChange = { model = it },
                                options = models ?: provider.models,
                                canList = provider.listsModels && (setup?.hasKey == true || !provider.keyRequired),
                                onList = { act(scope, { busy = it }, { error = it }, { saved = it }) { models = vm.models(provider.id) } },
                            )

                            // Tapping anywhere on the row flips makeDefault, and the checkbox
                            // below only displays it.
                            Row(
                                Modifier.fillMaxWidth().selectable(
                                    selected = makeDefault, role = Role.Checkbox, onClick = { makeDefault = !makeDefault },
                                ),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // With a null handler the checkbox draws the state and leaves taps
                                // to the row.
                                Checkbox(checked = makeDefault, onCheckedChange = null)
                                Text("Use for new chats", modifier = Modifier.padding(start = 8.dp))
                            }

                            // The save and remove buttons, the spinner and the success message
                            // share one row.
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                                // A provider that needs a key can only be saved with one,
                                // unless it is already set up.
                                val canSave = !busy && (key.isNotBlank() || setup != null || !provider.keyRequired)
                                // Blank model and base URL values become null after trimming, and
                                // a blank key becomes null. clearKey is always false from this
                                // button.
                                TextButton(
                                    onClick = {
                                        act(scope, { busy = it }, { error = it }, { saved = it }, "Saved.") {
                                            // Any exception from here is caught by act and shown
                                            // as the error.
                                            vm.saveSetup(
                                                provider = provider.id, model = model.trim().ifBlank { null },
                                                baseUrl = baseUrl.trim().ifBlank { null }, protocol = protocol, key = key.ifBlank { null },
                                                clearKey = false, isDefault = makeDefault,
                                            )
                                            // The key is cleared only after saveSetup returns
                                            // without throwing, so a failed save leaves the typed
                                            // key in place for another try.
                                            key = ""
                                        }
                                    },
                                    enabled = canSave,
                                ) { Text("Save ${provider.name}") }

                                // Remove is offered only for a provider that already has a saved
                                // setup.
                                if (setup != null) {
                                    TextButton(
                                        onClick = { act(scope, { busy = it }, { error = it }, { saved = it }, "Removed.") { vm.deleteSetup(provider.id) } },
                                        enabled = !busy,
                                    ) { Text("Remove", color = MaterialTheme.colorScheme.error) }
                                }

                                // The spinner shows while any action started through act is
                                // running.
                                if (busy) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                                // This appears only after a successful action that passed a
                                // message. Listing models passes none, so it clears the message
                                // instead.
                                saved?.let { Icon(Icons.Default.Check, null, tint = MaterialTheme.colorScheme.primary); Text(it) }
                            }
                        }

                        // Failures from any action, including access changes, are shown here,
                        // below the provider section.
                        error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }

                        // A divider separates the provider setup from the data access choice.
                        HorizontalDivider()

                        // This is the data access section, stored as READ or WRITE in the
                        // settings.
                        Text("TickTalk data", style = MaterialTheme.typography.titleSmall)
                        // The choice is made before the call returns, so the UI shows it at once.
                        // If setChanges throws, write is flipped back and the exception is
                        // rethrown for act to show. Picking the option that is already selected
                        // does nothing, and both options are disabled while busy.
                        listOf(false to "Read only", true to "Read and change: each change is shown first, and made only when you press Confirm").forEach { (w, label) ->
                            Row(
                                Modifier.fillMaxWidth().selectable(
                                    selected = write == w, enabled = !busy, role = Role.RadioButton,
                                    onClick = { if (write != w) { write = w; act(scope, { busy = it }, { error = it }, { saved = it }) { try { vm.setChanges(w) } catch (e: Exception) { write = !w; throw e } } } },
                                ),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The radio button only displays the state, and the row handles
                                // taps.
                                RadioButton(selected = write == w, onClick = null)
                                Text(label, modifier = Modifier.padding(start = 8.dp), style = MaterialTheme.typography.bodyMedium)
                            }
                        }

                        // This note stays visible whether or not a provider is chosen.
                        Text(
                            "The assistant works as you, in the company you are signed in to, with exactly your access. " +
                                "What it reads goes to the provider you choose, under your agreement with them.",
                            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            },
        )
    }
}

/** Runs a change from the dialog: busy while it does, the failure shown, and "saved" only when it did. */
private inline fun act(
    scope: CoroutineScope,
    crossinline setBusy: (Boolean) -> Unit, crossinline setError: (String?) -> Unit, crossinline setSaved: (String?) -> Unit,
    done: String? = null,
    crossinline block: suspend () -> Unit,
) {
    // These run at once, before the coroutine starts, so the spinner appears and any stale message
    // disappears straight away.
    setBusy(true); setError(null); setSaved(null)
    // The scope comes from rememberCoroutineScope, so the work is cancelled when the dialog leaves
    // composition.
    scope.launch {
        // Cancellation is rethrown so it is never reported as an error. setSaved(done) runs only
        // when the block finishes. busy is cleared in every case.
        try { block(); setSaved(done) } catch (e: CancellationException) { throw e } catch (e: Exception) {
            // An exception with no message gets this fallback text, even when the action was
            // listing models or changing access.
            setError(e.message ?: "That could not be saved.")
        } finally { setBusy(false) }
    }
}

/** The model to use: a name the list has to hand can be dropped in, one it does not can still be typed. */
@Composable
private fun ModelField(
    value: String, onChange: (String) -> Unit,
    options: List<String>,
    canList: Boolean, onList: () -> Unit,
) {
    // This is whether the model menu is open, local to this field.
    var open by remember { mutableStateOf(false) }
    Column {
        OutlinedTextField(
            value = value, onValueChange = onChange,
            label = { Text("Model") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            trailingIcon = {
                Row {
                    // Choose appears only when there is something to pick. The options are the
                    // fetched list if one has loaded, or else the provider's own list.
                    if (options.isNotEmpty()) {
                        TextButton(onClick = { open = true }) { Text("Choose") }
                    }
                    // This is offered only when the caller allows listing, which it does for
                    // providers that list models and either have a saved key or need none.
                    if (canList) IconButton(onClick = onList) { Icon(Icons.Default.Refresh, "List the models it serves") }
                }
            },
        )
        // The menu opens from the Choose button and closes on dismiss or on a pick.
        AppMenu(expanded = open, onDismissRequest = { open = false }) {
            // Only the first 200 names are shown. With 350 listed, for example, the last 150 can
            // only be typed.
            options.take(200).forEach {
                // A pick replaces the typed value and closes the menu.
                DropdownMenuItem(text = { Text(it) }, onClick = { onChange(it); open = false })
            }
        }
    }
}
