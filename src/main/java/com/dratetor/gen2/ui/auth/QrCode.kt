package com.dratetor.gen2.ui.auth

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import qrcode.raw.ErrorCorrectionLevel
import qrcode.raw.QRCodeProcessor

/** Quiet-zone margin in modules. */
const val QR_QUIET = 4

/** Encodes [text] as a QR matrix; `true` marks a dark module. */
fun qrModules(text: String): List<BooleanArray> =
    QRCodeProcessor(text, ErrorCorrectionLevel.MEDIUM)
        .encode()
        .map { row -> BooleanArray(row.size) { row[it].dark } }

/**
 * Draws [text] as a QR code on a Canvas, one filled rectangle per dark module,
 * surrounded by a quiet zone.
 */
@Composable
fun QrCode(text: String, label: String, size: Dp = 200.dp) {
    // Keyed on text, so the matrix is re-encoded only when text changes, not on every
    // recomposition.
    val modules = remember(text) { qrModules(text) }
    // The white background supplies the light modules and quiet zone; only dark modules are drawn.
    Canvas(
        modifier = Modifier
            .size(size)
            .background(Color.White)
            .semantics { contentDescription = label; role = Role.Image },
    ) {
        // Quiet zone on both sides: a 25-module matrix spans 25 + 8 = 33 cells.
        val dim = modules.size + QR_QUIET * 2
        // Width alone sets the cell size, which relies on the square canvas from size(size); 660
        // px / 33 = 20 px.
        val cell = this.size.width / dim
        modules.forEachIndexed { row, moduleRow ->
            moduleRow.forEachIndexed { col, dark ->
                if (dark) {
                    // Slight overdraw so neighbouring cells overlap.
                    drawRect(
                        color = Color.Black,
                        topLeft = Offset((col + QR_QUIET) * cell, (row + QR_QUIET) * cell),
                        size = Size(cell + 0.5f, cell + 0.5f),
                    )
                }
            }
        }
    }
}
