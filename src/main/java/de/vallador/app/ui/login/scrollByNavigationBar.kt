/*
 * Animates scrollState by the receiver's pixel amount and suspends until done, so 48f scrolls 48
 * pixels further.
 */
package de.vallador.app.ui.login

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.animateScrollBy

internal suspend fun (Float).scrollByNavigationBar(scrollState: ScrollState) = scrollState.animateScrollBy(this)
