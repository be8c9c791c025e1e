/*
 * Builds a family of modal dialogs that share one layout: a centred headline, a body text, a
 * full-width primary button and an optional underlined secondary link. Each public composable only
 * resolves its string resources and accessibility test tags and hands them, with its callbacks, to
 * the private ThemedDialog. There, the top button always triggers onContinueClicked, and the
 * bottom link, drawn only when its text is given, triggers onCancelClicked. ThemedDialog keeps its
 * own remembered state for button focus and accessibility, which decides whether the focused
 * primary button gets a shadow. The preview functions only wrap an empty AppTheme.
 */
package de.vallador.app.ui.login

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.tooling.preview.Devices
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import de.vallador.app.R
import de.vallador.app.ui.components.KeyboardAwareFocusableItem
import de.vallador.app.ui.components.isHardwareKeyboardConnected
import de.vallador.app.ui.theme.AppTheme
import de.vallador.app.ui.theme.Dimensions
import de.vallador.app.ui.utils.CBAccessibilityIdentifiers
import de.vallador.app.ui.utils.ObserveAccessibilityState

/**
 * Shows the two-action dialog with the forgot-password texts. The top button maps to
 * onContinueClicked and the underlined link to onCancelClicked. The caller has to remove this
 * composable from composition to close it, because the dialog cannot be dismissed otherwise.
 */
@Composable
fun ForgotPasswordDialog(
    onCancelClicked: () -> Unit,
    onContinueClicked: () -> Unit,
) {
    ThemedDialog(
        headline = stringResource(R.string.login_continue_in_browser_title),
        headlineTag = CBAccessibilityIdentifiers.Login.ForgotPasswordDialog.TITLE.fullIdentifier,
        content = stringResource(R.string.dialog_forgot_password_content),
        contentTag = CBAccessibilityIdentifiers.Login.ForgotPasswordDialog.SUBTITLE_1.fullIdentifier,
        topButtonText = stringResource(R.string.dialog_forgot_password_top_button),
        topButtonTag = CBAccessibilityIdentifiers.Login.ForgotPasswordDialog.TOP_BUTTON.fullIdentifier,
        bottomButtonText = stringResource(R.string.dialog_forgot_password_bottom_button),
        bottomButtonTag = CBAccessibilityIdentifiers.Login.ForgotPasswordDialog.BOTTOM_BUTTON.fullIdentifier,
        onCancelClicked = onCancelClicked,
        onContinueClicked = onContinueClicked,
    )
}

/**
 * Same wiring as ForgotPasswordDialog, only with the registration strings and the RegisterDialog
 * test tags: the top button continues and the bottom link cancels.
 */
@Composable
fun RegisterDialog(
    onCancelClicked: () -> Unit,
    onContinueClicked: () -> Unit,
) {
    ThemedDialog(
        headline = stringResource(R.string.dialog_registration_headline),
        headlineTag = CBAccessibilityIdentifiers.Login.RegisterDialog.TITLE.fullIdentifier,
        content = stringResource(R.string.dialog_registration_text),
        contentTag = CBAccessibilityIdentifiers.Login.RegisterDialog.SUBTITLE.fullIdentifier,
        topButtonText = stringResource(R.string.dialog_registration_btn_default),
        topButtonTag = CBAccessibilityIdentifiers.Login.RegisterDialog.TOP_BUTTON.fullIdentifier,
        bottomButtonText = stringResource(R.string.dialog_registration_btn_secondary),
        bottomButtonTag = CBAccessibilityIdentifiers.Login.RegisterDialog.BOTTOM_BUTTON.fullIdentifier,
        onCancelClicked = onCancelClicked,
        onContinueClicked = onContinueClicked
    )
}

/**
 * platformShortName is passed as a format argument to the headline string resource, so the
 * headline text depends on it. The primary callback is wired to the top button and the secondary
 * callback to the underlined bottom link.
 */
