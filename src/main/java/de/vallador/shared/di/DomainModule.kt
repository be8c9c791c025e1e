/*
 * Registers every domain use case with Koin as a factory, so each injection builds a fresh
 * instance and no use case object is shared between view models. Each get() takes its type from
 * the constructor parameter in that position, so the calls need no type arguments. The number of
 * get() calls must match the constructor, or compilation fails here. A type that no loaded module
 * declares fails only when the use case is first requested, with a Koin resolution error rather
 * than at startup.
 */
package de.vallador.shared.di

import de.vallador.shared.domain.AcceptConsentUsecase
import de.vallador.shared.domain.AddQueryToHistoryUsecase
import de.vallador.shared.domain.AuthorizationUsecase
import de.vallador.shared.domain.CleanupPlatformInfoAndLoginTokens
import de.vallador.shared.domain.EndWizardUsecase
import de.vallador.shared.domain.ExperimentalFeaturesEnabledUsecase
import de.vallador.shared.domain.FetchAppInfoUseCase
import de.vallador.shared.domain.GetAppInfoUseCase
import de.vallador.shared.domain.GetCategoriesUsecase
import de.vallador.shared.domain.GetCookieUsecase
import de.vallador.shared.domain.GetDummyErrorPageStateUseCase
import de.vallador.shared.domain.GetLoginTokenUsecase
import de.vallador.shared.domain.GetPlatformDesignDataFlowUsecase
import de.vallador.shared.domain.GetPlatformDesignUsecase
import de.vallador.shared.domain.GetPlatformInfoUsecase
import de.vallador.shared.domain.GetPlatformTextsUsecase
import de.vallador.shared.domain.GetRefreshTokenUsecase
import de.vallador.shared.domain.GetSelectedPlatformUsecase
import de.vallador.shared.domain.GetTeaserBrandsUsecase
import de.vallador.shared.domain.IsLoginUsecase
import de.vallador.shared.domain.LogoutUsecase
import de.vallador.shared.domain.MigratePlatformIfNeededUseCase
import de.vallador.shared.domain.RemoveQueryFromHistoryUsecase
import de.vallador.shared.domain.SearchHistoryUsecase
import de.vallador.shared.domain.SearchPlatformUsecase
import de.vallador.shared.domain.SelectPlatformUsecase
import de.vallador.shared.domain.ShouldShowConsentUsecase
import de.vallador.shared.domain.ShouldShowWizardUsecase
import de.vallador.shared.domain.ShowBrandsAsImageUsecase
import de.vallador.shared.domain.ShowScanIconUsecase
import de.vallador.shared.domain.UpdateBrandsAsImageUsecase
import de.vallador.shared.domain.UpdateDummyErrorPageStateUseCase
import de.vallador.shared.domain.UpdateLanguageUsecase
import de.vallador.shared.domain.UpdateScanIconUsecase
import de.vallador.shared.domain.VerifyCookieExpirationUsecase
import org.koin.dsl.module

/**
 * Use cases hold no state, so each lookup gets a new instance; dependencies resolve by type.
 */
val domainModule = module {
    // Entries are sorted by class name. Koin resolves definitions lazily, so their order has no
    // effect, and a new use case can go in its alphabetical place.
    factory { AcceptConsentUsecase(get()) }
    factory { AddQueryToHistoryUsecase(get()) }
    factory { AuthorizationUsecase(get()) }
    // Registered the same way as the other use cases despite its name; it takes two dependencies.
    factory { CleanupPlatformInfoAndLoginTokens(get(), get()) }
    factory { EndWizardUsecase(get()) }
    factory { ExperimentalFeaturesEnabledUsecase(get()) }
    factory { FetchAppInfoUseCase(get(), get()) }
    factory { GetAppInfoUseCase(get()) }
    factory { GetCategoriesUsecase(get(), get()) }
    factory { GetCookieUsecase(get()) }
    // Declared as a factory, so HomeViewModel and DeveloperOptionsViewModel each receive their own
    // instance; any state they should share has to live in the dependency it wraps.
    factory { GetDummyErrorPageStateUseCase(get()) }
    factory { GetLoginTokenUsecase(get()) }
    factory { GetPlatformDesignDataFlowUsecase(get()) }
    factory { GetPlatformDesignUsecase(get(), get()) }
    factory { GetPlatformInfoUsecase(get()) }
    factory { GetPlatformTextsUsecase(get()) }
    factory { GetRefreshTokenUsecase(get()) }
    factory { GetSelectedPlatformUsecase(get(), get()) }
    factory { GetTeaserBrandsUsecase(get()) }
    factory { IsLoginUsecase(get()) }
    factory { LogoutUsecase(get()) }
    // The only use case here with three dependencies; each is resolved by the type of its
    // constructor position.
    factory { MigratePlatformIfNeededUseCase(get(), get(), get()) }
    factory { RemoveQueryFromHistoryUsecase(get()) }
    factory { SearchHistoryUsecase(get()) }
    factory { SearchPlatformUsecase(get()) }
    factory { SelectPlatformUsecase(get(), get()) }
    factory { ShouldShowConsentUsecase(get()) }
    factory { ShouldShowWizardUsecase(get()) }
    factory { ShowBrandsAsImageUsecase(get()) }
    factory { ShowScanIconUsecase(get()) }
    factory { UpdateBrandsAsImageUsecase(get()) }
    // Paired with GetDummyErrorPageStateUseCase above; the two are separate instances, so a change
    // made through this one can reach the getter only through the dependency they have in common.
    factory { UpdateDummyErrorPageStateUseCase(get()) }
    factory { UpdateLanguageUsecase(get()) }
    factory { UpdateScanIconUsecase(get()) }
    factory { VerifyCookieExpirationUsecase(get()) }
}
