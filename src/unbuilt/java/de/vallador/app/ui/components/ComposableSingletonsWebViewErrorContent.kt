/*
 * Keeps two composable lambdas as object fields: a row-scoped label with an icon, and a
 * WebViewErrorContent call with the value 404.
 */
package de.vallador.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Autorenew
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.vallador.app.R
import de.vallador.app.ui.theme.AppTheme

internal object `ComposableSingletons$WebViewErrorContentKt` {
    /**
     * Text and icon sit side by side in the calling row; the 8dp start padding separates the icon
     * from the text, and a null contentDescription leaves the icon unannounced by accessibility
     * services.
     */
    internal val `lambda$1646412816`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.server_error_msg_cta), style = AppTheme.typography.body)
        Icon(Icons.Default.Autorenew, contentDescription = null, modifier = Modifier.padding(start = 8.dp))
    }
    internal val `lambda$-1829319375`: @Composable () -> Unit = {
        WebViewErrorContent(404)
    }
}
