/*
 * Holds ready-made composable lambdas for the autocomplete field: icons for clearing and
 * searching, and sample setups of QuerySearch and AutoCompleteTextView whose callbacks do nothing.
 * The sample AutoCompleteTextView receives a two-entry PlatformData list and uses the item lambda
 * in this same object as its itemUI, so each result row is drawn by SearchItemResult.
 */
package de.vallador.app.ui.components.autocomplete

import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import de.vallador.app.R
import de.vallador.app.ui.components.SearchItemResult
import de.vallador.app.ui.theme.AppTheme
import de.vallador.shared.data.network.login.PlatformData

internal object `ComposableSingletons$AutoCompleteTextViewKt` {
  /**
   * The Boolean argument is ignored, so the icon looks the same in either state; its spoken label
   * comes from string resources.
   */
  internal val `lambda$2080306869`: @Composable (Boolean) -> Unit = { _ ->
    Icon(
        imageVector = Icons.Filled.Close,
        contentDescription = stringResource(R.string.accessibility_clear_search),
        tint = AppTheme.colors.primary.copy(alpha = 0.6f),
    )
  }

  /**
   * A null content description marks this icon as decorative, so accessibility services skip it.
   */
  internal val `lambda$_251943147`: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Search,
        contentDescription = null,
        tint = AppTheme.colors.primary.copy(alpha = 0.6f),
    )
  }

  /**
   * Every callback is empty, so typing or searching leaves currentQuery at its empty value.
   */
  internal val `lambda$438997517`: @Composable () -> Unit = {
    QuerySearch(
        modifier = Modifier.wrapContentHeight(),
        inputType = "text",
        labelText = "Title",
        currentQuery = "",
        isPassword = false,
        enableBack = false,
        onSearch = {},
        onBack = {},
        onQueryChange = {},
        onOpenChange = {},
    )
  }

  /**
   * The index arguments are discarded, so every row gets SearchItemResult(item, 0, 2) whatever its
   * position.
   */
  internal val `lambda$1137294813`: @Composable (PlatformData, Int, Int) -> Unit = { item, _, _ ->
    SearchItemResult(item, 0, 2)
  }

  /**
   * With value fixed at "abc" and an empty onValueChange, the field keeps showing "abc" after any
   * input.
   */
  internal val `lambda$1511836927`: @Composable () -> Unit = {
    val list = listOf(
        PlatformData(
            id = 1,
            baseUrl = "https://platform1.com",
            name = "Platform 1",
            shortName = "P1",
        ),
        PlatformData(
            id = 2,
            baseUrl = "https://platform2.com",
            name = "Platform 2",
            shortName = "P2",
        ),
    )
    AutoCompleteTextView(
        modifier = Modifier,
        value = "abc",
        placeholder = "Search",
        label = "label",
        onValueChange = {},
        searchItems = list,
        onSearchItemSelect = {},
        itemUI = `ComposableSingletons$AutoCompleteTextViewKt`.`lambda$1137294813`,
    )
  }

  // Item content that renders nothing.
  internal val `lambda$1977256186`: @Composable (Any?, Int, Int) -> Unit = { _, _, _ ->
  }
}
