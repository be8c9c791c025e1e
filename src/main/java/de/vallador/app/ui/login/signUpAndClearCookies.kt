/*
 * Asks the account manager to save the typed credentials and logs the outcome. It then clears
 * every WebView cookie and, only after that, passes the current field text to loginPressed.
 */
package de.vallador.app.ui.login

import android.webkit.CookieManager

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

import de.vallador.app.security.AccountManager
import de.vallador.app.security.SignUpResult

import io.github.aakira.napier.Napier

private suspend fun signUpAndClearCookies(
    accountManager: AccountManager?,
    username: MutableState<TextFieldValue>,
    password: MutableState<TextFieldValue>,
    loginPressed: (email: String, password: String) -> Unit
) {
    // A null manager skips sign-up, so result is null.
    val result = accountManager?.signUp(
        username.value.text,
        password.value.text
    )

    when (result) {
        SignUpResult.Cancelled -> {
            Napier.d("Save Cancelled")
        }
        SignUpResult.Failure -> {
            Napier.d("Save failure")
        }
        is SignUpResult.Success -> {
            Napier.d("Save successful")
        }
        null -> Napier.d("Activity is null")
    }

    // Login runs whatever the sign-up result was. The text is read again inside the callback, so
    // it reflects the fields at that moment.
    CookieManager.getInstance().removeAllCookies {
        loginPressed(
            username.value.text,
            password.value.text
        )
    }
}
