/*
 * Exposes a caller-supplied State as the initial state and ignores every event.
 */
package de.vallador.shared.ui.settings.developer

class TestDeveloperOptionsViewModel(
    val state: DeveloperOptionsContract.State
) : DeveloperOptionsViewModel() {
    override fun setInitialState(): DeveloperOptionsContract.State = state

    override fun handleEvents(event: DeveloperOptionsContract.Event) {}
}
