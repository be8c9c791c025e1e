/*
 * Builds the search screen as a navigation route: a text field, a list of past search terms, and a
 * web page that shows results for the submitted term. The typed text lives in saveable state, and
 * submitting it or tapping a history entry records the term and sets a flag that swaps the history
 * list for a WebPageContent loading the search URL. The web view reports each loaded URL back into
 * local state. Together with the navigator's back history, that URL drives the toolbar's back icon
 * and label, hides the field while the page can go back, and jumps to the home route when a home
 * URL loads. A deep link can prefill and submit a query, and reselecting the route starts focus
 * effects.
 */
package de.vallador.app.ui.home

import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDeepLink
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.navDeepLink
import androidx.navigation.toRoute
import de.vallador.app.R
import de.vallador.app.ui.components.KeyboardAwareFocusableItem
import de.vallador.app.ui.components.ToolbarComponent
import de.vallador.app.ui.components.WebPageContent
import de.vallador.app.ui.navigation.BaseRoute
import de.vallador.app.ui.navigation.NavigableItem
import de.vallador.app.ui.theme.AppTheme
import de.vallador.app.ui.utils.CBAccessibilityIdentifiers
import de.vallador.app.ui.utils.appendLanguageCode
import de.vallador.app.ui.utils.isPartOfPath
import de.vallador.app.ui.utils.rememberViewModel
import de.vallador.app.ui.webcontent.rememberWebViewNavigator
import de.vallador.shared.ui.home.HomeContract
import de.vallador.shared.ui.home.HomeViewModel
import de.vallador.shared.ui.search.SearchContract
import de.vallador.shared.ui.search.SearchViewModel
import io.ktor.http.decodeURLPart
import kotlinx.serialization.Serializable

object SearchRoute : BaseRoute() {

    /**
     * Route arguments read back in Content through toRoute. reselectedMillis defaults to the time
     * the instance is built, so each new reselection carries a fresh key for the LaunchedEffect
     * below. Content takes a deep-link query from the arguments bundle, not from the query field
     * here.
     */
    @Serializable
    data class RouteData(
        val reselected: Boolean = false,
        val reselectedMillis: Long = System.currentTimeMillis(),
        val query: String = "",
    ) : NavigableItem


    /**
     * Builds a new list on each access. It matches VIEW intents whose URI fits the pattern, and
     * the {query} placeholder fills the "query" argument that Content reads and then removes.
     */
    override val deepLinks: List<NavDeepLink> get() {
        return listOf(
            navDeepLink {
                uriPattern = "cbenefclub://search/?query={query}"
                action = Intent.ACTION_VIEW
            },
        )
    }


    val regex = "^https?://[a-zA-Z0-9.-]+/search\\?s=([^&]+)".toRegex()
    /**
     * Returns the raw, undecoded first capture group, or null when the URL does not match the
     * regex.
     */
    private fun getSearchTerm(url: String): String? {
        val matchResult = regex.find(url)
        matchResult?.let { result ->
            return result.groupValues[1]
        }
        return null
    }


