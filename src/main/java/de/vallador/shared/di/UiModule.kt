/*
 * Declares the Koin definitions for the app's seven view models. Each view model gets its use
 * cases from domainModule and its preferences and config objects from other modules. Callers
 * obtain a view model by asking for its interface type. Several use cases, such as
 * getSelectedPlatformUsecase and getCookieUsecase, appear in many view models, and since
 * domainModule declares them as factories, each view model gets its own instances.
 */
package de.vallador.shared.di

import de.vallador.shared.ui.categories.CategoriesViewModel
import de.vallador.shared.ui.categories.CategoriesViewModelImp
import de.vallador.shared.ui.home.HomeViewModel
import de.vallador.shared.ui.home.HomeViewModelImp
import de.vallador.shared.ui.login.LoginViewModel
import de.vallador.shared.ui.login.LoginViewModelImp
import de.vallador.shared.ui.main.MainViewModel
import de.vallador.shared.ui.main.MainViewModelImp
import de.vallador.shared.ui.search.SearchViewModel
import de.vallador.shared.ui.search.SearchViewModelImp
import de.vallador.shared.ui.settings.SettingsViewModel
import de.vallador.shared.ui.settings.SettingsViewModelImp
import de.vallador.shared.ui.settings.developer.DeveloperOptionsViewModel
import de.vallador.shared.ui.settings.developer.DeveloperOptionsViewModelImp
import de.vallador.shared.ui.settings.featurestoggles.FeatureTogglesViewModel
import de.vallador.shared.ui.settings.featurestoggles.FeatureTogglesViewModelImp

import org.koin.dsl.module

/**
 * Binds each view-model interface to its implementation. Every argument is resolved by type
 * through get(), so each dependency must be declared in another loaded module. A missing one fails
 * only when that view model is requested, not when the module loads.
 */
val uiModule = module {
    // factory builds a new instance on every request, so screens never share view-model state.
    // Only the interface type is registered, so asking Koin for MainViewModelImp directly finds no
    // definition.
    factory<MainViewModel> {
        // MainViewModel has the most dependencies, fifteen in all. coreConfig,
        // onboardingPreference, kmmHttpFunctionsProvider and userRepository are not use cases, so
        // they must come from a module other than domainModule.
        MainViewModelImp(
            endWizardUseCase = get(),
            getPlatformDesignDataFlowUsecase = get(),
            getSelectedPlatformUsecase = get(),
            selectPlatformUsecase = get(),
            shouldShowWizardUsecase = get(),
            isLoginUseCase = get(),
            verifyCookieExpirationUsecase = get(),
            getCookieUsecase = get(),
            getPlatformDesignUsecase = get(),
            coreConfig = get(),
            onboardingPreference = get(),
            migratePlatformIfNeededUseCase = get(),
            cleanupPlatformInfoAndLoginTokens = get(),
            kmmHttpFunctionsProvider = get(),
            userRepository = get(),
        )
    }

    // Arguments are named, so their order need not follow the constructor. A renamed constructor
    // parameter, though, breaks compilation here.
    factory<LoginViewModel> {
        // Besides use cases, this one takes platformSettingsPreference, config and
        // kmmHttpFunctionsProvider, which domainModule does not declare. Their types come from
        // LoginViewModelImp's constructor.
        LoginViewModelImp(
            selectPlatformUsecase = get(),
            searchPlatformUsecase = get(),
            authorizationUsecase = get(),
            logoutUsecase = get(),
            acceptConsentUsecase = get(),
            getTeaserBrandsUsecase = get(),
            getPlatformDesignUsecase = get(),
            getPlatformTextsUsecase = get(),
            experimentalFeaturesEnabledUsecase = get(),
            showBrandsAsImageUsecase = get(),
            showScanIconUsecase = get(),
            isLoginUsecase = get(),
            getSelectedPlatformUsecase = get(),
            shouldShowConsentUsecase = get(),
            getCookieUsecase = get(),
            platformSettingsPreference = get(),
            config = get(),
            kmmHttpFunctionsProvider = get(),
            fetchAppInfoUseCase = get()
        )
    }

    // HomeViewModel and DeveloperOptionsViewModel both take getDummyErrorPageStateUseCase. Each
    // factory call resolves its own copy unless that use case is declared as a single elsewhere.
    factory<HomeViewModel> {
        // Takes both fetchAppInfoUseCase and getAppInfoUseCase, each its own factory instance. It
        // also shares the logout, consent and cookie-expiry use cases with other view models,
        // again as separate instances.
        HomeViewModelImp(
            getCookieUsecase = get(),
            getSelectedPlatformUsecase = get(),
            isLoginUsecase = get(),
            logoutUsecase = get(),
            verifyCookieExpirationUsecase = get(),
            coreConfig = get(),
            getDummyErrorPageStateUseCase = get(),
            kmmHttpFunctionsProvider = get(),
            acceptConsentUsecase = get(),
            shouldShowConsentUsecase = get(),
            fetchAppInfoUseCase = get(),
            getAppInfoUseCase = get()
        )
    }

    // Needs only getCategoriesUsecase, which itself takes two dependencies in domainModule.
    factory<CategoriesViewModel> {
        CategoriesViewModelImp(
            getCategoriesUsecase = get()
        )
    }

    factory<SettingsViewModel> {
        // The only view model here that receives updateLanguageUsecase.
        SettingsViewModelImp(
            getSelectedPlatformUsecase = get(),
            experimentalFeaturesEnabledUsecase = get(),
            getPlatformInfoUsecase = get(),
            logoutUsecase = get(),
            updateLanguageUsecase = get(),
            shouldShowConsentUsecase = get()
        )
    }


    factory<SearchViewModel>{
        // Search history is read, added to and removed through three separate use cases, each
        // built with one dependency in domainModule.
        SearchViewModelImp(
            searchHistoryUsecase = get(),
            getSelectedPlatformUsecase = get(),
            addQueryToHistoryUsecase = get(),
            removeQueryFromHistoryUsecase = get()
        )
    }

    // The trailing comma after the last argument is allowed in Kotlin and changes nothing.
    factory<FeatureTogglesViewModel> {
        // Takes the show and update use cases for both brandsAsImage and scanIcon, plus
        // experimentalFeaturesEnabledUsecase, which Login and Settings also receive.
        FeatureTogglesViewModelImp(
            experimentalFeaturesEnabledUsecase = get(),
            updateBrandsAsImageUsecase = get(),
            updateScanIconUsecase = get(),
            showBrandsAsImageUsecase = get(),
            showScanIconUsecase = get(),
        )
    }

    factory<DeveloperOptionsViewModel> {
        // settingsPreference and appInfoPreference come from outside domainModule; the other five
        // arguments are use cases registered there.
        DeveloperOptionsViewModelImp(
            getCookieUsecase = get(),
            getLoginTokenUsecase = get(),
            getRefreshTokenUsecase = get(),
            getDummyErrorPageStateUseCase = get(),
            updateDummyErrorPageStateUseCase = get(),
            settingsPreference = get(),
            appInfoPreference = get()
        )
    }
}
