package de.vallador.app.ui.utils

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import de.vallador.shared.config.BackendEnvironment
import de.vallador.shared.config.BuildVariant
import de.vallador.shared.config.CoreConfig
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Composable function that observes and returns the current lifecycle event of a [Lifecycle] as
 * a [State].
 *
 * This function listens to changes in the lifecycle and updates the state accordingly.
 *
 * @receiver The [Lifecycle] to observe.
 * @return A [State] that represents the current [Lifecycle.Event].
 */
@Composable
fun Lifecycle.observeAsState(): State<Lifecycle.Event> {
    // Starts at ON_ANY to mean "no event yet". The observer then replaces it with the events the
    // lifecycle delivers.
    val state = remember { mutableStateOf(Lifecycle.Event.ON_ANY) }
    // Keyed on the receiver, so a different Lifecycle removes the old observer and registers a new
    // one.
    DisposableEffect(this) {
        val observer = LifecycleEventObserver { _, event -> state.value = event }
        this@observeAsState.addObserver(observer)
        // Removing the observer on dispose stops the lifecycle from holding this state after the
        // composable leaves composition.
        onDispose {
            this@observeAsState.removeObserver(observer)
        }
    }
    return state
}

/**
 * Converts the given integer value to a scaled [TextUnit] based on the current font scale
 * from the local density.
 *
 * @param originalValue The original integer value to be scaled.
 * @return A [TextUnit] representing the scaled size.
 */
@Composable
fun scaledSp(originalValue: Int): TextUnit {
    val fontScale = LocalDensity.current.fontScale
    // Dividing by fontScale cancels the user's font scaling. With fontScale 1.5, a value of 15
    // becomes 10.sp, which renders at the size 15.sp would have at scale 1.
    val scaledValue = originalValue / fontScale
    return scaledValue.sp
}

/**
 * Returns null instead of throwing for any string parseColor rejects, such as one without a
 * leading '#' or with the wrong number of digits.
 */
fun String.toColor(): Color? {
    return try {
        Color(android.graphics.Color.parseColor(this))
    } catch (e: Exception) {
        null
    }
}

private fun isColorDark(color: Int): Boolean {
    // Weighted luminance scaled to 0..1. Pure red (255, 0, 0) gives 0.299 and counts as dark.
    val brightness = (0.299f * android.graphics.Color.red(color) +
            0.587f * android.graphics.Color.green(color) +
            0.114f * android.graphics.Color.blue(color)) / 255f
    return brightness < 0.5f // It's dark if brightness is less than 0.5
}

/**
 * Parses a given input string containing Markdown-style bold markers (**text**)
 * and returns an AnnotatedString with corresponding formatting applied.
 * The rest of the string, if any, remains intact as-is.
 *
 * @param input The string to be parsed, containing Markdown-style
 * bold markers (**bold text**).
 * @return An AnnotatedString with the bold portions of the input string styled
 * using a bold font weight.
 */
fun parseMarkdownBold(input: String): AnnotatedString {
    // The lazy `+?` ends each match at the nearest closing "**", so "**a** and **b**" gives two
    // bold runs rather than one. A match needs at least one character, and `.` does not cross line
    // breaks.
    val regex = Regex("\\*\\*(.+?)\\*\\*")
    return buildAnnotatedString {
        var currentIndex = 0
        regex.findAll(input).forEach { matchResult ->
            val startIndex = matchResult.range.first
            val endIndex = matchResult.range.last
            // Copies the plain text between the previous match and this one, without the markers.
            append(input.substring(currentIndex, startIndex))
            withStyle(style = SpanStyle(fontWeight = FontWeight.Bold)) {
                append(matchResult.groupValues[1])
            }
            // range.last is inclusive, so +1 resumes right after the closing "**".
            currentIndex = endIndex + 1
        }
        // Text after the last match. With no match at all, the whole input is appended unchanged.
        if (currentIndex < input.length) {
            append(input.substring(currentIndex))
        }
    }
}

/**
 * Utility for constructing the url used in the app
 *
 * If the backend environment is not production and the build variant is not live, it invokes
 * modifyUrlDomain with the first label of the platform domain as prefix and the optional
 * dash-suffix of its second label as suffix. If the platform domain doesn't match the expected
 * pattern, the original url is returned unchanged.
 */
fun constructUrl(originalUrl: String): String {
    // CoreConfig is resolved from Koin on every call, because a top-level function has no
    // injection scope.
    val coreConfig: CoreConfig = object : KoinComponent {
        val value: CoreConfig by inject()
    }.value

    // The URL is rewritten only when the environment is not PRODUCTION and the variant is not
    // LIVE.
    return if (coreConfig.variant.apiConfig.backendEnvironment != BackendEnvironment.PRODUCTION
            && coreConfig.variant.buildVariant != BuildVariant.LIVE
        ) {
            val urlsConfig = coreConfig.variant.apiConfig.urlsConfig
            // A missing urlsConfig or platformDomain cannot match the pattern below, so the URL
            // stays unchanged.
            val platformDomain = urlsConfig?.platformDomain ?: ""
            // Regular expression to match domain patterns
            val pattern = Regex("^([a-zA-Z0-9-]+)\\.([a-zA-Z]+)(-[a-zA-Z]*)?\\.(.+)$")
            val matchResult = pattern.matchEntire(platformDomain)
            if (matchResult != null) {
                // For "dev1.platform-feat.example.com", the prefix is "dev1" and the suffix is
                // "-feat". The second label is dropped, and the suffix may be empty.
                val (userName, _, branch) = matchResult.destructured
                modifyUrlDomain(originalUrl, userName, branch)
            } else {
                originalUrl
            }
        } else {
            originalUrl
        }
}

/**
 * Modifies the host of a given URL string by inserting a prefix after its first label
 * and appending a suffix to its second label
 * (e.g., 'www.example.com' with prefix 'p' and suffix '-s' becomes 'www.p.example-s.com').
 *
 * @param originalUrl The original URL to modify.
 * @param prefix A string inserted as a new label after the first label of the host.
 * @param suffix A string appended directly to the second label of the host.
 * @return The modified URL with the new host, or the original URL if the host has fewer than two labels.
 */
private fun modifyUrlDomain(originalUrl: String, prefix: String = "", suffix: String = ""): String {
    // host is null for relative or unparsable URLs, and the original URL is returned then.
    val uri = Uri.parse(originalUrl)
    val host = uri.host
    // Split the host into domain parts based on the dot separator
    host?.split(".")?.let { domainParts ->
        if (domainParts.size >= 2) {
            // Modify the domain part by appending the suffix
            val domainName = domainParts[0]
            val domainBase = domainParts[1]
            // Labels after the second are rejoined, so "a.b.co.uk" keeps "co.uk".
            val domainExtension =
                if (domainParts.size > 2) domainParts.subList(2, domainParts.size)
                    .joinToString(".") else ""

            val modifiedHost = StringBuilder(domainName)
            if (prefix.isNotEmpty()) {
                modifiedHost.append(".").append(prefix)
            }
            modifiedHost.append(".").append(domainBase)
            if (suffix.isNotEmpty()) {
                modifiedHost.append(suffix)
            }
            if (domainExtension.isNotEmpty()) {
                modifiedHost.append(".").append(domainExtension)
            }

            // Rebuild the URL
            val modifiedUrl = uri.buildUpon()
                .authority(modifiedHost.toString())
                .build()
                .toString()

            // The authority is replaced by the host alone, so a port or user info in the original
            // URL is not carried over.
            return modifiedUrl
        }
    }
    return originalUrl
}
