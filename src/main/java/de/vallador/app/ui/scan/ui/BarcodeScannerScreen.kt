package de.vallador.app.ui.scan.ui

import android.content.Intent
import android.net.Uri
import android.provider.Settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource

import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState
import com.google.accompanist.permissions.shouldShowRationale

import de.vallador.app.R
import de.vallador.app.ui.permissions.PermissionDialog
import de.vallador.app.ui.scan.BarCodeScannerViewModel
import de.vallador.app.ui.scan.BarScanState

@Composable
fun BarcodeScannerScreen(
    viewModel: BarCodeScannerViewModel,
    onScanResult: (String) -> Unit, // callback for scan result
    onClose: () -> Unit // callback to close the screen
) {
    val context = LocalContext.current
    // The effect below is keyed on this state, so the callback fires once per new state value, not
    // on every recomposition.
    val barScanState=viewModel.barScanState

    // Navigate when barcode is successfully scanned
    LaunchedEffect(barScanState) {
        // Other states are ignored. A missing raw value is passed on as an empty string rather
        // than skipped.
        if (barScanState is BarScanState.ScanSuccess) {
           onScanResult(barScanState.rawValue ?:"")
        }
    }

    // Dialog visibility state
    var showRationalDialog by remember { mutableStateOf(false) }

    // Permission state (using Accompanist Permissions API)
    val cameraPermissionState = rememberPermissionState(
        android.Manifest.permission.CAMERA,
        onPermissionResult = { granted ->
            // Called after user responds to permission request
            if (!granted) {
                // User denied the request, show dialog with explanation
                showRationalDialog = true
            }
        }
    )

    // Launch permission request when screen first appears
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this check runs only when the screen enters composition. Later grants
        // or denials arrive through onPermissionResult instead.
        if (!cameraPermissionState.status.isGranted) {
            if (cameraPermissionState.status.shouldShowRationale) {
                // Show dialog explaining why we need camera permission
                showRationalDialog = true
            } else {
                // Request permission immediately
                cameraPermissionState.launchPermissionRequest()
            }
        }
    }

    // Show live camera preview
    CameraPreview(viewModel, onClose)

    // Show permission rationale dialog if needed
    if (showRationalDialog) {
        // Every button and dismiss path hides the dialog. The camera preview above is composed
        // whether or not permission was granted.
        PermissionDialog(
            title = stringResource(R.string.permission_dialog_camera_title),
            text = stringResource(R.string.android_camera_permission_message),
            positiveButtonTitle = stringResource(R.string.android_lbl_appinfo),
            onPositiveButtonClickListener = {
                showRationalDialog = false
                // Open app settings so user can enable permission manually
                context.startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", context.packageName, null)
                    )
                )
            },
            negativeButtonTitle = stringResource(R.string.camera_permission_btn_secondary),// Secondary button text
            onNegativeButtonClickListener = { showRationalDialog = false }, // Dismiss on second button
            onDismissRequest = { showRationalDialog = false }          // Dismiss when back pressed or dialog closed
        )
    }
}
