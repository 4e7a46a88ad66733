/*
 * Builds the app's Material 3 theme from a spec chosen by an integer theme id and draws the
 * matching page background. AppTheme resolves the spec through themeSpec and derives a color
 * scheme, shapes and typography from its tokens. It then hands the spec to its content through
 * LocalAppTheme. ThemedPage reads that local back to paint the background color and the spec's
 * radial lights, so it must sit inside AppTheme to follow the chosen theme.
 */
package com.dratetor.gen2.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.dratetor.gen2.ui.resources.Res
import com.dratetor.gen2.ui.resources.dm_sans
import com.dratetor.gen2.ui.resources.jetbrains_mono
import com.dratetor.gen2.ui.resources.nunito
import com.dratetor.gen2.ui.resources.plus_jakarta_sans

import kotlin.math.hypot
import kotlin.math.max

import org.jetbrains.compose.resources.Font
import org.jetbrains.compose.resources.FontResource

/**
 * Reads outside any AppTheme get the spec for DEFAULT_THEME_ID instead of failing. Because it is a
 * static local, providing a new spec recomposes the whole subtree under the provider.
 */
val LocalAppTheme: ProvidableCompositionLocal<AppThemeSpec> = staticCompositionLocalOf { themeSpec(DEFAULT_THEME_ID) }

/**
 * A nullable theme is passed unchanged to themeSpec. Scheme and shapes are keyed on the resolved
 * spec and typography on the family, so they rebuild only when those change.
 */
@Composable
fun AppTheme(theme: Int?, content: @Composable () -> Unit) {
    val spec = remember(theme) { themeSpec(theme) }
    // This runs on every composition because fontFamily is composable and cannot go inside
    // remember's non-composable lambda.
    val family = fontFamily(spec.tokens.font)
    val scheme = remember(spec) { colorScheme(spec.id, spec.tokens) }
    val shapes = remember(spec) { shapes(spec.id, spec.tokens.radius) }
    val typography = remember(family) { typography(family) }
    MaterialTheme(
        colorScheme = scheme,
        shapes = shapes,
        typography = typography,
    ) {
        // The provider sits inside MaterialTheme so content can read both the Material values and
        // the raw spec.
        CompositionLocalProvider(LocalAppTheme provides spec, content = content)
    }
}

/**
 * LocalAppTheme must already be provided by AppTheme, or the default spec is used.
 */
@Composable
fun ThemedPage(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    val spec = LocalAppTheme.current
    // Each light is a radial gradient fading to transparent, sized to reach the farthest corner.
    val lights: DrawScope.() -> Unit = remember(spec) {
        {
            // Light positions are fractions of the box size. Lights draw in list order, so later
            // ones paint over earlier ones.
            spec.chrome.lights.forEach { light ->
                val center = Offset(size.width * light.x, size.height * light.y)
                // For a 400×200 box and a light at (0.25, 0.5), the center is (100, 100) and the
                // reach is hypot(300, 100) ≈ 316.2. A stop of 0.5 then fades out at about 158.
                val reach = hypot(max(center.x, size.width - center.x), max(center.y, size.height - center.y))
                drawRect(
                    Brush.radialGradient(
                        colors = listOf(light.color, Color.Transparent),
                        center = center,
                        radius = reach * light.stop,
                    )
                )
            }
        }
    }
    // The background color paints first and the lights over it, both beneath the content.
    // propagateMinConstraints = false leaves children free of the box's minimum size.
    Box(
        modifier = modifier
            .background(spec.tokens.bgDefault)
            .drawBehind(lights),
        propagateMinConstraints = false,
        content = content,
    )
}

/**
 * A luminance above 0.5 counts as light and gets the dark text color; anything else gets white.
 */
private fun readableOn(background: Color): Color =
    if (background.luminance() > 0.5f) Color(0xDE000000) else Color.White

/**
 * Starting from the stock dark or light scheme keeps defaults for any role not set below. lift
 * blends the text color at the given alpha over paper to get subtle tints, such as surfaceVariant
 * at 6%.
 */
