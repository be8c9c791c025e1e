/*
 * Draws a search text field with a results area under it. The caller owns the query and the
 * predictions. Typing goes out through onQueryChanged, and the caller sends back a new query and a
 * new list. AutoCompleteTextView lays out the field, a divider and a results panel. The panel
 * shows one of four things, depending on showProgress, whether the query has at least three
 * characters and whether predictions is empty. QuerySearch draws the field itself, reports focus
 * changes, shows the soft keyboard when the field gains focus and can request focus once on first
 * composition. Pressing Done clears focus before the caller's callback runs. Tapping a row clears
 * the view's focus before onItemClick runs.
 */
package de.vallador.app.ui.components.autocomplete

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.Image
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import de.vallador.app.R
import de.vallador.app.ui.components.KeyboardAwareFocusableItem
import de.vallador.app.ui.components.ProgressOverlay
import de.vallador.app.ui.login.platform.SearchPlatformEmptyState
import de.vallador.app.ui.theme.AppTheme
import de.vallador.app.ui.utils.CBAccessibilityIdentifiers.PlatformSelection
import de.vallador.app.ui.utils.ObserveAccessibilityState
import dev.jeziellago.compose.markdowntext.AutoSizeConfig
import dev.jeziellago.compose.markdowntext.MarkdownText

/**
 * Generic over the prediction type T. Only itemContent knows how to draw a T; this composable only
 * adds the row, the click handling and the divider around it.
 */
