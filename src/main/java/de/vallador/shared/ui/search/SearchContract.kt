/*
 * Contract for the search screen: State holds the query history and a search address, events run a
 * query or drop one from the history, and no effects are defined.
 */
package de.vallador.shared.ui.search

import de.vallador.shared.ui.base.ViewEvent
import de.vallador.shared.ui.base.ViewSideEffect
import de.vallador.shared.ui.base.ViewState

sealed class SearchContract {
    data class State(
        val history: List<String>,
        val searchUrl: String = "",
    ) : ViewState

    sealed class Event : ViewEvent {
        data class Search(val query: String) : Event()
        data class RemoveFromHistory(val query: String) : Event()
    }

    sealed class Effect : ViewSideEffect
}
