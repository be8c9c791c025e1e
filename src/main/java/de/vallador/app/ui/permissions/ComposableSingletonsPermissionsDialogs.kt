package de.vallador.app.ui.permissions

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import de.vallador.app.R

/**
 * Content showing a [PermissionDialog] for the download permission, with no-op callbacks.
 */
internal val permissionDialogContent: @Composable () -> Unit = {
    PermissionDialog(
        title = stringResource(R.string.android_website_download_started_headline),
        text = stringResource(R.string.android_website_download_permission_necessary),
        positiveButtonTitle = stringResource(R.string.onboarding_page_permission_notification_allow_text),
        onPositiveButtonClickListener = {
        },
        negativeButtonTitle = stringResource(R.string.android_website_download_permission_deny),
        onNegativeButtonClickListener = {
        },
        {
        },
    )
}
