/*
 * Exposes the shared core module's version as a fixed string constant.
 */
package de.vallador.shared

object BuildKonfig {
    val coreModuleVersion: String = "1.1.5"
}
