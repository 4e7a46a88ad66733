package com.dratetor.gen2.ui.theme

/**
 * The typeface a theme opts into.
 */
enum class ThemeFont {
    /** The system default typeface. */
    SYSTEM,

    /** JetBrains Mono. */
    JETBRAINS_MONO,

    /** Plus Jakarta Sans. */
    PLUS_JAKARTA_SANS,

    /** DM Sans. */
    DM_SANS,

    /** Nunito. */
    NUNITO,
}
