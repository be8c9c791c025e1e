/*
 * Shows a full-height modal bottom sheet for searching platforms, driven entirely by the
 * LoginContract.State passed in. Typing goes out through onQueryChanged, and picking a result goes
 * out through onItemSelected, so the caller owns the search logic and feeds back new suggestions.
 * Each state change reruns an effect that announces the result count, or a no-result message, to
 * accessibility services. The drag handle doubles as a toggle that either expands the sheet or
 * dismisses and hides it.
 */
package de.vallador.app.ui.login.platform

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.statusBarsPadding
import de.vallador.app.R
import de.vallador.app.ui.components.KeyboardAwareFocusableItem
import de.vallador.app.ui.components.SearchItemResult
import de.vallador.app.ui.components.Search
import de.vallador.app.ui.theme.AppTheme
import de.vallador.app.ui.utils.announceForAccessibilityWithDelay
import de.vallador.shared.data.network.login.PlatformData
import de.vallador.shared.ui.login.LoginContract
import kotlinx.coroutines.launch

/**
 * The sheet state defaults to skipping the partially expanded stop, so the sheet is only ever
 * hidden or expanded.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SearchPlatformModal(
    state: LoginContract.State,
    onItemSelected: (PlatformData) -> Unit,
    onQueryChanged: (String) -> Unit,
    onDismiss: () -> Unit,
    sheetState: SheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
) {
    val context = LocalContext.current
    // This scope runs the suspend calls to expand() and hide() from the drag handle's click
    // callback.
    val scope = rememberCoroutineScope()
    // The effect restarts whenever the suggestions, the query or the progress flag changes, so
    // each finished search is announced again.
    LaunchedEffect(state.suggestions, state.searchQuery, state.searchInProgress) {
        // The count is announced only after the search has finished; for example, three
        // suggestions produce the count string "3".
        if (state.suggestions.isNotEmpty() && !state.searchInProgress) {
            context.announceForAccessibilityWithDelay(
                message = context.getString(
                    R.string.accessibility_search_result_count,
                    state.suggestions.size.toString()
                ),
                500L
            )
        } else if (state.searchQuery.isNotEmpty() && state.suggestions.isEmpty() && !state.searchInProgress) {
            // An empty query with no suggestions matches neither branch, so opening the sheet or
            // clearing the field announces nothing.
            context.announceForAccessibilityWithDelay(
                context.getString(R.string.accessibility_search_no_search_result, state.searchQuery),
                500L
            )
        }
    }
    // fillMaxHeight together with statusBarsPadding lets the sheet take the full height while
    // staying below the status bar.
    ModalBottomSheet(
        modifier = Modifier
            .fillMaxHeight()
            .statusBarsPadding(),
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = AppTheme.colors.secondary,
        dragHandle = {
            KeyboardAwareFocusableItem(onClick = {
                scope.launch {
                    //check if the sheet is expanded
                    if (sheetState.currentValue == SheetValue.Expanded) {
                        // The caller is told about the dismissal before the hide animation starts,
                        // not after it ends.
                        onDismiss()
                        sheetState.hide() // Then hide the sheet
                    } else {
                        // Because partial expansion is skipped, any state other than Expanded is
                        // treated as collapsed and expanded fully.
                        sheetState.expand()
                    }
                }
            }) {
                // The standard handle is wrapped so that clicking it runs the toggle above.
                BottomSheetDefaults.DragHandle()
            }
        },
    )
    {
        Column(
            modifier = Modifier.fillMaxSize()
        ) {
            // The title is made focusable and marked as a heading so screen readers can stop on it
            // and navigate by headings.
            Text(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .padding(bottom = 16.dp)
                    .focusable()
                    .semantics { heading() },
                text = stringResource(R.string.lbl_platform_search_title),
                textAlign = TextAlign.Center,
                style = AppTheme.typography.bodyBold,
                color = AppTheme.colors.background,
            )
            // Search gets the current suggestions and the progress flag from state, and the
            // trailing lambda draws each row with its index and the total count.
            Search(
                modifier = Modifier,
                result = state.suggestions,
                queryLabel = stringResource(R.string.lbl_search_platform_hint, "portal.example"),
                contentDescriptionLabel = stringResource(R.string.accessibility_search_platform_input_field),
                searchInProgress = state.searchInProgress,
                false,
                onItemSelected = onItemSelected,
                onQueryChanged = onQueryChanged,
            ) { data, itemIndex, totalItems ->
                SearchItemResult(item = data, itemIndex, totalItems)
            }
        }
    }
}

@Preview
@Composable
private fun SearchPlatformModalPreview() {
    AppTheme {
        // With an empty query and no suggestions, the preview triggers no announcement and uses
        // the default sheet state.
        SearchPlatformModal(
            state = LoginContract.State(suggestions = emptyList(), searchQuery = ""),
            onItemSelected = {},
            onQueryChanged = {},
            onDismiss = {},
        )
    }
}
