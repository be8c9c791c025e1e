/*
 * Animates scrollState by the receiver's pixel amount and suspends until done, so -24f scrolls
 * back 24 pixels.
 */
package de.vallador.app.ui.login

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.animateScrollBy

internal suspend fun (Float).scrollByNavigationBarPadding(scrollState: ScrollState) = scrollState.animateScrollBy(this)
