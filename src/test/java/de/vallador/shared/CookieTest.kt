/*
 * Tests the web session cookie on the mock routes of SharedKoinTest, starting from a user who is
 * logged in with PLATFORM, tokens and consent. The web-cookie route always hands out freshCookie.
 * "POST /" answers 302 and receives the consent post to the platform root.
 * VerifyCookieExpirationUsecase is called directly, and the GetCookieUsecase flow is read once
 * with first().
 */
package de.vallador.shared

import android.webkit.CookieManager
import de.vallador.shared.data.preferences.user.UserPreference
import de.vallador.shared.domain.GetCookieUsecase
import de.vallador.shared.domain.VerifyCookieExpirationUsecase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** The web session cookie (E7) is refreshed within an hour of its expiry; a failed refresh logs out. */
class CookieTest : SharedKoinTest() {
    private lateinit var user: UserPreference
    /**
     * freshCookie is valid for 24 hours, so once it is stored no further renewal is due.
     */
    private val freshCookie = setCookie("fresh", 24 * HOUR)

    @Before
    fun loggedIn() {
        user = koin.get()
        user.platformData = PLATFORM
        user.loginToken = "token"
        user.refreshToken = "refresh"
        user.consent = true
        routes["POST /api/web-cookie"] = { Reply(200, """{"Set-Cookie":"$freshCookie"}""") }
        routes["POST /"] = { Reply(302) }
    }

    @Test
    fun verifyRefreshesACookieNearExpiryAndApprovesConsentSilently() = runBlocking {
        // With 30 minutes left, the cookie is inside the one-hour window, so it is renewed.
        user.cookie = setCookie("old", HOUR / 2)

        koin.get<VerifyCookieExpirationUsecase>()()

        assertEquals(freshCookie, user.cookie)
        // The WebView CookieManager also gets the new session: the part after "SID=" for
        // acme.example is "fresh".
        assertEquals("fresh", CookieManager.getInstance().getCookie("https://acme.example")?.substringAfter("SID="))
        // The consent post to the platform root carries the fresh cookie in its cookie header.
        val consent = requests.single { it.url.toString() == "https://acme.example/" }
        assertEquals(freshCookie, consent.headers["cookie"])
        assertEquals(true, user.consent)
    }

    @Test
    fun verifyKeepsACookieValidForMoreThanAnHour() = runBlocking {
        // With two hours left, no request is made and the old cookie stays.
        user.cookie = setCookie("old", 2 * HOUR)

        koin.get<VerifyCookieExpirationUsecase>()()

        assertEquals(0, calls("POST /api/web-cookie"))
        assertTrue(user.cookie!!.startsWith("SID=old"))
    }

    @Test
    fun verifyRefreshesWhenTheWebViewHoldsAnotherSessionValueWithPadding() = runBlocking {
        // Two hours still remain, but the WebView holds a different SID value (both values end in
        // "=" padding). That mismatch alone leads to a renewal.
        user.cookie = setCookie("b2xk==", 2 * HOUR)
        CookieManager.getInstance().setCookie("https://acme.example", "SID=bmV1==")

        koin.get<VerifyCookieExpirationUsecase>()()

        assertEquals(freshCookie, user.cookie)
    }

    @Test
    fun cookieStreamReplacesAnExpiredCookieWithAFreshOne() = runBlocking {
        // The cookie expired an hour ago. The flow fetches a replacement with one request and
        // emits it.
        user.cookie = setCookie("old", -HOUR)

        assertEquals(freshCookie, koin.get<GetCookieUsecase>()().first())
        assertEquals(1, calls("POST /api/web-cookie"))
    }

    @Test
    fun expiredCookieIsWithheldWhileRefreshIsThrottled() = runBlocking {
        user.cookie = setCookie("old", -HOUR)
        // A check recorded just now throttles the refresh. The flow makes no request and emits
        // null instead of the expired cookie.
        user.lastCookieCheck = System.currentTimeMillis()

        assertNull(koin.get<GetCookieUsecase>()().first())
        assertEquals(0, calls("POST /api/web-cookie"))
    }

    @Test
    fun failedCookieRefreshGivesNoCookieAndLogsOut() = runBlocking {
        // The web-cookie route fails with 500. The invalidate route answers, so its single call
        // can be counted.
        routes["POST /api/web-cookie"] = { Reply(500) }
        routes["POST /api/token/invalidate"] = { Reply(200) }
        user.cookie = setCookie("old", -HOUR)

        // The failed refresh makes the flow emit null, clears the token and cookie, and
        // invalidates the tokens on the server once.
        assertNull(koin.get<GetCookieUsecase>()().first())
        assertNull(user.loginToken)
        assertNull(user.cookie)
        assertEquals(1, calls("POST /api/token/invalidate"))
    }
}
