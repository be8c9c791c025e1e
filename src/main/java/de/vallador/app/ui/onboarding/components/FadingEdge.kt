/*
 * Adds a modifier that fades scrolled content out at its top and bottom edges, driven by a
 * ScrollState. It draws the content, then masks it with DstIn gradient rectangles whose positions
 * and heights follow the scroll offset, so a fade shows only on a side that still has content to
 * scroll to.
 */
package de.vallador.app.ui.onboarding.components

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

fun Modifier.fadingEdges(
    scrollState: ScrollState,
    topEdgeHeight: Dp = 72.dp,
    bottomEdgeHeight: Dp = 72.dp,
) = this
    // Offscreen layer so the DstIn gradients only mask this content
    .graphicsLayer { alpha = 0.99f }
    .drawWithContent {
        // The content must be drawn first so the DstIn rectangles have pixels to mask.
        drawContent()

        val topColors: List<Color> = listOf(Color.Transparent, Color.Black)
        val topStartY = scrollState.value.toFloat()
        // The fade height is capped at the scroll offset, so at offset 0 the top fade has zero
        // height, and at offset 30 px it runs from 30 to 60.
        val topEndY = topStartY + topEdgeHeight.toPx().coerceAtMost(topStartY)
        drawRect(
            brush = Brush.verticalGradient(
                colors = topColors,
                startY = topStartY,
                endY = topEndY,
            ),
            blendMode = BlendMode.DstIn,
        )
        val bottomColors: List<Color> = listOf(Color.Black, Color.Transparent)
        // With height 1000, maxValue 400 and value 100 this gives 700, and a 72 px edge fades from
        // 628 to 700.
        val bottomStartY: Float = size.height - scrollState.maxValue + scrollState.value
        val bottomFadeHeight: Float = bottomEdgeHeight.toPx().coerceAtMost((scrollState.maxValue - scrollState.value).toFloat())
        val bottomEndY: Float = bottomStartY - bottomFadeHeight
        // At the end of the scroll the remaining distance is 0, so no mask is drawn and the bottom
        // stays fully visible.
        if (bottomFadeHeight != 0f) {
            drawRect(
                brush = Brush.verticalGradient(
                    colors = bottomColors,
                    startY = bottomEndY,
                    endY = bottomStartY,
                ),
                blendMode = BlendMode.DstIn,
            )
        }
    }
