package com.dratetor.gen2.ui.theme

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * The six selectable themes: per-theme palette tokens plus chrome (which surfaces get gradients,
 * hairlines, accents and page lights). A stored theme id is resolved once into [AppThemeSpec].
 */
const val DEFAULT_THEME_ID = 1
/**
 * This is id 3, the Expressive entry in THEMES.
 */
const val PUBLIC_THEME_ID = 3

/**
 * Membership in this list is what resolveThemeId treats as a valid id. A new theme also needs its
 * own branch in themeSpec and chromeOf. Without those branches it silently takes Professional
 * tokens and chrome.
 */
val THEMES: List<ThemeChoice> = listOf(
    ThemeChoice(1, "Professional"),
    ThemeChoice(2, "Business"),
    ThemeChoice(3, "Expressive"),
    ThemeChoice(4, "Northstar"),
    ThemeChoice(5, "Blush"),
    ThemeChoice(6, "Midnight Rose"),
)

/** Returns [stored] when it names a known theme, otherwise [DEFAULT_THEME_ID]. */
fun resolveThemeId(stored: Int?): Int =
    if (THEMES.any { it.id == stored }) stored!! else DEFAULT_THEME_ID

/** Color from 0–255 channels and a 0–1 alpha (alpha truncated to an 8-bit value). */
private fun rgba(r: Int, g: Int, b: Int, a: Float): Color = Color(r, g, b, (255f * a).toInt())

/** Top-left to bottom-right gradient across the whole drawn area. */
fun diagonalGradient(colors: List<Color>): Brush =
    Brush.linearGradient(
        colors = colors,
        start = Offset.Zero,
        end = Offset.Infinite,
    )

/** Translucent primary fill: 16% alpha on dark themes, 8% on light ones. */
private fun selectedTint(t: ThemeTokens): Brush {
    // The alpha is higher on dark themes so the tint stays visible against a dark background. For
    // example, BUSINESS gives 0xFF90CAF9 at 0.16 alpha.
    val a = if (t.dark) 0.16f else 0.08f
    // copy replaces the alpha channel outright. Every primary here is opaque, so the result is
    // exactly 16% or 8% of primary. Both stops are equal, so the brush paints one flat color.
    return Brush.linearGradient(listOf(t.primary.copy(alpha = a), t.primary.copy(alpha = a)))
}

/**
 * A linear gradient between two equal colors paints a uniform fill. This lets plain colors fill
 * the same Brush-typed fields as the real gradients.
 */
private fun solid(color: Color): Brush = Brush.linearGradient(listOf(color, color))

// ── Per-theme tokens ─────────────────────────────────────────────────────────────────────────

// 1 — Professional: light, system font, sharp 4px corners, blue primary on white surfaces.
private val PROFESSIONAL = ThemeTokens(
    dark = false,
    font = ThemeFont.SYSTEM,
    radius = 4,
    primary = Color(0xFF1976D2),
    primaryLight = Color(0xFF42A5F5),
    primaryDark = Color(0xFF1565C0),
    primaryContrast = Color.White,
    secondary = Color(0xFF9C27B0),
    secondaryLight = Color(0xFFBA68C8),
    secondaryDark = Color(0xFF7B1FA2),
    secondaryContrast = Color.White,
    bgDefault = Color.White,
    bgPaper = Color.White,
    textPrimary = rgba(0, 0, 0, 0.87f),
    textSecondary = rgba(0, 0, 0, 0.6f),
    divider = rgba(0, 0, 0, 0.12f),
    success = Color(0xFF2E7D32),
    warning = Color(0xFFED6C02),
    error = Color(0xFFD32F2F),
    info = Color(0xFF0288D1),
    themeColor = Color(0xFF1976D2),
)

