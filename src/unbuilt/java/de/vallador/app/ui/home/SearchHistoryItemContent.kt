/*
 * Draws one search-history row in a lazy list as a swipeable card that shows the stored query
 * text. Swiping from end to start reveals a delete icon on an error-coloured background. Tapping
 * the text copies the entry into both query states and raises shouldRequest, so whatever observes
 * those states can run the search. The caller's index selects the entry in items, and that entry
 * must be a String.
 */
package de.vallador.app.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.semantics.CollectionItemInfo
import androidx.compose.ui.semantics.collectionItemInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.charlex.compose.RevealDirection
import de.charlex.compose.RevealState
import de.charlex.compose.RevealSwipe
import de.charlex.compose.rememberRevealState
import de.vallador.app.ui.theme.AppTheme

public class SearchHistoryItemContent(
  private val items: List<Any?>,
  private val onHistoryItemRemoved: (String) -> Unit,
  private val query: MutableState<String>,
  private val queryToSearch: MutableState<String>,
  private val shouldRequest: MutableState<Boolean>,
) {
  @Composable
  public operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    // The cast fails if the entry at index is not a non-null String, and an index outside the list
    // throws as well.
    val historyItem = items[index] as String
    // With only EndToStart allowed, only the end-side delete content can be revealed.
    val revealState: RevealState =
        rememberRevealState(directions = setOf(RevealDirection.EndToStart))
    RevealSwipe(modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp).let { outer ->
        outer.focusProperties {
          canFocus = false
        }
    }.let { outer ->
        outer.semantics {
          // Tells accessibility services this row sits at position index in a single-column list.
          collectionItemInfo = CollectionItemInfo(rowIndex = index, rowSpan = 1, columnIndex = 0,
              columnSpan = 1)
        }
    }, backgroundStartActionLabel = null, backgroundEndActionLabel = null,
        // Swiping the item away and tapping the revealed background removes it from the history
        onBackgroundEndClick = { onHistoryItemRemoved(historyItem) }, closeOnContentClick = false,
        shape =
        MaterialTheme.shapes.large, backgroundCardStartColor =
        AppTheme.colors.background, backgroundCardEndColor =
        AppTheme.colors.error, card =
        { shape, content ->
          Card(shape = shape, elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
              content = content)
        }, state = revealState, hiddenContentEnd =
        {
          Icon(modifier = Modifier, imageVector = Icons.Default.Delete, contentDescription = "remove")
        }, content =
        { _ ->
          androidx.compose.material3.Text(modifier = Modifier.fillMaxWidth().clickable {
            // All three states are written on every tap: query and queryToSearch both take the
            // history text, and shouldRequest becomes true.
            query.value = historyItem
            queryToSearch.value = historyItem
            shouldRequest.value = true
          }, text = historyItem)
        })
  }
}
