/*
 * Holds one composable lambda that emits nothing when invoked.
 */
package de.vallador.app.ui.login

import androidx.compose.runtime.Composable

internal object `ComposableSingletons$SimpleWebViewModalKt` {

    internal val `lambda$1677627192`: @Composable () -> Unit = {
        // Nothing
    }
}
