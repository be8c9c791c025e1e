/*
 * Defines the push-notification callbacks the platform supplies to CoreComponent, which registers
 * the implementation as a Koin singleton.
 */
package de.vallador.shared

import de.vallador.shared.data.network.login.PlatformData

interface CorePushNotificationClient {
    fun syncPushNotificationsWithPermission()

    fun shouldUpdatePlatformAttributes(platform: PlatformData?)

    fun updateUserLanguage()

    fun getPushNotificationUserId(): String?
}
