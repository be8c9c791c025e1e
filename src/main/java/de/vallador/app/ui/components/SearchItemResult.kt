/*
 * Shows one platform search result as a column, with the platform's name in bold above its URL.
 * The column carries a spoken description that combines the item's position in the list with both
 * texts. Each text carries its own test tag.
 */
package de.vallador.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.unit.dp

import de.vallador.app.R
import de.vallador.app.ui.theme.AppTheme
import de.vallador.app.ui.utils.CBAccessibilityIdentifiers
import de.vallador.shared.data.network.login.PlatformData

@Composable
fun SearchItemResult(
    item: PlatformData,
    itemIndex: Int,
    totalItems: Int,
) {
    // The localized position phrase is formatted with itemIndex and totalItems exactly as passed
    // in, and the name and URL are appended to it; for example, a call with 2 and 5 produces that
    // phrase followed by ", name url".
    val accessibilityValue = stringResource(R.string.accessibility_search_result_position, itemIndex, totalItems) + ", " + item.name + " " + item.url
    // Because mergeDescendants is false, the two Text children keep their own semantics nodes
    // alongside this description.
    Column(
        modifier = Modifier.semantics(
            mergeDescendants = false,
        ) {
            contentDescription = accessibilityValue
        },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = item.name,
            style = AppTheme.typography.bodyBold,
            modifier = Modifier.semantics(mergeDescendants = false) {
                // UI tests locate the title through this tag.
                testTag = CBAccessibilityIdentifiers.PlatformSelection.MainScreen.SEARCH_ITEM_TITLE.fullIdentifier
            },
            color = AppTheme.colors.primary,
        )
        Text(
            text = item.url,
            style = AppTheme.typography.body,
            modifier = Modifier
                .padding(top = 5.dp)
                .semantics(mergeDescendants = false) {
                    // This tag is distinct from the title's, so tests can find the URL line
                    // separately.
                    testTag = CBAccessibilityIdentifiers.PlatformSelection.MainScreen.SEARCH_ITEM_SUBTITLE.fullIdentifier
                },
            color = AppTheme.colors.primary,
        )
    }
}
