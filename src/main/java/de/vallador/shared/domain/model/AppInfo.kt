/*
 * Bundles the app variant with the start page action as one value.
 */
package de.vallador.shared.domain.model

data class AppInfo(
    val appVariant: AppVariant,
    val startPageAction: StartPageAction,
)