// 2 — Business: dark, JetBrains Mono, near-square 4px corners, light-blue primary.
private val BUSINESS = ThemeTokens(
    dark = true,
    font = ThemeFont.JETBRAINS_MONO,
    radius = 4,
    primary = Color(0xFF90CAF9),
    primaryLight = Color(0xFFE3F2FD),
    primaryDark = Color(0xFF42A5F5),
    primaryContrast = rgba(0, 0, 0, 0.87f),
    secondary = Color(0xFFCE93D8),
    secondaryLight = Color(0xFFF3E5F5),
    secondaryDark = Color(0xFFAB47BC),
    secondaryContrast = rgba(0, 0, 0, 0.87f),
    bgDefault = Color(0xFF121212),
    bgPaper = Color(0xFF1E1E1E),
    textPrimary = Color.White,
    textSecondary = rgba(255, 255, 255, 0.7f),
    divider = rgba(255, 255, 255, 0.12f),
    success = Color(0xFF66BB6A),
    warning = Color(0xFFFFA726),
    error = Color(0xFFF44336),
    info = Color(0xFF29B6F6),
    themeColor = Color(0xFF121212),
)

// 3 — Expressive: dark, Plus Jakarta Sans, rounded 14px corners, indigo primary + gradient.
private val EXPRESSIVE = ThemeTokens(
    dark = true,
    font = ThemeFont.PLUS_JAKARTA_SANS,
    radius = 14,
    primary = Color(0xFF6366F1),
    primaryLight = Color(0xFF818CF8),
    primaryDark = Color(0xFF4F46E5),
    primaryContrast = Color.White,
    secondary = Color(0xFFD946EF),
    secondaryLight = Color(0xFFE879F9),
    secondaryDark = Color(0xFFA21CAF),
    secondaryContrast = Color.White,
    bgDefault = Color(0xFF0B0F19),
    bgPaper = Color(0xFF151D2E),
    textPrimary = Color(0xFFF8FAFC),
    textSecondary = Color(0xFF94A3B8),
    divider = rgba(255, 255, 255, 0.1f),
    success = Color(0xFF10B981),
    warning = Color(0xFFF59E0B),
    error = Color(0xFFF43F5E),
    info = Color(0xFF06B6D4),
    themeColor = Color(0xFF8B5CF6),
)

// 4 — Northstar: light, DM Sans, 12px corners, teal primary with a gold secondary.
private val NORTHSTAR = ThemeTokens(
    dark = false,
    font = ThemeFont.DM_SANS,
    radius = 12,
    primary = Color(0xFF2D716A),
    primaryLight = Color(0xFF50B9AF),
    primaryDark = Color(0xFF205E57),
    primaryContrast = Color(0xFFFEFDFB),
    secondary = Color(0xFFEBAB4C),
    secondaryLight = Color(0xFFF2C267),
    secondaryDark = Color(0xFFC48C2D),
    secondaryContrast = Color(0xFF1F2D3D),
    bgDefault = Color(0xFFF9F7F0),
    bgPaper = Color(0xFFFEFDFB),
    textPrimary = Color(0xFF1F2D3D),
    textSecondary = Color(0xFF66778A),
    divider = Color(0xFFE4DED3),
    success = Color(0xFF3A927D),
    warning = Color(0xFFD39A3C),
    error = Color(0xFFC53C34),
    info = Color(0xFF5093B9),
    themeColor = Color(0xFF1E2D3E),
)

// 5 — Blush: light, Nunito, rounded 12px corners, rose primary with plum secondary.
private val BLUSH = ThemeTokens(
    dark = false,
    font = ThemeFont.NUNITO,
    radius = 12,
    primary = Color(0xFFB83B67),
    primaryLight = Color(0xFFE07A9C),
    primaryDark = Color(0xFF8F2A4F),
    primaryContrast = Color.White,
    secondary = Color(0xFF8A5C87),
    secondaryLight = Color(0xFFB48BB1),
    secondaryDark = Color(0xFF6A4268),
    secondaryContrast = Color.White,
    bgDefault = Color(0xFFFDF6F8),
    bgPaper = Color.White,
    textPrimary = Color(0xFF3B2630),
    textSecondary = Color(0xFF7A6170),
    divider = Color(0xFFF0DDE4),
    success = Color(0xFF2E7D5B),
    warning = Color(0xFFC27C0E),
    error = Color(0xFFC62828),
    info = Color(0xFF3B78C2),
    themeColor = Color(0xFFB83B67),
)

