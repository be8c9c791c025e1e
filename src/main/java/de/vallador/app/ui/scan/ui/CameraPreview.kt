/*
 * Shows the back camera's live feed with a scan frame and a close button, binding CameraX preview
 * and image analysis to the screen's lifecycle. Each run of the AndroidView update block waits for
 * the process camera provider, builds a new Preview and ImageAnalysis, stores the provider,
 * unbinds everything and binds both use cases again. Frames go to a BarCodeAnalyzer built with the
 * view model, on one single-thread executor kept for the screen. Once the view model's
 * barScanState is ScanSuccess, the camera is unbound and the whole preview subtree leaves
 * composition. The executor is shut down when the lifecycle owner is destroyed.
 */
package de.vallador.app.ui.scan.ui

import android.view.ViewGroup
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.focusable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.adaptive.currentWindowAdaptiveInfo
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.window.core.layout.WindowSizeClass
import de.vallador.app.R
import de.vallador.app.ui.components.KeyboardAwareFocusableItem
import de.vallador.app.ui.scan.BarCodeAnalyzer
import de.vallador.app.ui.scan.BarCodeScannerViewModel
import de.vallador.app.ui.scan.BarScanState
import de.vallador.app.ui.utils.ObserveAccessibilityState
import io.github.aakira.napier.Napier
import java.util.concurrent.Executors

/**
 * onClose is called only from the close button, and viewModel supplies both the scan state and the
 * analyzer's target.
 */
@Composable
internal fun CameraPreview(
    viewModel: BarCodeScannerViewModel,
    onClose: () -> Unit
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Replaced with a new Preview on each listener run, then passed to bindToLifecycle.
    val preview = remember { mutableStateOf<Preview?>(null) }
    // Stays null until the first listener run, so a ScanSuccess before that point unbinds nothing
    // because of the safe call.
    val cameraProviderStore = remember { mutableStateOf<ProcessCameraProvider?>(null) }
    // One analysis thread for the screen, whichever run of the update block binds it.
    val cameraExecutor = remember { Executors.newSingleThreadExecutor() }
    val scanState = viewModel.barScanState
    val windowSizeClass = currentWindowAdaptiveInfo().windowSizeClass
    // Starts false and is updated by ObserveAccessibilityState. The close image is made focusable
    // only while it is true.
    val isAccessibilityEnabled = remember { mutableStateOf(false) }
    ObserveAccessibilityState { isAccessibilityEnabled.value = it }

    // Runs again whenever scanState changes. Only ScanSuccess acts, stopping preview and analysis.
    // Every other state leaves the current binding as it is.
    LaunchedEffect(key1 = scanState) {
        when (scanState) {
            is BarScanState.ScanSuccess -> cameraProviderStore.value?.unbindAll()
            else -> {}
        }
    }

    Column {
        Box(modifier = Modifier.fillMaxSize()) {
            // On ScanSuccess nothing is drawn here, so the PreviewView, frame and close button all
            // leave composition together.
            when (scanState) {
                is BarScanState.ScanSuccess -> {}
                else -> {
                    AndroidView(
                        factory = { context ->
                            PreviewView(context).apply {
                                // Scales the feed to fill the view, anchored at the top-start
                                // corner, so any overflow is cropped at the bottom or end.
                                this.scaleType = PreviewView.ScaleType.FILL_START
                                this.layoutParams = ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT
                                )
                                // COMPATIBLE makes the preview render through a TextureView, so it
                                // composes like an ordinary view.
                                this.implementationMode = PreviewView.ImplementationMode.COMPATIBLE
                            }
                        }, modifier = Modifier.fillMaxSize(),
                        update = { previewView ->
                            val cameraSelector: CameraSelector = CameraSelector.Builder()
                                .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                                .build()
                            val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
                            cameraProviderFuture.addListener({
                                // The preview's surface comes from the PreviewView passed to this
                                // update run, so each rebind draws into the current view.
                                preview.value = Preview.Builder().build().also {
                                    it.surfaceProvider = previewView.surfaceProvider
                                }
                                // The listener runs only after the future completes, so get()
                                // returns without blocking. It throws if the provider failed to
                                // start.
                                val cameraProvider: ProcessCameraProvider =
                                    cameraProviderFuture.get()
                                cameraProviderStore.value = cameraProvider
                                val barCodeAnalyser = BarCodeAnalyzer(viewModel)
                                // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is
                                // still busy, so each analysis sees the newest frame.
                                val imageAnalysis = ImageAnalysis.Builder()
                                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                                    .build()
                                imageAnalysis.setAnalyzer(cameraExecutor, barCodeAnalyser)
                                try {
                                    // Clearing earlier bindings first stops use cases from
                                    // repeated update runs from piling up on the same camera.
                                    cameraProvider.unbindAll()
                                    cameraProvider.bindToLifecycle(
                                        lifecycleOwner, cameraSelector, preview.value,
                                        imageAnalysis
                                    )
                                } catch (e: Exception) {
                                    // A failed bind is only logged at debug level, and the screen
                                    // stays up with a blank preview.
                                    Napier.d(message = { "CameraPreview, Error: ${e.localizedMessage}" })
                                }
                                // A new observer is added on every listener run. Calling shutdown
                                // more than once has no further effect on the executor.
                                lifecycleOwner.lifecycle.addObserver(object :
                                    DefaultLifecycleObserver {
                                    override fun onDestroy(owner: LifecycleOwner) {
                                        cameraExecutor.shutdown()
                                    }
                                })
                            }, ContextCompat.getMainExecutor(context))
                        }
                    )
                    // Windows at least 600dp wide get a 55% frame with no extra top space. Narrower
                    // ones get a 70% frame and keep 48dp more free above the message.
                    ScannerLayout(
                        rectRatio = if (windowSizeClass.isWidthAtLeastBreakpoint(
                                WindowSizeClass.WIDTH_DP_MEDIUM_LOWER_BOUND
                            )
                        ) 0.55f else 0.7f,
                        additionalTopSpace = if (windowSizeClass.isWidthAtLeastBreakpoint(
                                WindowSizeClass.WIDTH_DP_MEDIUM_LOWER_BOUND
                            )
                        ) 0.dp else 48.dp,
                        message = { Column { ScanTitle(); ScanDescription() } },
                        overlay = { ScannerOverlay(holeRect = it) }
                    )
                    // Drawn after the scanner layout, so the close button sits above the overlay,
                    // 48dp below the top and 8dp from the end.
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(end = 8.dp, top = 48.dp),
                    ) {
                        // The 48dp image with 8dp padding keeps a 48dp touch target around a 32dp
                        // icon. contentDescription is null because onClickLabel already names the
                        // action.
                        KeyboardAwareFocusableItem(
                            modifier = Modifier
                                .align(Alignment.End),
                            onClick = onClose,
                            onClickLabel = stringResource(id = R.string.accessibility_close),
                            content = {
                                Image(
                                    modifier = Modifier
                                        .size(48.dp)
                                        .then(if (isAccessibilityEnabled.value) Modifier.focusable() else Modifier)
                                        .padding(8.dp),
                                    painter = painterResource(id = R.drawable.baseline_close_24),
                                    contentDescription = null
                                )
                            }
                        )
                    }
                }
            }
        }
    }
}
