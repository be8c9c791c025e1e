/*
 * Provides suspend helpers for the search tab: what reselecting the tab does, and refocusing the
 * field once the web results have no back history. It also offers a way to resolve a Koin instance
 * from code that is not a KoinComponent.
 */
package de.vallador.app.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import de.vallador.app.ui.webcontent.WebViewNavigator
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Resolves a [T] from the global Koin container.
 */
inline fun <reified T : Any> getKoinInstance(): T {
    // An anonymous KoinComponent gives access to inject(). Reading value resolves it at once, so
    // each call looks the type up again.
    return object : KoinComponent {
        val value: T by inject()
    }.value
}

/**
 * The search tab was selected again: a result page goes back towards the search field; on the
 * field, a focused field is cleared through [onFocusCleared], an unfocused one gets the focus.
 */
suspend fun reselectedFocusEffect(
    searchFieldIsFocused: MutableState<Boolean>,
    navigator: WebViewNavigator,
    focusRequester: FocusRequester,
    onFocusCleared: () -> Unit,
) {
    // Going back in the web results takes precedence: while history exists, a reselect only
    // navigates back.
    when {
        navigator.canGoBack -> navigator.navigateBack()
        searchFieldIsFocused.value -> onFocusCleared()
        else -> focusRequester.requestFocus()
    }
}

/**
 * Once the results have no page to go back to, the search field is shown again and takes the
 * focus.
 */
suspend fun canGoBackEffect(
    navigator: WebViewNavigator,
    focusRequester: FocusRequester,
) {
    if (!navigator.canGoBack) {
        focusRequester.requestFocus()
    }
}
