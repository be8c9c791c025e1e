/*
 * Registers both view models as Koin factories, so every lookup builds a new instance instead of
 * sharing one.
 */
package de.vallador.app.di

import de.vallador.app.ui.login.faq.FaqViewModel
import de.vallador.app.ui.scan.BarCodeScannerViewModel
import org.koin.dsl.module

/**
 * The app's own view models, resolved through Koin by KoinFaqLookup and BarCodeScannerViewModelLookup.
 * Loaded by the Application after the shared modules.
 */
val appModule = module {
    factory { FaqViewModel() }
    factory { BarCodeScannerViewModel() }
}
