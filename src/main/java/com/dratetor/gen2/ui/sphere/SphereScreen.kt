/*
 * Shows one sphere as a page: a toolbar over a 3D scene, with an explorer panel and a details card
 * either beside the scene or below it. A SphereController, rebuilt when the spec or the host's
 * lists change, holds the trail, focus layer, selection and details that everything else reads.
 * Clicks in the scene, picks in the list and key presses all go through the controller, and the
 * camera is moved to show the result. Whenever the trail, selection or details change, the page
 * takes back keyboard focus, unless the panel's filter box is in use. sceneTheme, hex and colorOf
 * turn Material colours into the hex strings the renderer takes, and back again.
 */
package com.dratetor.gen2.ui.sphere

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.composite.AlertKind
import com.dratetor.gen2.ui.composite.Alert
import com.dratetor.gen2.ui.data.GraphQLClient
import com.dratetor.gen2.ui.platform.reclaimKeyboard
import com.dratetor.gen2.ui.theme.LocalAppTheme
import com.dratetor.gen2.ui.theme.ThemeFont
import org.koin.compose.koinInject

/**
 * The layout is compact only when the width is strictly below this value, so 899dp stacks
 * vertically and 900dp places panel, scene and card side by side.
 */
private val COMPACT_WIDTH = 900.dp

/**
 * Fixed width of both the panel and the details card in the wide layout.
 */
private val SIDE_WIDTH = 340.dp

/**
 * The whole page: a toolbar over the 3D scene, with the explorer panel and the
 * details card beside the scene when there is room and below it when there is not.
 *
 * When the scene cannot be drawn, a warning takes its place; the panel still
 * reaches every node.
 */