@Composable
fun SamlUsageDialog(
    platformShortName: String,
    onPrimaryButtonClicked: () -> Unit,
    onSecondaryButtonClicked: () -> Unit,
) {
    ThemedDialog(
        headline = stringResource(R.string.dialog_saml_headline, platformShortName),
        headlineTag = CBAccessibilityIdentifiers.Login.SAMLDialog.TITLE.fullIdentifier,
        content = stringResource(R.string.dialog_saml_content),
        contentTag = CBAccessibilityIdentifiers.Login.SAMLDialog.SUBTITLE.fullIdentifier,
        topButtonText = stringResource(R.string.dialog_saml_button_primary),
        topButtonTag = CBAccessibilityIdentifiers.Login.SAMLDialog.TOP_BUTTON.fullIdentifier,
        bottomButtonText = stringResource(R.string.dialog_saml_button_text),
        bottomButtonTag = CBAccessibilityIdentifiers.Login.SAMLDialog.BOTTOM_BUTTON.fullIdentifier,
        onCancelClicked = onSecondaryButtonClicked,
        onContinueClicked = onPrimaryButtonClicked,
    )
}

/**
 * Passes no bottom text, tag or cancel callback, so ThemedDialog draws only the top button. It
 * reuses the SAMLDialog TITLE, SUBTITLE and TOP_BUTTON tags that SamlUsageDialog also sets, so a
 * test can tell the two apart only by their text.
 */
@Composable fun SamlErrorDialog(onPrimaryButtonClicked: () -> Unit) {
    ThemedDialog(
        headline = stringResource(R.string.dialog_saml_error_headline),
        headlineTag = CBAccessibilityIdentifiers.Login.SAMLDialog.TITLE.fullIdentifier,
        content = stringResource(R.string.dialog_saml_error_content),
        contentTag = CBAccessibilityIdentifiers.Login.SAMLDialog.SUBTITLE.fullIdentifier,
        topButtonText = stringResource(R.string.dialog_saml_error_button_text),
        topButtonTag = CBAccessibilityIdentifiers.Login.SAMLDialog.TOP_BUTTON.fullIdentifier,
        onContinueClicked = onPrimaryButtonClicked,
    )
}

/**
 * Two-action dialog with the login-issue texts. The primary callback goes to the filled top button
 * and the secondary callback to the underlined link.
 */
@Composable
fun ContactSupportDialog(
    onPrimaryButtonClicked: () -> Unit,
    onSecondaryButtonClicked: () -> Unit
) {
    ThemedDialog(
        headline = stringResource(R.string.dialog_login_issue_headline),
        headlineTag = CBAccessibilityIdentifiers.Login.LoginIssueDialog.TITLE.fullIdentifier,
        content = stringResource(R.string.dialog_login_issue_content),
        contentTag = CBAccessibilityIdentifiers.Login.LoginIssueDialog.SUBTITLE.fullIdentifier,
        topButtonText = stringResource(R.string.dialog_login_issue_button_primary),
        topButtonTag = CBAccessibilityIdentifiers.Login.LoginIssueDialog.TOP_BUTTON.fullIdentifier,
        bottomButtonText = stringResource(R.string.dialog_login_issue_button_text),
        bottomButtonTag = CBAccessibilityIdentifiers.Login.LoginIssueDialog.BOTTOM_BUTTON.fullIdentifier,
        onCancelClicked = onSecondaryButtonClicked,
        onContinueClicked = onPrimaryButtonClicked
    )
}

/**
 * Uses the PermissionDialog.MainScreen tags, with POSITIVE_BUTTON on the top button and
 * NEGATIVE_BUTTON on the link. The primary callback is bound to the top button and the secondary
 * one to the link.
 */