private fun colorScheme(id: Int, t: ThemeTokens): ColorScheme {
    val base = if (t.dark) darkColorScheme() else lightColorScheme()
    fun lift(alpha: Float): Color = t.textPrimary.copy(alpha = alpha).compositeOver(t.bgPaper)
    // Dark themes use a stronger primary tint (16% against 12%) for secondaryContainer.
    val selected = t.primary.copy(alpha = if (t.dark) 0.16f else 0.12f).compositeOver(t.bgPaper)
    // Ids 4 and 5 use fixed outline colors; every other id derives the outline from text over
    // paper at 23%.
    val outline = when (id) {
        4 -> Color(0xFFDCD4C6)
        5 -> Color(0xFFE9C9D5)
        else -> lift(0.23f)
    }
    // Most surface containers collapse to bgPaper. inverseSurface forces the text color fully
    // opaque, so it still reads as a solid fill when textPrimary carries alpha.
    return base.copy(
        primary = t.primary,
        onPrimary = t.primaryContrast,
        primaryContainer = if (t.dark) t.primaryDark else t.primaryLight,
        onPrimaryContainer = readableOn(if (t.dark) t.primaryDark else t.primaryLight),
        inversePrimary = if (t.dark) t.primaryDark else t.primaryLight,
        secondary = t.secondary,
        onSecondary = t.secondaryContrast,
        secondaryContainer = selected,
        onSecondaryContainer = t.textPrimary,
        tertiary = t.info,
        onTertiary = readableOn(t.info),
        tertiaryContainer = t.info.copy(alpha = 0.16f).compositeOver(t.bgPaper),
        onTertiaryContainer = t.textPrimary,
        background = t.bgDefault,
        onBackground = t.textPrimary,
        surface = t.bgPaper,
        onSurface = t.textPrimary,
        surfaceVariant = lift(0.06f),
        onSurfaceVariant = t.textSecondary,
        surfaceTint = Color.Transparent,
        inverseSurface = t.textPrimary.copy(alpha = 1f),
        inverseOnSurface = t.bgPaper,
        error = t.error,
        onError = readableOn(t.error),
        errorContainer = t.error.copy(alpha = 0.14f).compositeOver(t.bgPaper),
        onErrorContainer = t.textPrimary,
        outline = outline,
        outlineVariant = t.divider.compositeOver(t.bgPaper),
        surfaceBright = t.bgPaper,
        surfaceDim = t.bgDefault,
        surfaceContainer = t.bgPaper,
        surfaceContainerHigh = t.bgPaper,
        surfaceContainerHighest = lift(0.08f),
        surfaceContainerLow = t.bgPaper,
        surfaceContainerLowest = t.bgPaper,
    )
}

/**
 * Every size except extraLarge shares the token radius. extraLarge uses 16 dp for id 4, 18 dp for
 * ids 5 and 6, and the token radius otherwise.
 */
private fun shapes(id: Int, radius: Int): Shapes {
    val small = RoundedCornerShape(radius.dp)
    val dialog = when (id) {
        4 -> 16
        5, 6 -> 18
        else -> radius
    }.dp
    return Shapes(
        extraSmall = small,
        small = small,
        medium = small,
        large = small,
        extraLarge = RoundedCornerShape(dialog),
    )
}

/**
 * Only the font family changes; sizes, weights and spacing stay at the Material defaults.
 */
private fun typography(family: FontFamily): Typography {
    val base = Typography()
    fun TextStyle.withFont() = copy(fontFamily = family)
    return Typography(
        displayLarge = base.displayLarge.withFont(),
        displayMedium = base.displayMedium.withFont(),
        displaySmall = base.displaySmall.withFont(),
        headlineLarge = base.headlineLarge.withFont(),
        headlineMedium = base.headlineMedium.withFont(),
        headlineSmall = base.headlineSmall.withFont(),
        titleLarge = base.titleLarge.withFont(),
        titleMedium = base.titleMedium.withFont(),
        titleSmall = base.titleSmall.withFont(),
        bodyLarge = base.bodyLarge.withFont(),
        bodyMedium = base.bodyMedium.withFont(),
        bodySmall = base.bodySmall.withFont(),
        labelLarge = base.labelLarge.withFont(),
        labelMedium = base.labelMedium.withFont(),
        labelSmall = base.labelSmall.withFont(),
    )
}

/**
 * SYSTEM uses the platform default; every other font registers its single resource at each weight
 * in WEIGHTS.
 */
@Composable
fun fontFamily(font: ThemeFont): FontFamily = when (font) {
    ThemeFont.SYSTEM -> FontFamily.Default
    ThemeFont.JETBRAINS_MONO -> variable(Res.font.jetbrains_mono)
    ThemeFont.PLUS_JAKARTA_SANS -> variable(Res.font.plus_jakarta_sans)
    ThemeFont.DM_SANS -> variable(Res.font.dm_sans)
    ThemeFont.NUNITO -> variable(Res.font.nunito)
}

@Composable
private fun variable(resource: FontResource) = FontFamily(
    WEIGHTS.map { weight -> Font(resource, weight) },
)

/**
 * Six weights from Light through ExtraBold are registered per bundled font.
 */
private val WEIGHTS = listOf(
    FontWeight.Light,
    FontWeight.Normal,
    FontWeight.Medium,
    FontWeight.SemiBold,
    FontWeight.Bold,
    FontWeight.ExtraBold,
)
