/*
 * Exercises the Melrerel SDK under Robolectric against a local MelrerelEngagementServer, which is
 * started and stopped around every test, with the SDK initialised fresh each time. SDK callbacks
 * arrive on the main looper, so tests capture results in local variables and read them through
 * await, which idles that looper and polls. The tests cover custom attributes, push state across
 * restarts, alias and device info, error messages, and which device fields report as updated.
 */
package com.melrerel

import android.app.Application
import android.os.Looper
import com.melrerel.internal.device.DeviceIdProducer
import com.melrerel.internal.model.Device
import de.vallador.host.MelrerelEngagementServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/** Each call the app makes on Melrerel, through the SDK's request factory and HTTP client, against the stand-in. */
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class MelrerelTest {

    /**
     * Built with SDK_KEY; tests that initialise with any other key get "Unknown SDK key" back.
     */
    private val server = MelrerelEngagementServer(SDK_KEY)

    @Before
    fun setUp() {
        server.start()
        // The SDK is initialised only after the server is running, so its first requests reach it.
        init(SDK_KEY)
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Tests call this again to re-initialise with another key or to simulate a new start. The
     * server option points the SDK at the local server's url.
     */
    private fun init(sdkKey: String) = Melrerel.init(RuntimeEnvironment.getApplication(), MelrerelOptions().apply {
        this.sdkKey = sdkKey
        server = MelrerelOptions.Server(this@MelrerelTest.server.url)
    })

    /** Runs main-thread callbacks until [value] gives non-null. */
    private fun <T> await(value: () -> T?): T {
        // 500 rounds with a 10 ms sleep allow roughly five seconds, plus the time spent idling the
        // looper, before the test fails.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(10)
        }
        fail("no answer from Melrerel")
        // fail always throws; this throw only gives the function a value of type T for the type
        // checker.
        throw AssertionError()
    }

    private fun attributesFromServer(): Map<String, String> {
        var result: Map<String, String>? = null
        // Asks for both attribute keys. Success stores the map for await, and an error fails the
        // test at once.
        Melrerel.instance().getCustomAttributes(true, listOf("platform_id", "platform_name"), object : GetCustomAttributesCallback {
            override fun onSuccess(customAttributes: MutableMap<String, String>) { result = customAttributes }
            override fun onError(errorMessage: String) = fail(errorMessage)
        })
        return await { result }
    }

    @Test
    fun attributesAreSetAndRemovedOnTheServer() {
        Melrerel.instance().setAttribute("platform_name", "Vallador Test")
        Melrerel.instance().setAttribute("platform_id", 42)
        // The integer 42 comes back as the string "42".
        assertEquals(mapOf("platform_id" to "42", "platform_name" to "Vallador Test"), attributesFromServer())

        Melrerel.instance().removeAttribute("platform_name")
        // After the removal, only platform_id is left on the server's side.
        assertEquals(mapOf("platform_id" to "42"), attributesFromServer())
    }

    @Test
    fun pushStateIsKeptByTheServer() {
        // Push starts out disabled in the server's device info.
        assertEquals(false, await { Melrerel.instance().getDmcDeviceInfo()?.get("pushEnabled") })
        Melrerel.instance().isPushEnabled = true
        assertTrue(Melrerel.instance().isPushEnabled)
        // Waits until the server reports push as enabled, not just the local flag.
        await { Melrerel.instance().getDmcDeviceInfo()?.get("pushEnabled")?.takeIf { it == true } }

        // A new start registers a fresh local device; the push state comes back from the server.
        init(SDK_KEY)
        // takeIf turns false into null, so await keeps polling until the restored value is true.
        await { Melrerel.instance().isPushEnabled.takeIf { it } }
    }

    @Test
    fun aliasAndDmcDeviceInfoComeFromTheServer() {
        var alias: String? = null
        Melrerel.instance().getAliasFromServer(true) { result -> alias = result!! }
        // The alias must equal the locally produced device id, so the server keeps the id the SDK
        // registered.
        assertEquals(DeviceIdProducer.getId(RuntimeEnvironment.getApplication()), await { alias })

        val dmcUserId = await { Melrerel.instance().getDmcDeviceInfo()?.get("dmcUserId") as String? }
        // dmcUserId must be digits only, for example "123".
        assertTrue(dmcUserId.matches(Regex("\\d+")))
    }

    @Test
    fun serverErrorReachesOnError() {
        // A key the server does not know makes every request fail.
        init("not-the-sdk-key")
        var aliasError: String? = null
        Melrerel.instance().getAliasFromServer(true, object : GetAliasCallback {
            override fun onSuccess(alias: String?) = fail("alias $alias")
            override fun onError(errorMessage: String?) { aliasError = errorMessage }
        })
        var attributesError: String? = null
        Melrerel.instance().getCustomAttributes(true, listOf("platform_id"), object : GetCustomAttributesCallback {
            override fun onSuccess(customAttributes: Map<String, String>?) = fail("attributes $customAttributes")
            override fun onError(errorMessage: String?) { attributesError = errorMessage }
        })
        // Both calls, alias and attributes, must carry the server's message to onError.
        assertEquals("Unknown SDK key", await { aliasError })
        assertEquals("Unknown SDK key", await { attributesError })
    }

    @Test
    fun errorStatusAnswerReachesOnError() {
        // Same unknown key, but answered with HTTP 403; the message must still reach onError.
        server.unknownKeyStatus = 403
        init("not-the-sdk-key")
        var aliasError: String? = null
        Melrerel.instance().getAliasFromServer(true, object : GetAliasCallback {
            override fun onSuccess(alias: String?) = fail("alias $alias")
            override fun onError(errorMessage: String?) { aliasError = errorMessage }
        })
        assertEquals("Unknown SDK key", await { aliasError })
    }

    @Test
    fun updatedFieldsWithoutAppVersionName() {
        val app = RuntimeEnvironment.getApplication()
        // Robolectric's app has no versionName, which is the case under test.
        assertEquals(null, app.packageManager.getPackageInfo(app.packageName, 0).versionName)
        val device = Device.createDevice(app)
        // Switching to landscape changes the reported resolution. Only RESOLUTION may count as
        // updated, even though the version name is null.
        RuntimeEnvironment.setQualifiers("+land")
        assertEquals(setOf(Device.InternalFieldsType.RESOLUTION), device.getUpdatedFields(app).keys)
    }

    private companion object {
        const val SDK_KEY = "test-sdk-key"
    }
}
