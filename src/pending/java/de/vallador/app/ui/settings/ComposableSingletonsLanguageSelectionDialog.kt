package de.vallador.app.ui.settings

import androidx.compose.ui.res.stringResource
import de.vallador.app.R

/**
 * Static field holding fixed dialog content. It offers only "en", and its selection, confirm and
 * dismiss callbacks do nothing.
 */
@kotlin.jvm.JvmField
internal val languageSelectionDialogContent: @androidx.compose.runtime.Composable () -> Unit = @androidx.compose.runtime.Composable {
  LanguageSelectionDialog(
      label = stringResource(R.string.settings_select_language_label),
      description =
        "Please select one of the following languages to continue",
      okLabel = stringResource(R.string.lbl_confirm),
      cancelLabel = stringResource(R.string.lbl_cancel),
      languages =
        listOf(
          "en"
        ),
      onSelectionChanged = {

      },
      onOk = {

      },
      onDismiss = {

      }
  )
}
