/*
 * Serves a fixed state: setInitialState returns the constructor's state and handleEvents ignores
 * events.
 */
package de.vallador.shared.ui.categories

class TestCategoriesViewModel(val state: CategoriesContract.State) : CategoriesViewModel() {

    override fun setInitialState(): CategoriesContract.State {
        return state
    }

    override fun handleEvents(event: CategoriesContract.Event) {

    }
}
