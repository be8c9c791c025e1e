package de.vallador.app.ui.utils

import androidx.compose.runtime.Composable
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner

/**
 * Composable function that creates or retrieves a [ViewModel] using a custom factory with
 * a [SavedStateHandle].
 *
 * @param factory A lambda that takes a [SavedStateHandle] and returns a new instance of type [T].
 * @return An instance of type [T], which is a subtype of [ViewModel].
 * @throws IllegalStateException if the [ViewModelStoreOwner] is null.
 */
@Composable
inline fun <reified T : ViewModel> rememberViewModel(
    crossinline factory: (SavedStateHandle) -> T
): T {
    // Throws IllegalStateException when the composition provides no ViewModelStoreOwner.
    val viewModelStoreOwner = checkNotNull(LocalViewModelStoreOwner.current)
    // A new factory is built on every call, but the provider calls create only when the store
    // holds no T yet, so factory runs once per owner.
    val viewModelFactory = object : ViewModelProvider.Factory {
        override fun <VM : ViewModel> create(modelClass: Class<VM>, extras: CreationExtras): VM {
            val savedStateHandle = extras.createSavedStateHandle()
            // This unchecked cast holds only because get requests T::class.java, making VM equal
            // to T.
            return factory(savedStateHandle) as VM
        }
    }
    return ViewModelProvider(viewModelStoreOwner, viewModelFactory).get(T::class.java)
}
