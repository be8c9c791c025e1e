/*
 * Keeps a fixed composable lambda that shows LanguageSelectionDialog with English as the only
 * language and buttons and dismissal that do nothing.
 */
package de.vallador.app.ui.settings

import androidx.compose.ui.res.stringResource
import de.vallador.app.R

@kotlin.jvm.JvmField
internal val languageSelectionDialogContent: @androidx.compose.runtime.Composable () -> Unit = @androidx.compose.runtime.Composable {
  // The subtitle is a fixed English literal, while the title and button labels come from string
  // resources.
  LanguageSelectionDialog(
      title = stringResource(R.string.settings_select_language_label),
      subtitle =
        "Please select one of the following languages to continue",
      primaryButtonLabel = stringResource(R.string.lbl_confirm),
      secondaryButtonLabel = stringResource(R.string.lbl_cancel),
      platformLanguages =
        listOf(
          "en"
        ),
      onSecondaryButtonClick = {

      },
      onPrimaryButtonClick = {

      },
      onDismiss = {

      }
  )
}
