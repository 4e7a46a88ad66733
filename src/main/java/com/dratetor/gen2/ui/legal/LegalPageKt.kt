package com.dratetor.gen2.ui.legal

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dratetor.gen2.ui.theme.LocalAppTheme
import kotlin.Unit

// Draws a legal table inside a BoxWithConstraints and passes the theme tokens and
// header state to the lambda that lays the table out.
@Composable
private fun TableBlock(
    table: LegalBlock.Table,
    set: LegalSet,
    onOpen: (String) -> Unit,
) {
    val tokens = LocalAppTheme.current.tokens
    // The header counts only if at least one head cell is non-empty, so an empty or all-blank head
    // draws no header row.
    val hasHead = table.head.any { it.isNotEmpty() }

    // The full-width box lets the lambda lay columns out against the available width through the
    // passed scope.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        tableBlockLambda1(
            tokens = tokens,
            hasHead = hasHead,
            table = table,
            set = set,
            onOpen = onOpen,
            boxWithConstraintsScope = this@BoxWithConstraints,
        )
    }

}
