/*
 * Keeps two composable lambdas: an empty three-argument slot, and a Search call with one sample
 * platform and no-op callbacks.
 */
package de.vallador.app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import de.vallador.shared.data.network.login.PlatformData

internal object `ComposableSingletons$SearchKt` {
    // Empty content slot.
    internal val `lambda$-636760395`: @Composable (Any?, Int, Int) -> Unit = { _, _, _ -> }

    /**
     * Both callbacks are wrapped in remember, so the same function instances are passed on every
     * recomposition and are not seen as changed arguments.
     */
    internal val `lambda$-486198331`: @Composable () -> Unit = {
        Search(
            Modifier,
            listOf(PlatformData(1, "https://platform1.com", "Platform 1", "P1")),
            "Search",
            "contentDescriptionLabel",
            false,
            onPlatformSelected = remember { { _: PlatformData -> } },
            onQueryChange = remember { { _: String -> } },
        )
    }
}
