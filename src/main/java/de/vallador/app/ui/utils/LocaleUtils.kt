/*
 * Resolves a two-letter language code. It uses the app locale set through AppCompatDelegate if
 * there is one. Otherwise it uses the device default language when R.array.languages lists it, and
 * the first entry of that array when it does not. The other functions narrow that fallback to
 * platform languages, or pair each language by index with R.array.language_emails to find a
 * contact email.
 */
package de.vallador.app.ui.utils

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import de.vallador.app.R
import java.util.Locale

fun getCurrentLanguageCodeSupportedByApp(context: Context): String {
    var currentLangCode = AppCompatDelegate.getApplicationLocales().toLanguageTags()
    if (currentLangCode.isEmpty()) {
        currentLangCode = Locale.getDefault().language.lowercase()
        val allLanguages = context.resources.getStringArray(R.array.languages)
        if (allLanguages.contains(currentLangCode).not()) {
            currentLangCode = allLanguages.first()
        }
    }
    // Only the first two characters are kept, so a tag list such as "de-DE,en" becomes "de".
    return currentLangCode.take(2)
}

fun getCurrentLanguageCodeSupportedByAppAndPlatform(context: Context, platformLanguages: List<String>): String {
    var currentLangCode = AppCompatDelegate.getApplicationLocales().toLanguageTags()
    if (currentLangCode.isEmpty()) {
        currentLangCode = Locale.getDefault().language.lowercase()
        val allLanguages = context.resources.getStringArray(R.array.languages)
        // An empty platformLanguages list keeps every app language, and first() below needs at
        // least one entry to remain.
        val supportedLanguages = allLanguages.filter { platformLanguages.isEmpty() || platformLanguages.contains(it) }
        if (supportedLanguages.contains(currentLangCode).not()) {
            currentLangCode = supportedLanguages.first()
        }
    }
    return currentLangCode.take(2)
}

fun getLanguageEmailMap(context: Context): Map<String, String> {
    val languages = context.resources.getStringArray(R.array.languages)
    val emails = context.resources.getStringArray(R.array.language_emails)

    // zip pairs entries by index and stops at the shorter array.
    return languages.zip(emails).toMap()
}

fun getCurrentLanguageEmail(context: Context): String {
    val languageEmail = getLanguageEmailMap(context)
    // If the current code has no email pair, this falls back to the first email entry.
    return languageEmail[getCurrentLanguageCodeSupportedByApp(context)]
        ?: context.resources.getStringArray(R.array.language_emails).first()
}

/**
 * This checks the code from the app-wide lookup, not the one filtered by platformLanguages.
 */
fun isCurrentLanguageIsSupportedByPlatform(context: Context, platformLanguages: List<String>): Boolean =
    platformLanguages.contains(getCurrentLanguageCodeSupportedByApp(context))
