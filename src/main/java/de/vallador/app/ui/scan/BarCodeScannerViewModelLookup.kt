/*
 * Lazily resolves a BarCodeScannerViewModel from Koin when value is first read.
 */
package de.vallador.app.ui.scan

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class BarCodeScannerViewModelLookup : KoinComponent {

    val value: BarCodeScannerViewModel by inject()
}
