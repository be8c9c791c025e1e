/*
 * Draws a translucent scrim over its whole area and clears a hole at holeRect, the rect that
 * ScannerLayout hands to its overlay. On API 31 and up, the whole layer is blurred, which also
 * softens the scrim and the edges of the hole.
 */
package de.vallador.app.ui.scan.ui

import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RenderEffect
import android.graphics.Shader
import android.os.Build
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb

@Composable
internal fun ScannerOverlay(
    modifier: Modifier = Modifier,
    holeRect: Rect,
    scrimColor: Color = Color(0xAA000000)
) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .graphicsLayer {
                // Blurs the layer's content where RenderEffect is available (API 31+)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // The blur radius is 15px on both axes, and REPEAT sets how pixels past the
                    // layer's edges are sampled.
                    renderEffect = RenderEffect
                        .createBlurEffect(15f, 15f, Shader.TileMode.REPEAT)
                        .asComposeRenderEffect()
                }
            }
            .drawWithContent {
                val canvasWidth = size.width
                val canvasHeight = size.height

                val scrimPaint = Paint().apply { color = scrimColor.toArgb() }
                // CLEAR turns the rect's pixels fully transparent instead of painting over them,
                // and anti-aliasing blends its edges.
                val clearPaint = Paint().apply {
                    isAntiAlias = true
                    xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
                }

                // The offscreen layer confines CLEAR to the scrim. Without it, the hole would also
                // erase whatever was drawn earlier on the same canvas.
                drawContext.canvas.nativeCanvas.let { canvas ->
                    val checkpoint = canvas.saveLayer(null, null)

                    // Draw scrim over the entire canvas
                    canvas.drawRect(0f, 0f, canvasWidth, canvasHeight, scrimPaint)

                    // Punch a hole in the scrim for the given rect
                    canvas.drawRect(
                        holeRect.left,
                        holeRect.top,
                        holeRect.right,
                        holeRect.bottom,
                        clearPaint
                    )

                    // Composites the layer, scrim and hole, back onto the canvas.
                    canvas.restoreToCount(checkpoint)
                }
            }
    )
}
