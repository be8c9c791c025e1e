/*
 * Shows a developer screen that lists the session's JWT, refresh token and web cookie with their
 * creation and expiry times and live countdowns, along with identifiers from the Melrerel SDK and
 * several debug switches. Token and cookie data come from DeveloperOptionsViewModel's viewState.
 * Expiry seconds are turned into milliseconds and fed to rememberCountdownTimerState;
 * getDurationBreakdown formats the time left and getFormattedDate prints absolute times. Three
 * switches send events to the view model, while the landscape switch reads and writes a Boolean in
 * its own Preferences DataStore.
 */
package de.vallador.app.ui.settings.developer

import android.content.Context
import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.booleanPreferencesKey
import com.melrerel.Melrerel
import com.melrerel.GetAliasCallback
import com.melrerel.GetCustomAttributesCallback
import de.vallador.app.R
import de.vallador.app.ui.components.ToolbarComponent
import de.vallador.app.ui.theme.AppTheme
import de.vallador.app.ui.utils.rememberViewModel
import de.vallador.shared.ui.settings.developer.DeveloperOptionsContract
import de.vallador.shared.ui.settings.developer.DeveloperOptionsViewModel
import io.github.aakira.napier.Napier
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.isActive
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Declared once at top level, so every Context resolves to the single DataStore named
 * "dataStoreDevMode". preferencesDataStore expects only one instance per file name in a process.
 */
val Context.developerDataStore: DataStore<Preferences> by preferencesDataStore(name = "dataStoreDevMode")

/**
 * The key is absent from the store until it is first written, and readers in this file treat a
 * missing value as false.
 */
val ENABLE_LANDSCAPE_MODE: Preferences.Key<Boolean> = booleanPreferencesKey("keyLandscapeMode")

