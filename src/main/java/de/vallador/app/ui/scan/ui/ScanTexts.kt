/*
 * Provides the two texts over the scan frame. The first is a centred, full-width title in the
 * on-primary colour, marked as a heading. The second is the description, which calls Message with
 * an empty Modifier.
 */
package de.vallador.app.ui.scan.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import de.vallador.app.R
import de.vallador.app.ui.theme.AppTheme

/**
 * The heading above the scan frame.
 */
@Composable
fun ScanTitle() {
    // heading() lets screen reader users jump to this title with heading navigation.
    Text(
        text = stringResource(R.string.platform_selection_scan_qr),
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .semantics { heading() },
        textAlign = TextAlign.Center,
        color = AppTheme.colors.onPrimary,
        style = AppTheme.typography.h3,
    )
}

/**
 * The hint under the heading: what to hold in the frame.
 */
@Composable
fun ScanDescription() {
    Message(modifier = Modifier)
}
