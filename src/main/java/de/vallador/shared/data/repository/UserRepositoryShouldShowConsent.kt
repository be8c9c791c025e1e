package de.vallador.shared.data.repository

import de.vallador.shared.data.network.login.PlatformData

// Consent is shown for a logged-in user who has not confirmed yet.
internal val shouldShowConsentCombiner: suspend (PlatformData?, String?, String?, Boolean?) -> Boolean =
    { platformData, loginToken, cookie, hasConfirmed ->
        platformData != null
                && loginToken != null
                && cookie != null
                && hasConfirmed != true
    }
