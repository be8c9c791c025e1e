/*
 * Holds shared composable content for the login screen: the login button label, the email and
 * password labels, and three underlined link texts, plus sample renderings of Login. Each lambda
 * is a property created once with the object, so every caller reuses the same instance. The last
 * two entries wrap the two sample Login calls in AppTheme, so those calls render with the app's
 * theme.
 */
package de.vallador.app.ui.login

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import de.vallador.app.R
import de.vallador.app.ui.theme.AppTheme
import de.vallador.app.ui.utils.CBAccessibilityIdentifiers
import de.vallador.shared.data.network.login.PlatformData
import de.vallador.shared.data.network.platform.LoginType
import de.vallador.shared.ui.login.LoginContract

internal object `ComposableSingletons$LoginKt` {
  /**
   * The RowScope receiver means this can only be called from a Row-based slot, and onPrimary is
   * the theme color for content drawn over the primary color.
   */
  val `lambda$-1302635637`: @Composable RowScope.() -> Unit = {
      Text(
          stringResource(R.string.lbl_login),
          style = AppTheme.typography.body,
          color = AppTheme.colors.onPrimary,
      )
  }

  val `lambda$837132342`: @Composable () -> Unit = {
      Text(stringResource(R.string.lbl_email))
  }

  val `lambda$-648937569`: @Composable () -> Unit = {
      Text(stringResource(R.string.lbl_password))
  }

  /**
   * The Boolean parameter is ignored, so the text looks the same for either value.
   */
  val `lambda$1621076714`: @Composable (Boolean) -> Unit = { it: Boolean ->
      Text(
          stringResource(R.string.lbl_forgot_password),
          Modifier.semantics {
              // UI tests can find this text through the identifier's fullIdentifier.
              testTag = CBAccessibilityIdentifiers.Login.MainScreen.FORGOT_PASSWORD_BUTTON.fullIdentifier
          },
          color = AppTheme.colors.primary,
          style = AppTheme.typography.body,
          textDecoration = TextDecoration.Underline,
      )
  }

  /**
   * This link sets no semantics, so unlike the other two it has no test tag or role.
   */
  val `lambda$-615846550`: @Composable (Boolean) -> Unit = { it: Boolean ->
      Text(
          stringResource(R.string.login_back_to_selection),
          Modifier,
          color = AppTheme.colors.primary,
          style = AppTheme.typography.body,
          textDecoration = TextDecoration.Underline,
          textAlign = TextAlign.Center,
      )
  }

  val `lambda$1953676149`: @Composable (Boolean) -> Unit = { it: Boolean ->
      Text(
          stringResource(R.string.lbl_register_now),
          Modifier.semantics {
              // Screen readers announce this text as a button rather than plain text.
              role = Role.Button
              testTag = CBAccessibilityIdentifiers.Login.MainScreen.REGISTER_BUTTON.fullIdentifier
          },
          color = AppTheme.colors.primary,
          style = AppTheme.typography.body,
          textDecoration = TextDecoration.Underline,
          textAlign = TextAlign.Center,
      )
  }

  /**
   * Calls Login with an empty list, false and no-op callbacks, so it draws the screen without
   * reacting to input.
   */
  val `lambda$-1572305825`: @Composable () -> Unit = { Login(LoginContract.State(emptyList(), PlatformData(0u, "", "Test")), false, {}, {}, {}, { _, _ -> }, { _, _ -> }, {}, {}, {}, {}, {}, {}, {}) }

  val `lambda$1716646425`: @Composable () -> Unit = { AppTheme(content = `ComposableSingletons$LoginKt`.`lambda$-1572305825`) }

  /**
   * Same as the earlier sample, except that loginType is SAML, so Login takes its SAML branch.
   */
  val `lambda$-1542038670`: @Composable () -> Unit = { Login(LoginContract.State(emptyList(), PlatformData(0u, "", "Test", loginType = LoginType.SAML)), false, {}, {}, {}, { _, _ -> }, { _, _ -> }, {}, {}, {}, {}, {}, {}, {}) }

  val `lambda$1172200492`: @Composable () -> Unit = { AppTheme(content = `ComposableSingletons$LoginKt`.`lambda$-1542038670`) }
}
