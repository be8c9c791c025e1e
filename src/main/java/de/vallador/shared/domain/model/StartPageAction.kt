/*
 * Resolves start page actions from their keys, ignoring case.
 */
package de.vallador.shared.domain.model

/**
 * Enumeration of possible start page actions.
 */
enum class StartPageAction(val key: String) {
    HOME("home"),
    APP_INDEX("appindex"),
    ;

    companion object {
        /**
         * Any unmatched key, even an empty one, yields HOME, while "AppIndex" yields APP_INDEX.
         */
        fun fromKey(key: String): StartPageAction {
            return entries.firstOrNull { it.key.equals(key, ignoreCase = true) } ?: HOME
        }
    }
}
