/*
 * Feeds each camera frame to an ML Kit barcode scanner and passes whatever it detects to the view
 * model. Each frame is closed once, after scanning completes or at once if it has no image,
 * letting the camera deliver the next.
 */
package de.vallador.app.ui.scan

import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy

import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

import io.github.aakira.napier.Napier

/**
 * the analyzer that processes all images coming from the camera
 * Whenever the analyzer has a result notifies its [viewModel] about the results
 * @see [BarCodeAnalyzer.viewModel]
 */
@OptIn(ExperimentalGetImage::class)
class BarCodeAnalyzer(private val viewModel: BarCodeScannerViewModel) :
    ImageAnalysis.Analyzer {
    /**
     * Built once and reused for every frame; barcodes in formats not listed here go unreported.
     */
    private val scanner = BarcodeScanning.getClient(
        BarcodeScannerOptions.Builder()
            .setBarcodeFormats(
                Barcode.FORMAT_QR_CODE,
                Barcode.FORMAT_AZTEC,
                Barcode.FORMAT_CODABAR,
                Barcode.FORMAT_CODE_39,
                Barcode.FORMAT_CODE_93,
                Barcode.FORMAT_CODE_128,
                Barcode.FORMAT_DATA_MATRIX,
                Barcode.FORMAT_EAN_8,
                Barcode.FORMAT_EAN_13,
                Barcode.FORMAT_ITF,
                Barcode.FORMAT_PDF417,
                Barcode.FORMAT_UPC_A,
                Barcode.FORMAT_UPC_E,
            )
            .build(),
    )

    override fun analyze(imageProxy: ImageProxy) {
        imageProxy.image?.let { imageToAnalyze ->
            val image = InputImage.fromMediaImage(imageToAnalyze, imageProxy.imageInfo.rotationDegrees)
            // Scanning is asynchronous, so analyze returns before these listeners run.
            scanner.process(image).addOnSuccessListener {
                Napier.d { "BarCodeAnalyzer Number of barcodes detected: ${it.size}" }
                // The list can be empty when no barcode is found; it is still forwarded.
                viewModel.onBarCodeDetected(it)
            }.addOnFailureListener {
                Napier.e(it) { "Barcode scanning failed" }
            }.addOnCompleteListener {
                // Fires after success or failure, so the frame is released either way, and only
                // once the scanner has finished with it.
                imageProxy.close()
            }
        } ?: imageProxy.close()
    }
}
