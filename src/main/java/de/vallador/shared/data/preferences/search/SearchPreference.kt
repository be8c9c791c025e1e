/*
 * Keeps the search history as one ";"-joined string in the "search" settings, with null meaning no
 * stored key.
 */
package de.vallador.shared.data.preferences.search

import de.vallador.shared.data.preferences.createObservableSettings

class SearchPreference {

    private val preferences = createObservableSettings("search")

    /**
     * A query containing ";" reads back split, e.g. "a;b" becomes two entries.
     */
    var history: List<String>?
        get() = preferences.getStringOrNull(PREF_HISTORY)?.split(";")
        set(value) {
            if (value != null) {
                preferences.putString(PREF_HISTORY, value.joinToString(";"))
            } else {
                preferences.remove(PREF_HISTORY)
            }
        }

    companion object {
        const val PREF_HISTORY = "keyHistory"
    }
}
