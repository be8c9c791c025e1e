package de.vallador.shared.data.repository

import de.vallador.shared.data.network.login.PlatformData

// Logged in once platform data and both stored strings are present.
internal val isLoggedInCombiner: suspend (PlatformData?, String?, String?) -> Boolean =
    { platformData, loginToken, cookie ->
        platformData != null
                && loginToken != null
                && cookie != null
    }
