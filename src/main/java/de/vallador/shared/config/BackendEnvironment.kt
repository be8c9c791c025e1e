/*
 * Two backend environments, each with a string key; getByKey falls back to PRODUCTION for unknown
 * or null keys.
 */
package de.vallador.shared.config

enum class BackendEnvironment(
    val key: String
) {
    PRODUCTION("Production"),
    STAGING("Staging");

    companion object {
        fun getByKey(key: String?) = entries.find { it.key == key } ?: PRODUCTION
    }
}
