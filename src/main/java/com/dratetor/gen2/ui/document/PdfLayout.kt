package com.dratetor.gen2.ui.document

import kotlin.math.roundToInt
import kotlin.math.sqrt

/** Room between the page and the viewer edge. */
internal const val PAGE_MARGIN = 16f

/**
 * The zoom ladder. Zooming moves between these fixed values.
 */
internal val ZOOM_STEPS = listOf(0.25f, 0.33f, 0.50f, 0.67f, 0.75f, 0.80f, 0.90f, 1.00f, 1.10f, 1.25f, 1.50f, 1.75f, 2.00f, 2.50f, 3.00f, 4.00f)

internal val MIN_ZOOM = ZOOM_STEPS.first()
internal val MAX_ZOOM = ZOOM_STEPS.last()

/** The next rung up from [zoom]; 100% is reachable from either direction. */
internal fun zoomIn(zoom: Float): Float = ZOOM_STEPS.firstOrNull { it > zoom + 0.005f } ?: MAX_ZOOM

/**
 * The 0.005 slack lets a zoom sitting on a rung, give or take rounding, step past it.
 */
internal fun zoomOut(zoom: Float): Float = ZOOM_STEPS.lastOrNull { it < zoom - 0.005f } ?: MIN_ZOOM

/** What the status line says: a whole percentage. */
internal fun zoomLabel(zoom: Float): String = "${(zoom * 100).roundToInt()}%"

/**
 * The page as it lies after [turns] quarter turns.
 */
internal fun PageSize.turned(turns: Int): PageSize = if (turns % 2 == 0) this else PageSize(height, width)

/**
 * The zoom at which the widest page fills the viewport.
 *
 * Never larger than 100%.
 */
internal fun fittingZoom(pages: List<PageSize>, viewport: Float, turns: Int): Float {
    val widest = pages.maxOfOrNull { it.turned(turns).width } ?: return 1f
    if (widest <= 0f) return 1f
    val room = viewport - 2 * PAGE_MARGIN
    // Example: viewport 500 and widest 612 give 468 / 612 ≈ 0.76. A viewport narrower than both
    // margins clamps to MIN_ZOOM.
    return (room / widest).coerceIn(MIN_ZOOM, 1f)
}

/**
 * How wide to draw a page: what the zoom asks for, unless that would exceed [MAX_DRAWN_PIXELS].
 *
 * This caps the pixel *count*, not the *width*, so a tall narrow page is not mistaken for a
 * heavy one.
 */
internal fun drawnWidth(page: PageSize, zoom: Float, density: Float): Int {
    if (page.width <= 0f || page.height <= 0f) return 1
    val wanted = page.width * zoom * density
    // Width at which width times height, at this page's shape, equals MAX_DRAWN_PIXELS. For
    // 612×792: sqrt(8,200,000 × 612 / 792) ≈ 2517 wide, about 3257 tall.
    val ceiling = sqrt(MAX_DRAWN_PIXELS * page.width / page.height)
    return minOf(wanted, ceiling).roundToInt().coerceAtLeast(1)
}

/** The most pixels a drawn page may have. */
internal const val MAX_DRAWN_PIXELS = 8_200_000

/** Whether a file with this name and media type is a PDF. */
internal fun isPdf(name: String, type: String): Boolean {
    val media = type.substringBefore(';').trim().lowercase()
    if (media == "application/pdf") return true
    // A missing or generic media type falls back on the ".pdf" extension.
    return (media.isEmpty() || media == "application/octet-stream") && name.trim().lowercase().endsWith(".pdf")
}

/** The filename as shown to the person: the bare name, with the redundant extension left out. */
internal fun documentTitle(name: String): String {
    val trimmed = name.trim()
    val stripped = if (trimmed.lowercase().endsWith(".pdf")) trimmed.dropLast(4).trim() else trimmed
    return stripped.ifEmpty { "Document" }
}

/**
 * A file name safe to save the document under, ending in ".pdf".
 */
internal fun pdfFileName(name: String): String {
    val safe = name.replace(Regex("""[\\/:*?"<>|\x00-\x1f]"""), "_").trim().trim('.')
    val stem = safe.ifEmpty { "document" }
    return stem.takeIf { it.lowercase().endsWith(".pdf") } ?: "$stem.pdf"
}
