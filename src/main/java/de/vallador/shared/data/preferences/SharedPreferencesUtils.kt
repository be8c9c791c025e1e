/*
 * Reads a SharedPreferences XML file straight from disk as text, without the SharedPreferences
 * API, so files from earlier storage can be inspected.
 */
package de.vallador.shared.data.preferences

import android.content.Context
import java.io.File

object SharedPreferencesUtils {
    /**
     * Raw content of <dataDir>/shared_prefs/<name>.xml, or null when the file is absent or
     * unreadable.
     */
    fun readSharedPreferencesFile(context: Context, name: String): String? {
        val file = File(File(context.applicationInfo.dataDir, "shared_prefs"), "$name.xml")
        return try {
            if (file.exists()) file.readText() else null
        } catch (e: Exception) {
            null
        }
    }
}
