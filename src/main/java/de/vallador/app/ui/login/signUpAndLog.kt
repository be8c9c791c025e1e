/*
 * Asks the account manager to save the typed credentials and only logs the outcome; nothing is
 * returned or acted on.
 */
package de.vallador.app.ui.login

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

import de.vallador.app.security.AccountManager
import de.vallador.app.security.SignUpResult

import io.github.aakira.napier.Napier

private suspend fun signUpAndLog(
    accountManager: AccountManager?,
    username: MutableState<TextFieldValue>,
    password: MutableState<TextFieldValue>
) {
    // With a null manager, signUp is never called and result is null.
    val result = accountManager?.signUp(
        username.value.text,
        password.value.text
    )

    // Cancelled and Failure are matched by equality, any Success by type, and null separately.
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
}
