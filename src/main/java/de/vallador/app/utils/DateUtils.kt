/*
 * Formats epoch-millisecond timestamps as ISO-8601 UTC strings, so 0 becomes 1970-01-01T00:00:00Z;
 * ISO8601UTC reads the current clock each time.
 */
package de.vallador.app.utils

import java.time.Instant
import java.time.format.DateTimeFormatter

object DateUtils {
    val ISO8601UTC: String
        get() = convertToISO8601UTC(System.currentTimeMillis())

    fun convertToISO8601UTC(timestampMillis: Long): String {
        val instant = Instant.ofEpochMilli(timestampMillis)
        return DateTimeFormatter.ISO_INSTANT.format(instant)
    }
}
