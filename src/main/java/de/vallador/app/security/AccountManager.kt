/*
 * Wraps androidx.credentials' CredentialManager for password logins on one Activity, which the get
 * and create calls use to show their system UI. Both signIn and signUp store the login in the
 * username and password fields. The getters and the isUsernameOrPasswordEmpty and
 * isUsernameFormatValid properties read those fields. Each call maps the library's exceptions onto
 * the sealed SignInResult or SignUpResult, so callers branch with a when instead of try/catch.
 */
package de.vallador.app.security

import android.app.Activity
import androidx.credentials.CreatePasswordRequest
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPasswordOption
import androidx.credentials.PasswordCredential
import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException
import androidx.credentials.exceptions.NoCredentialException
import de.vallador.app.ui.login.isEmailIsValidFormat
import io.github.aakira.napier.Napier

/** What asking the device's credential store for a saved login gave. */
sealed class SignInResult {
    class Success(val username: String) : SignInResult()
    data object NoCredentials : SignInResult()
    data object Cancelled : SignInResult()
    data object Failure : SignInResult()
}

/** What saving a login in the device's credential store gave. */
sealed class SignUpResult {
    class Success(val username: String) : SignUpResult()
    data object Cancelled : SignUpResult()
    data object Failure : SignUpResult()
}

/**
 * Reads and saves the user's email and password in the device's credential store (password
 * managers and autofill services reached through androidx.credentials). It keeps the last login it
 * read or saved, which the checks below look at. A device without a credential provider has no
 * saved login.
 */
class AccountManager(private val activity: Activity) {

    private val credentialManager = CredentialManager.create(activity)

    /**
     * Both fields start empty, so isUsernameOrPasswordEmpty is true until signIn finds a login or
     * signUp is called.
     */
    private var username: String = ""
    private var password: String = ""

    /**
     * isBlank treats whitespace-only text as empty, so a password of "   " counts as missing.
     */
    val isUsernameOrPasswordEmpty: Boolean
        get() = username.isBlank() || password.isBlank()

    val isUsernameFormatValid: Boolean
        get() = isEmailIsValidFormat(username)

    fun getUsername(): String = username

    fun getPassword(): String = password

    /** A login is usable when both parts are filled in and the username is an email address. */
    fun isValidCredential(username: String, password: String): Boolean =
        username.isNotBlank() && password.isNotBlank() && isEmailIsValidFormat(username)

    /**
     * Asks the credential store for a saved email and password; one that is found is kept and
     * handed to [onCredentials].
     */
    suspend fun signIn(onCredentials: (String, String) -> Unit): SignInResult {
        return try {
            val response = credentialManager.getCredential(
                activity,
                GetCredentialRequest(listOf(GetPasswordOption())),
            )
            // Only a PasswordCredential is accepted, because the request asked only for passwords.
            // Any other credential type gives Failure and leaves the kept login unchanged.
            when (val credential = response.credential) {
                is PasswordCredential -> {
                    // The fields are set before the callback runs, so getUsername and getPassword
                    // already return the new login inside onCredentials.
                    username = credential.id
                    password = credential.password
                    onCredentials(credential.id, credential.password)
                    SignInResult.Success(credential.id)
                }

                else -> SignInResult.Failure
            }
        } catch (e: GetCredentialCancellationException) {
            SignInResult.Cancelled
        } catch (e: NoCredentialException) {
            SignInResult.NoCredentials
        } catch (e: GetCredentialProviderConfigurationException) {
            // A device with no configured provider is treated like one with no saved login, and
            // this is only logged at debug level.
            Napier.d { "No credential provider: ${e.message}" }
            SignInResult.NoCredentials
        } catch (e: GetCredentialException) {
            // The base GetCredentialException is caught last, so the specific subclasses above are
            // matched first. Anything else is logged as an error.
            Napier.e(message = "Reading credentials failed", throwable = e)
            SignInResult.Failure
        }
    }

    /** Saves the login in the credential store, as [signUp] does. */
    suspend fun saveCredentials(username: String, password: String): SignUpResult =
        signUp(username, password)

    /** Keeps the login and offers it to the credential store to save; an incomplete one is not saved. */
    suspend fun signUp(username: String, password: String): SignUpResult {
        // The fields are overwritten before the empty check, so even a rejected login replaces the
        // kept one.
        this.username = username
        this.password = password
        // A blank part fails without opening the system save prompt. The email format is not
        // checked here.
        if (isUsernameOrPasswordEmpty) return SignUpResult.Failure
        return try {
            credentialManager.createCredential(activity, CreatePasswordRequest(username, password))
            SignUpResult.Success(username)
        } catch (e: CreateCredentialCancellationException) {
            // Cancelled means the user dismissed the save prompt. Every other creation error is
            // logged and reported as Failure.
            SignUpResult.Cancelled
        } catch (e: CreateCredentialException) {
            Napier.e(message = "Saving credentials failed", throwable = e)
            SignUpResult.Failure
        }
    }
}
