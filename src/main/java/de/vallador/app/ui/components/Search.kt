/*
 * Shows an autocomplete text field that fills its box, keeps the typed query as local state, and
 * passes edits, item selections and focus changes to the caller. The caller owns the list of
 * results and the progress flag. Typing first updates the local text and then calls
 * onQueryChanged, so new results come back only through the result parameter.
 */
package de.vallador.app.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import de.vallador.app.ui.components.autocomplete.AutoCompleteTextView
import de.vallador.app.ui.theme.AppTheme

@Composable
fun <T> Search(
  modifier: Modifier,
  result: List<T>,
  queryLabel: String,
  contentDescriptionLabel: String,
  searchInProgress: Boolean,
  requestFocusOnInit: Boolean = true,
  onItemSelected: (T) -> Unit,
  onFocusChanged: (Boolean) -> Unit = {},
  onQueryChanged: (String) -> Unit,
  itemContent: @Composable (item: T, itemsCount: Int, position: Int) -> Unit = { _, _, _ -> }
) {
  // The query text lives here, not in the caller. It is kept across recompositions but starts
  // empty again if Search leaves composition.
  val state = remember { mutableStateOf("") }
  Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
    // Each callback wrapper is remembered and keyed on the callback it wraps. It is rebuilt only
    // when that callback changes, so the field gets the same function instance across
    // recompositions.
    AutoCompleteTextView(
      modifier = Modifier.fillMaxWidth(),
      query = state.value,
      queryLabel = queryLabel,
      contentDescriptionLabel = contentDescriptionLabel,
      onQueryChanged = remember(onQueryChanged) {
        {
          // The local state is set before the callback runs, so the field shows the new text
          // whatever the caller does with it.
          state.value = it
          onQueryChanged(it)
        }
      },
      showProgress = searchInProgress,
      predictions = result,
      onItemClick = remember(onItemSelected) {
        {
          onItemSelected(it)
        }
      },
      requestFocusOnInit = requestFocusOnInit,
      onClearPressed = remember { { state.value = "" } },
      itemContent = itemContent,
      onFocusChanged = onFocusChanged
    )
  }
}

@Composable
@ThemePreviews
private fun SearchPreview() {
  AppTheme {
    Box(
      modifier = Modifier
        .fillMaxSize()
        .padding(paddingMedium),
      contentAlignment = Alignment.TopStart
    ) {
      // The preview sets searchInProgress to true, so the progress state is shown together with
      // three fixed string items.
      Search(
        onItemSelected = {},
        modifier = Modifier.fillMaxWidth(),
        result = listOf("A", "B", "C"),
        searchInProgress = true,
        onQueryChanged = {},
        queryLabel = "Input",
        contentDescriptionLabel = "Search Merchant by Name",
        itemContent = { item: String, _, _ ->
          Row(
            modifier = Modifier
              .padding(paddingSmall)
              .fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
          ) {
            Text(
              text = item,
              modifier = Modifier.padding(paddingSmall)
            )
          }
        }
      )
    }
  }
}
