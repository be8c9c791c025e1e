/*
 * Registers PlatformApi with Koin as a factory, so every injection point receives a newly built
 * instance.
 */
package de.vallador.shared.di

import de.vallador.shared.data.network.PlatformApi
import org.koin.dsl.module

val apiModule = module {
    factory {
        // userPreference, coreConfig, networkCoreHandler, settingsPreference, kmmHttpFunctionsProvider
        PlatformApi(
            get(),
            get(),
            get(),
            get(),
            get(),
        )
    }
}
