/*
 * Events sent via setEvent flow to handleEvents, setState replaces state through reducers, and
 * setEffect queues one-off effects for the view.
 */
package de.vallador.shared.ui.base

import de.vallador.shared.platform.CFlow
import de.vallador.shared.platform.CMutableStateFlow
import de.vallador.shared.platform.CStateFlow
import de.vallador.shared.platform.wrap
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

abstract class BaseViewModel<Event : ViewEvent, UiState : ViewState, Effect : ViewSideEffect> : ViewModel() {

    private val initialState : UiState by lazy { setInitialState() }

    abstract fun setInitialState(): UiState

    /**
     * Lazy so the abstract setInitialState runs on first state access, not during the base
     * constructor.
     */
    private val _viewState: CMutableStateFlow<UiState> by lazy { CMutableStateFlow(initialState) }
    val viewState: CStateFlow<UiState> by lazy { _viewState }

    /**
     * With no replay, an event emitted before the collector subscribes is dropped.
     */
    private val _event: MutableSharedFlow<Event> = MutableSharedFlow()

    /**
     * Rendezvous channel: each send waits for a receiver, and each effect reaches one collector
     * only.
     */
    private val _effect: Channel<Effect> = Channel()
    val effect: CFlow<Effect> = _effect.receiveAsFlow().wrap()

    /**
     * Must stay below _event, since initializers run in declaration order.
     */
    init {
        subscribeToEvents()
    }

    fun setEvent(event: Event) {
        viewModelScope.launch { _event.emit(event) }
    }

    fun setState(reducer: UiState.() -> UiState) {
        val newState = viewState.value.reducer()
        _viewState.value = newState
    }

    private fun subscribeToEvents() {
        viewModelScope.launch {
            _event.collect { handleEvents(it) }
        }
    }

    fun setEffect(effect: Effect) {
        viewModelScope.launch { _effect.send(effect) }
    }

    protected abstract fun handleEvents(event: Event)
}
