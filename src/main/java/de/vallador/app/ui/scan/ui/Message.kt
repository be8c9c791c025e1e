/*
 * Shows the scanner hint string as centered text inside a translucent, rounded, scrollable card
 * that spans 70 percent of the caller's width, with a preview rendered inside the app theme.
 */
package de.vallador.app.ui.scan.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import de.vallador.app.R
import de.vallador.app.ui.theme.AppTheme

@Composable
fun Message(modifier: Modifier) {
    Box(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopStart
    ) {
        // The card's own Center alignment overrides the Box's TopStart, so the card sits centered.
        // Alpha 0xBF is 191 of 255, about 75 percent opaque white. The background comes before
        // verticalScroll, so the card stays fixed while the text scrolls once it outgrows the
        // available height.
        Column(
            modifier = Modifier
                .fillMaxWidth(0.7f)
                .background(Color(0xBFFFFFFF), RoundedCornerShape(8.dp))
                .verticalScroll(rememberScrollState())
                .align(Alignment.Center),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // CenterHorizontally overrides the column's Start for this child, and TextAlign.Center
            // centers each wrapped line.
            Text(
                text = stringResource(id = R.string.scanner_hint_text),
                modifier = Modifier
                    .padding(16.dp)
                    .align(Alignment.CenterHorizontally),
                textAlign = TextAlign.Center,
                style = AppTheme.typography.body
            )
        }
    }
}

@Preview
@Composable
private fun MessagePreview() {
    // Needed because Message reads AppTheme.typography.
    AppTheme {
        Message(modifier = Modifier)
    }
}
