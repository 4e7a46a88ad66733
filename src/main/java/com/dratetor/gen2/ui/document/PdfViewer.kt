package com.dratetor.gen2.ui.document

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.common.Notices
import com.dratetor.gen2.ui.crud.SmallWidth
import com.dratetor.gen2.ui.keys.ShortcutAction
import com.dratetor.gen2.ui.keys.ShortcutLayer
import com.dratetor.gen2.ui.keys.shortcut
import com.dratetor.gen2.ui.messages.ShownError
import com.dratetor.gen2.ui.platform.CoversPage
import com.dratetor.gen2.ui.platform.SystemBack
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.ranges.coerceIn

/**
 * Only applies to redraws; the first draw of a page starts at once.
 */
private const val REDRAW_DELAY_MS = 150L

/**
 * The in-app PDF window: the document's pages with zoom, rotation, print, share
 * and download, or a notice when the document cannot be read.
 */
@Composable
fun PdfViewer(document: ShownPdf, onClose: () -> Unit) {
    CoversPage()
    SystemBack(true, onClose)
    val notices = remember { Notices() }
    val scope = rememberCoroutineScope()

    // Set while a print, share or download runs; those actions stay disabled
    // until it ends, so a second gesture cannot start a duplicate request.
    val busy = remember { mutableStateOf(false) }

    // The opened pages belong to this coroutine and are closed when it is
    // cancelled, e.g. when another document is shown or the viewer leaves.
    val opening by produceState<Opening>(Opening.Reading, document) {
        value = Opening.Reading
        val pages = try {
            openPdf(document.bytes)
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so that leaving or switching documents is not reported as
            // an unreadable file.
            throw cancelled
        } catch (error: Throwable) {
            // A missing or blank message falls back to a fixed sentence, so the notice is never
            // empty.
            value = Opening.Failed(error.message?.takeIf(String::isNotBlank) ?: "This PDF could not be shown.")
            // Nothing was opened, so there is nothing to close; the value stays Failed.
            return@produceState
        }
        try {
            value = Opening.Ready(pages)
            // Keep this coroutine alive as the owner of the pages.
            awaitCancellation()
        } finally {
            // awaitCancellation never returns normally, so the pages are closed only when this
            // coroutine is cancelled.
            pages.close()
        }
    }

    // Zoom and rotation only apply once the document is open.
    val ready = opening is Opening.Ready

    // `null` means fit to the page width, which is only known once the pages
    // are laid out.
    var zoom by remember { mutableStateOf<Float?>(null) }
    // A placeholder until Pages measures its width and reports the real fitting zoom.
    var fit by remember { mutableFloatStateOf(1f) }
    var turns by remember { mutableIntStateOf(0) }
    val shown = zoom ?: fit

    // Steps from the zoom on screen, so the first zoom after fit to width starts from the fitting
    // zoom.
    val zoomInOnce = { zoom = zoomIn(shown) }
    val zoomOutOnce = { zoom = zoomOut(shown) }
    val fitWidth: () -> Unit = { zoom = null }
    // Cycles through 0 to 3; a fourth rotation returns to 0.
    val rotate = { turns = (turns + 1) % 4 }
    // Runs the work unless another action is still running.
    val act: (suspend () -> String?) -> Unit = { work ->
        if (!busy.value) {
            // Set before launching, so a second gesture arriving before the coroutine runs is
            // already refused.
            busy.value = true
            // Undispatched, so the work starts in the same call, up to its first suspension.
            scope.launch(start = CoroutineStart.UNDISPATCHED) {
                HandOffAction(work, notices, busy)()
            }
        }
    }
    val print = { act { PrintPdf(document)() } }
    val share = { act { SharePdf(document)() } }
    val download = { act { DownloadPdf(document)() } }

    // Escape closes the reader in every state. `=`, `+` and numpad add zoom in,
    // `-` and numpad subtract zoom out, but only once the document is ready.
    // Keys pressed with Alt are left to other handlers.
    val handleDocumentKey: (KeyEvent) -> Boolean = { event ->
        if (event.type != KeyEventType.KeyDown || event.isAltPressed) {
            // Key releases and Alt chords are not consumed.
            false
        } else when (event.key) {
            Key.Escape -> {
                onClose()
                true
            }
            else -> ready && when (event.key) {
                Key.Equals,
                Key.Plus,
                Key.NumPadAdd,
                -> {
                    zoomInOnce()
                    true
                }
                Key.Minus,
                Key.NumPadSubtract,
                -> {
                    zoomOutOnce()
                    true
                }
                else -> false
            }
        }
    }

    // A preview handler sees keys before the focused child does, so Escape closes the viewer even
    // while a button has focus.
    ShortcutLayer(
        Modifier
            .fillMaxSize()
            .onPreviewKeyEvent(handleDocumentKey),
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.surfaceContainerHigh,
        ) {
            BoxWithConstraints(Modifier.fillMaxSize()) {
                // Narrow windows move the tools from the title row to a bar
                // below the document.
                val compactViewer = maxWidth < SmallWidth
                // Composed either in the title row or in the bottom bar, never in both.
                val tools: @Composable () -> Unit = {
                    ToolButton(ViewerIcons.ZoomOut, "Zoom out", zoomOutOnce, ready && shown > MIN_ZOOM + 0.005f)
                    // The zoom label is dropped on very narrow compact windows.
                    if (!compactViewer || maxWidth >= 360.dp) TextButton(
                        onClick = fitWidth,
                        modifier = Modifier
                            .widthIn(min = 64.dp)
                            .shortcut(
                                onClick = fitWidth,
                                enabled = ready,
                            )
                            .semantics { contentDescription = "Zoom ${zoomLabel(shown)}, fit to width" },
                        enabled = ready,
                    ) { Text(zoomLabel(shown)) }
                    ToolButton(ViewerIcons.ZoomIn, "Zoom in", zoomInOnce, ready && shown < MAX_ZOOM - 0.005f)
                    ToolButton(ViewerIcons.Rotate, "Rotate", rotate, ready)
                    ToolButton(ViewerIcons.Print, "Print", print, !busy.value)
                    ToolButton(ViewerIcons.Share, "Share", share, !busy.value)
                    ToolButton(ViewerIcons.Download, "Download", download, !busy.value)
                }

                Column(Modifier.fillMaxSize()) {
                    Surface(color = MaterialTheme.colorScheme.surface) {
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .heightIn(min = 56.dp)
                                .padding(horizontal = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            ToolButton(ViewerIcons.Close, "Close", onClose, action = ShortcutAction.CANCEL)
                            Text(
                                document.name,
                                Modifier
                                    .weight(1f)
                                    .padding(horizontal = 8.dp),
                                style = MaterialTheme.typography.titleMedium,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            if (!compactViewer) tools()
                        }
                    }

                    // Indeterminate while the document opens or an action runs.
                    if (busy.value || opening is Opening.Reading) LinearProgressIndicator(Modifier.fillMaxWidth())
                    else Spacer(Modifier.height(4.dp))

                    // Takes all the height left between the title row and the optional bottom bar.
                    Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                        // Read into a local so the when branches can smart cast the delegated
                        // state.
                        when (val now = opening) {
                            is Opening.Reading -> Unit
                            is Opening.Failed -> Unreadable(now.why, Modifier.align(Alignment.Center))
                            is Opening.Ready -> Pages(now.pages, zoom, turns, { fit = it }, { zoom = it })
                        }
                        // Attached to the document area rather than the whole window.
                        notices.Host(Modifier.align(Alignment.BottomCenter))
                    }

                    if (compactViewer) {
                        Surface(color = MaterialTheme.colorScheme.surface) {
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .height(56.dp),
                                horizontalArrangement = Arrangement.SpaceEvenly,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                tools()
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * One of the viewer's buttons. Its label is the icon's content description, so
 * talkback hears "Rotate" rather than an anonymous image.
 */
@Composable
private fun ToolButton(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    action: ShortcutAction? = null,
) {
    IconButton(
        onClick = onClick,
        modifier = Modifier.shortcut(onClick = onClick, enabled = enabled, action = action),
        enabled = enabled,
    ) {
        Icon(icon, label)
    }
}

/** Why a document would not open, and what to do instead. */
@Composable
private fun Unreadable(why: String, modifier: Modifier) {
    ShownError(why)
    Column(
        modifier = modifier
            .widthIn(max = 420.dp)
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(why, style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center)
        Text(
            "Download it to open it in another app.",
            modifier = Modifier.padding(top = 8.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * The pages, one below the next, each drawn at the size the current zoom needs.
 *
 * A pinch changes the same zoom the buttons do, within the same range. The
 * pinch reports scale changes relative to the previous frame, so the zoom it
 * targets lives in [live], advanced every frame and passed out to the caller,
 * whose own value may still be a frame behind.
 */
@Composable
private fun Pages(
    pages: PdfPages,
    zoom: Float?,
    turns: Int,
    onFit: (Float) -> Unit,
    onZoom: (Float) -> Unit,
) = BoxWithConstraints(Modifier.fillMaxSize()) {
    // Depends on the measured width and on the rotation, since a quarter turn swaps page width and
    // height.
    val fit = fittingZoom(pages.pages, maxWidth.value, turns)
    // The fitting zoom depends on the width measured here; it is reported from a
    // side effect because state is not written during composition.
    SideEffect { onFit(fit) }
    val shown = zoom ?: fit

    // Read by the gesture callbacks, which must see the current zoom without
    // being recreated.
    val live = remember { floatArrayOf(1f) }
    // After each composition live matches the shown zoom, so the next pinch continues from a zoom
    // set by the buttons, the keys or fit to width.
    SideEffect { live[0] = shown }
    val changeZoom by rememberUpdatedState(onZoom)
    val zoomTo: (Float) -> Unit = {
        live[0] = it.coerceIn(MIN_ZOOM, MAX_ZOOM)
        changeZoom(live[0])
    }
    // The pinch factor is relative to the previous frame, so it multiplies the zoom already
    // advanced in live rather than shown, which may still be a frame behind. Two frames of 1.1
    // from 2.0 give 2.2 and then 2.42.
    val pinch = rememberTransformableState { _, factor, _, _ -> zoomTo(live[0] * factor) }
    // Ctrl or Meta with the wheel steps along the same ladder as the buttons. Remembered once:
    // zoomTo reaches the latest caller through live and changeZoom.
    val wheel = remember { ZoomPointerHandler(zoomTo, live) }
    // Read here, where this scope is the nearest receiver; inside the Box below it is not.
    val viewport = maxWidth

    // The widest page at the current zoom and rotation, plus a margin.
    val widest = (pages.pages.maxOfOrNull { it.turned(turns).width } ?: 0f) * shown + 32f
    val canvas = Modifier.fillMaxSize()
        .pointerInput(Unit, wheel)
        // The pinch only zooms; panning is left to the scroll.
        .transformable(pinch, canPan = { false })
        .horizontalScroll(rememberScrollState())
    Box(canvas, contentAlignment = Alignment.TopStart) {
        // Never narrower than the viewport, so pages stay centred. A wider column is what gives
        // the horizontal scroll something to scroll.
        LazyColumn(
            modifier = Modifier
                .width(maxOf(viewport, widest.dp))
                .fillMaxHeight(),
            contentPadding = PaddingValues(vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) { items(pages.pages.size) { Page(pages, it, shown, turns) } }
    }
}

/**
 * One page at the right size for the current zoom.
 *
 * Drawing is keyed on the pixel width, so a new width cancels the running draw
 * and starts another; it also stops when the page leaves composition.
 */
@Composable
private fun Page(pages: PdfPages, index: Int, zoom: Float, turns: Int) {
    val size = pages.pages[index]
    val shown = size.turned(turns)
    val density = LocalDensity.current
    // Computed from the unrotated size because the bitmap is drawn unrotated. Rotating leaves
    // pixels unchanged and does not start a redraw.
    val pixels = drawnWidth(size, zoom, density.density)
    val drawing = remember(pages) { mutableStateOf<ImageBitmap?>(null) }
    val failed = remember(pages) { mutableStateOf(false) }

    LaunchedEffect(pages, pixels) {
        // A redraw waits briefly so quick zoom changes do not each draw the page;
        // the current image stays shown meanwhile.
        if (drawing.value != null) delay(REDRAW_DELAY_MS)
        try {
            drawing.value = pages.draw(index, pixels)
            // A successful draw clears an earlier failure.
            failed.value = false
        } catch (cancelled: CancellationException) {
            // A draw cancelled by a new width or by leaving composition must not mark the page as
            // failed.
            throw cancelled
        } catch (_: Throwable) {
            // A failed redraw keeps the image already on screen.
            failed.value = drawing.value == null
        }
    }

    // The page is held at the right size even before its pixels arrive, so zooming
    // does not throw away where you were looking.
    Box(
        Modifier
            .size((shown.width * zoom).dp, (shown.height * zoom).dp)
            .shadow(2.dp)
            .background(Color.White)
            .semantics { contentDescription = "Page ${index + 1} of ${pages.pages.size}" },
        contentAlignment = Alignment.Center,
    ) {
        val drawn = drawing.value
        // For odd turns the box has width and height swapped. requiredSize keeps the image at its
        // unrotated size despite the box's constraints, and the rotation about its centre then
        // fills the box.
        if (drawn != null) {
            // The bitmap is drawn unrotated and turned here by quarter turns.
            Image(
                bitmap = drawn,
                contentDescription = null,
                modifier = Modifier.requiredSize(
                    width = (size.width * zoom).dp,
                    height = (size.height * zoom).dp,
                ).rotate(turns * 90f),
                contentScale = ContentScale.FillBounds,
            )
        } else if (failed.value) {
            Text(
                "Page ${index + 1} could not be drawn.",
                Modifier.padding(16.dp),
                color = Color.DarkGray,
            )
        } else {
            CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp, color = Color.Gray)
        }
    }
}
