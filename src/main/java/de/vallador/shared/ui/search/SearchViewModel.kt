/*
 * Binds the base view model to the search screen's contract types.
 */
package de.vallador.shared.ui.search

import de.vallador.shared.ui.base.BaseViewModel

abstract class SearchViewModel : BaseViewModel<SearchContract.Event, SearchContract.State, SearchContract.Effect>()
