/*
 * Draws the day book table's header as one full-width row of fixed labels, adding the Units and
 * Entered columns only when their flags are true, and puts a divider beneath it.
 */
package com.dratetor.gen2.ui.daybook

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Header row of the day book table; the optional columns follow the same flags as the rows.
@Composable
private fun Header(units: Boolean, entered: Boolean) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Leaves an empty 24 dp slot before the first label.
        Spacer(Modifier.width(24.dp))
        Cell("Date", 1.1f, header = true)
        Cell("Kind", 1.2f, header = true)
        Cell("Code", 1.0f, header = true)
        Cell("Party", 2.0f, header = true)
        Cell("Created By", 1.3f, header = true)
        Cell("Status", 1.0f, header = true)
        Cell("Amount", 1.3f, header = true, end = true)
        // With both flags false the row holds seven labels; with both true it holds nine, with
        // Units between Amount and Posted and Entered last.
        if (units) Cell("Units", 0.8f, header = true, end = true)
        Cell("Posted", 1.1f, header = true)
        if (entered) Cell("Entered", 1.1f, header = true)
    }
    // Because it comes after the Row, the divider sits beneath the labels rather than among them.
    HorizontalDivider()
}
