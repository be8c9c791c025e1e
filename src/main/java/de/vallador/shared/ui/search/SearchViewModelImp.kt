/*
 * Keeps the search screen's state in sync with two flows and passes user events on to the history
 * use cases. On construction it collects the search history and the selected platform in
 * viewModelScope, copying each emission into state. Events only call use cases and never set state
 * directly.
 */
package de.vallador.shared.ui.search

import de.vallador.shared.data.network.login.PlatformData
import de.vallador.shared.domain.AddQueryToHistoryUsecase
import de.vallador.shared.domain.GetSelectedPlatformUsecase
import de.vallador.shared.domain.RemoveQueryFromHistoryUsecase
import de.vallador.shared.domain.SearchHistoryUsecase
import de.vallador.shared.ui.search.SearchContract.Event
import de.vallador.shared.ui.search.SearchContract.State
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class SearchViewModelImp(
    searchHistoryUsecase: SearchHistoryUsecase,
    getSelectedPlatformUsecase: GetSelectedPlatformUsecase,
    private val addQueryToHistoryUsecase: AddQueryToHistoryUsecase,
    private val removeQueryFromHistoryUsecase: RemoveQueryFromHistoryUsecase,
) : SearchViewModel() {

    init {
        searchHistoryUsecase()
            .onEach { history ->
                setState { copy(history = history ?: listOf()) }
            }
            .launchIn(viewModelScope)

        getSelectedPlatformUsecase()
            .onEach { platform: PlatformData? ->
                platform?.let {
                    // The search URL is the platform's address with its protocol, with "/search"
                    // appended.
                    setState { copy(searchUrl = "${platform.urlWithProtocol}/search") }
                }
            }
            .launchIn(viewModelScope)
    }
    override fun setInitialState() = State(history = listOf())
    /**
     * This class sets state only in the collectors started in init.
     */
    override fun handleEvents(event: Event) {
        when(event) {
            is Event.Search -> addQueryToHistoryUsecase(event.query)
            is Event.RemoveFromHistory -> removeQueryFromHistoryUsecase(event.query)
        }
    }
}
