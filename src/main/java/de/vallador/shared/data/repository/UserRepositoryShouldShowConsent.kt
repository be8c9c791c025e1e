package de.vallador.shared.data.repository

import de.vallador.shared.data.network.login.PlatformData

// Consent is shown for a logged-in user who has not confirmed yet.
internal val shouldShowConsentCombiner: suspend (PlatformData?, String?, String?, Boolean?) -> Boolean =
    { platformData, registrationToken, configurationCookie, hasConfirmed ->
        platformData != null
                && registrationToken != null
                && configurationCookie != null
                && hasConfirmed != true
    }