// 6 — Midnight Rose: dark plum canvas, Nunito, 12px corners, hot-pink primary.
private val MIDNIGHT_ROSE = ThemeTokens(
    dark = true,
    font = ThemeFont.NUNITO,
    radius = 12,
    primary = Color(0xFFF06F9B),
    primaryLight = Color(0xFFF7A3C0),
    primaryDark = Color(0xFFC94D7A),
    primaryContrast = Color(0xFF24111D),
    secondary = Color(0xFFC9A2E8),
    secondaryLight = Color(0xFFE0C8F4),
    secondaryDark = Color(0xFF9C74C2),
    secondaryContrast = Color(0xFF24111D),
    bgDefault = Color(0xFF1C1219),
    bgPaper = Color(0xFF281A24),
    textPrimary = Color(0xFFF9EEF3),
    textSecondary = Color(0xFFBFA6B4),
    divider = rgba(255, 214, 232, 0.12f),
    success = Color(0xFF6FCF97),
    warning = Color(0xFFF2B45A),
    error = Color(0xFFFF6B5E),
    info = Color(0xFF7FB2F0),
    themeColor = Color(0xFF281A24),
)

// ── Expressive signature gradient ────────────────────────────────────────────────────────────
private val EXPRESSIVE_GRADIENT: List<Color> = listOf(
    Color(0xFF6366F1), // primary
    Color(0xFF8B5CF6), // themeColor
    Color(0xFFD946EF), // secondary
)

// ── Chrome per theme (which accent surfaces get gradients, hairlines, accents, etc.) ─────────

