/*
 * Shows a modal dialog where the user picks one app language from a radio list and confirms it as
 * the application locale. The offered codes come from the app's languages array, narrowed to
 * platformLanguages when that list is non-empty. The current language preselects a row, and the
 * first row is used when it is absent. Rows write the selection into one remembered state, and the
 * primary button reads it, calls AppCompatDelegate.setApplicationLocales, optionally calls
 * Phrase.updateTranslations, and then calls onPrimaryButtonClick. Dashed focus outlines appear
 * only while a hardware keyboard is connected and accessibility services are off.
 */
package de.vallador.app.ui.settings

import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.core.os.LocaleListCompat
import com.phrase.android.sdk.Phrase
import de.vallador.app.BuildConfig
import de.vallador.app.R
import de.vallador.app.ui.components.KeyboardAwareFocusableItem
import de.vallador.app.ui.components.insetWhiteBorderWithDashedOutline
import de.vallador.app.ui.components.insetWhiteRoundBorderWithDashedOutline
import de.vallador.app.ui.components.isHardwareKeyboardConnected
import de.vallador.app.ui.theme.AppTheme
import de.vallador.app.ui.theme.Dimensions
import de.vallador.app.ui.utils.ObserveAccessibilityState
import de.vallador.app.ui.utils.getCurrentLanguageCodeSupportedByApp
import de.vallador.app.ui.utils.getCurrentLanguageCodeSupportedByAppAndPlatform
import java.util.Locale

/**
 * Null subtitle or secondaryButtonLabel hides that element. onDismiss is wired only to the
 * dialog's dismiss request, so the button callbacks do not close the dialog by themselves; the
 * caller decides that.
 */
