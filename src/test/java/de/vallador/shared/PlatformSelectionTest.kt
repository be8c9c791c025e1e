/*
 * Tests platform selection, design colour handling and the migration of a legacy platform on the
 * mock routes of SharedKoinTest. The @Before registers platform/info, answering
 * PLATFORM_INFO_JSON, and platform/find, answering a one-item list of PLATFORM_JSON. The tests
 * then read UserPreference and the recorded requests. Several of them put PLATFORM into the
 * preferences directly instead of going through selection.
 */
package de.vallador.shared

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import de.vallador.shared.data.network.platform.LoginType
import de.vallador.shared.data.preferences.onboarding.OnboardingPreference
import de.vallador.shared.data.preferences.user.UserPreference
import de.vallador.shared.domain.GetPlatformDesignUsecase
import de.vallador.shared.domain.MigratePlatformIfNeededUseCase
import de.vallador.shared.domain.SelectPlatformUsecase
import de.vallador.shared.ui.main.PlatformDesign
import android.content.Context
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** Platform selection (E2 merged in), its design colours (E3) and the legacy platform migration. */
class PlatformSelectionTest : SharedKoinTest() {
    private lateinit var user: UserPreference

    @Before
    fun server() {
        user = koin.get()
        routes["POST /api/platform/info"] = { Reply(200, PLATFORM_INFO_JSON) }
        routes["GET /api/platform/find"] = { Reply(200, "[$PLATFORM_JSON]") }
    }

    @Test
    fun selectionStoresThePlatformWithItsInfoAndNullClearsIt() = runBlocking {
        // The platform is passed without a shortName. Everything asserted below, such as "acme",
        // the disclaimer flag, the two languages and SAML, comes from the info reply.
        koin.get<SelectPlatformUsecase>()(PLATFORM.copy(shortName = null))

        val stored = user.platformData!!
        assertEquals("acme", stored.shortName)
        assertTrue(stored.showDisclaimer)
        assertEquals(listOf("de", "en"), stored.languages)
        assertEquals(LoginType.SAML, stored.loginType)
        // Selection made exactly one request, and its body names the platform URL.
        assertTrue(bodyOf(requests.single()).contains("\"platform_url\":\"acme.example\""))

        user.platformDesign = PlatformDesign(nrCbg3_1 = "#000000")
        // Selecting null clears both the platform data and the stored design.
        koin.get<SelectPlatformUsecase>()(null)
        assertNull(user.platformData)
        assertNull(user.platformDesign)
    }

    @Test
    fun designColoursAreNormalisedAndStored() = runBlocking {
        user.platformData = PLATFORM
        // The reply mixes several colour forms: a three-digit value without "#", the string
        // "NULL", a malformed "#12345G", a short "#fff" and an entry with an unrelated id. The
        // expected PlatformDesign fixes how each of them is stored.
        routes["POST /api/platform/design"] = {
            Reply(200, """{"id":7,"design":{"headerAsset":"h.png",
                "headerMobile":{"logoAsset":"logo.png","backgroundColor":"#1a2B3c"},
                "colors":{"cta":"#fff","general":[{"id":"nrCbg3_1","value":"abc"},{"id":"nrCbg3_2","value":"NULL"},
                {"id":"nrCbg3_3","value":"#12345G"},{"id":"other","value":"#000000"}]}}}""")
        }

        val dto = koin.get<GetPlatformDesignUsecase>()()

        assertEquals("logo.png", dto?.design?.headerMobile?.logoAsset)
        // "abc" is stored as "#aabbcc", and the mixed-case header colour "#1a2B3c" is kept exactly
        // as sent.
        assertEquals(
            PlatformDesign("#aabbcc", "#FFFFFF", "#FFFFFF", null, "#1a2B3c", "logo.png"),
            user.platformDesign,
        )
    }

    @Test
    fun failedDesignRequestClearsTheStoredDesign() = runBlocking {
        user.platformData = PLATFORM
        user.platformDesign = PlatformDesign(nrCbg3_1 = "#000000")
        // A 500 on the design request makes the usecase return null and also removes the design
        // stored before.
        routes["POST /api/platform/design"] = { Reply(500) }

        assertNull(koin.get<GetPlatformDesignUsecase>()())
        assertNull(user.platformDesign)
    }

    @Test
    fun legacyTrayPlatformIsSelectedOnceAndOnboardingMarkedShown() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Builds a legacy tray.db whose TrayPreferences table holds the platform's domain and
        // subdomain, plus an unrelated key.
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("tray.db").apply { parentFile?.mkdirs() }, null).use { db ->
            db.execSQL("CREATE TABLE TrayPreferences (KEY TEXT, VALUE TEXT)")
            listOf("platform:domain" to "example", "platform:subdomain" to "acme", "other" to "x").forEach { (k, v) ->
                db.insert("TrayPreferences", null, ContentValues().apply { put("KEY", k); put("VALUE", v) })
            }
        }
        val onboarding = koin.get<OnboardingPreference>()
        assertFalse(onboarding.onBoardingShown)

        koin.get<MigratePlatformIfNeededUseCase>()()

        // The migration searches for subdomain.domain, "acme.example", and selects the single hit
        // found.
        assertEquals("acme.example", requests.first().url.parameters["term"])
        assertEquals("acme.example", user.platformData?.url)
        assertEquals("acme", user.platformData?.shortName)
        assertTrue(onboarding.onBoardingShown)

        // requests is cleared so that the second run can be shown to make no request, which means
        // the migration happens only once.
        requests.clear()
        koin.get<MigratePlatformIfNeededUseCase>()()
        assertTrue(requests.isEmpty())
    }
}
