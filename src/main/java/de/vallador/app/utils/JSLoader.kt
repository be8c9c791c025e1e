/*
 * Reads a script from the app's assets as UTF-8 text. A missing or unreadable asset is logged and
 * returns an empty string, so callers inject nothing instead of failing.
 */
package de.vallador.app.utils

import android.content.Context
import io.github.aakira.napier.Napier
import java.io.IOException

/**
 * Loads the page scripts that the app injects into its web views from the app's assets.
 */
object JSLoader {

    /**
     * Returns the text of `assets/<fileName>`, or an empty script when the asset cannot be read.
     */
    fun loadJS(context: Context, fileName: String): String {
        return try {
            // use closes the reader even when reading throws.
            context.assets.open(fileName).bufferedReader(Charsets.UTF_8).use { it.readText() }
        } catch (e: IOException) {
            Napier.e(message = "Unable to load script $fileName", throwable = e)
            ""
        }
    }
}
