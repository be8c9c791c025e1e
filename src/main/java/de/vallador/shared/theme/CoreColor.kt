/*
 * Holds 8-bit channels, packs them into RGBA or ARGB longs and compares colors by relative
 * luminance; readability's contrast ratio drives isReadable and mostReadable.
 */
package de.vallador.shared.theme

data class CoreColor(
    val red: Int,
    val green: Int,
    val blue: Int,
    val alpha: Int
) {
    /**
     * Red sits in the top byte and alpha in the lowest, so CoreColor(0x12, 0x34, 0x56, 0x78) gives
     * 0x12345678.
     */
    val rgba = alpha.toLong() or (blue.toLong() shl 8) or (green.toLong() shl 16) or (red.toLong() shl 24)
    val argb = (green.toLong() shl 8) or blue.toLong() or (red.toLong() shl 16) or (alpha.toLong() shl 24)

    /**
     * Unpacks the same RGBA layout, so CoreColor(x).rgba equals x read as an unsigned 32-bit
     * value.
     */
    constructor(colorRGBA: Int): this((colorRGBA shr 24) and 0xFF,
        (colorRGBA shr 16) and 0xFF,
        (colorRGBA shr 8) and 0xFF,
        colorRGBA and 0xFF)

    fun luminance(): Double {
        val rSRGB = red / 255F
        val gSRGB = green / 255F
        val bSRGB = blue / 255F
        val r = if (rSRGB <= 0.03928F) { rSRGB / 12.92 } else {Math.pow((rSRGB + 0.055) / 1.055, 2.4)}
        val g = if (gSRGB <= 0.03928F) { gSRGB / 12.92 } else {Math.pow((gSRGB + 0.055) / 1.055, 2.4)}
        val b = if (bSRGB <= 0.03928F) { bSRGB / 12.92 } else {Math.pow((bSRGB + 0.055) / 1.055, 2.4)}
        return 0.2126 * r + 0.7152 * g + 0.0722 * b
    }

    private fun readability(color: CoreColor): Double {
        // Ranges from 1 for equal luminance to 21 for white on black: 1.05 / 0.05.
        return (Math.max(luminance(), color.luminance()) + 0.05) / (Math.min(luminance(), color.luminance()) + 0.05)
    }


    fun isReadable(color: CoreColor) = readability(color) >= 3

    fun mostReadable(colors: List<CoreColor>): CoreColor {
        // An empty list falls back to whichever of WHITE and BLACK contrasts more with this color.
        return colors.fold(null) { best: CoreColor?, candidate: CoreColor ->
            if (best == null || readability(candidate) > readability(best)) candidate else best
        } ?: mostReadable(listOf(WHITE, BLACK))
    }

    fun isDark() = luminance() < 0.5

    companion object {
        val WHITE = CoreColor(255, 255, 255, 0)
        val BLACK = CoreColor(0, 0, 0, 0)
    }
}