@Composable
fun DeveloperOptionsScreen(
    onBackPressed: () -> Unit,
    developerOptionsViewModel: DeveloperOptionsViewModel = rememberViewModel {
        // The anonymous KoinComponent gives the default-argument lambda access to inject(). The
        // lazy delegate resolves the view model from Koin when .value is read.
        object : KoinComponent {
            val value: DeveloperOptionsViewModel by inject()
        }.value
    }
) {
    val state by developerOptionsViewModel.viewState.collectAsState()
    val isPreviewMode = LocalInspectionMode.current

    // Seconds are scaled to milliseconds. A missing token or expiry gives 0, so the countdown
    // starts from 0 minus the current time, a negative value that never ticks and shows as
    // "--:--:--".
    val jwtExpirationMillis = state.jwtTokenData?.expirationTimestampSecondsGMT?.times(1000) ?: 0L
    val cookieExpirationMillis =
        state.expirationCookieTimeSecondsGMT?.times(1000) ?: 0L

    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()

    // Both countdowns use this as their remember key, so only its changes matter, not its value.
    var resetTimerFlag by remember { mutableStateOf(false) }

    // Melrerel preference
    var platformName by remember { mutableStateOf("") }
    var platformId by remember { mutableStateOf("") }
    var userAlias by remember { mutableStateOf("--") }

    // Reset the countdown timers whenever one of the expiration times changes.
    LaunchedEffect(jwtExpirationMillis, cookieExpirationMillis) {
        // Toggling, rather than assigning true, gives a new key value on every change. remember in
        // rememberCountdownTimerState then recreates its state from the fresh start value instead
        // of keeping one that has already reached zero.
        resetTimerFlag = !resetTimerFlag
    }

    // Keyed on Unit, so both requests are sent once each time the screen enters composition. The
    // callbacks write into the remembered states above, which recomposes the matching rows.
    LaunchedEffect(Unit) {
        Melrerel.instance().getCustomAttributes(true, listOf("platform_id", "platform_name"), object :
            GetCustomAttributesCallback {
            override fun onSuccess(customAttributes: Map<String, String>?) {
                // A null map or a missing key leaves the row blank, and on error the earlier
                // values stay.
                platformId = customAttributes?.get("platform_id") ?: ""
                platformName = customAttributes?.get("platform_name") ?: ""

                Napier.d { "Custom attributes request SUCCESS $customAttributes" }
            }

            override fun onError(errorMessage: String?) {
                Napier.d { "Custom attributes request ERROR $errorMessage" }
            }

        })
        Melrerel.instance().getAliasFromServer(true, object : GetAliasCallback {
            override fun onSuccess(alias: String?) {
                Napier.d { "GET Alias SUCCESS $alias" }
                // A null alias falls back to the same "--" placeholder that shows before the reply
                // arrives.
                userAlias = alias ?: "--"
            }

            override fun onError(errorMessage: String?) {
                Napier.d { "GET Alias ERROR $errorMessage" }
            }
        })
    }

    val toolbarMessage =
        stringResource(R.string.android_settings_developer_options)

    ToolbarComponent(
        toolbarMessage,
        false,
        false,
        onBackPressed = { onBackPressed() },
        content = { contentPadding ->
            Column(
                modifier = Modifier
                    .padding(contentPadding)
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {

                // JWT Token
                DeveloperOptionItem(
                    title = "JWT Token",
                    subtitle = state.jwtToken
                )

                Text(
                    text = "JWT Token Creation Time",
                    style = AppTheme.typography.bodySmallBold,
                    color = AppTheme.colors.primary,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                        .padding(top = 8.dp),
                )

                Text(
                    text = "Created: ${getFormattedDate(state.jwtTokenData?.creationTimestamptSecondsGMT)}",
                    style = AppTheme.typography.subline,
                    color = AppTheme.colors.background_7,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                        .padding(bottom = 8.dp)
                )

                // The start value is recomputed from the wall clock on every recomposition, and
                // the timer's effect is keyed on it. Each recomposition therefore restarts the
                // countdown from the current remaining time.
                val jwtTimeLeftMillis by rememberCountdownTimerState(
                    jwtExpirationMillis - System.currentTimeMillis(),
                    resetTimerFlag
                )
                Text(
                    text = "JWT Token Expires in: ${getDurationBreakdown(jwtTimeLeftMillis)}",
                    style = AppTheme.typography.bodySmallBold,
                    color = AppTheme.colors.primary,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                        .padding(top = 8.dp),
                )
                Text(
                    text = "Expires at : ${getFormattedDate(state.jwtTokenData?.expirationTimestampSecondsGMT)}",
                    style = AppTheme.typography.subline,
                    color = AppTheme.colors.background_7,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                        .padding(bottom = 8.dp)
                )

                // Refresh Token
                DeveloperOptionItem(
                    title = "Refresh Token",
                    subtitle = state.refreshToken
                )

                DeveloperOptionItem(
                    title = "Web Cookie",
                    subtitle = state.cookie
                )
                // This timer shares resetTimerFlag with the JWT timer, so a change to either
                // expiry resets both countdowns.
                val cookieTimeLeftMillis by rememberCountdownTimerState(
                    cookieExpirationMillis - System.currentTimeMillis(),
                    resetTimerFlag
                )
                Text(
                    text = "Web Cookie Expires in: ${getDurationBreakdown(cookieTimeLeftMillis)}",
                    style = AppTheme.typography.bodySmallBold,
                    color = AppTheme.colors.primary,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                        .padding(top = 8.dp),
                )
                Text(
                    text = "Expires at : ${getFormattedDate(state.expirationCookieTimeSecondsGMT)}",
                    style = AppTheme.typography.subline,
                    color = AppTheme.colors.background_7,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                        .padding(bottom = 8.dp)
                )

                DeveloperOptionItem(
                    title = "Mapp Alias",
                    subtitle = userAlias
                )

                // This is read directly during composition, so it is skipped in preview rendering.
                // The row shows the value stored under "dmcUserId", or "--" when the map or entry
                // is missing.
                val deviceInfo = if (isPreviewMode) null else Melrerel.instance().getDmcDeviceInfo()
                DeveloperOptionItem(
                    title = "Mapp DMC Device Info ",
                    subtitle = deviceInfo?.get("dmcUserId") as String? ?: "--"
                )
                DeveloperOptionItem(
                    title = "Mapp platform_name ",
                    subtitle = platformName
                )
                DeveloperOptionItem(
                    title = "Mapp platform_id ",
                    subtitle = platformId
                )

                // The switch shows state.dummyErrorPageEnabled and only sends an event, so its
                // displayed value changes only when viewState emits a changed flag.
                ToggleItem(
                    title = "Enable Dummy Error Page",
                    checked = state.dummyErrorPageEnabled,
                    onCheckedChange = { developerOptionsViewModel.setEvent(DeveloperOptionsContract.Event.ToggleDummyErrorPage) },
                )

                // Collected with an initial value of false, so the switch reads off until
                // DataStore delivers its first value. Each later write through
                // updateEnableLandscapeMode emits again and recomposes the switch.
                val landscapeModeState by context.developerDataStore
                    .data
                    .map { preferences ->
                        preferences[ENABLE_LANDSCAPE_MODE] ?: false
                    }
                    .collectAsState(initial = false)

                LaunchedEffect(landscapeModeState) {
                }

                ToggleItem(
                    title = "Enable Landscape Mode",
                    checked = landscapeModeState,
                    onCheckedChange = {
                        coroutineScope.launch {
                            // The new value is the negation of the one last collected from the
                            // flow. The launch runs in the composition's scope and is cancelled if
                            // the screen leaves composition.
                            updateEnableLandscapeMode(
                                context,
                                !landscapeModeState
                            )
                        }
                    },
                )

                // Same pattern as the dummy error page switch, with the checked value taken from
                // state.mockApiEnabled.
                ToggleItem(
                    title = "Enable Mock API",
                    checked = state.mockApiEnabled,
                    onCheckedChange = { developerOptionsViewModel.setEvent(DeveloperOptionsContract.Event.ToggleMockApi) }
                )

                ToggleItem(
                    title = "Bypass App Info Cache",
                    checked = state.bypassAppInfoCache,
                    onCheckedChange = { developerOptionsViewModel.setEvent(DeveloperOptionsContract.Event.ToggleAppInfoCache) }
                )
            }
        }
    )
}

// DataStore write function
private suspend fun updateEnableLandscapeMode(context: Context, enable: Boolean) {
    // edit applies the change as one transaction and returns after it is persisted. The data flow
    // collected on the screen then emits the new value.
    context.developerDataStore.edit { preferences ->
        preferences[ENABLE_LANDSCAPE_MODE] = enable
    }
}


/**
 * The three previews differ only in locale, so only text from stringResource, such as the toolbar
 * title, changes between them; the item labels are hard-coded.
 */
@Preview(
    showBackground = true,
    showSystemUi = true,
    name = "English",
    locale = "en",
)
@Preview(
    showBackground = true,
    showSystemUi = true,
    name = "German",
    locale = "de",
)
@Preview(
    showBackground = true,
    showSystemUi = true,
    name = "French",
    locale = "fr",
)
@Composable
private fun DeveloperOptionsScreenPreview() {
    // The wrapper is needed because the screen's text reads its typography and colors from
    // AppTheme.
    AppTheme {
        DeveloperOptionsScreen(onBackPressed = {})
    }
}



/**
 * Takes seconds since the epoch, as the screen passes its creation and expiry fields, and returns
 * "--" for null. For example, 0 with a UTC system zone and an English locale prints "01 Jan 1970
 * 00:00:00".
 */
private fun getFormattedDate(timeStamp: Long?): String {
    if (timeStamp == null) return "--"
    val dateTime = millisGMTToLocalDateTime(timestampMillis = timeStamp * 1000)
    // MMM yields a locale-dependent month abbreviation and HH a 24-hour clock. The formatter is
    // rebuilt on every call.
    val formatter = DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm:ss")
    return dateTime.format(formatter)
}

/**
 * Converts a timestamp in milliseconds since the Unix epoch to a LocalDateTime object
 * in the system default time zone.
 */
private fun millisGMTToLocalDateTime(timestampMillis: Long): LocalDateTime {
    // The instant itself carries no zone; ZoneId.systemDefault() decides which wall-clock time is
    // shown, so the same token prints differently on devices in other zones.
    return LocalDateTime.ofInstant(Instant.ofEpochMilli(timestampMillis), ZoneId.systemDefault())
}

/**
 * A reusable Composable function that creates a countdown timer from a given
 * starting value in milliseconds.
 *
 * This function uses a Kotlin Coroutine to count down to zero.
 *
 * @param initialMillis The starting value of the timer in milliseconds.
 * @param resetTimerFlag A flag that, when changed, resets the remembered timer value.
 * @param step The interval in milliseconds at which to update the countdown.
 * Defaults to 1000ms (1 second).
 * @return A `MutableState<Long>` object that holds the remaining time in milliseconds.
 */
@Composable
fun rememberCountdownTimerState(
    initialMillis: Long,
    resetTimerFlag: Boolean = false,
    step: Long = 1000L
): MutableState<Long> {

    // `remember` holds the timer's state.
    // It's keyed on the reset flag, so it resets when the flag changes.
    val timeLeft = remember(resetTimerFlag) {
        // The state is seeded with initialMillis only when first remembered or when resetTimerFlag
        // changes. Later changes to initialMillis alone reach timeLeft only through the effect
        // below.
        mutableLongStateOf(initialMillis)
    }

    // LaunchedEffect runs the coroutine.
    // It restarts if the start value or the step changes.
    LaunchedEffect(initialMillis, step) {

        // uptimeMillis is monotonic, so changing the wall clock does not disturb the countdown.
        // Elapsed time is measured from this base each time the effect restarts.
        val baseTime = SystemClock.uptimeMillis()

        // If the remembered value is already zero or negative, the loop never runs. A restart with
        // a new positive start value then does nothing until resetTimerFlag flips and re-seeds
        // timeLeft.
        while (isActive && timeLeft.longValue > 0) {
            val elapsed = (SystemClock.uptimeMillis() - baseTime).coerceAtLeast(0)
            // Deriving the value from elapsed time, rather than subtracting step on each tick,
            // keeps late delays from adding up to drift.
            timeLeft.longValue = (initialMillis - elapsed).coerceAtLeast(0)

            // The last wait is shortened to what is left. From 2500 ms with step 1000, the value
            // goes 2500, 1500, 500, then 0 after a 500 ms wait, and the loop ends.
            val nextTick = minOf(step, timeLeft.longValue)
            delay(nextTick)
        }
    }

    // Callers read the result through a by delegate. It is the same remembered instance the
    // coroutine writes to.
    return timeLeft
}

/**
 * Converts a time duration in milliseconds to a formatted string representation
 * that includes days, hours, minutes, and seconds. Days are only included when
 * non-zero, with pluralization; hours, minutes and seconds are always included.
 *
 * @param milliseconds The time duration in milliseconds to be converted.
 * @return A formatted string representing the duration (e.g., "1 day, 02:30:55").
 */
private fun getDurationBreakdown(milliseconds: Long): String {
    // Return early for zero or negative durations.
    if (milliseconds <= 0) {
        // This is also the result for the negative start values produced when an expiry is missing
        // or already past.
        return "--:--:--"
    }
    var remainingMillis = milliseconds

    // Each unit is taken whole and its milliseconds are subtracted before the next, so leftovers
    // cascade down. For example, 93,784,000 ms gives 1 day, 2 hours, 3 minutes and 4 seconds,
    // printed as "1 day, 02:03:04".
    val days = TimeUnit.MILLISECONDS.toDays(remainingMillis)
    remainingMillis -= TimeUnit.DAYS.toMillis(days)

    val hours = TimeUnit.MILLISECONDS.toHours(remainingMillis)
    remainingMillis -= TimeUnit.HOURS.toMillis(hours)

    val minutes = TimeUnit.MILLISECONDS.toMinutes(remainingMillis)
    remainingMillis -= TimeUnit.MINUTES.toMillis(minutes)

    // Sub-second remainders are dropped, so 999 ms prints "00:00:00" even though it passed the
    // check above.
    val seconds = TimeUnit.MILLISECONDS.toSeconds(remainingMillis)

    return buildString(capacity = 64) {
        // 1. Days section (Conditional with correct pluralization)
        if (days > 0) {
            append(String.format("%d", days))
            // Exactly one day uses the singular, and two or more use the plural.
            append(if (days == 1L) " day" else " days")

            // Add a comma separator: the time components always follow.
            append(", ")
        }

        // 2. HH:MM:SS section (Always included, following the days part)
        // Hours, minutes and seconds are always zero-padded (%02d).
        append(String.format("%02d", hours)).append(":")
        // Hours stay below 24 here because whole days were already removed, so two digits always
        // suffice.
        append(String.format("%02d", minutes)).append(":")
        append(String.format("%02d", seconds))
    }
}