@Composable
fun LanguageSelectionDialog(
    title: String,
    subtitle: String?,
    primaryButtonLabel: String,
    secondaryButtonLabel: String?,
    platformLanguages: List<String>,
    onDismiss: () -> Unit,
    onPrimaryButtonClick: () -> Unit,
    onSecondaryButtonClick: () -> Unit
) {
    val context = LocalContext.current
    val hardwareKeyboardConnected = isHardwareKeyboardConnected()

    var isPrimaryButtonFocused by remember { mutableStateOf(false) }
    // Starts false and is updated through the ObserveAccessibilityState callback, so outlines may
    // show during the first frames before the real state arrives.
    var accessibilityEnabled by remember { mutableStateOf(false) }
    ObserveAccessibilityState { accessibilityEnabled = it }

    // An empty platform list means every language of the app is offered
    val possibleLanguages = stringArrayResource(id = R.array.languages)
        .filter {
            // Matching is exact string equality, and the resulting order follows the resource
            // array, not platformLanguages.
            platformLanguages.isEmpty() || platformLanguages.contains(it)
        }
    val currentUserLanguage = getCurrentLanguageCodeSupportedByAppAndPlatform(LocalContext.current, platformLanguages)
    // Example: array [en, de, fr] and platform [de, fr] give possibleLanguages [de, fr]. If the
    // current language is "en", indexOf returns -1, and "de" at index 0 is preselected.
    val foundIndex = possibleLanguages.indexOf(currentUserLanguage)
    // Remembered without keys, so the initial choice is computed once. Later changes to
    // platformLanguages or the current language do not reset what the user selected. At least one
    // language must survive the filter for index 0 to exist.
    val preSelectedLanguage = remember {
        mutableStateOf(possibleLanguages[if (foundIndex == -1) 0 else foundIndex])
    }

    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier
                .wrapContentHeight()
                .fillMaxWidth(fraction = 1f),
            shape = RoundedCornerShape(8.dp),
            colors = CardDefaults.cardColors(
                containerColor = AppTheme.colors.onPrimary
            )
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(32.dp)
            ) {
                // Marked as a heading so screen readers announce the dialog title as such.
                Text(
                    text = title,
                    modifier = Modifier.semantics { heading() },
                    style = AppTheme.typography.h3,
                    color = AppTheme.colors.primary,
                    textAlign = TextAlign.Center
                )

                if (subtitle != null) {
                    Text(
                        text = subtitle,
                        style = AppTheme.typography.body,
                        modifier = Modifier
                            .fillMaxWidth(fraction = 1f)
                            .padding(top = 8.dp),
                        color = AppTheme.colors.primary,
                        textAlign = TextAlign.Center
                    )
                }

                // selectableGroup exposes the rows to accessibility as one radio group, matching
                // Role.RadioButton on each row.
                Column(
                    horizontalAlignment = Alignment.Start,
                    modifier = Modifier.selectableGroup()
                ) {
                    possibleLanguages.forEachIndexed { index, item ->
                        val topPadding = when (index) {
                            // Only the first row gets top spacing, which separates the list from
                            // the header; the other rows sit directly under each other.
                            0 -> 16.dp
                            else -> 0.dp
                        }
                        // Focus state is per row and is remembered at the row's position in the
                        // loop.
                        var hasFocus by remember { mutableStateOf(false) }
                        // onFocusChanged comes before the outline so the row's own focus drives
                        // it. selectable is last, so the whole padded row is clickable. indication
                        // is null, so there is no ripple and the dashed outline is the only focus
                        // cue. Both branches add 5dp padding, so the layout does not shift when
                        // focus appears.
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier
                                .fillMaxWidth()
                                .onFocusChanged { hasFocus = it.isFocused }
                                .padding(top = topPadding)
                                .then(
                                    // Dashed focus outline only for hardware keyboard navigation without accessibility services
                                    if (hasFocus && hardwareKeyboardConnected && !accessibilityEnabled)
                                        Modifier
                                            .insetWhiteBorderWithDashedOutline(
                                                outlineColor = AppTheme.colors.background1
                                            )
                                            .padding(5.dp)
                                    else Modifier.padding(5.dp)
                                )
                                .selectable(
                                    selected = preSelectedLanguage.value == item,
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null,
                                    role = Role.RadioButton,
                                    onClick = { preSelectedLanguage.value = item }
                                )
                        ) {
                            // onClick is null because the enclosing selectable row handles clicks;
                            // the button only mirrors the selected state.
                            RadioButton(
                                selected = preSelectedLanguage.value == item,
                                onClick = null,
                                modifier = Modifier
                                    .padding(end = 16.dp)
                                    .padding(vertical = 5.dp),
                                colors = RadioButtonDefaults.colors(
                                    selectedColor = AppTheme.colors.primary
                                )
                            )
                            val locale = Locale.forLanguageTag(item)
                            // The language name is rendered in the app's current language and then
                            // capitalised using the item's own locale. Example: item "de" with the
                            // app in English gives "German"; with the app in French, "allemand"
                            // becomes "Allemand".
                            val localeLanguage = locale
                                .getDisplayLanguage(Locale.forLanguageTag(getCurrentLanguageCodeSupportedByApp(context)))
                                .replaceFirstChar {
                                    if (it.isLowerCase()) it.titlecase(locale) else it.toString()
                                }
                            Text(
                                text = localeLanguage,
                                style = AppTheme.typography.body
                            )

                        }
                    }
                }

                // Uses the same focus rule as the rows. In the focused branch the 5dp padding
                // comes before height, so the fixed height applies inside the padding and the
                // outlined button grows by 10dp vertically. The unfocused branch adds nothing.
                val buttonModifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 32.dp)
                    .onFocusChanged { isPrimaryButtonFocused = it.isFocused }
                    .then(
                        if (isPrimaryButtonFocused && hardwareKeyboardConnected && !accessibilityEnabled)
                            Modifier
                                .insetWhiteRoundBorderWithDashedOutline(
                                    cornerRadius = 8.dp,
                                    outlineColor = AppTheme.colors.background1
                                )
                                .padding(vertical = 5.dp, horizontal = 5.dp)
                        else Modifier
                    )
                    .height(Dimensions.buttonHeight)
                // The locale is applied before the caller's callback runs, so onPrimaryButtonClick
                // already sees the new application locale. The list holds exactly one tag, which
                // is the selected code.
                Button(
                    onClick = {
                        val appLocale = LocaleListCompat.forLanguageTags(preSelectedLanguage.value)
                        AppCompatDelegate.setApplicationLocales(appLocale)

                        if (BuildConfig.PHRASE_APP_DISTRIBUTION_ID.isNotEmpty()) {
                            // Runs only when a Phrase distribution id is configured in the build,
                            // so Phrase translations refresh for the newly chosen locale.
                            Phrase.updateTranslations()
                        }

                        onPrimaryButtonClick()
                    },
                    modifier = buttonModifier,
                    shape = RoundedCornerShape(8.dp),
                    elevation = ButtonDefaults.buttonElevation(defaultElevation = 0.dp)
                ) {
                    Text(
                        text = primaryButtonLabel,
                        style = AppTheme.typography.body
                    )
                }
                if (secondaryButtonLabel != null) {
                    // The secondary action is shown as underlined text rather than a Button. The
                    // button role is set on the Text so assistive services still announce it as a
                    // button.
                    KeyboardAwareFocusableItem(
                        modifier = Modifier.padding(top = 16.dp),
                        onClick = { onSecondaryButtonClick() }
                    ) {
                        Text(
                            text = secondaryButtonLabel,
                            style = AppTheme.typography.body,
                            modifier = Modifier
                                .semantics { role = Role.Button },
                            color = AppTheme.colors.primary,
                            textDecoration = TextDecoration.Underline
                        )
                    }
                }

            }
        }
    }
}

/**
 * Preview limited to platform language "en", so only an English row appears, provided the
 * languages array contains it. The subtitle reuses the title string.
 */
@Preview
@Composable
private fun LanguageSelectionDialogPreview() {
    AppTheme {
        LanguageSelectionDialog(
            title = stringResource(R.string.select_your_language_title),
            subtitle = stringResource(R.string.select_your_language_title),
            primaryButtonLabel = stringResource(R.string.continue_button_title),
            secondaryButtonLabel = stringResource(R.string.cancel_button_title),
            platformLanguages = listOf("en"),
            onDismiss = {},
            onPrimaryButtonClick = {},
            onSecondaryButtonClick = {}
        )
    }
}
