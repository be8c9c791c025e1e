/*
 * Builds a CoreConfig by picking one VariantConfig subtype from the build variant and country,
 * then bundling it with the operating system and version code. The nested when expressions are
 * exhaustive, so every variant and country pair maps to exactly one subtype. Alpha and beta
 * configs receive the backend environment and optional URL config, while live configs receive only
 * the country.
 */
package de.vallador.shared.config

/**
 * A null urlsConfig is passed through as is to alpha and beta configs. For LIVE, both
 * backendEnvironment and urlsConfig are dropped.
 */
fun createConfig(
    variant: BuildVariant, country: Country, backendEnvironment: BackendEnvironment,
    urlsConfig: UrlsConfig?, operatingSystem: OperatingSystem, versionCode: String
): CoreConfig {
    val variantConfig =
        when (variant) {
            // Alpha and beta pass the same three arguments, and only the subtype differs; for
            // example, (BETA, IT) yields BetaConfigIT.
            BuildVariant.ALPHA ->
                when (country) {
                    is Country.DE -> VariantConfig.AlphaConfigDE(country, backendEnvironment, urlsConfig)
                    is Country.IT -> VariantConfig.AlphaConfigIT(country, backendEnvironment, urlsConfig)
                    is Country.AT -> VariantConfig.AlphaConfigAT(country, backendEnvironment, urlsConfig)
                    is Country.BE -> VariantConfig.AlphaConfigBE(country, backendEnvironment, urlsConfig)
                    is Country.ES -> VariantConfig.AlphaConfigES(country, backendEnvironment, urlsConfig)
                    is Country.CH -> VariantConfig.AlphaConfigCH(country, backendEnvironment, urlsConfig)
                    is Country.PT -> VariantConfig.AlphaConfigPT(country, backendEnvironment, urlsConfig)
                    is Country.PL -> VariantConfig.AlphaConfigPL(country, backendEnvironment, urlsConfig)
                    is Country.TR -> VariantConfig.AlphaConfigTR(country, backendEnvironment, urlsConfig)
                }
            BuildVariant.BETA ->
                when (country) {
                    is Country.DE -> VariantConfig.BetaConfigDE(country, backendEnvironment, urlsConfig)
                    is Country.IT -> VariantConfig.BetaConfigIT(country, backendEnvironment, urlsConfig)
                    is Country.AT -> VariantConfig.BetaConfigAT(country, backendEnvironment, urlsConfig)
                    is Country.BE -> VariantConfig.BetaConfigBE(country, backendEnvironment, urlsConfig)
                    is Country.ES -> VariantConfig.BetaConfigES(country, backendEnvironment, urlsConfig)
                    is Country.CH -> VariantConfig.BetaConfigCH(country, backendEnvironment, urlsConfig)
                    is Country.PT -> VariantConfig.BetaConfigPT(country, backendEnvironment, urlsConfig)
                    is Country.PL -> VariantConfig.BetaConfigPL(country, backendEnvironment, urlsConfig)
                    is Country.TR -> VariantConfig.BetaConfigTR(country, backendEnvironment, urlsConfig)
                }
            // Live configs take only the country, so environment and URL inputs have no effect
            // here; for example, (LIVE, PL, STAGING, any urlsConfig) still yields
            // LiveConfigPL(country).
            BuildVariant.LIVE ->
                when (country) {
                    is Country.DE -> VariantConfig.LiveConfigDE(country)
                    is Country.IT -> VariantConfig.LiveConfigIT(country)
                    is Country.AT -> VariantConfig.LiveConfigAT(country)
                    is Country.BE -> VariantConfig.LiveConfigBE(country)
                    is Country.ES -> VariantConfig.LiveConfigES(country)
                    is Country.CH -> VariantConfig.LiveConfigCH(country)
                    is Country.PT -> VariantConfig.LiveConfigPT(country)
                    is Country.PL -> VariantConfig.LiveConfigPL(country)
                    is Country.TR -> VariantConfig.LiveConfigTR(country)
                }
        }

    return CoreConfig(
        variantConfig, operatingSystem, versionCode
    )
}

/**
 * Plain holder with read-only fields. It is not a data class, so equality is by identity and it
 * has no copy method.
 */
class CoreConfig(
    val variant: VariantConfig,
    val operatingSystem: OperatingSystem,
    val versionCode: String,
)
