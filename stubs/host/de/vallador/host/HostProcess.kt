// Host-side piece (test scope): Robolectric runs every test in one JVM, where a device starts a new
// process for each start of the app. Before Robolectric creates the Application of a test, this
// plugin stops the Koin that the last test's start left behind and puts the host keystore in place.
// Registered in src/test/resources/META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin.
package de.vallador.host

import org.koin.core.context.stopKoin
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

class HostProcess : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        stopKoin()
        HostKeyStore.install()
    }
}
