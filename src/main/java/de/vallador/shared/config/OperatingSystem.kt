/*
 * Operating systems the shared code knows; Android is the only one.
 */
package de.vallador.shared.config

/**
 * code is the operating system part of the User-Agent.
 */
enum class OperatingSystem(val code: String) {
    ANDROID("android"),
}
