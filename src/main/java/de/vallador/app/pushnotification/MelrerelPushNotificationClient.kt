/*
 * Implements the shared core's push client on the Melrerel SDK singleton. Permission sync and
 * language updates call Melrerel.instance() directly on the caller's thread. Platform attribute
 * changes are queued instead, as two WorkManager requests in one named chain. The only state is
 * the last language sent, held per instance, so a newly created client sends the language again
 * once.
 */
package de.vallador.app.pushnotification

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.melrerel.Melrerel
import de.vallador.app.ui.utils.getCurrentLanguageCodeSupportedByApp
import de.vallador.app.utils.Constants
import de.vallador.shared.CorePushNotificationClient
import de.vallador.shared.data.network.login.PlatformData

/**
 * The shared module's push bridge, on the Melrerel SDK. Platform attributes go through
 * MelrerelAttributeWorker so they reach the SDK even when the app is closed right after a change.
 */
class MelrerelPushNotificationClient(private val context: Context) : CorePushNotificationClient {

    /**
     * The screens call this on every recomposition while resumed; only a change goes to the SDK.
     */
    private var lastLanguage: String? = null

    /**
     * Push is switched off in the SDK when notifications may not be shown; a granted permission
     * leaves the user's choice as it is.
     */
    override fun syncPushNotificationsWithPermission() {
        // Below Android 13 (TIRAMISU) there is no runtime notification permission, so only the
        // system notification switch counts. From 13 on, POST_NOTIFICATIONS must also be granted.
        // For example, a granted permission with notifications turned off in system settings still
        // counts as not permitted.
        val permitted = (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) &&
            NotificationManagerCompat.from(context).areNotificationsEnabled()
        // Push is only ever switched off here, never on. The isPushEnabled check avoids a write
        // when push is already off.
        if (!permitted && Melrerel.instance().isPushEnabled) {
            Melrerel.instance().isPushEnabled = false
        }
    }

    /**
     * Sets the platform's name and id, or removes both for a null platform; one unique chain keeps
     * the changes in order.
     */
    override fun shouldUpdatePlatformAttributes(platform: PlatformData?) {
        val name = OneTimeWorkRequestBuilder<MelrerelAttributeWorker>()
            .setInputData(
                workDataOf(
                    MelrerelAttributeWorker.TASK_TYPE to MelrerelAttributeWorker.TASK_SET_PLATFORM_NAME,
                    MelrerelAttributeWorker.DATA_PLATFORM_NAME to platform?.name,
                )
            )
            .build()
        // With a null platform, the ?: puts 0 into the id request, while the name request carries
        // null.
        val id = OneTimeWorkRequestBuilder<MelrerelAttributeWorker>()
            .setInputData(
                workDataOf(
                    MelrerelAttributeWorker.TASK_TYPE to MelrerelAttributeWorker.TASK_SET_PLATFORM_ID,
                    MelrerelAttributeWorker.DATA_PLATFORM_ID to (platform?.id ?: 0),
                )
            )
            .build()
        // APPEND_OR_REPLACE adds these two requests after any pending chain of the same name, so
        // earlier changes run first. If that earlier chain failed or was cancelled, it is replaced
        // instead of blocking the new requests.
        WorkManager.getInstance(context)
            .beginUniqueWork(PLATFORM_ATTRIBUTES_WORK, ExistingWorkPolicy.APPEND_OR_REPLACE, listOf(name, id))
            .enqueue()
    }

    override fun updateUserLanguage() {
        val language = getCurrentLanguageCodeSupportedByApp(context)
        // lastLanguage starts null, so the first non-null language code is always sent.
        if (language != lastLanguage) {
            lastLanguage = language
            Melrerel.instance().setAttribute(Constants.MAPP_PLATFORM_USER_LANGUAGE_KEY, language)
        }
    }

    /**
     * The user id is read from the SDK's device info map under "dmcUserId". A missing map or a
     * missing key gives null.
     */
    override fun getPushNotificationUserId(): String? =
        Melrerel.instance().dmcDeviceInfo?.get("dmcUserId") as String?

    private companion object {
        const val PLATFORM_ATTRIBUTES_WORK = "melrerel_platform_attributes"
    }
}
