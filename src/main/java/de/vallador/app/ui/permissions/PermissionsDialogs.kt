/*
 * Shows a modal permission prompt as a rounded card holding a centred title, body text, a filled
 * positive button and, if both its title and listener are given, an underlined negative action.
 * Back presses and taps outside the dialog are switched off, so the user leaves the dialog through
 * the button callbacks. The positive button records its own focus, and that flag, together with
 * whether a hardware keyboard is connected and whether accessibility services are on, decides
 * whether a dashed focus outline is drawn. A preview renders the dialog with sample strings inside
 * the app theme.
 */
package de.vallador.app.ui.permissions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import de.vallador.app.ui.components.KeyboardAwareFocusableItem
import de.vallador.app.ui.components.insetWhiteRoundBorderWithDashedOutline
import de.vallador.app.ui.components.isHardwareKeyboardConnected
import de.vallador.app.ui.theme.AppTheme
import de.vallador.app.ui.utils.CBAccessibilityIdentifiers
import de.vallador.app.ui.utils.ObserveAccessibilityState

@Composable
fun PermissionDialog(
    title: String,
    text: String,
    positiveButtonTitle: String,
    onPositiveButtonClickListener: () -> Unit,
    negativeButtonTitle: String? = null,
    onNegativeButtonClickListener: (() -> Unit)? = null,
    onDismissRequest: () -> Unit
) {
    // Read during composition and used only to decide whether the positive button gets its
    // keyboard focus outline.
    val isKeyboardConnected = isHardwareKeyboardConnected()
    // Written by the positive button's onFocusChanged callback; because it is state, a focus
    // change recomposes the button and adds or removes the outline.
    var hasFocus by remember { mutableStateOf(false) }
    // Starts false and is overwritten by the accessibility observer, so the outline can show until
    // the first report arrives.
    var isA11y by remember { mutableStateOf(false) }

    ObserveAccessibilityState {
        isA11y = it
    }

    // Keyed on onDismissRequest, so the wrapper lambda is rebuilt only when the caller passes a
    // different callback. With both dismiss flags below set to false, neither back press nor
    // outside taps trigger it.
    val safeOnDismissRequest = remember(onDismissRequest) { { onDismissRequest.invoke() } }

    Dialog(
        onDismissRequest = safeOnDismissRequest,
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false
        )
    ) {
        // The card spans the full width the dialog window allows and only grows as tall as its
        // content.
        Card(
            modifier = Modifier
                .wrapContentHeight()
                .fillMaxWidth(1.0f),
            shape = RoundedCornerShape(8.dp),
            colors = CardDefaults.cardColors(containerColor = AppTheme.colors.onPrimary)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(32.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = title,
                    modifier = Modifier
                        .fillMaxWidth()
                        .semantics {
                            // Marking the title as a heading lets screen reader users jump
                            // straight to it.
                            heading()
                            testTag =
                                CBAccessibilityIdentifiers.PermissionDialog.MainScreen.TITLE.fullIdentifier
                        },
                    color = AppTheme.colors.primary,
                    textAlign = TextAlign.Center,
                    style = AppTheme.typography.h3,
                )
                Text(
                    text = text,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 16.dp)
                        .semantics {
                            testTag =
                                CBAccessibilityIdentifiers.PermissionDialog.MainScreen.TEXT.fullIdentifier
                        },
                    color = AppTheme.colors.primary,
                    textAlign = TextAlign.Center,
                    style = AppTheme.typography.body,
                )

                // Kept in a local so the button's shape and the 8 dp corner radius of its focus
                // outline stay matched.
                val shape = RoundedCornerShape(8.dp)

                // Focus is reported before the outline decision in the chain, so hasFocus is up to
                // date whenever the conditional modifier is evaluated.
                Button(
                    onClick = onPositiveButtonClickListener,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 32.dp)
                        .onFocusChanged { focusState ->
                            hasFocus = focusState.isFocused
                        }
                        .then(
                            // dashed focus outline only for hardware keyboard navigation without accessibility services
                            if (hasFocus && isKeyboardConnected && !isA11y) {
                                // The border is applied before the 5 dp padding, so the outline
                                // sits at the outer edge and the button background is pushed 5 dp
                                // inward on every side.
                                Modifier
                                    .insetWhiteRoundBorderWithDashedOutline(
                                        cornerRadius = 8.dp,
                                        outlineColor = AppTheme.colors.background_1
                                    ).padding(horizontal = 5.dp, vertical = 5.dp)
                            } else {
                                // An empty Modifier leaves the chain unchanged, so an unfocused
                                // button keeps its normal size.
                                Modifier
                            }
                        )
                        .semantics {
                            testTag =
                                CBAccessibilityIdentifiers.PermissionDialog.MainScreen.POSITIVE_BUTTON.fullIdentifier
                        },
                    shape = shape,
                    elevation = ButtonDefaults.buttonElevation(0.dp)
                ) {
                    Text(
                        text = positiveButtonTitle,
                        style = AppTheme.typography.body,
                    )
                }

                // Both values must be non-null; if only the title or only the listener is passed,
                // no negative action is shown.
                if (negativeButtonTitle != null && onNegativeButtonClickListener != null) {
                    KeyboardAwareFocusableItem(
                        modifier = Modifier
                            .padding(top = 16.dp)
                            .semantics {
                                // The item is not a Material Button, so the role is set explicitly
                                // for accessibility services to announce it as a button.
                                role = Role.Button
                                testTag =
                                    CBAccessibilityIdentifiers.PermissionDialog.MainScreen.NEGATIVE_BUTTON.fullIdentifier
                            },
                        onClick = remember(onNegativeButtonClickListener) { { onNegativeButtonClickListener.invoke() } }
                    ) { _ ->
                        Text(
                            text = negativeButtonTitle,
                            color = AppTheme.colors.primary,
                            style = AppTheme.typography.body,
                            textDecoration = TextDecoration.Underline,
                        )
                    }
                }
            }
        }
    }
}

/**
 * The preview passes empty callbacks, so tapping either action in the preview does nothing.
 */
@Composable
@Preview(showBackground = true)
private fun PermissionDialogPreview() {
    AppTheme {
        PermissionDialog(
            title = "Permission dialog",
            text = "This is a permission dialog. Please grant permission to continue.",
            positiveButtonTitle = "Grant permission",
            onPositiveButtonClickListener = {},
            negativeButtonTitle = "Deny permission",
            onNegativeButtonClickListener = {},
            onDismissRequest = {}
        )
    }
}
