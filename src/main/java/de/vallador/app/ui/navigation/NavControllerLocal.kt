/*
 * Holds two static composition locals, each holding its own NavHostController; reading either one
 * without a provider throws at once through error().
 */
package de.vallador.app.ui.navigation

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.navigation.NavHostController

val LocalNavHostController = staticCompositionLocalOf<NavHostController> {
    error("no NavHostController provided")
}
/**
 * This is a separate key, so a tabs-level controller can be provided alongside
 * LocalNavHostController.
 */
val TabsLocalNavHostController = staticCompositionLocalOf<NavHostController> {
    error("no NavHostController provided")
}
