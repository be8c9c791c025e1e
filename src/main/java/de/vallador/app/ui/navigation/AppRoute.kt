/*
 * Declares one serializable singleton key for each navigation graph so that each key can act as a
 * type-safe route object in Compose Navigation.
 */
package de.vallador.app.ui.navigation

import kotlinx.serialization.Serializable

/**
 * Графы навигации приложения
 */
sealed class AppRoute {

    @Serializable
    data object BookmarksNavGraph : AppRoute()

    @Serializable
    data object CategoriesNavGraph : AppRoute()

    @Serializable
    data object HomeNavGraph : AppRoute()

    @Serializable
    data object OffersNavGraph : AppRoute()

    @Serializable
    data object SearchNavGraph : AppRoute()
}
