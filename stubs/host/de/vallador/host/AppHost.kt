// Host side (test scope) of a start of the real app under Robolectric, shared by the start command
// (StartApp) and the tests: the stand-ins on loopback, the devmode settings that point the app at
// them, WorkManager's initialisation (which a manifest merger would do), the manifest's content
// providers (which a device creates at each process start), the app's own restart,
// a login through the app's use cases, the launch of MainActivity and what its screen shows.
package de.vallador.host

import android.app.Activity
import android.content.ContentProvider
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.core.content.edit
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.gson.Gson
import com.google.mlkit.common.sdkinternal.MlKitContext
import de.vallador.app.App
import de.vallador.app.BuildConfig
import de.vallador.app.ui.MainActivity
import de.vallador.app.utils.Constants
import de.vallador.shared.config.BackendEnvironment
import de.vallador.shared.config.UrlsConfig
import de.vallador.shared.domain.AuthorizationUsecase
import de.vallador.shared.domain.EndWizardUsecase
import de.vallador.shared.domain.GetSelectedPlatformUsecase
import de.vallador.shared.domain.SearchPlatformUsecase
import de.vallador.shared.domain.SelectPlatformUsecase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.lang.reflect.Modifier
import java.time.Duration

/**
 * Builds the app's environment in a fixed order on construction: it starts both servers and
 * initialises WorkManager, then commits the devmode settings synchronously so that the following
 * restart() reads them. Login, launch and the screen reads all drive the main looper through
 * idle(), which advances Robolectric's clock by 50 ms and also sleeps 20 ms real time, so every
 * timeout here counts wall-clock time.
 */
class AppHost : AutoCloseable {

    val backend: BackendStandIn = BackendStandIn().start().trustInThisJvm()
    val engagement = MelrerelEngagementServer(BuildConfig.MELREREL_SDK_KEY).also { it.start() }
    val app: App = ApplicationProvider.getApplicationContext()

    init {
        // Unlike WorkManager on a device, this test instance runs enqueued work on the calling
        // thread, and work with a delay or constraints waits for a TestDriver, which this class
        // never calls.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        app.getSharedPreferences(Constants.SP_DEV_MODE, Context.MODE_PRIVATE).edit(commit = true) {
            putString(Constants.KEY_ENVIRONMENT, BackendEnvironment.STAGING.key)
            putString(Constants.KEY_CUSTOM_API_CONFIG, Gson().toJson(UrlsConfig(backend.apiUrl, backend.platformDomain)))
            putString(Constants.KEY_MELREREL_SERVER, engagement.url)
        }
        restart()
    }

    /** What ProcessPhoenix does after the backend switch: the app starts again and reads the settings. */
    fun restart() {
        // Unlike ProcessPhoenix, which ends the process, this keeps the same JVM and App object,
        // so static state other than Koin's and ML Kit's carries into the second onCreate.
        stopKoin()
        installContentProviders()
        app.onCreate()
    }

    /** What a device does at each process start and Robolectric leaves out: creates the manifest's content providers. */
    private fun installContentProviders() {
        // ML Kit's init provider keeps its context in a static, which a new process starts without.
        MlKitContext::class.java.declaredFields.single { Modifier.isStatic(it.modifiers) && it.type == MlKitContext::class.java }
            .apply { isAccessible = true }.set(null, null)
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers.orEmpty().forEach {
            Robolectric.setupContentProvider(Class.forName(it.name).asSubclass(ContentProvider::class.java), it.authority)
        }
    }

    inline fun <reified T : Any> get(): T = GlobalContext.get().get()

    /** The onboarding is done, as after its last page. */
    fun finishOnboarding() = get<EndWizardUsecase>()()

    /**
     * Logs in to the stand-in platform [shortName] with its first user, as the login screen does:
     * the platform found by search and selected, then email and password.
     */
    fun logIn(shortName: String = "alpen") {
        val platform = backend.platform(shortName)
        val (email, password) = platform.users.entries.first()
        finishOnboarding()
        val loggedIn = await {
            val found = get<SearchPlatformUsecase>()(platform.shortName).first { it.url == platform.platformUrl }
            get<SelectPlatformUsecase>()(found)
            val selected = get<GetSelectedPlatformUsecase>()().first()!!
            get<AuthorizationUsecase>()(email, password, selected).first
        }
        check(loggedIn) { "login at $shortName failed" }
    }

    /** Runs [block] off the main thread while the main looper keeps running. */
    @OptIn(ExperimentalCoroutinesApi::class, kotlinx.coroutines.DelicateCoroutinesApi::class)
    fun <T> await(block: suspend () -> T): T {
        val job = GlobalScope.async(Dispatchers.IO) { block() }
        while (!job.isCompleted) idle()
        return job.getCompleted()
    }

    fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    /** The screen once [until] holds for it, or after [timeoutMillis] whatever it shows then. */
    fun awaitScreen(activity: Activity, timeoutMillis: Long = 15_000, shows: (List<String>) -> Boolean): List<String> {
        var screen = screenText(activity)
        until(timeoutMillis) { shows(screenText(activity).also { screen = it }) }
        return screen
    }

    /** The screen once it stopped changing for [quietMillis]. */
    fun awaitSteadyScreen(activity: Activity, quietMillis: Long = 1_500, timeoutMillis: Long = 20_000): List<String> {
        val end = System.currentTimeMillis() + timeoutMillis
        var screen = screenText(activity)
        var since = System.currentTimeMillis()
        while (System.currentTimeMillis() < end) {
            idle()
            val now = screenText(activity)
            if (now != screen || now.isEmpty()) {
                screen = now
                since = System.currentTimeMillis()
            } else if (System.currentTimeMillis() - since >= quietMillis) {
                break
            }
        }
        return screen
    }

    /** Keeps the main looper running until [condition] holds, at most [timeoutMillis]; whether it holds. */
    fun until(timeoutMillis: Long = 10_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            if (System.currentTimeMillis() > end) return false
            idle()
        }
        return true
    }

    fun idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(20)
    }

    /**
     * The texts on screen, top window last, read from the Compose semantics of each window of the
     * activity's process (the activity, dialogs, sheets): text, field contents and, for nodes
     * without text, their content description in brackets.
     */
    fun screenText(activity: Activity): List<String> {
        val lines = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            val config = node.config
            val texts = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text?.let { "[$it]" })
            if (texts.isNotEmpty()) {
                lines += texts
            } else {
                config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { lines += "($it)" }
            }
            node.children.forEach(::walk)
        }
        rootViews(activity).flatMap(::composeRoots).forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return lines.filter { it.isNotBlank() }
    }

    /** Draws the activity's window into a PNG; false where this machine renders nothing (no native graphics). */
    fun writePng(activity: Activity, file: File): Boolean = runCatching {
        val view = activity.window.decorView
        if (System.getProperty("robolectric.graphicsMode") != "NATIVE" || view.width == 0) return false
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }.isSuccess

    override fun close() {
        engagement.stop()
        backend.stop()
    }

    private fun rootViews(activity: Activity): List<View> = WebPages.windows().ifEmpty { listOf(activity.window.decorView) }

    private fun composeRoots(view: View): List<ViewRootForTest> = when {
        view is ViewRootForTest -> listOf(view)
        view is ViewGroup && view.isShown -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }
}
