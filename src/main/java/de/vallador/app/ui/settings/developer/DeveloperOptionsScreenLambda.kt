package de.vallador.app.ui.settings.developer

import androidx.compose.runtime.Composable
import de.vallador.shared.ui.settings.developer.DeveloperOptionsContract
import de.vallador.shared.ui.settings.developer.TestDeveloperOptionsViewModel

/**
 * The screen is built from a fixed State and a no-op back action.
 */
val developerOptionsScreenLambda: @Composable (() -> Unit) = {
    DeveloperOptionsScreen(
        onBackPressed = {},
        developerOptionsViewModel = TestDeveloperOptionsViewModel(
            state = DeveloperOptionsContract.State(
                jwtToken = "JWT Token",
                refreshToken = "Refresh Token",
                cookie = "Cookie",
                dummyErrorPageEnabled = true,
            )
        )
    )
}
