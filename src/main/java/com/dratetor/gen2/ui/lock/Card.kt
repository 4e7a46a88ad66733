package com.dratetor.gen2.ui.lock

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.theme.LocalAppTheme

/** The lock card's translucent panel color. */
private val Panel = Color(0xE6151D2E)

/** A translucent rounded panel with a border and a drop shadow. */
@Composable
fun Card(
  modifier: Modifier = Modifier,
  padding: Modifier = Modifier.padding(horizontal = 30.dp, vertical = 28.dp),
  content: @Composable () -> Unit,
) {
  val t = LocalAppTheme.current.tokens
  Surface(
    modifier = modifier,
    shape = RoundedCornerShape(20.dp),
    color = Panel,
    contentColor = t.textPrimary,
    shadowElevation = 12.dp,
    border = BorderStroke(1.dp, t.divider),
  ) {
    // `padding` is a whole Modifier, so callers who pass their own replace the default 30/28 dp
    // inset rather than adding to it.
    Column(modifier = padding) { content() }
  }
}
