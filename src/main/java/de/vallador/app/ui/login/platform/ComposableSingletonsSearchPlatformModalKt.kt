/*
 * Holds three reusable composable lambdas for the platform search bottom sheet. One draws a drag
 * handle with a spoken label, one renders a single PlatformData result row, and one previews
 * SearchPlatformModal fully expanded over a LoginContract.State with an empty list.
 */
package de.vallador.app.ui.login.platform

import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.SheetValue
import androidx.compose.material3.rememberStandardBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

import de.vallador.app.R
import de.vallador.app.ui.components.SearchItemResult
import de.vallador.shared.data.network.login.PlatformData
import de.vallador.shared.ui.login.LoginContract

public object ComposableSingletonsSearchPlatformModalKt {
        /**
         * The Boolean argument is never read, so the handle looks the same in every case. The
         * description is resolved outside the semantics block because stringResource is composable
         * and cannot run inside that block.
         */
        internal val lambda1038656281_value: @Composable (Boolean) -> Unit = {
                val description = stringResource(R.string.accessibility_hide_search_platform)
                BottomSheetDefaults.DragHandle(
                        modifier = Modifier.semantics {
                                // Screen readers announce this label for the handle instead of a
                                // generic drag control.
                                contentDescription = description
                        }
                )
        }

        /**
         * Passes the three slot arguments straight to SearchItemResult: the platform entry, its
         * position and the total number of results.
         */
        internal val lambda1114785331_value: @Composable (PlatformData, Int, Int) -> Unit = {
                data,
                itemIndex,
                totalItems -> SearchItemResult(item = data, itemIndex, totalItems)
        }

        // Preview with an empty platform list and no-op callbacks
        internal val lambda1132672371_value: @Composable () -> Unit = {
                val state = LoginContract.State(
                        emptyList(),
                        null,
                        false
                )
                SearchPlatformModal(
                        state = state,
                        onQueryChanged = {
                        },
				onDismiss = {
                        },
                        onItemSelected = {
                        },
                        sheetState = rememberStandardBottomSheetState(
                                initialValue = SheetValue.Expanded
                        )
                )
        }
}
