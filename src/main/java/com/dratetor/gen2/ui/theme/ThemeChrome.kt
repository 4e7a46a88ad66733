package com.dratetor.gen2.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * How a theme dresses the app shell: bars, drawer, and selection treatments.
 */
data class ThemeChrome(
    /** App-bar fill. */
    val appBar: Brush,
    /** Text/icon colour on the app bar. */
    val onAppBar: Color,
    /** Optional rule under the app bar. Null = none. */
    val appBarLine: Brush? = null,
    /** Bold the app name. */
    val appNameBold: Boolean = false,
    /** TopBar trailing action chips. */
    val barChip: Color,
    val onBarChip: Color,
    /** Drawer panel fill. */
    val drawer: Color,
    val onDrawer: Color,
    /** Optional colour for the drawer's trailing edge. Null = none. */
    val drawerEdge: Color? = null,
    /** Draw drawer items as pills. */
    val pillItems: Boolean = false,
    /** Drawer/chip selected item fill. */
    val selected: Brush,
    val onSelected: Color,
    /** Bold the drawer's selected item. */
    val selectedBold: Boolean = false,
    /** Card section tint. */
    val sectionTint: Color,
    /** Drawer section labels in caps. */
    val subheaderCaps: Boolean = false,
    /** Section subheader colour. */
    val subheaderColor: Color,
    /** Active tab indicator. */
    val tabIndicator: Brush,
    /** The page lights this theme brings. See [PageLight]. Empty = the stock page. */
    val lights: List<PageLight> = emptyList(),
    /** Buttons in caps. */
    val buttonCaps: Boolean = true,
)