@Composable
fun <T> AutoCompleteTextView(
    modifier: Modifier,
    query: String,
    queryLabel: String,
    contentDescriptionLabel: String,
    showProgress: Boolean = false,
    requestFocusOnInit: Boolean = true,
    onQueryChanged: (String) -> Unit = {},
    predictions: List<T>,
    onDoneActionClick: () -> Unit = {},
    onItemClick: (T) -> Unit = {},
    onClearPressed: () -> Unit = {},
    itemContent: @Composable (item: T, index: Int, total: Int) -> Unit = { _, _, _ -> },
    onFocusChanged: (Boolean) -> Unit = {}
) {
    // The hosting Android view, cleared of focus when a result row is tapped.
    val view = LocalView.current
    // Remembered outside the when, so the list's scroll position is kept even if the panel briefly
    // switches to another branch and back.
    val listState = rememberLazyListState()
    val focusManager = LocalFocusManager.current
    Column(
        modifier = modifier,
    ) {
        // Keyed on onDoneActionClick and focusManager, so the same lambda instance is reused
        // across recompositions until one of them changes. Focus is cleared before the caller's
        // Done action runs.
        val queryWithFocusClear = remember(onDoneActionClick, focusManager) {
            {
                focusManager.clearFocus(false)
                onDoneActionClick()
            }
        }

        // isError uses the same test as the no-results branch below. "ab" with an empty list is
        // not an error, because the prompt shows instead. "abc" with an empty list and no loading
        // marks the field as an error.
        QuerySearch(
            modifier = Modifier.padding(horizontal = 20.dp),
            query = query,
            label = queryLabel,
            contentDescriptionLabel = contentDescriptionLabel,
            isError = !showProgress && query.length >= 3 && predictions.isEmpty(),
            requestFocusOnInit = requestFocusOnInit,
            onDoneActionClick = queryWithFocusClear,
            onClearPressed = onClearPressed,
            onQueryChanged = onQueryChanged,
            onFocusChanged = onFocusChanged,
        )

        // The 12dp top padding spaces this divider from the field above.
        HorizontalDivider(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp),
            color = AppTheme.colors.primary7,
        )

        // weight(1f) gives the results panel all the height left in the outer Column after the
        // field and the divider.
        Column(
            modifier = Modifier
                .weight(1f)
                .background(AppTheme.colors.onPrimary)
        ) {
            // Branch order decides precedence. Loading wins over everything, then a short query,
            // then no results. So showProgress true with query "a" still shows the progress
            // overlay, not the prompt.
            when {
                showProgress -> ProgressOverlay()
                // Under three characters, the empty-state prompt is shown whatever predictions
                // holds.
                query.length < 3 -> {
                    SearchPlatformEmptyState()
                }

                // Reached only when not loading, the query has at least three characters and the
                // list is empty.
                predictions.isEmpty() -> {
                    // Vertical scrolling keeps the image and both texts reachable when they are
                    // taller than the panel.
                    Column(
                        modifier = Modifier.verticalScroll(rememberScrollState())
                    ) {
                        Image(
                            painter = painterResource(R.drawable.ic_search_no_data),
                            contentDescription = null,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 16.dp)
                                .padding(horizontal = 20.dp)
                                .semantics {
                                    testTag =
                                        PlatformSelection.SearchScreen.NO_RESULTS_IMAGE.fullIdentifier
                                },
                            contentScale = ContentScale.FillWidth,
                        )
                        // The query is passed as the format argument of the title string, so the
                        // typed text appears in the message. focusable(true) lets this title take
                        // focus.
                        MarkdownText(
                            markdown = stringResource(R.string.msg_platform_search_no_data_title, query),
                            modifier = Modifier
                                .fillMaxWidth()
                                .focusable(true)
                                .padding(horizontal = 20.dp)
                                .semantics {
                                    testTag =
                                        PlatformSelection.SearchScreen.NO_RESULTS_TITLE.fullIdentifier
                                },
                            style = AppTheme.typography.body.copy(
                                color = AppTheme.colors.primary,
                                textAlign = TextAlign.Start,
                            ),
                            disableLinkMovementMethod = true,
                        )
                        // Second paragraph of the no-results message, with no format argument.
                        MarkdownText(
                            markdown = stringResource(R.string.msg_platform_search_no_data),
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(start = 20.dp, top = 16.dp, end = 20.dp)
                                .semantics {
                                    testTag =
                                        PlatformSelection.SearchScreen.NO_RESULTS_TEXT.fullIdentifier
                                },
                            style = AppTheme.typography.body.copy(
                                color = AppTheme.colors.primary,
                                textAlign = TextAlign.Start,
                            )
                        )
                    }
                }

                else                                 ->
                    LazyColumn(
                        modifier = Modifier
                            .padding(horizontal = 16.dp)
                            .semantics {
                                testTag =
                                    PlatformSelection.SearchScreen.SEARCH_RESULTS.fullIdentifier
                            },
                        state = listState
                    ) {
                        if (predictions.isNotEmpty()) {
                            // Items are addressed by position with no keys, and a null contentType
                            // puts every row in the same content type.
                            items(
                                count = predictions.size,
                                contentType = { null }
                            ) { index ->
                                val item = predictions[index]
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable {
                                            // The view's focus is cleared first, so the search
                                            // field is no longer focused when the caller handles
                                            // the selection.
                                            view.clearFocus()
                                            onItemClick(item)
                                        }
                                        .padding(horizontal = 4.dp, vertical = 10.dp),
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.Top
                                ) {
                                    // The index is passed one-based with the list size. The first
                                    // of five rows gets (item, 1, 5) and the last gets (item, 5,
                                    // 5).
                                    itemContent(item, index + 1, predictions.size)
                                }
                                // A faint divider follows every row, including the last one.
                                HorizontalDivider(
                                    modifier = Modifier.padding(horizontal = 4.dp),
                                    color = AppTheme.colors.background1.copy(alpha = 0.3f)
                                )
                            }
                        }
                    }
            }
        }
    }
}

/**
 * Renders the single-line search field. It reports each focus change to the caller and shows the
 * keyboard whenever the field gains focus. Its clear button is offered only while the query is
 * non-empty; it calls onClearPressed and then puts focus back on the field. If requestFocusOnInit
 * is set, it asks for focus once when it first enters composition.
 */
