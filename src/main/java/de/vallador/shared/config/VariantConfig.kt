/*
 * Defines one configuration class per build variant and country: nine countries times alpha, beta
 * and live, 27 subclasses in all. Each subclass fixes its BuildVariant and narrows the country
 * parameter to one Country subtype, so it cannot be built with a mismatching country. Every
 * subclass builds its ApiConfig from the same country it passes up, so apiConfig and country
 * always agree. Alpha and beta differ only in the variant tag. Live passes a fixed environment and
 * no URLs, so ApiConfig falls back to the production defaults.
 */
package de.vallador.shared.config

/**
 * Build variant and country of the app. Alpha and beta builds take the chosen backend and an
 * optional custom URL pair; live builds always use production.
 */
sealed class VariantConfig(
    val buildVariant: BuildVariant,
    val country: Country,
    val apiConfig: ApiConfig,
) {
    /**
     * Alpha classes take the backend environment and the optional URL pair from the caller. A null
     * urlsConfig leaves ApiConfig to look up the default for that country and environment.
     */
    class AlphaConfigDE(country: Country.DE, backendEnvironment: BackendEnvironment, urlsConfig: UrlsConfig?) :
        VariantConfig(BuildVariant.ALPHA, country, ApiConfig(country, backendEnvironment, urlsConfig))
    /**
     * Example: AlphaConfigIT(it, env, null) gives buildVariant ALPHA, country it, and
     * apiConfig.urlsConfig from ApiConfigUtils.getDefaultConfig(it, env).
     */
    class AlphaConfigIT(country: Country.IT, backendEnvironment: BackendEnvironment, urlsConfig: UrlsConfig?) :
        VariantConfig(BuildVariant.ALPHA, country, ApiConfig(country, backendEnvironment, urlsConfig))
    class AlphaConfigAT(country: Country.AT, backendEnvironment: BackendEnvironment, urlsConfig: UrlsConfig?) :
        VariantConfig(BuildVariant.ALPHA, country, ApiConfig(country, backendEnvironment, urlsConfig))
    class AlphaConfigBE(country: Country.BE, backendEnvironment: BackendEnvironment, urlsConfig: UrlsConfig?) :
        VariantConfig(BuildVariant.ALPHA, country, ApiConfig(country, backendEnvironment, urlsConfig))
    class AlphaConfigES(country: Country.ES, backendEnvironment: BackendEnvironment, urlsConfig: UrlsConfig?) :
        VariantConfig(BuildVariant.ALPHA, country, ApiConfig(country, backendEnvironment, urlsConfig))
    class AlphaConfigCH(country: Country.CH, backendEnvironment: BackendEnvironment, urlsConfig: UrlsConfig?) :
        VariantConfig(BuildVariant.ALPHA, country, ApiConfig(country, backendEnvironment, urlsConfig))
    class AlphaConfigPT(country: Country.PT, backendEnvironment: BackendEnvironment, urlsConfig: UrlsConfig?) :
        VariantConfig(BuildVariant.ALPHA, country, ApiConfig(country, backendEnvironment, urlsConfig))
    class AlphaConfigPL(country: Country.PL, backendEnvironment: BackendEnvironment, urlsConfig: UrlsConfig?) :
        VariantConfig(BuildVariant.ALPHA, country, ApiConfig(country, backendEnvironment, urlsConfig))
    class AlphaConfigTR(country: Country.TR, backendEnvironment: BackendEnvironment, urlsConfig: UrlsConfig?) :
        VariantConfig(BuildVariant.ALPHA, country, ApiConfig(country, backendEnvironment, urlsConfig))

    /**
     * Beta mirrors alpha, with the same parameters and the same ApiConfig construction; only
     * BuildVariant.BETA differs. A new country needs a class in each of the three groups, or that
     * variant cannot be built for it.
     */
    class BetaConfigDE(country: Country.DE, backendEnvironment: BackendEnvironment, urlsConfig: UrlsConfig?) :
        VariantConfig(BuildVariant.BETA, country, ApiConfig(country, backendEnvironment, urlsConfig))
    class BetaConfigIT(country: Country.IT, backendEnvironment: BackendEnvironment, urlsConfig: UrlsConfig?) :
        VariantConfig(BuildVariant.BETA, country, ApiConfig(country, backendEnvironment, urlsConfig))
    class BetaConfigAT(country: Country.AT, backendEnvironment: BackendEnvironment, urlsConfig: UrlsConfig?) :
        VariantConfig(BuildVariant.BETA, country, ApiConfig(country, backendEnvironment, urlsConfig))
    class BetaConfigBE(country: Country.BE, backendEnvironment: BackendEnvironment, urlsConfig: UrlsConfig?) :
        VariantConfig(BuildVariant.BETA, country, ApiConfig(country, backendEnvironment, urlsConfig))
    class BetaConfigES(country: Country.ES, backendEnvironment: BackendEnvironment, urlsConfig: UrlsConfig?) :
        VariantConfig(BuildVariant.BETA, country, ApiConfig(country, backendEnvironment, urlsConfig))
    class BetaConfigCH(country: Country.CH, backendEnvironment: BackendEnvironment, urlsConfig: UrlsConfig?) :
        VariantConfig(BuildVariant.BETA, country, ApiConfig(country, backendEnvironment, urlsConfig))
    class BetaConfigPT(country: Country.PT, backendEnvironment: BackendEnvironment, urlsConfig: UrlsConfig?) :
        VariantConfig(BuildVariant.BETA, country, ApiConfig(country, backendEnvironment, urlsConfig))
    class BetaConfigPL(country: Country.PL, backendEnvironment: BackendEnvironment, urlsConfig: UrlsConfig?) :
        VariantConfig(BuildVariant.BETA, country, ApiConfig(country, backendEnvironment, urlsConfig))
    class BetaConfigTR(country: Country.TR, backendEnvironment: BackendEnvironment, urlsConfig: UrlsConfig?) :
        VariantConfig(BuildVariant.BETA, country, ApiConfig(country, backendEnvironment, urlsConfig))

    /**
     * Live classes take only the country. The environment is fixed to PRODUCTION and urlsConfig to
     * null, so no live configuration can be pointed at a custom or test backend. Example:
     * LiveConfigDE(de) gives buildVariant LIVE and apiConfig.urlsConfig from getDefaultConfig(de,
     * PRODUCTION).
     */
    class LiveConfigDE(country: Country.DE) :
        VariantConfig(BuildVariant.LIVE, country, ApiConfig(country, BackendEnvironment.PRODUCTION, null))
    class LiveConfigIT(country: Country.IT) :
        VariantConfig(BuildVariant.LIVE, country, ApiConfig(country, BackendEnvironment.PRODUCTION, null))
    class LiveConfigAT(country: Country.AT) :
        VariantConfig(BuildVariant.LIVE, country, ApiConfig(country, BackendEnvironment.PRODUCTION, null))
    class LiveConfigBE(country: Country.BE) :
        VariantConfig(BuildVariant.LIVE, country, ApiConfig(country, BackendEnvironment.PRODUCTION, null))
    class LiveConfigES(country: Country.ES) :
        VariantConfig(BuildVariant.LIVE, country, ApiConfig(country, BackendEnvironment.PRODUCTION, null))
    class LiveConfigCH(country: Country.CH) :
        VariantConfig(BuildVariant.LIVE, country, ApiConfig(country, BackendEnvironment.PRODUCTION, null))
    class LiveConfigPT(country: Country.PT) :
        VariantConfig(BuildVariant.LIVE, country, ApiConfig(country, BackendEnvironment.PRODUCTION, null))
    class LiveConfigPL(country: Country.PL) :
        VariantConfig(BuildVariant.LIVE, country, ApiConfig(country, BackendEnvironment.PRODUCTION, null))
    class LiveConfigTR(country: Country.TR) :
        VariantConfig(BuildVariant.LIVE, country, ApiConfig(country, BackendEnvironment.PRODUCTION, null))
}
