package de.vallador.app.ui.permissions

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import de.vallador.app.R

/**
 * Content showing a [PermissionDialog] for the download permission, with no-op callbacks.
 */
internal val permissionDialogContent: @Composable () -> Unit = {
    PermissionDialog(
        titleText = stringResource(R.string.android_website_download_started_headline),
        bodyText = stringResource(R.string.android_website_download_permission_necessary),
        confirmButtonText = stringResource(R.string.onboarding_page_permission_notification_allow_text),
        onConfirmation = {
        },
        dismissButtonText = stringResource(R.string.android_website_download_permission_deny),
        onDismissRequest = {
        },
        {
        },
    )
}
