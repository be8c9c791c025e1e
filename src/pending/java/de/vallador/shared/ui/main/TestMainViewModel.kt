package de.vallador.shared.ui.main

class TestMainViewModel : MainViewModel() {
    override fun setInitialState(): MainContract.State {
        // Starts idle, not loading, and with Mgb excluded.
        return MainContract.State(
            loading = false,
            includeMgb = false
        )
    }

    /**
     * Every event is ignored, so nothing here changes state.
     */
    override fun handleEvents(event: MainContract.Event) {
    }
}