private fun chromeOf(id: Int, t: ThemeTokens): ThemeChrome = when (id) {
    // The bar sits on the page background, set off only by a divider-colored rule under it.
    2 -> ThemeChrome( // Business — app bar on the page background, divider-colored rule
        appBar = solid(t.bgDefault), onAppBar = t.textPrimary, appBarLine = solid(t.divider),
        barChip = t.primaryDark, onBarChip = t.primaryContrast,
        drawer = t.bgPaper, onDrawer = t.textPrimary, drawerEdge = t.divider,
        selected = selectedTint(t), onSelected = t.textPrimary,
        sectionTint = Color(0x0AFFFFFF), subheaderColor = t.textSecondary,
        tabIndicator = solid(t.primary),
    )
    // EXPRESSIVE_GRADIENT holds literal copies of primary, themeColor and secondary, and the page
    // lights repeat primary and info channels. Editing EXPRESSIVE does not update any of them. The
    // bar has no gradient rule of its own, only a divider hairline.
    3 -> ThemeChrome( // Expressive — signature gradient on accent surfaces + tinted page lights
        appBar = diagonalGradient(EXPRESSIVE_GRADIENT), onAppBar = t.primaryContrast,
        appBarLine = solid(t.divider),
        barChip = t.primaryDark, onBarChip = t.primaryContrast,
        drawer = t.bgPaper, onDrawer = t.textPrimary, drawerEdge = t.divider, pillItems = true,
        selected = diagonalGradient(EXPRESSIVE_GRADIENT), onSelected = t.primaryContrast,
        sectionTint = rgba(99, 102, 241, 0.1f), subheaderColor = t.textSecondary,
        tabIndicator = diagonalGradient(EXPRESSIVE_GRADIENT),
        lights = listOf(
            PageLight(0.12f, 0.12f, rgba(99, 102, 241, 0.16f), 0.42f),
            PageLight(0.88f, 0.88f, rgba(6, 182, 212, 0.12f), 0.42f),
        ),
    )
    // Northstar's tokens are light, yet its bar and drawer use the dark slate 0xFF1E2D3E, the same
    // value as NORTHSTAR.themeColor but written out separately. That is why onDrawer and onAppBar
    // are light colors rather than token text colors. The bar chip uses the gold secondary, and
    // the drawer has no edge line.
    4 -> ThemeChrome( // Northstar — dark slate bar and drawer, bold active drawer item
        appBar = solid(Color(0xFF1E2D3E)), onAppBar = Color(0xFFEFEBE1),
        appBarLine = solid(Color(0xFF2D3F52)),
        barChip = t.secondary, onBarChip = t.secondaryContrast,
        drawer = Color(0xFF1E2D3E), onDrawer = rgba(255, 255, 255, 0.58f), pillItems = true,
        selected = solid(Color(0xFF2E3F52)), onSelected = Color.White, selectedBold = true,
        sectionTint = rgba(0, 0, 0, 0.16f),
        subheaderColor = rgba(255, 255, 255, 0.35f),
        tabIndicator = solid(t.primary),
    )
    // The selected fill is a pale pink literal. The section tint rgba(184, 59, 103) is the Blush
    // primary 0xFFB83B67 at 5% alpha.
    5 -> ThemeChrome( // Blush — rose bar, pale-pink selected drawer item
        appBar = solid(t.primary), onAppBar = t.primaryContrast, appBarLine = solid(t.divider),
        barChip = t.primaryDark, onBarChip = t.primaryContrast,
        drawer = t.bgPaper, onDrawer = t.textPrimary, drawerEdge = t.divider, pillItems = true,
        selected = solid(Color(0xFFF6D3DF)), onSelected = t.primaryDark, selectedBold = true,
        sectionTint = rgba(184, 59, 103, 0.05f), subheaderColor = t.textSecondary,
        tabIndicator = solid(t.primary),
    )
    // Both gradients repeat this theme's primary (0xFFF06F9B) and secondary (0xFFC9A2E8) as
    // literals. Editing MIDNIGHT_ROSE will not change them.
    6 -> ThemeChrome( // Midnight Rose — plum bar, pink-to-lilac gradients, soft page lights
        appBar = solid(Color(0xFF281A24)), onAppBar = t.textPrimary,
        appBarLine = Brush.horizontalGradient(listOf(Color(0xFFF06F9B), Color(0xFFC9A2E8))),
        barChip = t.primary, onBarChip = t.primaryContrast,
        drawer = Color(0xFF221620), onDrawer = t.textPrimary, drawerEdge = t.divider, pillItems = true,
        selected = solid(rgba(240, 111, 155, 0.18f)), onSelected = Color(0xFFFFD1E1), selectedBold = true,
        sectionTint = rgba(240, 111, 155, 0.08f), subheaderColor = t.textSecondary,
        tabIndicator = Brush.horizontalGradient(listOf(Color(0xFFF06F9B), Color(0xFFC9A2E8))),
        lights = listOf(
            PageLight(0.10f, 0.08f, rgba(240, 111, 155, 0.1f), 0.40f),
            PageLight(0.92f, 0.92f, rgba(201, 162, 232, 0.08f), 0.40f),
        ),
    )
    else -> ThemeChrome( // Professional — solid primary bar, plain surfaces
        appBar = solid(t.primary), onAppBar = t.primaryContrast,
        barChip = t.primaryDark, onBarChip = t.primaryContrast,
        drawer = t.bgPaper, onDrawer = t.textPrimary, drawerEdge = t.divider,
        selected = selectedTint(t), onSelected = t.textPrimary,
        sectionTint = rgba(30, 50, 80, 0.06f), subheaderColor = t.textSecondary,
        tabIndicator = solid(t.primary),
    )
}

/** Resolve the active theme from a persisted id (unknown/missing → Professional). */
fun themeSpec(id: Int?): AppThemeSpec {
    // Resolving first keeps tokens and chrome on the same theme. A null or unknown id such as 9
    // becomes 1, giving Professional tokens and Professional chrome. AppThemeSpec.id stores that
    // resolved id, not the raw one.
    val resolvedId = resolveThemeId(id)
    // resolvedId is always an id from THEMES or DEFAULT_THEME_ID, so each case here lines up with
    // one THEMES entry.
    val tokens = when (resolvedId) {
        1 -> PROFESSIONAL
        2 -> BUSINESS
        3 -> EXPRESSIVE
        4 -> NORTHSTAR
        5 -> BLUSH
        6 -> MIDNIGHT_ROSE
        else -> PROFESSIONAL
    }
    // chromeOf gets the resolved id, so its else branch covers only id 1 and never an unknown
    // stored value.
    return AppThemeSpec(id = resolvedId, tokens = tokens, chrome = chromeOf(resolvedId, tokens))
}
