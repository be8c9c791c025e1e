/*
 * Tests the bearer refresh on the mock routes, starting from old tokens and a day-long cookie. The
 * categories route answers 200 only to "Bearer new-token" and 401 to anything else. Every first
 * call therefore fails, and a retry succeeds only after a refresh that stored the new token. The
 * invalidate route answers 200, so any call to it would be counted and caught by the helper.
 */
package de.vallador.shared

import de.vallador.shared.data.preferences.user.UserPreference
import de.vallador.shared.domain.GetCategoriesUsecase
import de.vallador.shared.domain.GetCookieUsecase
import io.ktor.http.HttpHeaders
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** An authorized call answered 401 goes through the bearer refresh (E9) of the shared client. */
class TokenRefreshTest : SharedKoinTest() {
    private lateinit var user: UserPreference

    @Before
    fun loggedIn() {
        user = koin.get()
        user.platformData = PLATFORM
        user.loginToken = "old-token"
        user.refreshToken = "old-refresh"
        user.cookie = setCookie("s1", 24 * HOUR)
        routes["GET /api/platform/categories"] = { request ->
            if (request.headers[HttpHeaders.Authorization] == "Bearer new-token") {
                Reply(200, """[{"id":1,"name":"Food","uri":"/c/food","offers_count":3}]""")
            } else {
                Reply(401)
            }
        }
        routes["POST /api/token/invalidate"] = { Reply(200) }
    }

    @Test
    fun refreshOn200StoresBothTokensAndRetries() = runBlocking {
        routes["POST /api/token/refresh"] = { Reply(200, """{"token":"new-token","refresh_token":"new-refresh"}""") }

        val categories = koin.get<GetCategoriesUsecase>()()

        assertEquals(listOf("Food"), categories.map { it.name })
        // The category URL is the platform URL "acme.example" with https and the category's uri.
        assertEquals("https://acme.example/c/food", categories.single().url)
        assertEquals("new-token", user.loginToken)
        assertEquals("new-refresh", user.refreshToken)
        val refresh = requests.single { it.url.encodedPath == "/api/token/refresh" }
        // The refresh request is sent with the expired token in its Authorization header and the
        // old refresh token in its body.
        assertEquals("Bearer old-token", refresh.headers[HttpHeaders.Authorization])
        assertTrue(bodyOf(refresh).contains("old-refresh"))
    }

    @Test
    fun refreshAnswered401LogsOutWithoutInvalidating() = runBlocking {
        // A 401 from the refresh endpoint ends in an empty category list and a logout.
        routes["POST /api/token/refresh"] = { Reply(401) }

        assertTrue(koin.get<GetCategoriesUsecase>()().isEmpty())

        assertLoggedOutWithoutInvalidation()
    }

    @Test
    fun refreshAnsweredOtherwiseClearsTokensAndLogsOut() = runBlocking {
        // Any other failure of the refresh, here a 500, ends the same way as a 401.
        routes["POST /api/token/refresh"] = { Reply(500) }

        assertTrue(koin.get<GetCategoriesUsecase>()().isEmpty())

        assertLoggedOutWithoutInvalidation()
    }

    @Test
    fun refreshFailingDuringACookieRefreshLogsOutAfterIt() = runBlocking {
        routes["POST /api/token/refresh"] = { Reply(401) }
        // The route holds its answer until the logout caused by the failed refresh has cleared the
        // cookie. This places the logout inside a running cookie refresh.
        routes["POST /api/web-cookie"] = {
            // answered once the logout of the failed refresh cleared the cookie, at the latest after 2 s
            val end = System.currentTimeMillis() + 2000
            while (user.cookie != null && System.currentTimeMillis() < end) Thread.sleep(10)
            Reply(200, """{"Set-Cookie":"${setCookie("fresh", 24 * HOUR)}"}""")
        }
        user.cookie = setCookie("s1", -HOUR)
        // The cookie read runs on Dispatchers.IO, because the route blocks its thread while it
        // waits.
        val cookie = async(Dispatchers.IO) { koin.get<GetCookieUsecase>()().first() }
        // Waits until the cookie request has reached the route, so the categories call starts
        // while that request is still open.
        while (calls("POST /api/web-cookie") == 0) delay(10)

        assertTrue(koin.get<GetCategoriesUsecase>()().isEmpty())
        // Even though the cookie answer arrives late, the helper still finds no cookie stored.
        cookie.await()

        assertLoggedOutWithoutInvalidation()
    }

    /**
     * Checks that exactly one refresh was attempted, that nothing was invalidated, that tokens and
     * cookie are gone and that the push client was handed a null platform.
     */
    private fun assertLoggedOutWithoutInvalidation() {
        assertEquals(1, calls("POST /api/token/refresh"))
        assertEquals(0, calls("POST /api/token/invalidate"))
        assertNull(user.loginToken)
        assertNull(user.refreshToken)
        assertNull(user.cookie)
        assertTrue(pushUpdates.contains(null))
    }
}
