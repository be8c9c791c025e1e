/*
 * Parses "#RRGGBB" or "#AARRGGBB" into a CoreColor, returning null for any other shape.
 */
@file:JvmName("CoreColorKt")

package de.vallador.shared.theme

fun CoreColor.Companion.parseColor(colorHEX: String): CoreColor? {
    return try{
        // An empty string throws here; that and bad hex digits are caught below as null.
        if(colorHEX[0] != '#') throw IllegalArgumentException("Unknown color")
        val newColor = colorHEX.substring(1)
        val color = when (newColor.length) {
            8 -> {
                // ARGB
                java.lang.Long.parseLong(newColor, 16)
            }

            6 -> {
                // RGB
                val value = java.lang.Long.parseLong(newColor, 16)
                (value or 0xFF000000L)
            }

            else -> throw IllegalArgumentException("Unknown color")
        }
        CoreColor((color shr 16).toInt() and 0xFF, (color shr 8).toInt() and 0xFF, color.toInt() and 0xFF, (color shr 24).toInt() and 0xFF)
    } catch (e: Exception){
        null
    }
}
