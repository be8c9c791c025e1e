/*
 * Keeps two onboarding flags in the "local_prefs" settings, each false until written; the
 * notification flag is also exposed as a flow that follows the same key its property writes.
 */
package de.vallador.shared.data.preferences.onboarding

import com.russhwolf.settings.coroutines.getBooleanFlow
import de.vallador.shared.data.preferences.createObservableSettings

class OnboardingPreference {

    private val preferences = createObservableSettings("local_prefs")

    val notificationPermissionIsSelectedFlow =
        preferences.getBooleanFlow(
            KEY_ONBOARDING_NOTIFICATION_SELECTED,
            false,
        )

    var onBoardingShown: Boolean
        get() = preferences.getBoolean(KEY_ONBOARDING_SHOWN, false)
        set(value) = preferences.putBoolean(KEY_ONBOARDING_SHOWN, value)

    var notificationPermissionIsSelected: Boolean
        get() = preferences.getBoolean(KEY_ONBOARDING_NOTIFICATION_SELECTED, false)
        set(value) = preferences.putBoolean(KEY_ONBOARDING_NOTIFICATION_SELECTED, value)

    companion object {
        // The stored key text must stay as written: changing it would orphan values already saved,
        // and onBoardingShown would read false again.
        private const val KEY_ONBOARDING_SHOWN = "KEY_ONBOARDING_SHWON"
        private const val KEY_ONBOARDING_NOTIFICATION_SELECTED =
            "KEY_ONBOARDING_NOTIFICATION_SELECTED"
    }
}
