/*
 * Renders one onboarding intro page inside a scrolling column over a theme gradient: a logo, title
 * and body text taken from the given OnBoardingPages entry, then a full-width continue button. The
 * button's focus changes go two ways: they are passed up through onButtonFocusChanged and stored
 * in a local flag. That flag, a connected hardware keyboard and disabled accessibility together
 * switch on a dashed outline around the button. Clicks are handed straight to onContinueClicked.
 * Test tags from CBAccessibilityIdentifiers mark the logo, title, subtitle and button so UI tests
 * can find them.
 */
package de.vallador.app.ui.onboarding.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.PreviewLightDark
import androidx.compose.ui.unit.dp

import de.vallador.app.R
import de.vallador.app.ui.components.insetWhiteRoundBorderWithDashedOutline
import de.vallador.app.ui.components.isHardwareKeyboardConnected
import de.vallador.app.ui.onboarding.OnBoardingPages
import de.vallador.app.ui.theme.AppTheme
import de.vallador.app.ui.theme.Dimensions
import de.vallador.app.ui.utils.CBAccessibilityIdentifiers

@Composable
fun IntroPageContent(
    onBoardingPages: OnBoardingPages,
    accessibilityEnabled: Boolean,
    onButtonFocusChanged: (isFocused: Boolean) -> Unit,
    onContinueClicked: () -> Unit,
) {
    // The same scroll state goes to both verticalScroll and fadingEdges, so the edge fading
    // follows the actual scroll position.
    val scrollState: ScrollState = rememberScrollState()
    // Read during composition, so the outline condition below uses whatever keyboard state held at
    // the last recomposition.
    val hardwareKeyboardConnected: Boolean = isHardwareKeyboardConnected()
    // Remembered so it survives recomposition. It starts false, so no outline is drawn until the
    // first focus event arrives.
    var buttonFocused: Boolean by remember { mutableStateOf(false) }
    // Order matters here. The background comes before the horizontal padding, so the gradient
    // spans the full width. The navigation bar and 125dp top paddings come after verticalScroll,
    // so they scroll along with the content. The infinite end y is resolved by Compose to the
    // drawing height.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.linearGradient(
                    colors = listOf(AppTheme.colors.background, AppTheme.colors.primary),
                    // vertical gradient from top to bottom
                    start = Offset.Zero,
                    end = Offset(0f, Float.POSITIVE_INFINITY),
                ),
            )
            .padding(horizontal = 35.dp)
            .verticalScroll(scrollState)
            .navigationBarsPadding()
            .fadingEdges(scrollState)
            .padding(top = 125.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A null contentDescription marks the logo as decorative for screen readers. The column
        // aligns children to Start, so only this child is centered.
        Image(
            painter = painterResource(onBoardingPages.image),
            contentDescription = null,
            modifier = Modifier.align(Alignment.CenterHorizontally)
                .semantics {
                    testTag = CBAccessibilityIdentifiers.OnboardingScreen.MainScreen.LOGO_IMAGE.fullIdentifier
                },
        )
        Text(
            text = stringResource(onBoardingPages.title),
            modifier = Modifier.fillMaxWidth()
                .padding(top = 16.dp)
                .semantics {
                    // Marks the title as a heading so screen reader users can jump to it by
                    // heading navigation.
                    heading()
                    testTag = CBAccessibilityIdentifiers.OnboardingScreen.MainScreen.TITLE.fullIdentifier
                },
            textAlign = TextAlign.Center,
            style = AppTheme.typography.h1,
            color = AppTheme.colors.onPrimary,
        )
        Text(
            text = stringResource(onBoardingPages.text),
            modifier = Modifier.fillMaxWidth()
                .padding(top = 32.dp)
                .semantics {
                    testTag = CBAccessibilityIdentifiers.OnboardingScreen.MainScreen.SUBTITLE.fullIdentifier
                },
            textAlign = TextAlign.Center,
            style = AppTheme.typography.body,
            color = AppTheme.colors.onPrimary,
        )
        // Guarantees a fixed 30dp gap between the body text and the button.
        Spacer(Modifier.height(30.dp))
        Spacer(Modifier.weight(1f))
        Button(
            onClick = onContinueClicked,
            modifier = Modifier
                .padding(top = 8.dp)
                .fillMaxWidth()
                .onFocusChanged { focusState ->
                    buttonFocused = focusState.isFocused
                    // Forwards both gaining and losing focus, so the caller receives true and
                    // false events alike.
                    onButtonFocusChanged(focusState.isFocused)
                }
                .then(
                    if (buttonFocused && hardwareKeyboardConnected && !accessibilityEnabled) {
                        // Example: focus arrives via Tab on a hardware keyboard with accessibility
                        // off, so this branch applies. The 5dp padding sits between the outline
                        // and the button surface. Because height is applied after it, the focused
                        // element grows 10dp taller than Dimensions.buttonHeight and the surface
                        // becomes 10dp narrower.
                        Modifier
                            .insetWhiteRoundBorderWithDashedOutline(
                                cornerRadius = 8.dp,
                                outlineColor = AppTheme.colors.background,
                            )
                            .padding(horizontal = 5.dp, vertical = 5.dp)
                    } else {
                        // Any other combination leaves the chain unchanged, so the button returns
                        // to its plain size.
                        Modifier
                    },
                )
                .height(Dimensions.buttonHeight)
                .semantics {
                    testTag = CBAccessibilityIdentifiers.OnboardingScreen.MainScreen.TOP_BUTTON.fullIdentifier
                },
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = AppTheme.colors.accent,
            ),
            elevation = ButtonDefaults.buttonElevation(defaultElevation = 0.dp),
        ) {
            Text(
                text = stringResource(R.string.general_cta_continue),
                style = AppTheme.typography.subtitle.copy(
                    color = AppTheme.colors.onAccent,
                ),
            )
        }
        // A 50dp space inside the scroll area keeps the button clear of the bottom edge when
        // scrolled to the end.
        Spacer(Modifier.height(50.dp))
    }
}

@PreviewLightDark
@Composable
private fun IntroPageContentPreview() {
    AppTheme {
        // Shows the first step with no-op callbacks. Nothing is focused in a static preview, so
        // the outline never appears here.
        IntroPageContent(
            onBoardingPages = OnBoardingPages.FIRST_STEP,
            onButtonFocusChanged = {},
            onContinueClicked = {},
            accessibilityEnabled = false,
        )
    }
}