    @Composable
    override fun Content(
        backStackEntry: NavBackStackEntry,
        navController: NavHostController
    ) {
        // Decodes the typed route arguments from the back stack entry. Only reselected and
        // reselectedMillis are used below.
        val routeData = backStackEntry.toRoute<RouteData>()
        val focusManager = LocalFocusManager.current
        // One requester shared by the text field and both reselection effects, so those effects
        // can target the field.
        val focusRequester = remember { FocusRequester() }
        // Written by the field's focus listener, set to false whenever the web page reports a URL,
        // and handed to reselectedFocusEffect.
        var searchFieldIsFocused = remember { mutableStateOf(false) }

        val homeViewModel =
            rememberViewModel<HomeViewModel> { getKoinInstance<HomeViewModel>() }
        val searchViewModel =
            rememberViewModel<SearchViewModel> { getKoinInstance<SearchViewModel>() }

        // Plain remember, not saveable. After recreation it starts empty again, so isResult stays
        // false until the web view reports a URL.
        val currentUrl = remember { mutableStateOf("") }
        // These survive recreation. `searchTerm` is the live field text, `submittedTerm` the last
        // submitted term, and `searchResult` whether the result page replaces the history.
        var searchTerm by rememberSaveable { mutableStateOf("") }
        var submittedTerm by rememberSaveable { mutableStateOf("") }
        var searchResult by rememberSaveable { mutableStateOf(false) }

        // Shared by the toolbar's back handler, both WebPageContent calls and the reselection
        // effects, so all of them see the same back history.
        val webViewNavigator = rememberWebViewNavigator()


        val context = LocalContext.current

        // Home state supplies the cookie list, the error-page switch and the logout event. Search
        // state supplies the history list and searchUrl.
        val homeState = homeViewModel.viewState.collectAsState()
        val searchState = searchViewModel.viewState.collectAsState()

        val onLogout = {
            homeViewModel.setEvent(HomeContract.Event.Logout)
        }
        val onRemoveFromHistory = { historyTerm: String ->
            searchViewModel.setEvent(SearchContract.Event.RemoveFromHistory(historyTerm))
        }

        val url = currentUrl.value
        val canGoBack = webViewNavigator.canGoBack
        // The page shows a search result for a term other than the one last submitted
        val isResult =
            url.isNotEmpty() && !canGoBack && getSearchTerm(url) != null && getSearchTerm(url)?.decodeURLPart() != submittedTerm

        // Runs during composition, so the argument is removed right away. Otherwise every
        // recomposition would apply it again and overwrite what the user typed. An empty query is
        // removed but changes nothing. A query of " tea " sets both terms to "tea" and opens the
        // result page directly.
        if (backStackEntry.arguments?.getString("query") != null) {
            val query = backStackEntry.arguments?.getString("query")
            backStackEntry.arguments?.remove("query")
            if (!query.isNullOrEmpty()) {
                searchTerm = query.trim()
                submittedTerm = query.trim()
                searchResult = true
            }
        }


        // The back icon appears only while the web view has history. Pressing back first steps
        // back inside the page and pops the navigation stack only when the web view has no history
        // left. The back label depends on whether the current URL is under "offer".
        ToolbarComponent(
            title = stringResource(R.string.navigation_item_search),
            showBackIcon = canGoBack,
            showBackLabel = isPartOfPath("offer", url),
            onBackPressed = {
                if (webViewNavigator.canGoBack)
                    webViewNavigator.navigateBack()
                else
                    navController.popBackStack()
            },
            navController = navController
        ) { paddingValues ->
            var isClearIcon = rememberSaveable { mutableStateOf(false) }
            // Evaluated on each composition. Emptying the field, whether by typing or with the
            // clear icon, also resets searchResult, so the body falls back to the history list.
            // Any non-empty text shows the clear icon.
            if (searchTerm.isEmpty()) {
                isClearIcon.value = false
                searchResult = false
            } else if (searchTerm.isNotEmpty()) {
                isClearIcon.value = true
            }

            Column(
                modifier =
                    Modifier.padding(paddingValues),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {

                // The field is composed only while the web view cannot go back. Once the user
                // follows a link inside the results, the field leaves the screen until the web
                // view is back at its first page.
                if (!canGoBack) {
                    // Does nothing on an empty field. `submittedTerm` holds the trimmed,
                    // submitted term that builds the result URL. `searchTerm` keeps the text
                    // exactly as typed.
                    val onEditorAction = {
                        if (searchTerm.isNotEmpty()) {
                            // Setting this flag makes the next composition show the result page
                            // instead of history. The Search event hands the same trimmed term to
                            // SearchViewModel.
                            searchResult = true
                            submittedTerm = searchTerm.trim()
                            searchViewModel.setEvent(SearchContract.Event.Search(searchTerm.trim()))
                        }
                    }
                    // The Done key submits through the same onEditorAction as the leading icon and
                    // then drops focus, which hides the keyboard. The leading and trailing icons
                    // are empty boxes inside KeyboardAwareFocusableItem that serve only as tap
                    // targets.
                    TextField(
                        value = searchTerm,
                        onValueChange = {
                            searchTerm = it
                        },
                        textStyle = AppTheme.typography.body,
                        placeholder = {
                            Text(text = stringResource(R.string.navigation_item_search))
                        },
                        leadingIcon = {
                            KeyboardAwareFocusableItem(
                                onClick = {
                                    onEditorAction()
                                }
                            ) {
                                // Fills the field's height so the whole leading area takes taps
                                // that submit the term.
                                Box(
                                    modifier = Modifier
                                        .fillMaxHeight()
                                        .wrapContentWidth()

                                ) { }
                            }
                        },
                        singleLine = true,
                        maxLines = 1,
                        trailingIcon = {
                            if (isClearIcon.value) {
                                // Shown only while isClearIcon is true. Clearing the text triggers
                                // the reset of searchResult and the icon flag on the next
                                // composition.
                                KeyboardAwareFocusableItem(
                                    onClick = {
                                        searchTerm = ""
                                    }
                                ) {
                                    Box(
                                        modifier = Modifier
                                            .fillMaxHeight()
                                            .wrapContentWidth()

                                    ) { }
                                }
                            }
                        },
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Text,
                        ),
                        keyboardActions = KeyboardActions(
                            onDone = {
                                onEditorAction()
                                focusManager.clearFocus()
                            },

                            ),
                        colors = TextFieldDefaults.colors(
                            focusedTextColor = AppTheme.colors.primary,
                            unfocusedTextColor = AppTheme.colors.primary,
                            focusedLabelColor = AppTheme.colors.primary,
                            focusedContainerColor = AppTheme.colors.primary_9,
                            focusedIndicatorColor = AppTheme.colors.primary,
                            unfocusedIndicatorColor = AppTheme.colors.background_11,
                            unfocusedContainerColor = AppTheme.colors.primary_9,
                            unfocusedTrailingIconColor = AppTheme.colors.background_12,
                            focusedLeadingIconColor = AppTheme.colors.background_12,
                            unfocusedLabelColor = AppTheme.colors.background_12,
                            selectionColors = TextSelectionColors(
                                handleColor = AppTheme.colors.primary,
                                backgroundColor = AppTheme.colors.background_1.copy(alpha = 0.5f)
                            ),
                            cursorColor = Color.Black,
                        ),
                        shape = RoundedCornerShape(0.dp),
                        // The icon boxes fill the field's own height, not the screen's.
                        modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min)
                            .focusRequester(focusRequester)
                            .onFocusChanged {
                                // Keeps the shared focus flag in step with the field's real focus.
                                searchFieldIsFocused.value = it.isFocused
                            }
                            .semantics(mergeDescendants = false) {
                                testTag =
                                    CBAccessibilityIdentifiers.Search.MainScreen.SEARCH_BAR.fullIdentifier
                            }
                    )
                }


                // History shows while nothing is submitted or the field is empty. So clearing the
                // field while results are visible goes straight back to the list.
                if (searchTerm.isEmpty() || !searchResult) {
                    if (searchState.value.history.isEmpty()) {
                        // Shown when the history list is empty. The LazyColumn below is still
                        // composed, with no items.
                        val text = stringResource(R.string.msg_empty_search_history)
                        Text(
                            text = text,
                            modifier = Modifier.align(Alignment.CenterHorizontally)
                                .padding(top = 8.dp).semantics(mergeDescendants = false) {
                                    testTag =
                                        CBAccessibilityIdentifiers.Search.MainScreen.NO_HISTORY.fullIdentifier
                                },
                            style = AppTheme.typography.bodyBold
                        )
                    } else {
                        // Heading above a non-empty history list.
                        val text = stringResource(R.string.lbl_recent)
                        Text(
                            text = text,
                            modifier = Modifier.align(Alignment.CenterHorizontally)
                                .padding(top = 8.dp).semantics(mergeDescendants = false) {
                                    testTag =
                                        CBAccessibilityIdentifiers.Search.MainScreen.NO_HISTORY.fullIdentifier
                                },
                            style = AppTheme.typography.bodyBold
                        )

                        // Gap between the heading and the first history row.
                        Spacer(modifier = Modifier.size(8.dp))
                    }
                    // Renders one row per term in the view model's history, in the order the state
                    // holds them.
                    LazyColumn(
                        modifier = Modifier.semantics(mergeDescendants = false) {
                            testTag =
                                CBAccessibilityIdentifiers.Search.MainScreen.HISTORY_LIST.fullIdentifier
                        }
                    ) {
                        // A row tap sets both terms to the stored entry untrimmed and opens the
                        // result page. Unlike onEditorAction, it sends no Search event.
                        itemsIndexed(searchState.value.history) { _, historyTerm ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        searchTerm = historyTerm
                                        submittedTerm = historyTerm
                                        searchResult = true
                                    },
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    text = historyTerm,
                                    modifier = Modifier.weight(1f),
                                    style = AppTheme.typography.body
                                )
                                // Only sends the removal event. The row disappears once the view
                                // model publishes a history without that term.
                                IconButton(onClick = { onRemoveFromHistory(historyTerm) }) {
                                    Icon(imageVector = Icons.Default.Close, contentDescription = null)
                                }
                            }
                        }
                    }
                } else {
                    // Both branches pass identical arguments. Because they are separate call
                    // sites, Compose treats them as different groups, so a change in isResult
                    // drops one WebPageContent and composes the other fresh, with none of the
                    // first one's remembered state.
                    if (isResult) {
                        // The result URL is `searchUrl` plus "?s=" plus the submitted term,
                        // inserted as is, with the language code appended afterwards. Only the
                        // first cookie is passed, and the cookie is null when the list is empty.
                        WebPageContent(
                            modifier =
                                Modifier
                                    .semantics(mergeDescendants = false) {
                                        testTag =
                                            CBAccessibilityIdentifiers.Search.MainScreen.SEARCH_RESULT.fullIdentifier
                                    },
                            url = "${searchState.value.searchUrl}?s=${submittedTerm}".appendLanguageCode(
                                context
                            ),
                            cookie = homeState.value.cookies.firstOrNull(),
                            onUrlUpdated = {
                                currentUrl.value = it
                                searchFieldIsFocused.value = false
                                if (isPartOfPath("home", it)) {
                                    // Reaching a home URL inside the web view switches to the
                                    // native home route. Popping up to the start destination
                                    // inclusively clears this screen and everything below it from
                                    // the back stack.
                                    navController.navigate(HomeRoute.RouteData()) {
                                        popUpTo(navController.graph.findStartDestination().id) {
                                            inclusive = true
                                        }
                                    }
                                }
                            },
                            onLogoutInvoked = onLogout,
                            navigator = webViewNavigator,
                            showDummyErrorPage = homeState.value.dummyErrorPageEnabled
                        )
                    } else {
                        // Same URL, cookie, callbacks and navigator as the branch above. It is
                        // used while isResult is false, which includes the time before any URL has
                        // been reported.
                        WebPageContent(
                            modifier =
                                Modifier
                                    .semantics(mergeDescendants = false) {
                                        testTag =
                                            CBAccessibilityIdentifiers.Search.MainScreen.SEARCH_RESULT.fullIdentifier
                                    },
                            url = "${searchState.value.searchUrl}?s=${submittedTerm}".appendLanguageCode(
                                context
                            ),
                            cookie = homeState.value.cookies.firstOrNull(),
                            onUrlUpdated = {
                                currentUrl.value = it
                                searchFieldIsFocused.value = false
                                if (isPartOfPath("home", it)) {
                                    // Same home redirect as in the other branch, removing
                                    // everything up to and including the start destination.
                                    navController.navigate(HomeRoute.RouteData()) {
                                        popUpTo(navController.graph.findStartDestination().id) {
                                            inclusive = true
                                        }
                                    }
                                }
                            },
                            onLogoutInvoked = onLogout,
                            navigator = webViewNavigator,
                            showDummyErrorPage = homeState.value.dummyErrorPageEnabled,

                            )
                    }

                }
                // The effects run only when the route was opened as a reselection. Keying the
                // first effect on reselectedMillis restarts it for each new reselection, and its
                // callback empties the field. The second effect restarts whenever the web view's
                // back availability changes.
                if (routeData.reselected) {
                    LaunchedEffect(routeData.reselectedMillis) {
                        reselectedFocusEffect(
                            searchFieldIsFocused,
                            webViewNavigator,
                            focusRequester,
                            onFocusCleared = {
                                searchTerm = ""
                            }
                        )
                    }
                    LaunchedEffect(canGoBack) {
                        canGoBackEffect(webViewNavigator, focusRequester)
                    }
                }
            }
        }
    }


}
