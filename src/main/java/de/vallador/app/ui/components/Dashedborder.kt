/*
 * Provides Modifier extensions that paint decorative borders in a drawBehind layer, beneath the
 * composable's own content. Each one builds a dashed Stroke from its interval array, converts Dp
 * values to pixels with the current density inside the draw scope, and issues one or two rectangle
 * draws per frame.
 */
package de.vallador.app.ui.components

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Strokes one dashed rounded rectangle along the full layout bounds. The intervals alternate dash
 * and gap lengths in pixels, so the default 10f, 10f gives 10 px dashes with 10 px gaps at any
 * density.
 */
fun Modifier.dashedBorder(
    strokeWidth: Dp = 2.dp,
    color: Color = Color.Black,
    cornerRadius: Dp = 4.dp,
    intervals: FloatArray = floatArrayOf(10f, 10f)
): Modifier = this.then(
    Modifier.drawBehind {
        val stroke = Stroke(
            width = strokeWidth.toPx(),
            pathEffect = PathEffect.dashPathEffect(intervals)
        )
        drawRoundRect(
            color = color,
            size = Size(size.width, size.height),
            cornerRadius = CornerRadius(cornerRadius.toPx(), cornerRadius.toPx()),
            style = stroke
        )
    }
)
/**
 * Draws a square-cornered white frame inset by offset, then a dashed outline around it, so the
 * outline covers the white frame wherever the two overlap.
 */
fun Modifier.insetWhiteBorderWithDashedOutline(
    borderWidth: Dp = 4.dp,
    offset: Dp = 2.dp,
    outlineColor: Color = Color.Blue,
    outlineStrokeWidth: Dp = 2.dp,
    outlineIntervals: FloatArray = floatArrayOf(10f, 10f)
): Modifier = this.then(
    Modifier.drawBehind {
        val offsetPx = offset.toPx()
        val borderPx = borderWidth.toPx()

        val stroke = Stroke(
            width = outlineStrokeWidth.toPx(),
            pathEffect = PathEffect.dashPathEffect(outlineIntervals)
        )

        // White inset border
        drawRect(
            color = Color.White,
            topLeft = Offset(offsetPx, offsetPx),
            size = Size(size.width - 2 * offsetPx, size.height - 2 * offsetPx),
            style = Stroke(width = borderPx)
        )

        // Dashed outline, moved outward by the outline stroke width
        val outerOffset = offsetPx - stroke.width
        // outerOffset can be zero or negative. With the default 2dp offset and 2dp outline at
        // density 2, 4 px minus 4 px gives 0 and the outline spans the full bounds, while an
        // outline wider than offset pushes topLeft negative and grows the size past the bounds.
        drawRect(
            color = outlineColor,
            topLeft = Offset(outerOffset, outerOffset),
            size = Size(size.width - 2 * outerOffset, size.height - 2 * outerOffset),
            style = stroke
        )
    }
)

/**
 * Uses the same two passes as the square variant, with one cornerRadius on both rectangles; the
 * single-argument CornerRadius uses it for both x and y.
 */
fun Modifier.insetWhiteRoundBorderWithDashedOutline(
    borderWidth: Dp = 4.dp,
    offset: Dp = 2.dp,
    cornerRadius: Dp=5.dp,
    outlineColor: Color = Color.Blue,
    outlineStrokeWidth: Dp = 2.dp,
    outlineIntervals: FloatArray = floatArrayOf(10f, 10f)
): Modifier = this.then(
    Modifier.drawBehind {
        val offsetPx = offset.toPx()
        val borderPx = borderWidth.toPx()

        val stroke = Stroke(
            width = outlineStrokeWidth.toPx(),
            pathEffect = PathEffect.dashPathEffect(outlineIntervals)
        )

        // White rounded rect border (inset)
        drawRoundRect(
            color = Color.White,
            topLeft = Offset(offsetPx, offsetPx),
            size = Size(size.width - 2 * offsetPx, size.height - 2 * offsetPx),
            cornerRadius = CornerRadius(cornerRadius.toPx()),
            style = Stroke(width = borderPx)
        )

        // Dashed rounded outline, moved outward by the outline stroke width
        val outerOffset = offsetPx - stroke.width
        drawRoundRect(
            color = outlineColor,
            topLeft = Offset(outerOffset, outerOffset),
            size = Size(size.width - 2 * outerOffset, size.height - 2 * outerOffset),
            cornerRadius = CornerRadius(cornerRadius.toPx()),
            style = stroke
        )
    }
)
