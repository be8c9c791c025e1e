package de.vallador.shared.data.repository

import de.vallador.shared.data.network.login.PlatformData

// Logged in once platform data and both stored strings are present.
internal val isLoggedInCombiner: suspend (PlatformData?, String?, String?) -> Boolean =
    { platformData, registrationToken, configurationCookie ->
        platformData != null
                && registrationToken != null
                && configurationCookie != null
    }
