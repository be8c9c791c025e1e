/*
 * Keeps fixed composable lambdas for the settings UI: a log-out label drawn with the theme's body
 * style and onPrimary colour, and a SettingsScreen fed fixed state and empty handlers.
 */
package de.vallador.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import de.vallador.app.R
import de.vallador.app.ui.theme.AppTheme
import de.vallador.shared.ui.settings.SettingsContract

/**
 * The RowScope receiver means this lambda can only be passed where row content is expected.
 */
@kotlin.jvm.JvmField
internal val settingsLogOutLabelContent: @androidx.compose.runtime.Composable RowScope.() -> Unit = @androidx.compose.runtime.Composable {Text(
    text = stringResource(R.string.settings_log_out_label),
    style = AppTheme.typography.body,
    color = AppTheme.colors.onPrimary)
}

/**
 * statusBarsPadding keeps the column clear of the status bar, and children stack from the top at
 * the start edge.
 */
@kotlin.jvm.JvmField
internal val settingsScreenContent: @androidx.compose.runtime.Composable () -> Unit = @androidx.compose.runtime.Composable {Column(
  modifier = Modifier.statusBarsPadding(),verticalArrangement = Arrangement.Top,
  horizontalAlignment = Alignment.Start,
  ){
  // Every flag in the state is true and every callback is empty, so the screen shows its logged-in
  // form and any interaction does nothing.
  SettingsScreen(
          state = SettingsContract.State(
              isLoggedIn = true,
              isReferralEnabled = true,
              isMappEnabled = true,
          ),
          onSettingsEvent = { },
          onAppVersionClick = { },
          onInviteReferral = {},
          onAndroidSettings = {},
            onLoginSelected = {},
            onEditProfileSelected = {},
            onMappAliasCallback = {},
            onSelectTheme = {},
            onLogOut = {}

        )
}
}
