/*
 * Checks that app info is requested at most once a day unless the cache is switched off or mock
 * data is on, and that the recent-search history keeps ten distinct queries, newest first. It also
 * checks that the history moves from a plain preferences file into encrypted storage. Each test
 * gets a fresh Koin graph from SharedKoinTest.startShared. JUnit runs that superclass @Before
 * first, so the @Before here can read the preference objects from the graph and register the
 * app-info route. Usecases are invoked as functions, and their flows are read once with first().
 */
package de.vallador.shared

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.test.core.app.ApplicationProvider
import de.vallador.host.HostKeyStore
import de.vallador.shared.data.preferences.SharedPreferencesUtils
import de.vallador.shared.data.preferences.app.AppInfoPreference
import de.vallador.shared.data.preferences.search.SearchPreference
import de.vallador.shared.data.preferences.settings.SettingsPreference
import de.vallador.shared.domain.AddQueryToHistoryUsecase
import de.vallador.shared.domain.FetchAppInfoUseCase
import de.vallador.shared.domain.GetAppInfoUseCase
import de.vallador.shared.domain.RemoveQueryFromHistoryUsecase
import de.vallador.shared.domain.SearchHistoryUsecase
import de.vallador.shared.domain.model.AppInfo
import de.vallador.shared.domain.model.AppVariant
import de.vallador.shared.domain.model.StartPageAction
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import java.security.Security
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test

/** App info (E11) with its one-day cache and the mock switch; the recent-search history and its stored file. */
class AppInfoAndSearchTest : SharedKoinTest() {
    private lateinit var appInfo: AppInfoPreference
    private lateinit var settings: SettingsPreference

    @Before
    fun server() {
        appInfo = koin.get()
        settings = koin.get()
        // The route answers LIGHT/home, so a real fetch can be told apart from the FULL/HOME value
        // the flow gives before any fetch.
        routes["GET /api/app/info"] = { Reply(200, """{"variant":"LIGHT","startpage_action":"home"}""") }
    }

    @Test
    fun appInfoIsRequestedOnlyWhenTheCacheIsOlderThanADay() = runBlocking {
        assertEquals(AppInfo(AppVariant.FULL, StartPageAction.HOME), koin.get<GetAppInfoUseCase>()().first())

        koin.get<FetchAppInfoUseCase>()()
        assertEquals(AppInfo(AppVariant.LIGHT, StartPageAction.HOME), koin.get<GetAppInfoUseCase>()().first())
        assertEquals(1, calls("GET /api/app/info"))

        // This fetch comes right after the first one, well inside a day, so no request is made and
        // the count stays at 1.
        koin.get<FetchAppInfoUseCase>()()
        assertEquals(1, calls("GET /api/app/info"))

        // Backdating the last request by 25 hours puts it past the one-day limit, so the next
        // fetch goes out and the count becomes 2.
        appInfo.lastRequestTimeAppInfo = System.currentTimeMillis() - 25 * HOUR
        koin.get<FetchAppInfoUseCase>()()
        assertEquals(2, calls("GET /api/app/info"))

        // With the cache disabled, the timestamp just written by the previous fetch no longer
        // suppresses the request, so the count becomes 3.
        settings.disableAppInfoCache = true
        koin.get<FetchAppInfoUseCase>()()
        assertEquals(3, calls("GET /api/app/info"))
    }

    @Test
    fun mockSwitchAnswersFromTheBuiltInMock() = runBlocking {
        // With mock data on, no request is made. The stored result is LIGHT with APP_INDEX, which
        // differs from the route's "home", so it can only come from the built-in data.
        settings.enableMockData = true

        koin.get<FetchAppInfoUseCase>()()

        assertEquals(0, calls("GET /api/app/info"))
        assertEquals(AppInfo(AppVariant.LIGHT, StartPageAction.APP_INDEX), koin.get<GetAppInfoUseCase>()().first())
    }

    @Test
    fun searchHistoryKeepsTheTenNewestDistinctQueries() = runBlocking {
        val add = koin.get<AddQueryToHistoryUsecase>()
        (1..12).forEach { add("q$it") }
        // q1 to q12 give q12 down to q3 once the list is capped at ten. Adding q5 again moves it
        // to the front instead of storing it twice, so the list stays at ten and q3 is kept.
        add("q5")

        val expected = listOf("q5", "q12", "q11", "q10", "q9", "q8", "q7", "q6", "q4", "q3")
        assertEquals(expected, koin.get<SearchHistoryUsecase>()().first())

        val remove = koin.get<RemoveQueryFromHistoryUsecase>()
        // Once every entry is removed, the flow emits null rather than an empty list.
        expected.forEach { remove(it) }
        assertNull(koin.get<SearchHistoryUsecase>()().first())
    }

    /** Writes the recent-search file (SearchPreference's "search") as plain prefs, as an app version before the encryption kept it. */
    private fun plainSearchPrefs(write: SharedPreferences.Editor.() -> Unit) =
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("search", Context.MODE_PRIVATE)
            .edit(commit = true, action = write)

    /**
     * One entry contains spaces, so the round trip shows that the stored value is split only at
     * the ";" separator.
     */
    private val history = listOf("winter jacket sale", "bike")

    @Test
    fun plainRecentSearchesAreMigrated() = runBlocking {
        // The history is written unencrypted to the file that SearchPreference reads. The usecase
        // must still return it in its original order.
        plainSearchPrefs { putString(SearchPreference.PREF_HISTORY, history.joinToString(";")) }

        assertEquals(history, koin.get<SearchHistoryUsecase>()().first())
    }

    @Test
    fun plainRecentSearchesOutlastAKeystoreErrorAndAreMigratedAtTheNextStart() = runBlocking {
        plainSearchPrefs { putString(SearchPreference.PREF_HISTORY, history.joinToString(";")) }
        // Removing the HostKeyStore provider from java.security leaves no keystore for this start.
        // The plain history must still be readable.
        Security.removeProvider(HostKeyStore.NAME)

        assertEquals(history, koin.get<SearchHistoryUsecase>()().first())

        stopShared()
        // startShared installs HostKeyStore again, so this second start can migrate the plain
        // value.
        startShared() // the keystore is back
        assertEquals(history, koin.get<SearchHistoryUsecase>()().first())
        // After the migration, the raw file no longer contains "bike" in plain text.
        val file = SharedPreferencesUtils.readSharedPreferencesFile(ApplicationProvider.getApplicationContext(), "search")
        assertFalse(file!!.contains("bike"))
    }

    @Test
    fun searchPrefsWithAnUnusableKeysetStartEmpty() = runBlocking {
        // A keyset entry is stored under the key name used by androidx security-crypto, with a
        // value that is not a usable keyset. The history then reads as null instead of failing.
        plainSearchPrefs { putString("__androidx_security_crypto_encrypted_prefs_key_keyset__", "0badc0de") }

        assertNull(koin.get<SearchHistoryUsecase>()().first())
    }
}
