/*
 * Collects platform-supplied configuration and callbacks, then starts Koin with them plus the
 * shared data, domain, UI and API modules. The constructor values feed coreModule, which builds
 * the config once and registers it as a singleton alongside the push client and native handler.
 * initKoin must run before anything resolves these dependencies. startKoin throws if a global Koin
 * context already exists, so it can only run once per process.
 */
package de.vallador.shared

import de.vallador.shared.annotations.ExcludeFromCoverage
import de.vallador.shared.config.BackendEnvironment
import de.vallador.shared.config.BuildVariant
import de.vallador.shared.config.Country
import de.vallador.shared.config.NativeAppHandler
import de.vallador.shared.config.OperatingSystem
import de.vallador.shared.config.UrlsConfig
import de.vallador.shared.config.createConfig
import de.vallador.shared.di.apiModule
import de.vallador.shared.di.dataModule
import de.vallador.shared.di.domainModule
import de.vallador.shared.di.uiModule
import org.koin.core.KoinApplication
import org.koin.core.context.startKoin
import org.koin.dsl.module

class CoreComponent(
        val variant: BuildVariant,
        val  country: Country,
        val  backendEnvironment: BackendEnvironment,
        val  urlsConfig: UrlsConfig?,
        corePushNotificationClient: CorePushNotificationClient,
        nativeAppHandler: NativeAppHandler,
        operatingSystem: OperatingSystem,
        versionCode: String,
) {
        /**
         * The module block runs immediately, so createConfig executes when CoreComponent is
         * constructed rather than on the first lookup.
         */
        val coreModule = module {
                val config =
                        createConfig(
                                variant,
                                country,
                                backendEnvironment,
                                urlsConfig,
                                operatingSystem,
                                versionCode
                        )
                // Every lookup returns this same prebuilt config instance.
                single { config }

                single { corePushNotificationClient }
                single { nativeAppHandler }
        }

        @ExcludeFromCoverage
        fun initKoin(): KoinApplication = startKoin {
                modules(coreModule, dataModule, domainModule, uiModule, apiModule)
        }
}
