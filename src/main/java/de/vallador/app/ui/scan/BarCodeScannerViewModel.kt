/*
 * Holds the scan result that the scanner screen reads. The state is a Compose mutableStateOf, so a
 * new ScanSuccess recomposes its readers, and only this view model can set it.
 */
package de.vallador.app.ui.scan

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.google.mlkit.vision.barcode.common.Barcode

/**
 * Holds the scanner's [BarScanState]: [BarScanState.Ideal] while looking, then the first code read.
 */
class BarCodeScannerViewModel : ViewModel() {

    var barScanState: BarScanState by mutableStateOf(BarScanState.Ideal)
        private set

    /**
     * Takes the codes found in one camera frame. The first one ends the scan; frames still in
     * flight after that change nothing.
     */
    fun onBarCodeDetected(barcodes: List<Barcode>) {
        if (barScanState is BarScanState.ScanSuccess) return
        // Later codes in the same frame are ignored, and an empty list leaves the state as it was.
        // format is ML Kit's format constant turned into text.
        barcodes.firstOrNull()?.let { barcode ->
            barScanState = BarScanState.ScanSuccess(
                rawValue = barcode.rawValue,
                format = barcode.format.toString(),
            )
        }
    }
}
