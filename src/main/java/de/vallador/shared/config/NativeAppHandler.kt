/*
 * Callback through which shared code reads the app's language code.
 */
package de.vallador.shared.config

/**
 * Implemented by the app for what only the platform side knows.
 */
interface NativeAppHandler {
    fun getLanguageCode(): String
}
