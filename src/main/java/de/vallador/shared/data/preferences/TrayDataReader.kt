/*
 * Reads a one-time platform address left in the Tray SQLite database and turns it into an HTTPS
 * URL. getPlatformUrl opens tray.db read-write and scans every row of TrayPreferences for the
 * domain and subdomain keys. It then deletes those two rows, so a later call finds nothing and
 * returns an empty string. Database errors are logged and also give an empty string.
 */
package de.vallador.shared.data.preferences

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.util.Log

class TrayDataReader(
    private val context: Context,
) {
    companion object {
        private const val TAG = "TrayDataReader"
        private const val DATABASE_NAME = "tray.db"
        private const val TABLE_NAME = "TrayPreferences"
    }

    /**
     * Reads the tenant data from Tray's SQLite database.
     * @return The platform url as a string, or empty if not found.
     */
    fun getPlatformUrl(): String {
        // With no database file there is nothing to read, and the empty default is returned as it
        // is.
        val databaseFile = context.getDatabasePath(DATABASE_NAME)
        var platformUrl = ""
        if (databaseFile.exists()) {
            var database: SQLiteDatabase? = null
            var platformDomain = ""
            var platformSubdomain = ""
            try {
                // Read-write access is needed because the two rows that were read are deleted
                // afterwards.
                database =
                    SQLiteDatabase.openDatabase(
                        databaseFile.absolutePath,
                        null,
                        SQLiteDatabase.OPEN_READWRITE,
                    )

                // Query all rows; only "platform:domain" and "platform:subdomain" are used
                val cursor: Cursor =
                    database.query(
                        TABLE_NAME,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                    )

                // If a key appears in several rows, the value from the last row read is the one
                // kept.
                while (cursor.moveToNext()) {
                    val keyIndex = cursor.getColumnIndexOrThrow("KEY")
                    val valueIndex = cursor.getColumnIndexOrThrow("VALUE")
                    val key = cursor.getString(keyIndex)
                    val value = cursor.getString(valueIndex)
                    Log.d(TAG, "Key: $key")
                    if (key == "platform:domain") {
                        // Save the value.
                        platformDomain = value
                    } else if (key == "platform:subdomain") {
                        platformSubdomain = value
                    }
                }

                // Remove the data from the database to avoid reprocessing it.
                database.delete(
                    TABLE_NAME,
                    "KEY = ? OR KEY = ?",
                    arrayOf("platform:domain", "platform:subdomain"),
                )
                cursor.close()
            } catch (e: SQLiteException) {
                // Handle database access errors.
                Log.e(TAG, "Error reading Tray database", e)
            } finally {
                database?.close()
            }
            platformUrl = if (platformSubdomain.isNotEmpty()) "https://$platformSubdomain.$platformDomain" else ""
        }
        return platformUrl
    }
}
