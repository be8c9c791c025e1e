/*
 * Shows a full-screen error state for a web page that failed to load: a title, an optional
 * error-code line, an explanatory text and a retry button, stacked in one centered column. The
 * caller supplies the code and the retry action. The composable holds no state of its own and only
 * forwards the button click.
 */
package de.vallador.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Autorenew
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import de.vallador.app.R
import de.vallador.app.ui.theme.AppTheme
import de.vallador.app.ui.theme.Dimensions

@Composable
fun WebViewErrorContent(
    errorCode: Int? = null,
    onRetryClicked: () -> Unit = {}
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppTheme.colors.background)
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        // The three weighted spacers split the leftover height in the ratio 0.5 : 0.7 : 1. For
        // example, with 220dp free, 50dp goes above the title, 70dp before the button and 100dp
        // below it, so the content sits above center. Once the weights take the free space,
        // Arrangement.Center has little left to distribute.
        Spacer(Modifier.weight(0.5f))

        Text(
            text = stringResource(R.string.server_error_msg_title),
            modifier = Modifier.padding(horizontal = 18.dp),
            color = AppTheme.colors.primary,
            textAlign = TextAlign.Center,
            style = AppTheme.typography.h2
        )

        // When errorCode is null, the code line is skipped entirely and leaves no gap. Otherwise
        // the number is formatted into the string resource, for example 404.
        errorCode?.let {
            Text(
                text = stringResource(R.string.server_error_msg_code, it),
                modifier = Modifier.padding(top = 8.dp),
                textAlign = TextAlign.Center,
                style = AppTheme.typography.bodySmall.copy(
                    fontStyle = FontStyle.Italic
                )
            )
        }

        // The 0.7 width fraction matches the button, so the text block and the button share the
        // same edges.
        Text(
            text = stringResource(R.string.server_error_msg_text),
            modifier = Modifier
                .padding(top = 32.dp)
                .fillMaxWidth(0.7f),
            color = AppTheme.colors.primary,
            textAlign = TextAlign.Center,
            style = AppTheme.typography.body
        )

        Spacer(Modifier.weight(0.7f))

        // Zero elevation gives a flat button, and its height comes from the shared Dimensions.
        Button(
            onClick = { onRetryClicked() },
            modifier = Modifier
                .fillMaxWidth(0.7f)
                .height(Dimensions.buttonHeight),
            shape = RoundedCornerShape(8.dp),
            elevation = ButtonDefaults.buttonElevation(0.dp)
        ) {
            // The button's content, as the preview holder ComposableSingletons$WebViewErrorContentKt keeps it.
            Text(stringResource(R.string.server_error_msg_cta), style = AppTheme.typography.body)
            // contentDescription is null because the icon only decorates the label text next to
            // it.
            Icon(Icons.Default.Autorenew, contentDescription = null, modifier = Modifier.padding(start = 8.dp))
        }

        Spacer(Modifier.weight(1f))
    }
}

@ThemedPreview
@Composable
private fun WebViewErrorContentPreview() {
    // Uses the defaults, so the preview shows no error-code line and the retry click does nothing.
    AppTheme {
        WebViewErrorContent()
    }
}