@Composable
fun SphereScreen(
    sphere: SphereSpec,
    host: SphereHost,
) {
    // The controller is built with this client and makes its calls through it.
    val graphql: GraphQLClient = koinInject()
    val scope = rememberCoroutineScope()

    // Turned into sets so the remember keys below compare by content; a reordered or duplicated
    // host list does not rebuild the controller.
    val held = host.checkpoints.toSet()
    val composites = host.composites.toSet()
    val tables = host.tables.toSet()
    val tenantCode = host.tenantCode
    val viewer = host.viewer

    // A change in any key creates a new controller. The host itself is not a key, so a new host
    // object with equal lists and viewer keeps the old controller, still holding the earlier host.
    val controller =
        remember(
            sphere,
            held,
            composites,
            tables,
            tenantCode,
            viewer,
        ) {
            SphereController(sphere, graphql, scope, host)
        }

    // Remembered without keys, so the camera keeps its view across controller rebuilds.
    val camera = remember { SphereCamera() }
    // Set by SphereSurface through onUnavailable. Nothing in this function sets it back to null,
    // so once a reason arrives the warning stays for as long as this composition lives.
    var unavailable by remember { mutableStateOf<String?>(null) }

    // Set by the panel while its filter box has the keyboard; the key handler
    // and the focus grab below stand aside meanwhile.
    var typing by remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }
    // Re-take the keyboard whenever the trail, the selection or the details change.
    LaunchedEffect(
        controller.trail,
        controller.selected,
        controller.details?.ref,
    ) {
        // Skipped while typing, so a selection change made from the panel does not pull the
        // keyboard away from its filter box.
        if (!typing) {
            // requestFocus can throw if the requester is not attached yet; runCatching drops that
            // failure.
            runCatching { focus.requestFocus() }
        }
    }

    val trail = controller.trail
    val layer = controller.focus
    // Recomputed only when the trail changes. The panel later reads this with getValue(layer.id),
    // so the focus layer must be one of the trail's layers, or that read throws.
    val shown = remember(trail) { trail.associate { it.id to shownNodes(it) } }
    // The renderer's layers are rebuilt from the trail and the shown nodes, so each change to the
    // trail gives the surface new data.
    val scene = remember(trail, shown) { sceneLayers(trail, shown) }
    val theme = sceneTheme()

    // Used for clicks in the scene. Remembered per controller, so the surface gets the same lambda
    // instance until the controller is replaced.
    val select: (NodeRef?) -> Unit = remember(controller) {
        { ref: NodeRef? ->
            controller.select(ref)
            reclaimKeyboard()
            runCatching { focus.requestFocus() }
        }
    }
    val expand: (NodeRef) -> Unit = remember(controller) {
        { ref: NodeRef ->
            controller.expand(ref)
            reclaimKeyboard()
            runCatching { focus.requestFocus() }
        }
    }
    // Used for picks in the list. It does not take focus itself; the LaunchedEffect above does
    // that when the selection changes, unless the user is typing.
    val pickFromList = remember(controller, camera) {
        { ref: NodeRef ->
            controller.select(ref)
            camera.reveal(ref) // bring the picked node into view
        }
    }

    // Keys: Escape steps back, Enter opens the selection, Down and Up move the
    // selection along the displayed list.
    BoxWithConstraints(
        modifier =
            Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .focusRequester(focus)
                // Takes focus so key events reach the handler below.
                .focusable()
                .onKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown || event.isCtrlPressed ||
                        event.isAltPressed || event.isMetaPressed || typing
                    ) {
                        // Returning false leaves the event unhandled: key-up, any Ctrl, Alt or
                        // Meta combination, and every key while typing.
                        return@onKeyEvent false
                    }
                    when (event.key) {
                        // The Boolean from stepBack decides whether Escape counts as consumed.
                        Key.Escape -> controller.stepBack()
                        // A non-null ref from move is revealed by the camera and the key is
                        // consumed; a null ref leaves the camera where it is and reports the key
                        // as unhandled. Up does the same with -1.
                        Key.DirectionDown -> controller.move(1)?.also(camera::reveal) != null
                        Key.DirectionUp -> controller.move(-1)?.also(camera::reveal) != null
                        // With nothing selected this returns false. It calls the controller
                        // directly, so unlike the expand lambda it skips reclaimKeyboard.
                        Key.Enter, Key.NumPadEnter -> controller.selected?.let(controller::expand) != null
                        else -> false
                    }
                },
    ) {
        val compact = maxWidth < COMPACT_WIDTH
        // Keyed on compact, so crossing the width threshold resets the panel: open in the wide
        // layout, closed in the compact one.
        var panelOpen by remember(compact) { mutableStateOf(!compact) }
        val details = controller.details
        // Prefers the node as the controller currently resolves it, the second element of nodeOf's
        // pair. It falls back to the copy stored in details when the ref no longer resolves.
        val detailsNode = details?.let { controller.nodeOf(it.ref)?.second ?: it.node }

        val sceneBox =
            @Composable { modifier: Modifier ->
                Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
                    // Reads the state once, so both branches work on the same value.
                    unavailable.let { reason ->
                        if (reason == null) {
                            // The scene is rooted at the focus layer, while it receives every
                            // layer on the trail.
                            SphereSurface(
                                layers = scene,
                                rootId = layer.id,
                                selected = controller.selected,
                                theme = theme,
                                camera = camera,
                                select = select,
                                expand = expand,
                                onUnavailable = { unavailable = it },
                                modifier = Modifier.fillMaxSize(),
                            )
                        } else {
                            // The list beside it shows the same nodes, so this is a
                            // notice, not a blocking wall.
                            Box(
                                modifier = Modifier.fillMaxSize().padding(24.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                // Caps the warning at 480dp so it stays readable in the wide
                                // middle column.
                                Box(modifier = Modifier.widthIn(max = 480.dp), contentAlignment = Alignment.TopStart) {
                                    Alert(
                                        "This browser cannot draw the sphere (" + reason + "). " +
                                            "The list beside it still shows every node, and opens them the same way.",
                                        AlertKind.WARNING,
                                    )
                                }
                            }
                        }
                    }
                }
            }

        val panel =
            @Composable { modifier: Modifier ->
                val children = shown.getValue(layer.id)
                // The panel's expand goes straight to the controller, without reclaimKeyboard or a
                // focus request; onTyping is what sets the typing flag read by the key handler and
                // the focus effect.
                SpherePanel(
                    sphere = sphere,
                    layer = layer,
                    shown = children,
                    selected = controller.selected,
                    dark = theme.dark,
                    moreAvailable = controller.moreAvailable,
                    noTables = controller.noTables,
                    onChange = { controller.update(layer.id, it) },
                    onSelect = pickFromList,
                    onExpand = { controller.expand(it) },
                    onTyping = { typing = it },
                    modifier = modifier,
                )
            }

        val card =
            @Composable { modifier: Modifier ->
                val current = details
                val node = detailsNode
                // Draws nothing unless both the details state and its node exist.
                if (current != null && node != null) {
                    // Expand is refused for the "#hub" node of the layer already in focus, since
                    // that would open the layer on show. Open needs a ROW node with a pid and the
                    // host's permission for its entity.
                    DetailsCard(
                        state = current,
                        node = node,
                        dark = theme.dark,
                        canExpand =
                            node.expandable &&
                                !(current.ref.key == "#hub" && current.ref.layerId == layer.id),
                        canOpen =
                            node.kind == NodeKind.ROW &&
                                node.pid != null &&
                                host.canOpenRow(node.entity),
                        onExpand = { controller.expand(current.ref) },
                        onOpen = {
                            node.pid?.let { host.openRow(node.entity, it) }
                        },
                        onClose = { controller.select(null) },
                        modifier = modifier,
                    )
                }
            }

        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Walking back goes to the controller; zoom and reset act only on the camera.
            SphereToolbar(
                sphere = sphere,
                trail = trail,
                dark = theme.dark,
                compact = compact,
                panelOpen = panelOpen,
                onWalkBack = controller::walkBack,
                onZoom = camera::zoom,
                onReset = camera::resetView,
                onTogglePanel = { panelOpen = !panelOpen },
            )

            if (compact) {
                // No room beside it: the card, or else the open panel, shares the
                // height below the scene.
                sceneBox(Modifier.fillMaxWidth().weight(1f))
                // The card wins over the panel. With details present, the panel is hidden even if
                // panelOpen is true, and it comes back once the card is closed.
                when {
                    details != null -> card(Modifier.fillMaxWidth().weight(1f).padding(8.dp))
                    panelOpen -> panel(Modifier.fillMaxWidth().weight(1f).padding(8.dp))
                }
            } else {
                // The panel on the left, the scene in the middle, the card on the right.
                Row(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // The toolbar toggle can hide the panel in the wide layout too, and the scene
                    // column then takes its width.
                    if (panelOpen) {
                        panel(
                            Modifier
                                .width(SIDE_WIDTH)
                                .fillMaxHeight()
                                .padding(start = 12.dp, bottom = 12.dp),
                        )
                    }
                    Column(
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        sceneBox(Modifier.fillMaxWidth().weight(1f))
                        // The usage hint appears only in the wide layout; the compact one gives
                        // the scene all remaining height.
                        Text(
                            "Drag to turn · Scroll to zoom · Click a node for its details · " +
                                "Double-click to open it · Esc steps back",
                            modifier = Modifier.align(Alignment.CenterHorizontally).padding(vertical = 8.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Appears only while a node is selected; closing the card sets the selection
                    // to null, which removes it.
                    if (details != null) {
                        card(
                            Modifier
                                .width(SIDE_WIDTH)
                                .fillMaxHeight()
                                .padding(end = 12.dp, bottom = 12.dp),
                        )
                    }
                }
            }
        }
    }
}

// -- Themed overlay surfaces.

/** Rounded, bordered surface for the sphere's overlays (panel, details card). */
@Composable
fun Glass(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Takes its colours, outline and large shape from the current Material theme, so the overlays
    // follow light and dark schemes.
    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 2.dp,
        shadowElevation = 4.dp,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        content = content,
    )
}

