/*
 * Keeps ready-made composable lambdas that show each login dialog with do-nothing callbacks. They
 * come in pairs: an inner lambda draws one dialog, and an outer lambda creates a navigation
 * controller, provides it through LocalNavHostController and runs the inner lambda as its content.
 */
package de.vallador.app.ui.login

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.navigation.compose.rememberNavController

import de.vallador.app.ui.navigation.LocalNavHostController

/**
 * Each property is initialized once with the object, so every caller gets the same lambda instance
 * instead of a new one per composition.
 */
internal object `ComposableSingletons$LoginThemeDialogsKt` {

    /**
     * Both callbacks are empty, so the dialog's actions have no effect.
     */
    internal val `lambda$_1285046265`: @Composable () -> Unit = {
        ForgotPasswordDialog({}, {})
    }

    /**
     * rememberNavController returns the same controller across recompositions, and any content
     * below that reads LocalNavHostController receives it.
     */
    internal val `lambda$_1359815865`: @Composable () -> Unit = {
        val navController = rememberNavController()

        CompositionLocalProvider(
            LocalNavHostController provides navController,
            content = `lambda$_1285046265`,
        )
    }

    internal val `lambda$_254842590`: @Composable () -> Unit = {
        RegisterDialog({}, {})
    }

    internal val `lambda$_861932446`: @Composable () -> Unit = {
        val navController = rememberNavController()

        CompositionLocalProvider(
            LocalNavHostController provides navController,
            content = `lambda$_254842590`,
        )
    }

    /**
     * "SMF" goes in as the first argument, and both callbacks are empty.
     */
    internal val `lambda$_810374183`: @Composable () -> Unit = {
        SamlUsageDialog("SMF", {}, {})
    }

    internal val `lambda$1844676761`: @Composable () -> Unit = {
        val navController = rememberNavController()

        CompositionLocalProvider(
            LocalNavHostController provides navController,
            content = `lambda$_810374183`,
        )
    }

    /**
     * SamlErrorDialog gets only one callback, here empty.
     */
    internal val `lambda$1116393490`: @Composable () -> Unit = {
        SamlErrorDialog({})
    }

    internal val `lambda$_523522862`: @Composable () -> Unit = {
        val navController = rememberNavController()

        CompositionLocalProvider(
            LocalNavHostController provides navController,
            content = `lambda$1116393490`,
        )
    }

    internal val `lambda$_2096160842`: @Composable () -> Unit = {
        ContactSupportDialog({}, {})
    }

    internal val `lambda$2124036854`: @Composable () -> Unit = {
        val navController = rememberNavController()

        CompositionLocalProvider(
            LocalNavHostController provides navController,
            content = `lambda$_2096160842`,
        )
    }

    /**
     * The camera permission dialog follows the same pattern as the others.
     */
    internal val `lambda$_787832495`: @Composable () -> Unit = {
        CameraPermissionDialog({}, {})
    }

    internal val `lambda$373025937`: @Composable () -> Unit = {
        val navController = rememberNavController()

        CompositionLocalProvider(
            LocalNavHostController provides navController,
            content = `lambda$_787832495`,
        )
    }
}
