package com.dratetor.gen2.ui.shell

import androidx.compose.ui.graphics.vector.ImageVector
import com.dratetor.gen2.ui.menu.ShellIcons

/** The places the shell names with an icon. */
enum class Nouns(val icon: ImageVector) {
    HOME(ShellIcons.Home),
}
