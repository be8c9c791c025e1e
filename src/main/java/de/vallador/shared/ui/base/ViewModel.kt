/*
 * Base for view models, with its own coroutine scope. SupervisorJob keeps one failing child from
 * cancelling the others, and onCleared cancels the scope before the androidx cleanup runs.
 */
package de.vallador.shared.ui.base

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * An androidx ViewModel whose coroutines run on the main thread and end when it is cleared.
 */
open class ViewModel : androidx.lifecycle.ViewModel() {
    val viewModelScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    override fun onCleared() {
        viewModelScope.cancel()
        super.onCleared()
    }
}
