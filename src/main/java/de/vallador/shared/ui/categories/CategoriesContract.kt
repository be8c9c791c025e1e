/*
 * Declares the categories screen's state (loading flag plus category list) and the events it
 * handles; the view model reduces these.
 */
package de.vallador.shared.ui.categories

import de.vallador.shared.ui.base.ViewEvent
import de.vallador.shared.ui.base.ViewSideEffect
import de.vallador.shared.ui.base.ViewState

sealed class CategoriesContract {

    data class State(
        val isLoading: Boolean = false,
        val categories: List<Category> = listOf()
    ) : ViewState

    sealed class Event : ViewEvent {
        /**
         * Carries the tapped category, matched against list entries by data-class equality.
         */
        data class CollapseStateChanged(val category: Category) : Event()
        data object GetCategories : Event()
    }

    sealed class Effect : ViewSideEffect
}
