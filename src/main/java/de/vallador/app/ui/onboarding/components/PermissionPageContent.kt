/*
 * Renders one onboarding page from an OnBoardingPages entry: a logo, a title marked as a heading,
 * body text and, when the entry has a bottom text resource, a button. The button's focus state is
 * kept locally to decide whether to draw a dashed outline, and it is also reported to the caller
 * through onButtonFocusChanged. Clicks go to onButtonClicked. A one-time effect waits after the
 * first composition and can then move focus to the heading.
 */
package de.vallador.app.ui.onboarding.components

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import de.vallador.app.ui.components.insetWhiteRoundBorderWithDashedOutline
import de.vallador.app.ui.components.isHardwareKeyboardConnected
import de.vallador.app.ui.onboarding.OnBoardingPages
import de.vallador.app.ui.theme.AppTheme
import de.vallador.app.ui.theme.Dimensions
import de.vallador.app.ui.utils.CBAccessibilityIdentifiers
import kotlinx.coroutines.delay

/**
 * The title, body and image come from resource ids on onBoardingPages. When bottomTextResourceId
 * is null, no button is drawn, so neither button callback is ever called from here.
 */
@Composable
fun PermissionPageContent(
    onBoardingPages: OnBoardingPages,
    accessibilityEnabled: Boolean,
    onButtonFocusChanged: (Boolean) -> Unit,
    onButtonClicked: () -> Unit,
    shouldRequestFocusToHeading: Boolean = false,
) {
    // Remembered so the same requester stays attached to the heading across recompositions; the
    // delayed effect below calls requestFocus on it.
    val focusRequester = remember { FocusRequester() }
    var isButtonFocusable by remember {
        mutableStateOf(false)
    }

    val scrollState = rememberScrollState()
    val hardwareKeyboardConnected = isHardwareKeyboardConnected()
    // Changes only through the button's onFocusChanged and decides whether the dashed outline is
    // drawn.
    var isButtonFocused by remember { mutableStateOf(false) }

    // The background is applied before the padding, so the 35dp side margins are filled with the
    // background color, and the scroll applies to the padded content.
    val modifier =
        Modifier
            .fillMaxSize()
            .background(color = AppTheme.colors.background)
            .padding(horizontal = 35.dp)
            .verticalScroll(scrollState)
            .navigationBarsPadding()
            .fadingEdges(scrollState)

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(modifier = Modifier.height(125.dp))

        // The null contentDescription keeps screen readers from announcing the logo; the test tag
        // still lets UI tests find it.
        Image(
            painter = painterResource(id = onBoardingPages.image),
            contentDescription = null,
            modifier =
                Modifier
                    .align(Alignment.CenterHorizontally)
                    .semantics {
                        testTag = CBAccessibilityIdentifiers.OnboardingScreen.MainScreen.LOGO_IMAGE.fullIdentifier
                    },
        )

        val title = stringResource(id = onBoardingPages.title)

        Text(
            text = title,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp)
                    .focusRequester(focusRequester)
                    .focusable()
                    .semantics {
                        // Lets screen reader users jump to the title by heading navigation.
                        heading()
                        testTag = CBAccessibilityIdentifiers.OnboardingScreen.MainScreen.TITLE.fullIdentifier
                    },
            color = AppTheme.colors.primary,
            textAlign = TextAlign.Center,
            style = AppTheme.typography.h1,
        )

        val text = stringResource(id = onBoardingPages.text)

        Text(
            text = text,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(top = 32.dp)
                    .semantics {
                        testTag = CBAccessibilityIdentifiers.OnboardingScreen.MainScreen.SUBTITLE.fullIdentifier
                    },
            color = AppTheme.colors.primary,
            textAlign = TextAlign.Center,
            style = AppTheme.typography.body,
        )

        Spacer(modifier = Modifier.weight(1f))

        // Inside this block, it is the string resource id used for the button label.
        onBoardingPages.bottomTextResourceId?.let {
            val modifier = Modifier
                .padding(top = 8.dp)
                .fillMaxWidth()
                .onFocusChanged {
                    // The local state is set before the callback, so the next recomposition draws
                    // the outline to match the focus the caller was just told about.
                    isButtonFocused = it.isFocused
                    onButtonFocusChanged(it.isFocused)
                }
                .then(
                    // Dashed focus outline only for hardware keyboard navigation without accessibility services
                    if (isButtonFocused && hardwareKeyboardConnected && !accessibilityEnabled) {
                        Modifier
                            .insetWhiteRoundBorderWithDashedOutline(
                                cornerRadius = 8.dp,
                                outlineColor = AppTheme.colors.background_1,
                            )
                            .padding(
                                horizontal = 5.dp,
                                vertical = 5.dp,
                            )
                    } else {
                        Modifier
                    },
                )
                .height(Dimensions.buttonHeight)
                .semantics {
                    testTag =
                        CBAccessibilityIdentifiers.OnboardingScreen.MainScreen.TOP_BUTTON.fullIdentifier
                }

            // Zero default elevation keeps the button flat; its shape matches the 8dp corners of
            // the outline.
            Button(
                onClick = onButtonClicked,
                modifier = modifier,
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = AppTheme.colors.accent_1),
                elevation = ButtonDefaults.buttonElevation(defaultElevation = 0.dp),
            ) {
                Text(
                    text = stringResource(id = it),
                    color = AppTheme.colors.background_1,
                    style = AppTheme.typography.body,
                )
            }
        }

        // After a short delay, mark the button focusable and optionally move focus to the heading
        LaunchedEffect(Unit) {
            // The wait is measured from when this effect first starts. The Unit key means it runs
            // once each time the page enters composition.
            delay(1000)
            isButtonFocusable = true
            // The flag is read only once, after the delay. If shouldRequestFocusToHeading changes
            // later, focus does not move again.
            if (shouldRequestFocusToHeading) {
                focusRequester.requestFocus()
            }
        }

        Spacer(modifier = Modifier.height(50.dp))
    }
}

/**
 * Leaves shouldRequestFocusToHeading at its default of false, so the preview never moves focus to
 * the heading.
 */
@Composable
@Preview
private fun PermissionPageContentPreview() {
    AppTheme {
        PermissionPageContent(
            onBoardingPages = PERMISSION_PAGES,
            onButtonFocusChanged = {},
            onButtonClicked = {},
            accessibilityEnabled = false,
        )
    }
}
