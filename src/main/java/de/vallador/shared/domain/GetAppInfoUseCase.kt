/*
 * Maps the stored app info response flow to AppInfo values, converting the variant and start page
 * keys through their fromKey lookups.
 */
package de.vallador.shared.domain

import de.vallador.shared.data.preferences.app.AppInfoPreference
import de.vallador.shared.domain.model.AppInfo
import de.vallador.shared.domain.model.AppVariant
import de.vallador.shared.domain.model.StartPageAction
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class GetAppInfoUseCase(
    private val appInfoPreference: AppInfoPreference
) {

    operator fun invoke(): Flow<AppInfo> {
        return appInfoPreference.appInfoFlow.map { appInfoResponse ->
            appInfoResponse?.let {
                AppInfo(
                    appVariant = AppVariant.fromKey(appInfoResponse.variant),
                    startPageAction = StartPageAction.fromKey(appInfoResponse.startpageAction)
                )
            } ?: run {
                AppInfo(
                    appVariant = AppVariant.FULL,
                    startPageAction = StartPageAction.HOME
                )
            }
        }
    }
}