@Composable fun CameraPermissionDialog(
    onPrimaryButtonClicked: () -> Unit,
    onSecondaryButtonClicked: () -> Unit,
) {
    ThemedDialog(
        headline = stringResource(R.string.permission_dialog_camera_title),
        headlineTag = CBAccessibilityIdentifiers.PermissionDialog.MainScreen.TITLE.fullIdentifier,
        content = stringResource(R.string.android_camera_permission_message),
        contentTag = CBAccessibilityIdentifiers.PermissionDialog.MainScreen.TEXT.fullIdentifier,
        topButtonText = stringResource(R.string.android_lbl_appinfo),
        topButtonTag = CBAccessibilityIdentifiers.PermissionDialog.MainScreen.POSITIVE_BUTTON.fullIdentifier,
        bottomButtonText = stringResource(R.string.camera_permission_btn_secondary),
        bottomButtonTag = CBAccessibilityIdentifiers.PermissionDialog.MainScreen.NEGATIVE_BUTTON.fullIdentifier,
        onCancelClicked = onSecondaryButtonClicked,
        onContinueClicked = onPrimaryButtonClicked
    )
}

/**
 * Shared layout for all dialogs above. bottomButtonText controls whether the secondary link exists
 * at all. If a caller gives text but no onCancelClicked, the link still renders and its click does
 * nothing. Every text and tag is supplied by the caller, so this function holds no strings of its
 * own.
 */
