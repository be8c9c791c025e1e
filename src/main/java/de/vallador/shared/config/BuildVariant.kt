/*
 * Release channels; VariantConfig pairs each one with a country.
 */
package de.vallador.shared.config

enum class BuildVariant {
    ALPHA,
    BETA,
    LIVE,
}
