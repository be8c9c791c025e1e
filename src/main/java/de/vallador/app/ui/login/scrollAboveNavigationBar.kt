/*
 * Animates the scroll position by the given pixel amount and suspends until done; a negative value
 * scrolls back.
 */
package de.vallador.app.ui.login

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.animateScrollBy

private suspend fun scrollAboveNavigationBar(
    scrollState: ScrollState,
    navigationBarPadding: Float
) {
    scrollState.animateScrollBy(navigationBarPadding)
}
