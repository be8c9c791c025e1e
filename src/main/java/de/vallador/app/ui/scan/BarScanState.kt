package de.vallador.app.ui.scan

/***
 * Represents the states of the barcode scanner
 ***/
sealed interface BarScanState {
    /*** default state no loading or animation **/
    data object Ideal : BarScanState

    /***State indicating that a process is ongoing and the view should show a progress indicator as a feedback**/
    data object Loading : BarScanState

    /*** Error indicating that something happened while trying to scan a barcode represented by the [error] message**/
    data class Error(val error: String) : BarScanState

    /*** Result indicating that a barcode was successfully parsed and the value of the barcode is represented by the [rawValue]
     * and the format of the barcode is represented by the [format]
     */
    data class ScanSuccess(val rawValue: String? = null, val format: String? = null) : BarScanState
}
