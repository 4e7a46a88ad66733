/*
 * Renders a read-only picker that shows the label of the option matching the current value, either
 * as inline text with a caret or as an outlined text field, and opens a menu of the options when
 * the overlay on top is tapped or its shortcut fires. A local open flag is set by the overlay and
 * cleared by menu dismissal and by each item. Picking an item only reports the option's value
 * through onSelect, so the caller must pass the new value back in before the display changes.
 */
package com.dratetor.gen2.ui.crud

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

import com.dratetor.gen2.ui.common.AppMenu
import com.dratetor.gen2.ui.common.MENU_ROW
import com.dratetor.gen2.ui.keys.ShortcutRole
import com.dratetor.gen2.ui.keys.ShortcutLayer
import com.dratetor.gen2.ui.keys.shortcut
import com.dratetor.gen2.ui.messages.ShownError
import com.dratetor.gen2.ui.messages.fieldError
import com.dratetor.gen2.ui.platform.CoversPage

// Dropdown picker for one value out of a list of options.
//
// Compact shows just the value + caret with no box; full-size shows an outlined
// box over the value.
@Composable
fun SelectField(
  label: String, value: String, options: List<SelectOption>,
  onSelect: (String) -> Unit,
  modifier: Modifier = Modifier,
  placeholder: String? = null,
  enabled: Boolean = true,
  error: String? = null,
  role: ShortcutRole = ShortcutRole.BUTTON,
  required: Boolean = false,
  /** Text style of the trigger. Null means follow Material (LocalTextStyle / bodyMedium). */
  textStyle: TextStyle? = null,
  showLabel: Boolean = true,
  /** Compact: show the value and a caret inline (no outlined box or label). */
  compact: Boolean = false,
  name: String = label,
) {
  // Menu visibility is held only in this composition and is never reported to the caller.
  var open by remember { mutableStateOf(false) }
  // With duplicate option values the first match's label wins; a value matching no option gives
  // null.
  val selectedLabel = options.firstOrNull { it.value == value }?.label
  // An em dash label for the empty value falls back to the raw value.
  val shown = when {
    // An unknown value is shown raw, e.g. value "x" with no option "x" displays "x".
    selectedLabel == null -> value
    // For example, value "" whose option is labelled "—" displays empty text instead of the dash.
    value.isEmpty() && selectedLabel == "—" -> value
    else -> selectedLabel
  }
  Box(modifier) {
    if (compact) {
      Row(
        modifier = Modifier.padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // Compact mode draws no label, placeholder or error text; those only reach the outlined
        // field.
        Text(text = shown, style = textStyle ?: MaterialTheme.typography.bodyMedium)
        Icon(Icons.Filled.ArrowDropDown, contentDescription = null)
      }
    } else OutlinedTextField(
      value = shown,
      onValueChange = {},
      readOnly = true,
      enabled = enabled,
      label = if (showLabel) ({ Text(label) }) else null,
      placeholder = placeholder?.let { { Text(it) } },
      trailingIcon = { Icon(Icons.Filled.ArrowDropDown, contentDescription = null) },
      isError = error != null,
      supportingText = error?.let { { ShownError(fieldError(label, it)); Text(it) } },
      modifier = Modifier.fillMaxWidth(),
      singleLine = true,
      textStyle = textStyle ?: LocalTextStyle.current,
    )
    // Overlay that names the field and opens the menu.
    var overlay = Modifier.matchParentSize().semantics { contentDescription = name }
    // Tapping opens the menu only when enabled, while the overlay keeps its content description
    // either way.
    if (enabled) overlay = overlay.clickable { open = true }
    // Declared after the field so it covers it and takes the taps; the shortcut also receives
    // enabled and opens the same flag.
    Box(overlay.shortcut(onClick = { open = true }, role = role, required = required, enabled = enabled))
    // Dismissing closes the menu without calling onSelect, so the value stays unchanged.
    AppMenu(expanded = open, onDismissRequest = { open = false }) {
      CoversPage()
      ShortcutLayer {
      Column {
        options.forEachIndexed { i, opt ->
          // Optgroup header (no shortcut) once per run of the same `heading`.
          if (opt.heading != null && opt.heading != options.getOrNull(i - 1)?.heading)
            Text(opt.heading, modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
              style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
          // Shared by tap and shortcut, so both report the value and close the menu the same way.
          val pick: () -> Unit = { onSelect(opt.value); open = false }
          DropdownMenuItem(
            text = { Text(opt.label) },
            onClick = pick,
            modifier = Modifier.heightIn(max = MENU_ROW).shortcut(onClick = pick),
          )
        }
      }
      }
    }
  }
}