// -- Theme → renderer bridge.

/** Hex colours and font stack for the scene, derived from the active scheme and theme tokens. */
@Composable
private fun sceneTheme(): SceneTheme {
    val scheme = MaterialTheme.colorScheme
    val tokens = LocalAppTheme.current.tokens
    // Rebuilt only when the colour scheme or theme tokens change, so the renderer sees a stable
    // object between recompositions.
    return remember(scheme, tokens) {
        SceneTheme(
            dark = tokens.dark,
            background = scheme.background.hex(),
            text = scheme.onBackground.hex(),
            muted = scheme.onSurfaceVariant.hex(),
            accent = scheme.primary.hex(),
            accent2 = scheme.secondary.hex(),
            font =
                when (tokens.font) {
                    // SYSTEM adds no font of its own, so the stack starts at system-ui; DM_SANS,
                    // for example, gives "'DM Sans', system-ui, -apple-system, 'Segoe UI', Roboto,
                    // sans-serif".
                    ThemeFont.SYSTEM -> ""
                    ThemeFont.JETBRAINS_MONO -> "'JetBrains Mono', "
                    ThemeFont.PLUS_JAKARTA_SANS -> "'Plus Jakarta Sans', "
                    ThemeFont.DM_SANS -> "'DM Sans', "
                    ThemeFont.NUNITO -> "Nunito, "
                } + "system-ui, -apple-system, 'Segoe UI', Roboto, sans-serif",
        )
    }
}

/** Compose colour → `#rrggbb` for the renderer's string colour props. */
fun Color.hex(): String {
    // The mask drops alpha and clears the sign bit of the signed Int, so toString(16) never gives
    // a minus sign. Opaque blue 0xFF0000FF becomes 0xFF, then "ff", padded to "#0000ff".
    val argb = toArgb() and 0xFFFFFF
    return "#" + argb.toString(16).padStart(6, '0')
}

/** `#rrggbb` → opaque Compose colour, grey when it does not parse. */
fun colorOf(hex: String): Color = hex.removePrefix("#").toLongOrNull(16)?.let { Color(0xFF000000 or it) } ?: Color.Gray
