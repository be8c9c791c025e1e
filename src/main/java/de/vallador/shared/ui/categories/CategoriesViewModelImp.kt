/*
 * Loads categories from the use case at construction and on GetCategories, setting the loading
 * flag around the call; collapse events rewrite the held list.
 */
package de.vallador.shared.ui.categories

import de.vallador.shared.domain.GetCategoriesUsecase
import kotlinx.coroutines.launch

class CategoriesViewModelImp(private val getCategoriesUsecase: GetCategoriesUsecase) :
    CategoriesViewModel() {

    init {
        requestGetCategories()
    }

    override fun setInitialState(): CategoriesContract.State {
        return CategoriesContract.State(true)
    }

    override fun handleEvents(event: CategoriesContract.Event) {
        when (event) {

            is CategoriesContract.Event.GetCategories -> {
                requestGetCategories()
            }

            is CategoriesContract.Event.CollapseStateChanged -> {
                // Toggle the selected category and collapse all others
                setState {
                    copy(
                        categories = this.categories.map {
                            // Equality compares every field, so the event must carry the list's
                            // current copy; e.g. tapping an entry with collapsed=false yields
                            // collapsed=true. Subcategories are left unchanged.
                            it.copy(collapsed = event.category != it || !event.category.collapsed)
                        }
                    )
                }
            }

        }
    }

    private fun requestGetCategories() {
        viewModelScope.launch {
            setState { copy(isLoading = true) }
            val data = getCategoriesUsecase.invoke()
            // Replaces the whole list, so any earlier expanded state is lost.
            setState { copy(isLoading = false, categories = data) }
        }
    }

}