@Composable
private fun ThemedDialog(
    headline: String,
    headlineTag: String,
    content: String,
    contentTag: String,
    topButtonText: String,
    topButtonTag: String,
    bottomButtonText: String? = null,
    bottomButtonTag: String? = null,
    onCancelClicked: (() -> Unit)? = null,
    onContinueClicked: () -> Unit,
) {
    /* Showing a shadow after focusing the buttons when a hardwareKeyboard attached */
    val showShadow = isHardwareKeyboardConnected()

    // Written only by the top button's onFocusChanged. It is the single source for the focus part
    // of the shadow condition, and it resets to false when the dialog leaves composition.
    val hasFocus = remember { mutableStateOf(false) }

    // Starts false, so until the observer first reports, the shadow condition treats accessibility
    // as off.
    val isAccessibilityEnabled = remember { mutableStateOf(false) }

    // The callback writes into remembered state, so a change in accessibility recomposes the
    // dialog and re-evaluates the shadow condition on the top button.
    ObserveAccessibilityState { enabled -> isAccessibilityEnabled.value = enabled }
    // The empty onDismissRequest plus both dismiss flags set to false mean back presses and taps
    // outside are ignored. The only way out is a button callback, after which the caller stops
    // showing the dialog.
    Dialog(
        onDismissRequest = {},
        DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
        ),
    ) {
        // wrapContentHeight lets the card shrink to its content. fillMaxWidth takes the full width
        // the Dialog window offers.
        Card(
            modifier = Modifier
                .wrapContentHeight()
                .fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
            colors = CardDefaults
                .cardColors(
                    containerColor = AppTheme.colors.onPrimary
                ),
        ) {
            // verticalScroll lets long texts on small screens or at large font sizes scroll
            // instead of pushing the buttons out of reach. The horizontal padding of 32.dp applies
            // to every child.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = (32.dp))
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Top margin that matches the closing Spacer, so the content has 32.dp above and
                // below.
                Spacer(modifier = Modifier.height(32.dp))
                Text(
                    modifier = Modifier.semantics {
                        // Marks the headline as a heading, so screen readers can jump to it.
                        heading()
                        testTag = headlineTag
                    },
                    text = headline,
                    color = AppTheme.colors.primary,
                    textAlign = TextAlign.Center,
                    style = AppTheme.typography.h3,
                )
                // The 16.dp top padding separates the body from the headline. Its tag comes from
                // contentTag, just as the headline's comes from headlineTag.
                Text(
                    modifier = Modifier
                        .padding(top = 16.dp)
                        .semantics { testTag = contentTag },
                    text = content,
                    color = AppTheme.colors.primary,
                    textAlign = TextAlign.Center,
                    style = AppTheme.typography.body,
                )
                // The button's own elevation is set to 0.dp, so the only visible depth comes from
                // the conditional shadow added in the modifier chain below.
                Button(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 32.dp)
                        .height(Dimensions.buttonHeight)
                        .onFocusChanged {
                            // Records every focus change. Because this is state read in the let
                            // below, gaining or losing focus recomposes the button with or without
                            // the shadow.
                            hasFocus.value = it.isFocused
                        }
                        .let { modifier ->
                            if (hasFocus.value && showShadow && !isAccessibilityEnabled.value)
                                // Example: with a hardware keyboard connected and accessibility
                                // off, tabbing onto the button makes all three conditions true and
                                // adds a 2.dp shadow with the same 8.dp corner shape. If
                                // accessibility is on, or no keyboard is connected, the chain is
                                // left unchanged.
                                modifier.shadow(
                                    elevation = 2.dp,
                                    shape = RoundedCornerShape(8.dp)
                                )
                            else
                                modifier
                        }
                        .semantics {
                            // This tag sits last in the chain, so it applies whether or not the
                            // shadow branch was taken.
                            testTag = topButtonTag
                        },
                    elevation = ButtonDefaults.buttonElevation(defaultElevation = 0.dp),
                    shape = RoundedCornerShape(8.dp),
                    onClick = { onContinueClicked() },
                ) {
                    // The label uses the body style and no explicit colour, so its colour comes
                    // from the Button's content colour.
                    Text(
                        text = topButtonText,
                        style = AppTheme.typography.body
                    )
                }
                // Without bottom text the whole link is skipped, so a dialog like SamlErrorDialog
                // has only one action.
                if (bottomButtonText != null)
                    // The secondary action is drawn as a focusable, clickable item rather than a
                    // Button. It gets no focus shadow, unlike the top button.
                    KeyboardAwareFocusableItem(
                        modifier = Modifier
                            .padding(top = 16.dp)
                            .semantics {
                                // Declares the button role so screen readers announce this
                                // underlined text as a button even though it is not a Button.
                                role = Role.Button
                                // A null bottomButtonTag simply leaves the item without a test
                                // tag; the text still shows.
                                bottomButtonTag?.let { testTag = it }
                            }
                            .semantics { },
                        onClick = { onCancelClicked?.invoke() },
                    ) {
                        // The underline together with the primary colour visually marks this text
                        // as a link-style action.
                        Text(
                            text = bottomButtonText,
                            color = AppTheme.colors.primary,
                            textDecoration = TextDecoration.Underline,
                            style = AppTheme.typography.body,
                        )
                    }
                // Bottom margin that mirrors the top Spacer, so the last action is not flush with
                // the card edge.
                Spacer(modifier = Modifier.height(32.dp))
            }
        }
    }
}

/**
 * Each preview wraps AppTheme around an empty body, so it renders no dialog content.
 */
@Preview(device = Devices.PIXEL_8)
@Composable
private fun ForgotPasswordDialogPreview() {
    AppTheme {

    }
}

/**
 * Empty themed preview, like the others in this group.
 */
@Preview(device = Devices.PIXEL_8)
@Composable
private fun RegisterDialogPreview()  {
    AppTheme {

    }
}

/**
 * Empty themed preview.
 */
@Preview(device = Devices.PIXEL_8)
@Composable
private fun SamlUsageDialogPreview() {
    AppTheme {

    }
}

/**
 * Empty themed preview.
 */
@Preview(device = Devices.PIXEL_8)
@Composable
private fun SamlErrorDialogPreview() {
    AppTheme {

    }
}

/**
 * Empty themed preview.
 */
@Preview(device = Devices.PIXEL_8)
@Composable
private fun ContactSupportDialogPreview() {
    AppTheme {

    }
}

/**
 * Empty themed preview, the last in the group.
 */
@Preview(device = Devices.PIXEL_8)
@Composable
private fun CameraPermissionDialogPreview() {
    AppTheme {

    }
}
