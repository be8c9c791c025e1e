/*
 * Provides the barcode scanner destination: it resolves the scanner view model via Koin, shows the
 * scanner screen, and hands a scan result back by storing it in the previous back stack entry's
 * saved state before popping.
 */
package de.vallador.app.ui.scan

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import de.vallador.app.ui.navigation.BaseRoute
import de.vallador.app.ui.scan.ui.BarcodeScannerScreen
import de.vallador.app.ui.utils.rememberViewModel
import de.vallador.shared.ui.main.MainViewModel

import io.github.aakira.napier.Napier

object BarcodeScannerRoute : BaseRoute() {
    /**
     * The calling screen reads the scanned value from its own savedStateHandle under this key.
     */
    const val SCAN_RESULT_KEY = "scan_result_key"

    @Composable
    override fun Content(
        backStackEntry: NavBackStackEntry,
        navController: NavHostController,
        model: MainViewModel?,
    ) {
        // View model instance is resolved through Koin
        val barcodeViewModel = rememberViewModel { BarCodeScannerViewModelLookup().value }

        // With no previous entry, the null-checked chain stores nothing, but the pop still runs.
        val onScanResult: (String) -> Unit = { barcodeResult ->
            Napier.d { "Scan result: $barcodeResult" }
            // Save result into NavController's previous back stack entry
            navController.previousBackStackEntry
                ?.savedStateHandle
                ?.set(SCAN_RESULT_KEY, barcodeResult)

            // Pop back to previous screen
            navController.popBackStack()
        }

        // Closing only pops, so nothing is stored under SCAN_RESULT_KEY.
        val onClose: () -> Unit = {
            navController.popBackStack()
        }

        BarcodeScannerScreen(barcodeViewModel, onScanResult, onClose)
    }
}
