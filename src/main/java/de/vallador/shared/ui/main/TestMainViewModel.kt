/*
 * Subclasses MainViewModel so that its state starts from a fixed value and incoming events do
 * nothing.
 */
package de.vallador.shared.ui.main

class TestMainViewModel : MainViewModel() {
    override fun setInitialState(): MainContract.State {
        // Starts logged out, without onboarding.
        return MainContract.State(
            isLoggedIn = false,
            shouldShowOnBoarding = false
        )
    }

    override fun handleEvents(event: MainContract.Event) {
    }
}
