/*
 * Sets up the application at start. It skips everything inside ProcessPhoenix's restart process,
 * then reads the backend key and an optional custom URL config from the dev-mode
 * SharedPreferences. It builds the shared CoreComponent with them and calls initKoin, then adds
 * the app's own Koin module. Last, it starts the Melrerel SDK with the build's SDK key and an
 * optional stored server. appModule is loaded only after initKoin, so it joins the container that
 * the core has already set up.
 */
package de.vallador.app

import android.app.Application
import com.google.gson.Gson
import com.jakewharton.processphoenix.ProcessPhoenix
import com.melrerel.Melrerel
import com.melrerel.MelrerelOptions
import de.vallador.app.di.appModule
import de.vallador.app.pushnotification.MelrerelPushNotificationClient
import de.vallador.app.ui.utils.getCurrentLanguageCodeSupportedByApp
import de.vallador.app.utils.Constants
import de.vallador.shared.CoreComponent
import de.vallador.shared.config.BackendEnvironment
import de.vallador.shared.config.BuildVariant
import de.vallador.shared.config.NativeAppHandler
import de.vallador.shared.config.OperatingSystem
import de.vallador.shared.config.UrlsConfig
import de.vallador.shared.setCoreApplicationContext
import org.koin.core.context.loadKoinModules

/**
 * Starts the shared core (Koin) with the backend chosen in the "devmode" settings that
 * BackendEnvironmentDialog writes, the app's own view models, and the Melrerel SDK.
 */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        // ProcessPhoenix's own short-lived process only restarts the app.
        if (ProcessPhoenix.isPhoenixProcess(this)) return
        setCoreApplicationContext(this)

        val devMode = getSharedPreferences(Constants.SP_DEV_MODE, MODE_PRIVATE)
        // When nothing is stored, null goes to getByKey, which then picks the environment itself.
        val backendEnvironment = BackendEnvironment.getByKey(devMode.getString(Constants.KEY_ENVIRONMENT, null))
        // The custom URLs are stored as JSON, which Gson maps onto UrlsConfig. When no string is
        // stored, urlsConfig stays null.
        val urlsConfig = devMode.getString(Constants.KEY_CUSTOM_API_CONFIG, null)
            ?.let { Gson().fromJson(it, UrlsConfig::class.java) }

        // The variant is the BuildVariant whose name matches the build type, ignoring case, so
        // build type "alpha" gives ALPHA. When no entry matches, a debuggable build falls back to
        // ALPHA and any other build to LIVE.
        CoreComponent(
            variant = BuildVariant.entries.find { it.name.equals(BuildConfig.BUILD_TYPE, ignoreCase = true) }
                ?: if (BuildConfig.DEBUG) BuildVariant.ALPHA else BuildVariant.LIVE,
            country = Constants.configCountry,
            backendEnvironment = backendEnvironment,
            urlsConfig = urlsConfig,
            corePushNotificationClient = MelrerelPushNotificationClient(this),
            nativeAppHandler = object : NativeAppHandler {
                // This is evaluated at each call rather than captured at startup, so the core
                // always gets the language the app currently uses.
                override fun getLanguageCode() = getCurrentLanguageCodeSupportedByApp(this@App)
            },
            operatingSystem = OperatingSystem.ANDROID,
            versionCode = BuildConfig.VERSION_CODE.toString(),
        ).initKoin()
        loadKoinModules(appModule)

        // Without a server in the settings the SDK uses its default one.
        Melrerel.init(this, MelrerelOptions().apply {
            sdkKey = BuildConfig.MELREREL_SDK_KEY
            server = devMode.getString(Constants.KEY_MELREREL_SERVER, null)?.let { MelrerelOptions.Server(it) }
        })
    }
}
