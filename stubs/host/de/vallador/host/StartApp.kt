// The start command (test scope; not named *Test, so surefire leaves it out): starts the backend
// and engagement stand-ins on loopback, points the app at them through its devmode settings,
// starts the real Application and MainActivity under Robolectric, prints the text of the screen
// the app shows and, where this machine renders (x86_64), writes it as target/start-<state>.png.
// Run: mvn -B -q test-compile exec:exec -Dstate=fresh   (or -Dstate=loggedin)
package de.vallador.host

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {

    @Test
    fun start() {
        val state = System.getProperty("state", "fresh")
        require(state == "fresh" || state == "loggedin") { "state is fresh or loggedin, not $state" }
        AppHost().use { host ->
            if (state == "loggedin") host.logIn()
            val activity = host.launch().get()
            val screen = host.awaitSteadyScreen(activity)
            println("=== the app's screen (state=$state) ===")
            screen.forEach(::println)
            println("=== end of screen ===")
            val png = File("target/start-$state.png")
            if (host.writePng(activity, png)) println("screen image: ${png.absolutePath}")
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // The native graphics that draw a screen ship for x86_64 Linux only.
            if (System.getProperty("os.arch") in setOf("amd64", "x86_64")) {
                System.setProperty("robolectric.graphicsMode", "NATIVE")
            }
            val result = JUnitCore().run(StartApp::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
