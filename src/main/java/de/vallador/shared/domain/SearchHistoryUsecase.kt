/*
 * Exposes the search history flow. A null list passes through unchanged and stays distinct from an
 * empty one.
 */
package de.vallador.shared.domain

import de.vallador.shared.data.preferences.search.SearchRepository
import kotlinx.coroutines.flow.Flow

class SearchHistoryUsecase(
    private val searchRepository: SearchRepository
) {
    operator fun invoke(): Flow<List<String>?> = searchRepository.searchHistoryFlow
}
