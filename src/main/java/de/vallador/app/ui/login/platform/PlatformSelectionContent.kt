/*
 * Builds the platform selection screen as one vertically scrolling column: logo, welcome heading,
 * info text, a search field that cannot be edited, and an optional scan link. No text is entered
 * here. The search field is disabled with an empty value, so a tap only reaches onSearchSelected
 * through the click handler of the surrounding KeyboardAwareFocusableItem. A long press on the
 * logo calls showEnvironment. The hideAccessibility and accessibilityEnabled flags, together with
 * the hardware keyboard check, decide which elements can take focus and whether a focus underline
 * is drawn under the search field.
 */
package de.vallador.app.ui.login.platform

import androidx.compose.foundation.Image
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import de.vallador.app.R
import de.vallador.app.ui.components.KeyboardAwareFocusableItem
import de.vallador.app.ui.components.isHardwareKeyboardConnected
import de.vallador.app.ui.theme.AppTheme
import de.vallador.app.ui.utils.CBAccessibilityIdentifiers

/**
 * hideAccessibility turns off focus on the column, is passed as hideFocus to both wrapped items,
 * and suppresses the underline. accessibilityEnabled also suppresses the underline, and lets the
 * scan text take focus by itself. showScanButton controls whether the scan link is composed at
 * all.
 */
