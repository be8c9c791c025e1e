/*
 * Shows a developer dialog for choosing which backend URLs the app talks to, and saves the choice
 * in the private "devmode" preferences. The dialog starts from a stored custom configuration if
 * one exists, or else from the default for the stored environment key. The Staging and Production
 * buttons only refill the two text fields. Save compares the edited values with both built-in
 * defaults and writes either a plain environment key or a custom JSON override. It then restarts
 * the process so the new configuration takes effect.
 */
package de.vallador.app.ui.login

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.core.content.edit
import com.google.gson.Gson
import com.jakewharton.processphoenix.ProcessPhoenix
import de.vallador.app.ui.theme.AppTheme
import de.vallador.app.utils.Constants
import de.vallador.shared.config.ApiConfigUtils
import de.vallador.shared.config.BackendEnvironment
import de.vallador.shared.config.UrlsConfig
import de.vallador.shared.filterUnsupportedCharsInDomain

@Composable
fun BackendEnvironmentDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    // These preferences hold the environment key and an optional JSON UrlsConfig. Save rewrites
    // both, and this dialog reads them back when it opens.
    val sharedPreferences = context.getSharedPreferences("devmode", Context.MODE_PRIVATE)
    val environment = sharedPreferences.getString("keyEnvironment", "")
    val serialized = sharedPreferences.getString("keyCustomApiConfig", null)
    // Stays null when no override JSON has been stored. A stored override takes precedence over
    // the environment default below.
    val customConfig = serialized?.let { Gson().fromJson(it, UrlsConfig::class.java) }

    // Because of remember, the starting config is computed only on first composition;
    // recompositions do not re-read the preferences.
    val config = remember {
        mutableStateOf(
            customConfig
                ?: ApiConfigUtils.getDefaultConfig(
                    Constants.configCountry,
                    BackendEnvironment.getByKey(environment)
                )
        )
    }

    // The fields edit copies of the config values. A null value shows as an empty string, so Save
    // then stores an empty string rather than null.
    val apiUrlText = remember { mutableStateOf(config.value.apiUrl ?: "") }
    val domainText = remember { mutableStateOf(config.value.platformDomain ?: "") }

    // Save never calls onDismiss; after saving, the dialog ends with the process restart.
    AlertDialog(
        onDismissRequest = remember(onDismiss) { { onDismiss() } },
        confirmButton = {
            TextButton(onClick = remember(sharedPreferences, context) {
                {
                    // Both defaults are built fresh on each click so the edited values can be
                    // checked against them.
                    val productionConfig =
                        ApiConfigUtils.getDefaultConfig(Constants.configCountry, BackendEnvironment.PRODUCTION)
                    val stagingConfig =
                        ApiConfigUtils.getDefaultConfig(Constants.configCountry, BackendEnvironment.STAGING)
                    // Values are trimmed, and the domain is filtered, before comparing, so stray
                    // spaces do not turn a default choice into a custom one.
                    val newConfig =
                        UrlsConfig(
                            apiUrl = apiUrlText.value.trim(),
                            platformDomain = filterUnsupportedCharsInDomain(domainText.value.trim())
                        )

                    // Matching uses equals, checked in order: if the trimmed fields equal the
                    // staging default, the staging branch runs and no override JSON stays behind.
                    when (newConfig) {
                        productionConfig -> {
                            // With commit set, the write happens synchronously, so the values are
                            // on disk before triggerRebirth restarts the process; an asynchronous
                            // apply could be lost.
                            sharedPreferences.edit(commit = true) {
                                putString("keyEnvironment", BackendEnvironment.PRODUCTION.key)
                                remove("keyCustomApiConfig")
                            }
                        }

                        stagingConfig -> {
                            sharedPreferences.edit(commit = true) {
                                putString("keyEnvironment", BackendEnvironment.STAGING.key)
                                remove("keyCustomApiConfig")
                            }
                        }

                        else -> {
                            // Any non-default pair is stored under the staging key together with a
                            // JSON override. When the dialog next opens, that override is read
                            // back first.
                            sharedPreferences.edit(commit = true) {
                                putString("keyEnvironment", BackendEnvironment.STAGING.key)
                                putString("keyCustomApiConfig", Gson().toJson(newConfig))
                            }
                        }
                    }

                    // Restart the app so the new backend configuration is picked up
                    ProcessPhoenix.triggerRebirth(context)
                }
            }) {
                Text("Save")
            }
        },
        dismissButton = {
            TextButton(onClick = remember(onDismiss) { { onDismiss() } }) {
                Text("Cancel")
            }
        },
        title = { Text("Backend Environment") },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {

                // The change lambda is remembered without keys because it only writes to a state
                // object that stays the same across recompositions.
                TextField(
                    value = apiUrlText.value,
                    onValueChange = remember { { value -> apiUrlText.value = value } },
                    label = { Text("API url") },
                )

                TextField(
                    value = domainText.value,
                    onValueChange = remember { { value -> domainText.value = value } },
                    modifier = Modifier.padding(top = 16.dp),
                    label = { Text("Platform domain") },
                )

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // Loads the staging default into config and refills both fields. Nothing is
                    // persisted until Save is pressed.
                    Button(
                        onClick = remember {
                            {
                                config.value = ApiConfigUtils.getDefaultConfig(
                                    Constants.configCountry,
                                    BackendEnvironment.STAGING
                                )
                                apiUrlText.value = config.value.apiUrl ?: ""
                                domainText.value = config.value.platformDomain ?: ""
                            }
                        },
                        shape = RoundedCornerShape(8.dp),
                        elevation = ButtonDefaults.buttonElevation(
                            defaultElevation = 0.dp
                        ),
                    ) {
                        Text(text = "Staging")
                    }

                    // Same as the staging button, but with the production default; pressing Save
                    // right after picks the production branch.
                    Button(
                        onClick = remember {
                            {
                                config.value = ApiConfigUtils.getDefaultConfig(
                                    Constants.configCountry,
                                    BackendEnvironment.PRODUCTION
                                )
                                apiUrlText.value = config.value.apiUrl ?: ""
                                domainText.value = config.value.platformDomain ?: ""
                            }
                        },
                        shape = RoundedCornerShape(8.dp),
                        elevation = ButtonDefaults.buttonElevation(
                            defaultElevation = 0.dp
                        ),
                    ) {
                        Text(text = "Production")
                    }
                }
            }
        },
        containerColor = AppTheme.colors.background
    )
}

/**
 * The preview passes a no-op dismiss callback.
 */
@Composable
@Preview
private fun BackendEnvironmentDialogPreview() {
    AppTheme {
        BackendEnvironmentDialog {
        }
    }
}