@Composable
fun QuerySearch(
    modifier: Modifier = Modifier,
    query: String,
    label: String,
    contentDescriptionLabel: String,
    isError: Boolean,
    requestFocusOnInit: Boolean,
    onDoneActionClick: () -> Unit = {},
    onClearPressed: () -> Unit = {},
    onQueryChanged: (String) -> Unit,
    onFocusChanged: (Boolean) -> Unit = {}
) {
    // This instance is shared by the focusRequester modifier, the clear button's click handler and
    // the initial-focus effect in the same composition.
    val focusRequester = FocusRequester()
    val keyboardController = LocalSoftwareKeyboardController.current
    // Mirrors the field's latest focus state as reported by onFocusChanged.
    var isFocused by remember {
        mutableStateOf(false)
    }
    var useNativeAccessibility by remember { mutableStateOf(false) }
    // The callback receives whether TalkBack is enabled and stores it in useNativeAccessibility.
    ObserveAccessibilityState { isTalkBackEnabled ->
        useNativeAccessibility = isTalkBackEnabled
    }

    TextField(
        modifier = modifier
            .fillMaxWidth()
            .focusRequester(focusRequester)
            .onFocusChanged {
                // Runs on each focus change. The caller is told about both gaining and losing
                // focus, but the keyboard is only ever shown here, never hidden.
                isFocused = it.isFocused
                onFocusChanged(isFocused)
                if (isFocused) {
                    keyboardController?.show()
                }
            }
            .semantics {
                testTag =
                    PlatformSelection.MainScreen.SEARCH_FIELD.fullIdentifier
                // The semantics description comes from contentDescriptionLabel, separate from the
                // visible markdown label.
                contentDescription = contentDescriptionLabel
            },
        readOnly = false,
        value = query,
        onValueChange = onQueryChanged,
        textStyle = AppTheme.typography.body,
        label = {
            MarkdownText(
                markdown = label,
                modifier = Modifier,
                linkColor = AppTheme.colors.primary.copy(alpha = 0.6f),
                autoSizeConfig = AutoSizeConfig(10, 16, 1),
                disableLinkMovementMethod = true,
                linkifyMask = 0,
            )
        },
        leadingIcon = {
            Icon(imageVector = Icons.Default.Search, contentDescription = null)
        },
        trailingIcon = {
            if (query.isNotEmpty()) {
                // Present only while the query has text. After onClearPressed runs, focus is
                // requested again so the user can keep typing.
                KeyboardAwareFocusableItem(
                    modifier = Modifier,
                    onClick = {
                        onClearPressed()
                        focusRequester.requestFocus()
                    }
                ) {
                    Icon(imageVector = Icons.Default.Clear, contentDescription = null)
                }
            }
        },
        isError = isError,
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Text,
            imeAction = ImeAction.Done
        ),
        keyboardActions = KeyboardActions(onDone = { onDoneActionClick() }),
        singleLine = true,
        shape = RoundedCornerShape(8.dp),
        colors = TextFieldDefaults.colors(
            focusedTextColor = AppTheme.colors.primary,
            unfocusedTextColor = AppTheme.colors.primary,
            focusedContainerColor = AppTheme.colors.primary5.copy(alpha = 0.15f),
            unfocusedContainerColor = AppTheme.colors.primary5.copy(alpha = 0.15f),
            errorContainerColor = AppTheme.colors.primary5.copy(alpha = 0.15f),
            focusedLeadingIconColor = AppTheme.colors.primary,
            unfocusedLeadingIconColor = AppTheme.colors.primary,
            focusedTrailingIconColor = AppTheme.colors.primary,
            unfocusedTrailingIconColor = AppTheme.colors.primary,
            errorTrailingIconColor = AppTheme.colors.primary,
            focusedLabelColor = AppTheme.colors.background5,
        ),
    )

    // Keyed on Unit, so this runs once when QuerySearch enters composition. Later changes to
    // requestFocusOnInit have no effect, and disposal does nothing.
    DisposableEffect(key1 = Unit) {
        if (requestFocusOnInit) {
            focusRequester.requestFocus()
        }
        onDispose { }
    }
}

/**
 * Preview wrapper that renders only the app theme with empty content.
 */
@Preview
@Composable
fun QuerySearchPreview() {
    AppTheme {
    }
}

/**
 * Preview on a light background that renders the app theme with empty content.
 */
@Preview(showBackground = true, backgroundColor = 0xFFFAFAFA)
@Composable
private fun AutoCompleteTextViewPreview() {
    AppTheme {
    }
}
