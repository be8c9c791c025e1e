/*
 * Declares Koin definitions for preferences, repositories and HTTP helpers, each a single instance
 * created on first request and shared afterwards. Arguments come from get(), resolved by the
 * expected parameter type, so definitions may depend on ones declared later, as SettingsRepository
 * does with SettingsPreference.
 */
package de.vallador.shared.di

import de.vallador.shared.KmmHttpFunctionsHelper
import de.vallador.shared.KmmHttpFunctionsProvider
import de.vallador.shared.config.CoreConfig
import de.vallador.shared.data.network.NetworkCoreHandler
import de.vallador.shared.data.network.NetworkCoreHandlerImpl
import de.vallador.shared.data.preferences.app.AppInfoPreference
import de.vallador.shared.data.preferences.onboarding.OnboardingPreference
import de.vallador.shared.data.preferences.search.SearchPreference
import de.vallador.shared.data.preferences.search.SearchRepository
import de.vallador.shared.data.preferences.settings.SettingsPreference
import de.vallador.shared.data.preferences.user.UserPreference
import de.vallador.shared.data.repository.AppInfoRepository
import de.vallador.shared.data.repository.PlatformRepository
import de.vallador.shared.data.repository.SettingsRepository
import de.vallador.shared.data.repository.UserRepository
import org.koin.dsl.module

val dataModule = module {
    single<OnboardingPreference> {
       OnboardingPreference() 
    }
    single<UserPreference> {
        UserPreference()
    }
    single<AppInfoPreference> {
        AppInfoPreference()
    }
    // Each positional get() takes its type from the matching constructor parameter, so the names
    // above only mirror that order; two parameters of one type would receive the same instance.
    single<UserRepository> {
        // onboardingPreference, userPreference, platformApi, pushNotificationClient, searchRepository, nativeAppHandler
        UserRepository(
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
        )
    }
    single<PlatformRepository> {
        PlatformRepository(
            platformApi = get(),
            userPreference = get(),
        )
    }
    single<SearchPreference> {
        SearchPreference()
    }
    single<SearchRepository> {
        SearchRepository(
            searchPreference = get()
        )
    }
    single<SettingsRepository> {
        SettingsRepository(
            config = get(),
            settingsPreference = get()
        )
    }
    single<SettingsPreference> {
        SettingsPreference()
    }

    single<NetworkCoreHandler> { NetworkCoreHandlerImpl() }
    
    // Bound only under the KmmHttpFunctionsProvider interface, so callers must request that type
    // rather than KmmHttpFunctionsHelper.
    single<KmmHttpFunctionsProvider> { KmmHttpFunctionsHelper(get<CoreConfig>()) }
    // PlatformApi is a factory, so this repository gets its own PlatformApi instance.
    single<AppInfoRepository> {
        // platformApi, appInfoPreference
        AppInfoRepository(
            get(),
            get()
        )
    }
}
