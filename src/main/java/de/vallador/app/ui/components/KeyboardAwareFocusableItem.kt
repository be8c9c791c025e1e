/*
 * Wraps caller content in a clickable Box that tracks its own focus, scrolls itself into view on
 * gaining focus, and draws a dashed outline with extra padding only while focused with a hardware
 * keyboard attached and accessibility off. Focus flows from the onFocusChanged modifier into the
 * content lambda and the caller's callback, while the accessibility flag comes from
 * ObserveAccessibilityState and the keyboard check reads the current Configuration.
 */
package de.vallador.app.ui.components

import android.content.res.Configuration
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import de.vallador.app.ui.theme.AppTheme
import de.vallador.app.ui.utils.ObserveAccessibilityState
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Setting hideFocus both disables the click handler and suppresses the outline, whatever
 * drawBorder says.
 */
@Composable
fun KeyboardAwareFocusableItem(
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {},
    onClickLabel: String? = null,
    hideFocus: Boolean = false,
    contentAlignment: Alignment = Alignment.Center,
    additionalHorizontalPadding: Dp = 5.dp,
    additionalVerticalPadding: Dp = 5.dp,
    borderColor: Color = AppTheme.colors.background_1_0,
    onFocusChanged: (Boolean) -> Unit = {},
    drawBorder: Boolean = true,
    content: @Composable (isFocused: Boolean) -> Unit
) {
    var isFocused by remember { mutableStateOf(false) }
    // Starts false, so until ObserveAccessibilityState first reports, the outline logic treats
    // accessibility as off.
    var isAccessibilityEnabled by remember { mutableStateOf(false) }

    // With indication set to null there is no ripple, so the outline is the only visual focus cue.
    val interactionSource = remember { MutableInteractionSource() }

    val bringIntoViewRequester = remember { BringIntoViewRequester() }
    val scope = rememberCoroutineScope()

    ObserveAccessibilityState { accessibilityEnabled ->
        isAccessibilityEnabled = accessibilityEnabled
    }

    // Reading LocalConfiguration makes this recompose when the keyboard configuration changes.
    val isKeyboardConnected = isHardwareKeyboardConnected()

    val modifierComposed = modifier
        .bringIntoViewRequester(bringIntoViewRequester)
        .onFocusChanged { focusState ->
            isFocused = focusState.isFocused
            if (isFocused) {
                scope.launch {
                    // Scrolling into view waits 50 ms; losing focus never scrolls.
                    delay(50)
                    bringIntoViewRequester.bringIntoView()

                    // isFocused is read after the delay, so focus lost within those 50 ms reports
                    // false.
                    onFocusChanged(isFocused)
                }
            } else {
                // A loss is reported at once, while a gain waits in a coroutine, so a gain
                // followed within 50 ms by a loss yields two false callbacks.
                onFocusChanged(false)
            }
        }
        .clickable(
            interactionSource = interactionSource,
            indication = null,
            enabled = (hideFocus.not()),
            onClickLabel = onClickLabel,
            onClick = onClick
        )
        .then(
            if (isFocused
                && isKeyboardConnected
                && hideFocus.not()
                && drawBorder
                && isAccessibilityEnabled.not()
            ) {
                // The padding sits inside the outline and exists only while it is drawn, so a
                // content-sized Box can grow by 10 dp per axis on focus with the defaults.
                Modifier
                    .insetWhiteBorderWithDashedOutline(outlineColor = borderColor)
                    .padding(horizontal = additionalHorizontalPadding, vertical = additionalVerticalPadding)
            } else Modifier
        )

    Box(
        modifier = modifierComposed,
        content = { content(isFocused) },
        contentAlignment = contentAlignment
    )
}

/**
 * Any keyboard value other than KEYBOARD_NOKEYS, including KEYBOARD_UNDEFINED, counts as
 * connected.
 */
@Composable
fun isHardwareKeyboardConnected(): Boolean = Configuration.KEYBOARD_NOKEYS != LocalConfiguration.current.keyboard
