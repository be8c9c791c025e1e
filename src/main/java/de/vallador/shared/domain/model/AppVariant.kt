/*
 * Maps a key string to an app variant, ignoring case.
 */
package de.vallador.shared.domain.model

enum class AppVariant(val key: String) {
    FULL("full"),
    LIGHT("light"),
    ;

    companion object {
        /**
         * Unknown or empty keys fall back to FULL, so "Light" gives LIGHT and "pro" gives FULL.
         */
        fun fromKey(key: String): AppVariant =
            entries.firstOrNull {
                    it.key.equals(
                        other = key,
                        ignoreCase = true
                    )
                }
                ?: FULL
    }
}
