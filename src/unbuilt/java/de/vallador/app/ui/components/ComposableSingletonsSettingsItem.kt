/*
 * Keeps one composable lambda that draws SettingsItem with fixed sample arguments and an empty
 * trailing lambda.
 */
package de.vallador.app.ui.components

import androidx.compose.runtime.Composable

internal object `ComposableSingletons$SettingsItemKt` {
    internal val `lambda$-1423385111`: @Composable () -> Unit = {
        SettingsItem("Settings item", "", null, true) {}
    }
}
