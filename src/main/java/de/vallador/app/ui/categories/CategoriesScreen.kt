/*
 * Renders the category list from the view model's state as an expandable list with
 * pull-to-refresh. CategoriesScreen collects viewState and passes the categories and isLoading
 * flag into CollapsableLazyColumn, which draws one header per category and, for expanded ones, its
 * subcategory rows. Tapping a header with no subcategories reports that category through
 * onCategorySelected. Tapping any other header only sends a CollapseStateChanged event back to the
 * view model, so the list reshapes once a new state arrives. Focus moves to the list after loading
 * ends with a non-empty result.
 */
package de.vallador.app.ui.categories

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import de.vallador.app.R
import de.vallador.app.ui.theme.AppTheme
import de.vallador.app.ui.utils.CBAccessibilityIdentifiers
import de.vallador.shared.ui.categories.CategoriesContract
import de.vallador.shared.ui.categories.CategoriesViewModel
import de.vallador.shared.ui.categories.Category

/**
 * Keeps no collapse state of its own: every expanded or collapsed flag comes from
 * viewModel.viewState, and every toggle goes back to the view model as an event.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CategoriesScreen(
    modifier: Modifier = Modifier,
    viewModel: CategoriesViewModel,
    onRefreshInvoked: () -> Unit,
    onCategorySelected: (name: String, url: String) -> Unit
) {
    // remember keeps one requester across recompositions, so the instance attached through the
    // modifier is the same one the effect later asks for focus.
    val focusRequester = remember { FocusRequester() }
    // Each new emission of viewState recomposes the screen with fresh categories and loading flag.
    val state by viewModel.viewState.collectAsState()

    // Created here and passed down, so PullToRefreshBox and its indicator share one pull state.
    val pullRefreshState = rememberPullToRefreshState()

    // refreshing is tied to isLoading, so the spinner appears for any load the view model runs,
    // not only for one started by a pull.
    CollapsableLazyColumn(
        modifier = modifier.focusRequester(focusRequester),
        sections = state.categories,
        refreshing = state.isLoading,
        pullRefreshState = pullRefreshState,
        onRefreshInvoked = onRefreshInvoked,
        onCategorySelected = onCategorySelected,
        onCategoryCollapsedStateChanged = { category ->
            viewModel.setEvent(CategoriesContract.Event.CollapseStateChanged(category))
        },
    )

    // Move focus to the list once categories have been loaded
    LaunchedEffect(state.categories.size, state.isLoading) {
        // The effect is keyed on the count and on isLoading, so focus is requested once loading
        // has finished, also when the count did not change.
        if (state.categories.isNotEmpty() && !state.isLoading) {
            focusRequester.requestFocus()
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CollapsableLazyColumn(
    sections: List<Category>,
    onCategorySelected: (name: String, url: String) -> Unit,
    onCategoryCollapsedStateChanged: (item: Category) -> Unit,
    refreshing: Boolean,
    pullRefreshState: PullToRefreshState,
    onRefreshInvoked: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The scroll position lives in this composable and survives recomposition when sections
    // change.
    val listState = rememberLazyListState()
    // Only the right-hand display cutout is padded, for example a notch on the right in landscape;
    // other sides get no cutout inset here.
    val contentPadding = WindowInsets.displayCutout.only(WindowInsetsSides.Right)

    // onRefresh fires once the user pulls past the threshold, but the spinner follows refreshing,
    // so it stays visible until the caller's loading flag turns false.
    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = onRefreshInvoked,
        modifier = modifier,
        state = pullRefreshState,
        indicator = {
            PullToRefreshDefaults.Indicator(
                state = pullRefreshState,
                isRefreshing = refreshing,
                modifier = Modifier.align(Alignment.TopCenter),
                color = AppTheme.colors.platformPrimary,
            )
        },
    ) {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(contentPadding)
                .semantics { testTag = CBAccessibilityIdentifiers.Categories.MainScreen.LIST.fullIdentifier },
            state = listState
        ) {
            // The loop runs over indices rather than items because the index feeds both the item
            // key and the header test tag.
            for (topLevelIndex in sections.indices) {
                val category = sections[topLevelIndex]
                val isCollapsed = category.collapsed
                // Keys depend on position, so if the category order changes a key follows the
                // slot, not the category.
                item(key = "header_$topLevelIndex") {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier =
                            Modifier
                                .clickable {
                                    // A category with no subcategories acts as a direct link. A
                                    // category with subcategories only toggles, so its own URL is
                                    // never reported from the header.
                                    if (category.subcategories.isEmpty()) {
                                        onCategorySelected(category.name, category.url)
                                    } else {
                                        onCategoryCollapsedStateChanged(category)
                                    }
                                }.semantics(mergeDescendants = true) {
                                    // mergeDescendants makes the name and arrow read out as a
                                    // single button.
                                    role = Role.Button
                                    testTag = "${CBAccessibilityIdentifiers.Categories.MainScreen.CATEGORY.fullIdentifier}_$topLevelIndex"
                                },
                    ) {
                        Text(
                            text = category.name,
                            color = AppTheme.colors.primary,
                            style = AppTheme.typography.bodyBold,
                            modifier =
                                Modifier
                                    .padding(horizontal = 16.dp, vertical = 12.dp)
                                    .weight(1f),
                        )
                        // The arrow appears only on headers that can expand, which matches the
                        // toggle branch of the click handler.
                        if (category.subcategories.isNotEmpty()) {
                            Icon(
                                if (isCollapsed) {
                                    // A down arrow on a collapsed header shows that it can open,
                                    // and an up arrow shows that it can close.
                                    Icons.Default.KeyboardArrowDown
                                } else {
                                    Icons.Default.KeyboardArrowUp
                                },
                                modifier =
                                    Modifier
                                        .padding(
                                            end = 16.dp,
                                        ),
                                contentDescription =
                                    if (isCollapsed) {
                                        stringResource(
                                            R.string.accessibility_collapsed,
                                        )
                                    } else {
                                        stringResource(
                                            R.string.accessibility_expanded,
                                        )
                                    },
                                tint = AppTheme.colors.primary,
                            )
                        }
                    }
                    // Only collapsed headers get a full-width divider. An expanded header is
                    // followed by subcategory rows, each with its own indented divider.
                    if (isCollapsed) HorizontalDivider()
                }
                // Collapsed categories emit no subcategory items at all. For example, three
                // categories with only the second expanded and holding four subcategories give 3 +
                // 4 = 7 list items.
                if (!isCollapsed) {
                    itemsIndexed(category.subcategories) { subItemIndex, subcategory ->
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier =
                                Modifier
                                    .clickable {
                                        // Reports the parent category's name together with the subcategory's URL
                                        onCategorySelected(category.name, subcategory.url)
                                    }.padding(vertical = 12.dp)
                                    .semantics {
                                        // subItemIndex restarts at 0 within each category, so the
                                        // suffix is the row's position under its own header.
                                        testTag = "${CBAccessibilityIdentifiers.Categories.MainScreen.SUBCATEGORY.fullIdentifier}_$subItemIndex"
                                    },
                        ) {
                            // The 32 dp spacer indents the subcategory text, and the divider below
                            // starts at the same 32 dp so the two line up.
                            Spacer(Modifier.size(32.dp))
                            Text(
                                text =
                                    if (subcategory.name == "ALL_OFFERS_TAG") {
                                        // A subcategory whose name is exactly "ALL_OFFERS_TAG"
                                        // shows the localized all-offers title. Every other name
                                        // is shown as it arrives.
                                        stringResource(R.string.lbl_all_category_offers_title)
                                    } else {
                                        subcategory.name
                                    },
                                color = AppTheme.colors.primary_1,
                                style = AppTheme.typography.body,
                                modifier = Modifier.weight(1f),
                            )
                        }
                        // Drawn inside the subcategory item, so each subcategory row ends with its
                        // own divider.
                        HorizontalDivider(modifier = Modifier.padding(start = 32.dp))
                    }
                }
            }
        }
        // The message shows only when loading has ended and the list is empty, so it does not
        // flash during a refresh. It is drawn after the LazyColumn inside the box, centered on top
        // of the empty list.
        if (sections.isEmpty() && !refreshing) {
            Text(
                text = stringResource(R.string.msg_generic_error_refreshing),
                textAlign = TextAlign.Center,
                modifier =
                    Modifier
                        .padding(horizontal = 30.dp)
                        .align(Alignment.Center)
                        .semantics {
                            testTag = CBAccessibilityIdentifiers.Categories.MainScreen.NO_DATA.fullIdentifier
                        },
            )
        }
    }
}

@Preview
@Composable
private fun CategoriesScreenPreview() {
    AppTheme {
    }
}
