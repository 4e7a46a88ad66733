package com.dratetor.gen2.ui.sphere

import android.annotation.SuppressLint
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.delay

/** Keeps the latest arg per scene method; calls are forwarded to the WebView only once the scene is built, and [ready] replays the stored ones. */
private class Scene {
    var view: WebView? = null
    private var built = false
    private val wanted = LinkedHashMap<String, String>()

    fun want(method: String, arg: String) {
        // An unchanged arg is dropped, so the WebView never gets a repeated call.
        if (wanted[method] == arg) return
        wanted[method] = arg
        if (built) call(method, arg)
    }

    fun ready() {
        built = true
        // Replays in first-request order; re-setting a method keeps its original position.
        wanted.forEach { (method, arg) -> call(method, arg) }
    }

    fun call(method: String, arg: String) {
        // Calls made before ready are ignored; only want keeps them for replay.
        if (built) view?.run("botlCall", quoted(method), quoted(arg))
    }
}

/** Calls the page's [function] with [arguments], which must already be JavaScript literals. */
internal fun WebView.run(function: String, vararg arguments: String) {
    evaluateJavascript("$function(${arguments.joinToString(",")});", null)
}

/** [text] as a JavaScript string literal. */
internal fun quoted(text: String): String = kotlinx.serialization.json.JsonPrimitive(text).toString()

/** How long the page has to say it is built before the sphere is reported unavailable. */
private const val SCENE_START_MILLIS = 4_000L

/**
 * The scene's page: the 3-D renderer lives in the page, not in the app, and is driven through
 * `botlCall(method, arg)`; the page answers through the `botlHost` bridge (ready, select, expand).
 * A page that never says it is ready within [SCENE_START_MILLIS] (no JavaScript, as under
 * Robolectric, or no WebView at all) is reported through [onUnavailable]; the list panel beside
 * it still reaches every node.
 */
@Composable
internal fun SphereSurface(
    layers: List<SceneLayer>,
    rootId: String,
    selected: NodeRef?,
    theme: SceneTheme,
    camera: SphereCamera,
    select: (NodeRef?) -> Unit,
    expand: (NodeRef) -> Unit,
    onUnavailable: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val scene = remember { Scene() }
    var started by remember { mutableStateOf(false) }
    val currentSelect by rememberUpdatedState(select)
    val currentExpand by rememberUpdatedState(expand)
    val currentUnavailable by rememberUpdatedState(onUnavailable)

    // The page's answers arrive on the bridge's own thread; they are handed to the main thread.
    val bridge = remember {
        object {
            @JavascriptInterface
            fun ready() {
                scene.view?.post { started = true; scene.ready() }
            }

            @JavascriptInterface
            fun select(ref: String) {
                scene.view?.post { currentSelect(refOf(ref)) }
            }

            @JavascriptInterface
            fun expand(ref: String) {
                scene.view?.post { refOf(ref)?.let(currentExpand) }
            }
        }
    }

    // The camera talks to the scene only while the page is there.
    DisposableEffect(camera, scene) {
        camera.send = { method, arg -> scene.call(method, arg) }
        onDispose { camera.send = null }
    }
    DisposableEffect(scene) {
        onDispose { scene.view = null }
    }
    // Only changed inputs reach the page, once composed; the scene keeps the latest for its first
    // build.
    SideEffect {
        scene.want("theme", theme.json())
        scene.want("layers", layers.json())
        scene.want("root", rootId)
        scene.want("select", selected?.json()?.toString() ?: "null")
    }

    LaunchedEffect(Unit) {
        delay(SCENE_START_MILLIS)
        if (!started) currentUnavailable("the scene page did not start")
    }

    AndroidView(
        modifier = modifier,
        factory = { context ->
            try {
                WebView(context).apply {
                    @SuppressLint("SetJavaScriptEnabled")
                    settings.javaScriptEnabled = true
                    addJavascriptInterface(bridge, "botlHost")
                    scene.view = this
                    loadDataWithBaseURL(null, SCENE_PAGE, "text/html", "utf-8", null)
                }
            } catch (error: Throwable) {
                // No WebView provider on this device: the panel carries the job.
                currentUnavailable(error.message ?: "no web view")
                android.view.View(context)
            }
        },
    )
}

/** A node ref from the page's JSON, or null for "nothing". */
private fun refOf(json: String): NodeRef? = runCatching {
    val o = kotlinx.serialization.json.Json.parseToJsonElement(json) as? kotlinx.serialization.json.JsonObject ?: return null
    val layer = (o["layerId"] as? kotlinx.serialization.json.JsonPrimitive)?.content ?: return null
    val key = (o["key"] as? kotlinx.serialization.json.JsonPrimitive)?.content ?: return null
    NodeRef(layer, key)
}.getOrNull()

/**
 * A plain stand-in for the scene page. The real page is a 3-D renderer, which is not part of
 * this app; this stand-in keeps the same contract (botlCall in, botlHost out) and draws the
 * focused layer as a flat list, so the screen works end to end.
 */
private val SCENE_PAGE = """
<!doctype html>
<!-- Stand-in scene page: not the 3-D renderer, only a flat list that speaks the same botlCall / botlHost contract. -->
<html><head><meta name="viewport" content="width=device-width, initial-scale=1">
<style>body{margin:0;padding:12px;font:14px system-ui,sans-serif}button{display:block;margin:4px 0;padding:6px 10px;border-radius:8px;border:1px solid;background:none;color:inherit;text-align:left;width:100%}.on{font-weight:bold}</style>
</head><body><div id="root"></div>
<script>
var state = {layers: [], root: null, select: null, theme: {}};
function botlCall(method, arg) {
  if (method === "layers") state.layers = JSON.parse(arg);
  else if (method === "select") state.select = JSON.parse(arg);
  else if (method === "theme") state.theme = JSON.parse(arg);
  else if (method === "root") state.root = arg;
  draw();
}
function draw() {
  var t = state.theme; document.body.style.background = t.background || ""; document.body.style.color = t.text || "";
  document.body.style.fontFamily = t.font || "";
  var layer = state.layers[state.layers.length - 1]; var box = document.getElementById("root"); box.innerHTML = "";
  if (!layer) return;
  var head = document.createElement("h3"); head.textContent = layer.hub.text; box.appendChild(head);
  layer.nodes.forEach(function (n) {
    var b = document.createElement("button"); b.textContent = n.text + (n.badge ? " · " + n.badge : "");
    b.style.borderColor = n.color; var ref = {layerId: layer.id, key: n.key};
    if (state.select && state.select.layerId === layer.id && state.select.key === n.key) b.className = "on";
    b.onclick = function () { botlHost.select(JSON.stringify(ref)); };
    b.ondblclick = function () { if (n.expandable) botlHost.expand(JSON.stringify(ref)); };
    box.appendChild(b);
  });
}
botlHost.ready();
</script></body></html>
""".trimIndent()
