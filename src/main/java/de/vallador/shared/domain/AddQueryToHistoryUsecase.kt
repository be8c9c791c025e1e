/*
 * Passes a search query to SearchRepository to be added to the search history.
 */
package de.vallador.shared.domain

import de.vallador.shared.data.preferences.search.SearchRepository

class AddQueryToHistoryUsecase(
    private val searchRepository: SearchRepository
) {
    operator fun invoke(query: String) = searchRepository.addSearchQueryToHistory(query)
}