@Composable
fun PlatformSelectionContent(
    modifier: Modifier = Modifier,
    hideAccessibility: Boolean = false,
    accessibilityEnabled: Boolean = false,
    showEnvironment: () -> Unit,
    onSearchSelected: () -> Unit,
    onScanSelected: () -> Unit,
    showScanButton: Boolean = true,
) {
    // Read once for each composition and used only in the underline condition below.
    val hardwareKeyboardConnected = isHardwareKeyboardConnected()
    // The column is focusable only while hideAccessibility is false. verticalScroll lets the
    // content scroll when it is taller than the screen.
    Column(
        modifier = modifier
            .fillMaxSize()
            .focusable(enabled = !hideAccessibility)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start,
    ) {
        // The three spacers use weights 1, 1 and 1.3, so the last spacer is meant to be the
        // tallest gap.
        Spacer(modifier = Modifier.weight(1f))
        // The logo has a null content description, and clearAndSetSemantics replaces all of its
        // semantics with just the test tag and the Image role.
        Image(
            painter = painterResource(R.drawable.ic_cb_logo),
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .pointerInput(Unit) {
                    // Only a long press is handled, and plain taps do nothing. Because
                    // pointerInput is keyed on Unit, the detector starts once and is not restarted
                    // on recomposition.
                    detectTapGestures(
                        onLongPress = { showEnvironment() },
                    )
                }
                .clearAndSetSemantics {
                    testTag = CBAccessibilityIdentifiers.PlatformSelection.MainScreen.LOGO_IMAGE.fullIdentifier
                    role = Role.Image
                },
        )
        Spacer(modifier = Modifier.weight(1f))
        Text(
            text = stringResource(R.string.welcome_title),
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 32.dp)
                .semantics(mergeDescendants = false) {
                    // Marks the title as a heading, so screen readers can jump to it with heading
                    // navigation.
                    heading()
                    testTag =
                        CBAccessibilityIdentifiers.PlatformSelection.MainScreen.WELCOME_TEXT.fullIdentifier
                },
            color = AppTheme.colors.primary,
            style = AppTheme.typography.h1,
            textAlign = TextAlign.Center,
        )
        Text(
            text = stringResource(R.string.welcome_info),
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 32.dp, end = 32.dp, top = 12.dp)
                .semantics(mergeDescendants = false) {
                    testTag =
                        CBAccessibilityIdentifiers.PlatformSelection.MainScreen.SEARCH_FIELD_LABEL.fullIdentifier
                },
            style = AppTheme.typography.body.copy(
                color = AppTheme.colors.primary,
                textAlign = TextAlign.Center,
            ),
        )
        // Resolved here because stringResource is composable and cannot be called inside the
        // semantics lambda.
        val searchFieldDescription = stringResource(R.string.accessibility_search_platform_input_field)
        KeyboardAwareFocusableItem(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 32.dp, end = 32.dp, top = 16.dp)
                .semantics(mergeDescendants = false) {
                    // Exposed as a button with its own description, because tapping the field
                    // starts a search and is not meant for typing.
                    role = Role.Button
                    contentDescription = searchFieldDescription
                },
            hideFocus = hideAccessibility,
            onClick = {
                onSearchSelected()
            },
            drawBorder = false,
        ) { isTextFieldFocused ->
            TextField(
                value = "",
                modifier = Modifier
                    .clearAndSetSemantics {
                        // clearAndSetSemantics drops the TextField's own semantics, so the field
                        // exposes only this test tag.
                        testTag =
                            CBAccessibilityIdentifiers.PlatformSelection.MainScreen.SEARCH_FIELD.fullIdentifier
                    }
                    .then(
                        if (isTextFieldFocused &&
                            hardwareKeyboardConnected &&
                            !hideAccessibility &&
                            !accessibilityEnabled
                        ) {
                            // Read here because AppTheme.colors is read during composition, and
                            // the drawBehind lambda runs later in the draw phase.
                            val lineColor = AppTheme.colors.primary
                            // Underline drawn just below the field while it has keyboard focus
                            Modifier.drawBehind {
                                val strokeWidth = 2.dp.toPx()
                                // Centres the stroke half its width below the bottom edge, so the
                                // line lies fully outside the field. For example, 2.dp at density
                                // 3 gives a 6px stroke and y = height + 3, which covers height to
                                // height + 6.
                                val y = size.height + strokeWidth / 2
                                drawLine(
                                    color = lineColor,
                                    start = Offset(0f, y),
                                    end = Offset(size.width, y),
                                    strokeWidth = strokeWidth,
                                )
                            }
                        } else {
                            // An empty Modifier, so no underline is drawn when any of the four
                            // conditions fails.
                            Modifier
                        },
                    ),
                enabled = false,
                onValueChange = {},
                label = {
                    Text(text = stringResource(R.string.platform_selection_search_hint))
                },
                colors = TextFieldDefaults.colors(
                    unfocusedTextColor = AppTheme.colors.primary,
                    disabledContainerColor = AppTheme.colors.primary_9,
                    focusedLabelColor = AppTheme.colors.primary,
                    unfocusedContainerColor = AppTheme.colors.primary_9,
                    disabledIndicatorColor = AppTheme.colors.primary,
                    cursorColor = Color.Black,
                    selectionColors = TextSelectionColors(
                        handleColor = AppTheme.colors.primary,
                        backgroundColor = AppTheme.colors.background_1.copy(alpha = 0.5f),
                    ),
                ),
                singleLine = true,
            )
        }
        // When showScanButton is false the link is not composed, and the last spacer follows the
        // search field directly.
        if (showScanButton) KeyboardAwareFocusableItem(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 32.dp, end = 32.dp, top = 32.dp),
            hideFocus = hideAccessibility,
            onClick = {
                onScanSelected()
            },
        ) {
            // With accessibilityEnabled the text gets its own focus target, unless
            // hideAccessibility is set. Otherwise focus rests on the wrapping item only.
            Text(
                text = stringResource(R.string.platform_selection_scan_qr),
                modifier = Modifier
                    .then(if (accessibilityEnabled) Modifier.focusable(enabled = !hideAccessibility) else Modifier)
                    .semantics(mergeDescendants = false) {
                        role = Role.Button
                        testTag =
                            CBAccessibilityIdentifiers.PlatformSelection.MainScreen.SCAN_QR_BUTTON.fullIdentifier
                    },
                textDecoration = TextDecoration.Underline,
                style = AppTheme.typography.body,
                color = AppTheme.colors.primary,
                textAlign = TextAlign.Center,
            )
        }
        Spacer(modifier = Modifier.weight(1.3f))
    }
}

/**
 * Uses the default arguments, so the scan link is shown and both accessibility flags are false.
 */
@Preview(showBackground = true)
@Composable
private fun PlatformSelectionContentPreview() {
    AppTheme {
        PlatformSelectionContent(
            showEnvironment = {},
            onSearchSelected = {},
            onScanSelected = {},
        )
    }
}
