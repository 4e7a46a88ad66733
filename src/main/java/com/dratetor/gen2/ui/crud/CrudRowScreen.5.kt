package com.dratetor.gen2.ui.crud

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.format.formatMoney
import com.dratetor.gen2.ui.keys.Pager
import com.dratetor.gen2.ui.keys.ShortcutPager
import com.dratetor.gen2.ui.messages.ShownError
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/** Back arrow for the previous-row button; the button's semantics carry the description. */
private val previousIcon: ImageVector = ImageVector.Builder(
    name = "ArrowBack",
    defaultWidth = 24.dp,
    defaultHeight = 24.dp,
    viewportWidth = 24f,
    viewportHeight = 24f,
).path(
    fill = SolidColor(Color.Black),
    pathBuilder = {
        moveTo(20f, 11f)
        horizontalLineTo(7.83f)
        lineToRelative(5.59f, -5.59f)
        lineTo(12f, 4f)
        lineToRelative(-8f, 8f)
        lineToRelative(8f, 8f)
        lineToRelative(1.41f, -1.41f)
        lineTo(7.83f, 13f)
        horizontalLineTo(20f)
        close()
    },
).build()

/** Forward arrow for the next-row button; the button's semantics carry the description. */
private val nextIcon: ImageVector = ImageVector.Builder(
    name = "ArrowForward",
    defaultWidth = 24.dp,
    defaultHeight = 24.dp,
    viewportWidth = 24f,
    viewportHeight = 24f,
).path(
    fill = SolidColor(Color.Black),
    pathBuilder = {
        moveTo(12f, 4f)
        lineTo(10.59f, 5.41f)
        lineToRelative(5.58f, 5.59f)
        lineTo(4f, 11f)
        verticalLineToRelative(2f)
        horizontalLineToRelative(12.17f)
        lineToRelative(-5.58f, 5.59f)
        lineTo(12f, 20f)
        lineToRelative(8f, -8f)
        close()
    },
).build()

/** Previous / "N of M" / next, stepping the trail in place. */
@Composable
fun RowStepper(
    spec: EntitySpec,
    position: TrailPosition,
    onStep: (String) -> Unit,
    trailKey: String = spec.name,
) {
    val trails = koinInject<RowTrails>()
    val scope = rememberCoroutineScope()
    // Keyed on the position, so a shown read error clears once the row changes.
    val failed = remember(position.position) { mutableStateOf(false) }
    // Guards against overlapping steps: a second tap or key press while a read is in flight is
    // ignored, not queued.
    val stepping = remember { mutableStateOf(false) }
    val trail = position.trail
    val step = remember(trail, scope, failed, trails, trailKey, onStep) {
        { to: Int ->
            if (!stepping.value) {
                stepping.value = true
                scope.launch {
                    try {
                        // The key is read before anything changes, so a failed read leaves the
                        // trail position untouched and onStep is never called.
                        val key = trail.pkAt(to)
                        failed.value = false
                        // The trail moves before onStep, so the new row opens with the trail
                        // already at it.
                        trails.move(trailKey, to)
                        onStep(key)
                    } catch (e: Exception) {
                        failed.value = true
                    } finally {
                        // Runs on success and failure alike, so the buttons and shortcuts always
                        // become usable again.
                        stepping.value = false
                    }
                }
            }
        }
    }
    // Shortcut keys bypass the buttons' enabled state, so the bounds are checked here; Home and
    // End do nothing.
    ShortcutPager(Pager(onHome = {}, onLeft = { if (position.position > 0) step(position.position - 1) },
        onRight = { if (position.position < position.trail.total - 1) step(position.position + 1) }, onEnd = {}))
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (failed.value) {
            ShownError("Could not read that row.")
            Text(
                text = "Could not read that row.",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        IconButton(
            onClick = { step(position.position - 1) },
            enabled = position.position > 0 && !stepping.value,
            modifier = Modifier
                .size(36.dp)
                .semantics { contentDescription = "Previous row" },
        ) {
            Icon(imageVector = previousIcon, contentDescription = null)
        }
        // Position is zero-based and shown one-based: position 0 of a total of 5 reads "1 of 5".
        Text(
            text = "${formatMoney((position.position + 1).toString(), 0)} " +
                "of ${formatMoney(trail.total.toString(), 0)} in the list",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Disabled on the last row, and while a step is running.
        IconButton(
            onClick = { step(position.position + 1) },
            enabled = position.position < trail.total - 1 && !stepping.value,
            modifier = Modifier
                .size(36.dp)
                .semantics { contentDescription = "Next row" },
        ) {
            Icon(imageVector = nextIcon, contentDescription = null)
        }
    }
}
