/*
 * Centers a rect in the available space, draws the overlay across the whole area and places the
 * message just above the rect. The measure pass stores the rect in state. The overlay lambda reads
 * that state while composing, so it draws against the rect from the latest measure.
 */
package de.vallador.app.ui.scan.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
internal fun ScannerLayout(
    modifier: Modifier = Modifier,
    rectRatio: Float = 0.7f,
    aspectRatio: Float = 1f,
    additionalTopSpace: Dp,
    message: @Composable () -> Unit,
    overlay: @Composable (squareRect: Rect) -> Unit
) {
    // Starts at Rect.Zero, so the overlay's first composition sees an empty rect until a measure
    // pass writes a real one.
    var squareRect by remember { mutableStateOf(Rect.Zero) }
    val measurePolicy = remember(rectRatio, aspectRatio, additionalTopSpace) {
        MeasurePolicy { measurables, constraints ->
            val maxWidth = constraints.maxWidth
            val maxHeight = constraints.maxHeight
            val minSize = minOf(maxWidth, maxHeight)
            // The width is a share of the shorter side, and aspectRatio is width over height. For
            // example, 1080x1920 with ratio 0.7 gives a width of 756, and aspectRatio 1 gives a
            // height of 756.
            val rectWidth = minSize * rectRatio
            val rectHeight = rectWidth / aspectRatio
            val left = (maxWidth - rectWidth) / 2f
            // With 1080x1920 and a 756 square, left is 162 and top is 582.
            val top = (maxHeight - rectHeight) / 2f
            val rect = Rect(
                left = left,
                top = top,
                right = left + rectWidth,
                bottom = top + rectHeight
            )
            squareRect = rect
            // The first child fills the whole layout; the message is limited to the space above the rect
            val overlayPlaceable = measurables[0].measure(constraints)
            val spaceToSquare = 16.dp.toPx()
            // Reserves the 16dp gap used when placing the message, plus additionalTopSpace; a low
            // window leaves no room, never less.
            val maxMessageHeight = (top.toInt() - spaceToSquare.toInt() - additionalTopSpace.toPx().toInt()).coerceAtLeast(0)
            // Only the height is narrowed, so the message keeps the parent's width limits. At
            // density 3 with no extra space, top 582 leaves 582 - 48 = 534px.
            val restrictedConstraints = constraints.copy(
                minHeight = 0,
                maxHeight = maxMessageHeight
            )
            // The measurables follow the content order, so the overlay is first and the message
            // second.
            val restrictedMessagePlaceable = measurables[1].measure(restrictedConstraints)
            layout(maxWidth, maxHeight) {
                overlayPlaceable.placeRelative(0, 0)
                // Message is centered above the square
                val messageX = (maxWidth - restrictedMessagePlaceable.width) / 2
                // Puts the message's bottom edge 16dp above the rect.
                val messageY = rect.top - restrictedMessagePlaceable.height - spaceToSquare
                restrictedMessagePlaceable.placeRelative(messageX, messageY.toInt())
            }
        }
    }

    Layout(
        content = {
            overlay(squareRect)
            message()
        },
        modifier = modifier,
        measurePolicy = measurePolicy
    )
}
